/*
 * Stand-in for the device: Nokia's device API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * It holds only the members the game calls. This host has no vibrator, so a vibration does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int amplitude, long duration) {
	}
}
