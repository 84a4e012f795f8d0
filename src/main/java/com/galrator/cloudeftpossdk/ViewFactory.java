/*
 * Picks the Bluetooth LE device list on API 18 (JELLY_BEAN_MR2) and later, and the legacy list on
 * older versions.
 */
package com.galrator.cloudeftpossdk;

import android.os.Build;

class ViewFactory
{
    public static DeviceListActivity getDeviceListActivity()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                new DeviceListActivityLE() : new LegacyDeviceListActivity();
    }
}
