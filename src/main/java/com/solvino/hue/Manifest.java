/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.solvino.hue;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.solvino.hue.permission.MAPS_RECEIVE";
    }
}
