package com.ralredex.questphonegap.util;

/**
 * DeviceInfo objects hold the status of a device
 */
public class DeviceInfo {
	/** is the device connected */
	public boolean DeviceConnected;
	/** is the device paired */
	public boolean DevicePaired;
	/** is the device ready */
	public boolean DeviceReady;
	/** Serial number of the device */
	public String SerialNumber;
}
