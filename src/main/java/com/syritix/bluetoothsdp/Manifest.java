/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.syritix.bluetoothsdp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syritix.bluetoothsdp.le.permission.C2D_MESSAGE";
    }
}
