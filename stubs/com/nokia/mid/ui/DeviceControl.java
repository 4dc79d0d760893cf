// Stand-in for the Nokia UI API's DeviceControl (a device API that no registry serves):
// the emulated phone has no backlight to drive, so setLights does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
