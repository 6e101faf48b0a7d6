package com.lanlerel.ZenPinball;

/**
 * Wrapper class that exposes the Manifest attributes for which aapt generates
 * resource IDs.
 */
public final class Manifest { 
    /**
     * Holds the app's own permission names as compile-time string constants.
     */
    public static final class permission {
        /**
         * Permission required by GCM.
         */
        public static final String C2D_MESSAGE = "com.lanlerel.ZenPinball.permission.C2D_MESSAGE";
    }
}
