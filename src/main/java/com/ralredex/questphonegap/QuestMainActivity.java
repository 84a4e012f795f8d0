package com.ralredex.questphonegap;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.ralredex.questphonegap.util.BluetoothService;
import com.ralredex.questphonegap.util.DeviceInfo;
import com.ralredex.questphonegap.util.Logger;
import com.ralredex.questphonegap.util.WACabsUtil;
import com.galrator.cloudeftpossdk.CloudEftposSDK;

import java.util.Date;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * QUEST PhoneGap container
 *
 * Launches the phonegap/webview part of the app.
 *
 */
public class QuestMainActivity extends CordovaActivity {

    /** Phonegap web view */
    public static CordovaWebView myWebView;

    /** switch for tracking the state of the App */
    public static boolean isLoggedIn = false;

    public static String IS_APP_RESUME = "isAppResume";

    /** App version
     * Increment the APP_VERSION value in this format vX.X.X
     * to reset the App from the last known state */
    private static final String APP_VERSION = "v2.0.6";

    /** Preferences key to read for app version */
    public static final String APP_VERSION_KEY = "APP_VERSION";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    private static final String TAG = "QuestMainActivity";

    /** The Quest SDK, used for payment integration */
    public static CloudEftposSDK cloudEftposSDK;
    /** The card reader device */
    public static DeviceInfo deviceInfo = new DeviceInfo();

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Name of the connected device
    private String mConnectedDeviceName = null;

    // Member object for the Print services
    public static BluetoothService btService = null;
    // Local Bluetooth adapter
    public static BluetoothAdapter mBluetoothAdapter = null;

    public static boolean bondedDeviceFound = false;

    // Array adapter for the paired devices
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    // Array adapter for the new devices
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.init();
        setView();
        Logger.d(getActivity(), TAG, "*************************");
        Logger.d(getActivity(), TAG, "*************************");
        Logger.d(getActivity(), TAG, "CAB APP - STARTING");
        Logger.d(getActivity(), TAG, "*************************");
        Logger.d(getActivity(), TAG, "*************************");
        //Check the App Version
        if (isAppVersionMatched() && isAppResume()) {
            isLoggedIn = true;
            Logger.d(getActivity(), TAG, "App resume with local newSale.html");
            super.loadUrl("file:///android_asset/www/newSale.html?" + "loading_from=app_resume&no_cash_timestamp=" + new Date().getTime());
        } else {
            Logger.d(getActivity(), TAG, "Load from the Server");
            super.loadUrl("https://www.cabapp.example/app/editor/?appStartup=Android");
        }
        preventFullScreen();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        printerInit();
    }

    /** Prevent the app from entering full screen mode.
     *
     * Full screen mode causes the title bar not to show
     */
    private void preventFullScreen() {
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void printerInit() {
        // Get the Default Adapter
        Logger.d(getActivity(), TAG, "Get the Default Adapter");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), "No BT", Toast.LENGTH_SHORT).show();

        }

        // Initialize the BluetoothService to perform bluetooth connections
        Logger.d(this, TAG, "Initialize the BluetoothService to perform bluetooth connections");
        if (btService == null) {
            btService = new BluetoothService(getActivity(), mHandler);
        }

    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(),
                        "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT)
                        .show();
                break;
            case MESSAGE_TOAST:
            	Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                        Toast.LENGTH_SHORT).show();
                break;
            default:
            		break;
            }

        }
        
    };
    

    @Override
    public void onDestroy() {
        super.onDestroy();

        
        if (cloudEftposSDK != null) {
    		cloudEftposSDK.Close();
    		cloudEftposSDK = null;
    	}
        
     // Stop the Bluetooth services
        if (btService != null) btService.stop();

        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }
    
    public void setView() {
        QuestPhonegapPlugin.cordovaWebView = appView;
    }

    @Override
    public void onReceivedError(int errorCode, final String description,
            final String failingUrl) {
        Logger.d(this, TAG, "*************Application Error***************");
        final String errorUrl = getStringProperty("errorUrl", null);
        final boolean exit = !(errorCode == WebViewClient.ERROR_HOST_LOOKUP);
        if (errorUrl != null && (errorUrl.startsWith("file://") || Config.isUrlWhiteListed(errorUrl)) && !failingUrl.equals(errorUrl)) {
            final String errorDetails = description + " ("+failingUrl+")";
            Logger.d(this, TAG, "Error: " + errorDetails);
            runOnUiThread(new Runnable() {
                public void run() {
                    spinnerStop();
                    appView.showWebPage(errorUrl, false, true, null);
                }
            });
        } else {
            // No usable errorUrl, so show the error dialog
            runOnUiThread(new Runnable() {
                public void run() {
                    if (exit) {
                        appView.setVisibility(View.GONE);
                        displayError("Application Error", description + " ("+failingUrl+")", "OK", exit);
                    }
                }
            });
        }
        Logger.d(this, TAG, "**********************************************");
    }

    private boolean isAppResume() {
        String isResumeStr = readFromSharedPreferences(IS_APP_RESUME, true);
        if(isResumeStr != null && !isResumeStr.isEmpty() && isResumeStr.equalsIgnoreCase("YES")) {
                return true;
        }
        return false;
    }

    private String readFromSharedPreferences(String key, boolean log) {
        return WACabsUtil.readFromSharedPreferences(getApplicationContext(), this, key, "NO", log);

    }

    private boolean isAppVersionMatched() {
        boolean isVersionMatched = true;
        Logger.d(getActivity(), TAG, "isAppVersionMatched");
        String version = readFromSharedPreferences(APP_VERSION_KEY, true);

        if(!version.equalsIgnoreCase(APP_VERSION)) {
            Logger.d(getActivity(), TAG, "Previous App Version " + version + " is not matching with the current Version " + APP_VERSION );
            //for first time startup clear the local cache.
            WACabsUtil.writeToSharedPreferences(getApplicationContext(), this, IS_APP_RESUME, "NO", true);
            WACabsUtil.writeToSharedPreferences(getApplicationContext(), this, APP_VERSION_KEY, APP_VERSION, true);
            isVersionMatched = false;
        }
        return isVersionMatched;
    }
}
