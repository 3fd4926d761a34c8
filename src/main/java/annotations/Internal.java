package annotations;

/** Marker: marks a member meant for the package's own use. */
public @interface Internal {
}
