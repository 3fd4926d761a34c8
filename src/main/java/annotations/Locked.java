package annotations;

/** Marker: marks a method that runs with the owner's lock held. */
public @interface Locked {
}
