package annotation;

/** Marker: marks a method that hands the call on to another object. */
public @interface Forwarded {
}
