package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
 * lights to switch, so this does nothing.
 */
public class DeviceControl
{
	/**
	 * Switches no light here, unlike Nokia's setLights.
	 */
	public static void setLights(int num, int level)
	{
	}
}
