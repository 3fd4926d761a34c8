package annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import meta.MetaAnnotation;

/** Marker annotation retained at runtime. */
@MetaAnnotation @Documented @Retention(RetentionPolicy.RUNTIME)
public @interface RetainedMarker {
}
