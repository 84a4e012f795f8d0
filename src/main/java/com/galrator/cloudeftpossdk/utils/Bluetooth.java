/*
 * Static helpers for Bluetooth: fetching the adapter in a way that suits the Android version,
 * deciding whether to use Bluetooth LE, and checking that an adapter exists and is enabled. On API
 * 18 and newer, adapter lookup and the LE check read the app context from CloudEftposSDK, so that
 * context must be set first.
 */
package com.galrator.cloudeftpossdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galrator.cloudeftpossdk.CloudEftposSDK;

public class Bluetooth {
    public static BluetoothAdapter getAppDefaultAdapter() {
    	// Up to API 17 the static getDefaultAdapter is used. From API 18 the adapter comes from
    	// BluetoothManager, which only exists from that level.
    	if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
    		return BluetoothAdapter.getDefaultAdapter();
    	}
    	else{
    		BluetoothManager manager = (BluetoothManager) CloudEftposSDK.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
    		return manager.getAdapter();
    	}
    }

    /**
     * Returns true only when the API level is 18 or higher, the package manager reports the
     * Bluetooth LE feature, and the device is neither made by HTC nor one of the four Sony models
     * listed below. For example, a Sony C6603 on API 19 with LE support still yields false.
     */
    public static boolean isDefaultBLE() {
        boolean ble;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PackageManager packageManager = CloudEftposSDK.getAppContext().getPackageManager();
            if ((packageManager != null) && (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                ble = true;
            } else {
                ble = false;
            }
        } else {
            ble = false;
        }

        // compareToIgnoreCase returning 0 is a case-insensitive equality test, so "htc" also
        // matches.
        if (Build.MANUFACTURER.compareToIgnoreCase("HTC") == 0) {
            ble = false;
        }

        if (Build.BRAND.equalsIgnoreCase("Sony")) {
            if (Build.MODEL.equalsIgnoreCase("C6602") ||
                    Build.MODEL.equalsIgnoreCase("C6603") ||
                    Build.MODEL.equalsIgnoreCase("C6606") ||
                    Build.MODEL.equalsIgnoreCase("C6616")) {
                ble = false;
            }
        }

        return ble;
    }

    public static boolean isBluetoothActive() {
        // True only when an adapter exists and is enabled.
        boolean result = true;
        BluetoothAdapter mBluetoothAdapter = getAppDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            result = false;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                result = false;
            }
        }
        return result;
    }

}
