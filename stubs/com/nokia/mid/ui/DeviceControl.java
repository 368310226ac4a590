/*
 * Stand-in for the phone's device API (backlight control), which MicroEmulator does not have.
 * It only lets the game's call run; there is no backlight to switch here.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
