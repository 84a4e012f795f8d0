package com.galrator.cloudeftpossdk.utils;

import android.os.Build;

public class Devices {
    /** Model codes sold as the Samsung Galaxy S3 (carriers may prefix them, as "SAMSUNG-SGH-I747"). */
    private static final String[] GALAXY_S3_MODELS = {
            "GT-I9300", "GT-I9305", "SGH-I747", "SGH-T999", "SCH-I535", "SPH-L710", "SCH-R530"
    };

    /**
     * The device's consumer name: "Samsung Galaxy S3" for that phone's model codes, else maker and
     * model as PosInfo.deviceName() gives them.
     */
    public static String getDeviceName() {
        String model = Build.MODEL.toUpperCase();
        for (String code : GALAXY_S3_MODELS) {
            if (model.endsWith(code)) {
                return "Samsung Galaxy S3";
            }
        }
        return PosInfo.deviceName();
    }
}
