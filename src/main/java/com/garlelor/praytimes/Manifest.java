package com.garlelor.praytimes;

/**
 * Holds the app's custom permission name as a string constant.
 */
public final class Manifest {
    public static final class permission {
        /**
         * <p>To grant permission to receive C2D_MESSAGE messages</p>
         */
        public static final String C2D_MESSAGE = "com.garlelor.praytimes.permission.C2D_MESSAGE";
    }
}
