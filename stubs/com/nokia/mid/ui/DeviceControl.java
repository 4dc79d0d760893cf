// Stand-in for the Nokia UI API's DeviceControl (a device API that no registry serves):
// the emulated phone has no backlight to drive, so setLights only records the level.
package com.nokia.mid.ui;

public class DeviceControl {

	static int lightLevel;

	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
