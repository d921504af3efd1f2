/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.telradex.mogeeapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telradex.mogeeapp.permission.C2D_MESSAGE";
    }
}
