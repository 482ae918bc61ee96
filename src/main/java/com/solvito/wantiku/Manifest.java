/*
 * Exposes one app-specific permission name as a compile-time string constant.
 */
package com.solvito.wantiku;

public final class Manifest {

    public static final class permission {
        /**
         * Begins with the same value as BuildConfig.APPLICATION_ID.
         */
        public static final String JPUSH_MESSAGE = "com.solvito.WNKmideconomist.permission.JPUSH_MESSAGE";
    }
}
