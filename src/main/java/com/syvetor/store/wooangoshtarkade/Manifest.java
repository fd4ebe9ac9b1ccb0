/*
 * Holds the full name of the app's C2D_MESSAGE permission as a string constant.
 */
package com.syvetor.store.wooangoshtarkade;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syvetor.store.wooangoshtarkade.permission.C2D_MESSAGE";
    }
}
