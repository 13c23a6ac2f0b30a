/*
 * Holds the push-message permission name as a string constant.
 */
package com.evrivex.SharedPrivateCar;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.evrivex.SharedPrivateCar.permission.JPUSH_MESSAGE";
    }
}
