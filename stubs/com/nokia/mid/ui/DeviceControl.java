/*
 * Stand-in for the handset's device control class, which no package registry serves. The emulated
 * phone has no vibrator motor, so a vibration request does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
	}
}
