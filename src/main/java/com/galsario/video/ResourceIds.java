/*
 * Exposes the generated view id R.id.sttunnel_surface_view as a constant on the nested IdValues
 * class. Both classes have only private constructors, so neither can be instantiated from outside.
 */
package com.galsario.video;

public final class ResourceIds {
    private ResourceIds() {
        //prevent instantiation
    }

    public static final class IdValues {
        private IdValues() {
            //prevent instantiation
        }

        public static final int resourceId = R.id.sttunnel_surface_view;
    }
}
