/*
 * Shared helpers for string storage in the calling activity's private preferences, the current
 * time in milliseconds, and a PIN pad status listener that updates QuestMainActivity.deviceInfo
 * and calls status functions in the web page. Each preference read and write goes through
 * Logger.d, so it also lands in the log file; passing false for logFlag prints asterisks instead
 * of the value. The listener checks QuestMainActivity.isLoggedIn each time it fires, so it calls
 * the web page only while that flag is set.
 */
package com.ralredex.questphonegap.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralredex.questphonegap.QuestMainActivity;
import com.galrator.cloudeftpossdk.CloudEftposSDK;
import com.galrator.cloudeftpossdk.callbacks.OnStatus;
import com.galrator.cloudeftpossdk.messages.StatusChange;

import java.util.Date;

import org.apache.cordova.CordovaWebView;

public class WACabsUtil {

    private static final String TAG = "WACabsUtil";

    /**
     * This overload passes true for logFlag, so the value is logged in plain text.
     */
    public static void writeToSharedPreferences(Context context, Activity activity, String key, String value) {
        writeToSharedPreferences(context, activity, key, value, true);
    }

    public static void writeToSharedPreferences(Context context, Activity activity, String key, String value, boolean logFlag) {
        // Activity.getPreferences uses a preferences file named after the activity class, so
        // values written here are read back only through an activity of the same class.
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        if (logFlag) {
            Logger.d(context, TAG, "Written to Shared Preferences key =" + key + " value =" + value);
        } else {
            Logger.d(context, TAG, "Written to Shared Preferences key =" + key + " value =****");
        }
        // commit writes synchronously on the calling thread before it returns.
        editor.commit();
    }

    public static String readFromSharedPreferences(Context context, Activity activity, String key, String defaultValue) {
        return readFromSharedPreferences(context, activity, key, defaultValue, true);
    }

    /**
     * Returns defaultValue when the key is absent. Example: on first launch QuestMainActivity
     * reads APP_VERSION_KEY with default "NO", which differs from its version string, so the reset
     * path runs.
     */
    public static String readFromSharedPreferences(Context context, Activity activity, String key, String defaultValue, boolean logFlag) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        Logger.d(context, TAG, "readFromSharedPreferences");
        // getString throws ClassCastException if the key holds a value that is not a String.
        String readValue = sharedPref.getString(key, defaultValue);
        if (logFlag) {
            Logger.d(context, TAG, "Read Shared Preferences key =" + key + " value =" + readValue + " defValue=" + defaultValue);
        } else {
            // With logFlag false, both the value read and the default are masked.
            Logger.d(context, TAG, "Read Shared Preferences key =" + key + " value =****" + " defValue=****");
        }
        return readValue;
    }

    public static long getTimeLong() {
        Date date = new Date();
        // Milliseconds since the Unix epoch.
        return date.getTime();
    }

    /**
     * Register for status changes from the PIN pad
     * 
     * Updates the shared device info and, when logged in, tells the web view
     * about the current PIN pad state.
     */
    public static void registerStatusChanges(CloudEftposSDK cloudEftposSDK, final Activity activity, final CordovaWebView webView) {

        Logger.d(activity, TAG, "registerStatusChanges");
        // Web view calls inside the listener are posted through runOnUiThread, because a WebView
        // is meant to be used from the UI thread.
        cloudEftposSDK.RegisterForStatusChanges(new OnStatus() {
            @Override
            public void OnStatusChanged(StatusChange statusChange) {
                //if the PIN pad is connected, it is treated as paired
                QuestMainActivity.deviceInfo.DeviceConnected = statusChange.connected;
                // A connected PIN pad counts as paired: connected=true with paired=false stores
                // true, and connected=false with paired=true also stores true.
                QuestMainActivity.deviceInfo.DevicePaired = statusChange.connected ? true : statusChange.paired;
                QuestMainActivity.deviceInfo.SerialNumber = statusChange.pinpadName;
                Logger.d(activity, TAG,
                        "\nStatuses:\nconnected=" + (statusChange.connected?"true":"false") + "\n" +
                                "paired=" + (QuestMainActivity.deviceInfo.DevicePaired ? "true" : "false") + "\n" +
                                "awake=" + (statusChange.awake ? "true" : "false") + "\n" +
                                "ready=" + (statusChange.ready ? "true" : "false") + "\n");

                if (QuestMainActivity.isLoggedIn) {

                    // The branches are tested in order: not connected and not paired asks the page
                    // to pair; connected but not ready shows connecting; connected and ready sends
                    // true; not connected but paired sends false.
                    if (!statusChange.connected && !statusChange.paired) {
                        Logger.d(activity, TAG, "PINpad Not Paired!");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Any exception from sendJavascript is caught and dropped, so
                                    // a failed call does not leave this UI-thread runnable.
                                    webView.sendJavascript("authoriseAndPairPINpad();");
                                } catch (Exception e) {
                                }
                            }
                        });
                    } else if (statusChange.connected && !statusChange.ready ) {
                        Logger.d(activity, TAG, "PIN Pad Connecting...");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    webView.sendJavascript("setPINpadStatusConnecting();");
                                } catch (Exception e) {
                                }
                            }
                        });
                    } else if (statusChange.connected) {
                        Logger.d(activity, TAG, "PIN Pad Connected");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    webView.sendJavascript("setPINpadStatus(true);");
                                } catch (Exception e) {
                                }
                            }
                        });
                    } else {
                        Logger.d(activity, TAG, "PIN Pad Not Connected");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    webView.sendJavascript("setPINpadStatus(false);");
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } else {
                    if (statusChange.connected) {
                    }
                }
            }
        });
    }
			    
}
