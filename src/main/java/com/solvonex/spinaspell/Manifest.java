/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.solvonex.spinaspell;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solvonex.spinaspell.permission.C2D_MESSAGE";
    }
}
