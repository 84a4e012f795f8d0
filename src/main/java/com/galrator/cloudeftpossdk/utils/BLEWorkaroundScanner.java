/*
 * Runs a throwaway Bluetooth LE scan for three seconds. It starts a scan with a callback that
 * ignores every result, then a one-shot Timer stops the scan with that same callback.
 */
package com.galrator.cloudeftpossdk.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

public class BLEWorkaroundScanner {

    public static void doGalaxyS3BLEWorkaround() {
        doDeprecatedLeScan();
    }

    /**
     * startLeScan exists only from API level 18. TargetApi only silences the lint warning, so
     * callers must already be running on that level or newer.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void doDeprecatedLeScan() {
        final BluetoothAdapter.LeScanCallback emptyCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            }
        };

        Bluetooth.getAppDefaultAdapter().startLeScan(emptyCallback);

        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                Bluetooth.getAppDefaultAdapter().stopLeScan(emptyCallback);
                // The one task has run, so the timer's thread is ended.
                t.cancel();
            }
        }, 3000);

    }
}
