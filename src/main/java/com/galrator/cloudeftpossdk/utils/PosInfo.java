/*
 * Static helpers that report device, OS, SDK and host app identity strings.
 */
package com.galrator.cloudeftpossdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.commons.lang3.StringUtils;

public class PosInfo {
    /**
     * Capitalises the first letter of manufacturer and model, and prefixes the manufacturer unless
     * the model already starts with it. For example, manufacturer "acme" and model "X1" give "Acme
     * X1", while model "acme x1" becomes "Acme x1" with no prefix.
     */
    public static String deviceName(){
        String manufacturer = StringUtils.capitalize(Build.MANUFACTURER);
        String model = StringUtils.capitalize(Build.MODEL);
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    public static String systemName(){
        return "Android";
    }

    public static String systemVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Hard-coded, so it changes only when this literal is edited.
     */
    public static String sdkVersion(){
        return "1.2.4";
    }

    /**
     * Returns the app's label as loaded through the package manager from its ApplicationInfo.
     */
    public static String appName(Context context){
        PackageManager applicationManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(applicationManager).toString();
    }

    /**
     * Looks up this app's own package. On NameNotFoundException the stack trace is printed and a
     * fixed fallback string is returned instead of null.
     */
    public static String appVersion(Context context){
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "AppVersionNotFound";
    }
}
