/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which no registry serves.
 * Lights and vibration belong to the phone itself; the emulator has neither, so both calls do
 * nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
