/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The phone's
 * light and vibration motor are not here: each call prints one line saying what the phone would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: light " + num + " at level " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl: vibrate at " + freq + " for " + duration + " ms");
    }
}
