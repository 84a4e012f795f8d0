/*
 * Connects the SDK's calls to a PINpad over Bluetooth. At construction it sets up logback file
 * logging, migrates the stored BLE preference, registers for broadcasts, and picks either the
 * classic SPP or the BLE transport as iBluetoothComms. Requests such as transactions, totals,
 * passcode checks and log upload are recorded in currentTask or the callback fields and lists,
 * then handed to WedgeInterface. Broadcasts from the transport and from the system Bluetooth
 * adapter arrive in onReceive. That method drives a small connection state machine, timed
 * reconnects, terminal authorisation on first connect, and the forwarding of received bytes as
 * JSON. The constructor must run before SetupComplete, which loads any stored pairing, connects,
 * pushes the first status, and reports OnSDKLoaded.
 */
package com.galrator.cloudeftpossdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.BasicLogcatConfigurator;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.google.gson.Gson;
import com.galrator.cloudeftpossdk.callbacks.OnAdvancedMenuClosed;
import com.galrator.cloudeftpossdk.callbacks.OnAuthCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnComplete;
import com.galrator.cloudeftpossdk.callbacks.OnDisplayUpdate;
import com.galrator.cloudeftpossdk.callbacks.OnLoopBackCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnPINpadCommission;
import com.galrator.cloudeftpossdk.callbacks.OnPairingCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnPrint;
import com.galrator.cloudeftpossdk.callbacks.OnPromptUpdate;
import com.galrator.cloudeftpossdk.callbacks.OnSDKLoaded;
import com.galrator.cloudeftpossdk.callbacks.OnSignaturePrompt;
import com.galrator.cloudeftpossdk.callbacks.OnStatus;
import com.galrator.cloudeftpossdk.callbacks.OnTmsUpdate;
import com.galrator.cloudeftpossdk.callbacks.OnTransactionCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnUpdateCompleted;
import com.galrator.cloudeftpossdk.messages.AuthComplete;
import com.galrator.cloudeftpossdk.messages.AuthCompleted;
import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.StatusChange;
import com.galrator.cloudeftpossdk.messages.TransactionCompleted;
import com.galrator.cloudeftpossdk.messages.TransactionRequest;
import com.galrator.cloudeftpossdk.utils.BLEWorkaroundScanner;
import com.galrator.cloudeftpossdk.utils.Bluetooth;
import com.galrator.cloudeftpossdk.utils.Devices;
import com.galrator.cloudeftpossdk.utils.LocationUpdater;
import com.galrator.cloudeftpossdk.utils.PosInfo;
import com.galrator.cloudeftpossdk.utils.SignaturePath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a receiver twice, for local transport broadcasts and for global adapter-state
 * broadcasts. It also receives GPS fixes as the LocationUpdater listener while a transaction asks
 * for automatic location.
 */
class WedgeAPI extends BroadcastReceiver implements LocationUpdater.ILocationUpdateListener {

    /**
     * Holds the most recently constructed instance. The constructor assigns it first, and
     * GetWedgeAPI returns it; the Transaction overloads and the signature check read status and
     * the pos reference through it.
     */
    @SuppressLint("StaticFieldLeak")
    private static WedgeAPI wedgeAPI;
    private static final Logger log = LoggerFactory.getLogger(WedgeAPI.class);
    /**
     * Static, so one value is shared by every instance; it is written only through
     * setThemeIdentifier and defaults to 0.
     */
    protected static int themeIdentifier = 0;


    /**
     * SPPLE is chosen only when BLE is wanted and the device supports it (see CheckForCommsType);
     * SPP is the fallback in every other case.
     */
    private enum CommsType {
        SPPLE,
        SPP
    }

    /**
     * Decided once in the constructor. Later it tells loadPairedDevice and PINpadConnected whether
     * the link is classic, by comparing it with SPP.
     */
    CommsType commsType;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Stopping the logger context stops every appender that configureLogbackDirectly attached.
     * Nothing in this class starts it again.
     */
    void DisableLogging() {
        final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.stop();
    }

    /**
     * Chooses the log folder first. In production without forced storage it is the app's private
     * files folder; otherwise it is a CloudSDK folder on external storage, which is created if
     * absent. If that folder cannot be created, the method returns after the reset below, so none
     * of its appenders are attached.
     */
    private void configureLogbackDirectly(boolean production, boolean forceLoggingToStorage) {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The reset also discards the logcat setup that the constructor applies just before this
        // call. After this point the only logcat output is the debugger-only appender added at the
        // end.
        lc.reset();

        String LOG_DIR;

        if (production && !forceLoggingToStorage) {
            LOG_DIR = CloudEftposSDK.getAppContext().getFilesDir() + "/CloudSDK/";
        } else {

            LOG_DIR = Environment.getExternalStorageDirectory() + "/CloudSDK/";

            File directory = new File(LOG_DIR);
            if ((!directory.exists()) && (!directory.mkdir())) {
                Log.v("CloudSDK", "Failed to create CloudSDK directory");
                return;
            }
        }



        // setup FileAppender
        MyRollingFileAppender<ILoggingEvent> rollingFileAppender = new MyRollingFileAppender<>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(lc);
        // The active file is named after the app label inside LOG_DIR. For a label "Shop" the file
        // is CloudSDK/Shop.log.
        rollingFileAppender.setFile(LOG_DIR + CloudEftposSDK.getAppLabel() + ".log");

        // setup Zip policy
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        // The size-and-time trigger rolls the active file when the day changes or when it passes
        // 5MB. In the file name pattern, %d is the day and %i counts the rolls within that day,
        // and the .gz suffix makes logback compress each archive. A busy day therefore yields
        // Shop.<day>-0.log.gz, Shop.<day>-1.log.gz and so on, and max history 3 keeps only the
        // last three days of archives.
        final SizeAndTimeBasedFNATP<ILoggingEvent> sizeAndTimeBasedFNATP = new SizeAndTimeBasedFNATP<>();
        sizeAndTimeBasedFNATP.setMaxFileSize("5MB");
        sizeAndTimeBasedFNATP.setContext(lc);
        rollingPolicy.setFileNamePattern(LOG_DIR + CloudEftposSDK.getAppLabel() + ".%d{yyyy-MM-dd}-%i.log.gz");
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(sizeAndTimeBasedFNATP);
        rollingPolicy.setMaxHistory(3);
        rollingPolicy.setParent(rollingFileAppender);  // parent and context required!
        rollingPolicy.setContext(lc);
        rollingPolicy.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);

        // add a Filter which allows events at DEBUG (and above)
        ThresholdFilter filter = new ThresholdFilter();
        // The root level is ALL, so this DEBUG threshold is what drops TRACE events from the file.
        // The raw data logged by OnReceived at trace level never reaches disk.
        filter.setLevel(Level.DEBUG.toString());
        filter.start();
        rollingFileAppender.addFilter(filter);

        // setup encoding (layout)
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // Each line carries only the timestamp and the message, with no level, thread or logger
        // name.
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %msg%n");
        encoder.setContext(lc);
        encoder.start();
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root =
                (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Passing every level at the root leaves all filtering to the per-appender threshold
        // filters.
        root.setLevel(Level.ALL);
        root.addAppender(rollingFileAppender);

        // The logcat appender is always created, but it is configured and attached only when a
        // debugger is attached or awaited and the build is not production. In every other case it
        // is simply dropped. It shares the file appender's encoder, so the line format is the
        // same.
        LogcatAppender logcatAppender = new LogcatAppender();
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            if (!production) {
                logcatAppender.setContext(lc);
                logcatAppender.setName("logcat");

                ThresholdFilter filter2 = new ThresholdFilter();
                filter2.setLevel(Level.DEBUG.toString());
                filter2.start();
                logcatAppender.addFilter(filter2);

                logcatAppender.setEncoder(encoder);
                logcatAppender.start();
                root.addAppender(logcatAppender);
            }
        }
    }

    /**
     * Returns the flag set by SetTrainingMode. It is false until that method is called.
     */
    public boolean IsTrainingMode() {
        return training_mode;
    }

    void SetTrainingMode(boolean inTrainingMode) {
        training_mode = inTrainingMode;
    }

    public void setThemeIdentifier(int identifier) {
        themeIdentifier = identifier;
    }

    /**
     * Receives every request this class forwards, including the PINpad connect and disconnect
     * notices and the GPS string for the current transaction.
     */
    protected WedgeInterface wedgeInterface;
    /**
     * Every listener here receives each status from updateStatus, in the order it was added.
     * Duplicates are not filtered, so a listener added twice is called twice.
     */
    protected List<OnStatus> mOnStatusList = new ArrayList<>();
    protected List<OnDisplayUpdate> onDisplayUpdateList = new ArrayList<>();
    protected List<OnPromptUpdate> onPromptUpdateList = new ArrayList<>();
    protected List<OnSignaturePrompt> onSignaturePromptList = new ArrayList<>();
    /**
     * Each transaction entry point adds its callback here wrapped by
     * signatureCheckTransactionComplete. A failed or cancelled refund passcode clears the whole
     * list, including entries from other requests.
     */
    protected List<OnTransactionCompleted> onTransactionCompletedList = new ArrayList<>();
    protected OnAdvancedMenuClosed mOnAdvancedMenuClosed;
    protected OnPINpadCommission mOnCommission;
    protected OnPairingCompleted mOnPairingCompleted;
    protected OnLoopBackCompleted mOnLoopBackCompleted;
    protected OnPrint mOnPrint;
    protected OnUpdateCompleted mOnUpdateCompleted;
    protected OnTmsUpdate mOnTmsUpdate;

    private LocationUpdater locationUpdater;

    /**
     * These two keys mirror the pairing so updateStatus can report paired and the PINpad name
     * while the Bluetooth adapter is off.
     */
    private static final String PREFERENCE_IS_PAIRED = "PREFERENCE_IS_PAIRED";
    private static final String PREFERENCE_PAIRED_SERIAL = "PREFERENCE_PAIRED_SERIAL";
    /**
     * Public key holding the transport choice. The constructor writes it when absent, and
     * ACTION_CHANGE_COMMS_TYPE overwrites it when the transport is switched.
     */
    public static final String PREFERENCE_USE_BLE = "PREFERENCE_USE_BLE";

    /**
     * Private preferences file named after this class. It is separate from the WedgeInterface
     * preferences the constructor checks for an authStore entry.
     */
    SharedPreferences sharedPreferences;

    /**
     * A single StatusChange object is mutated in place and handed to every listener. A listener
     * that keeps the reference sees later changes without a new callback.
     */
    protected StatusChange status = new StatusChange();

    // State machine
    protected static final int STATE_NONE = 0;       // we're doing nothing
    protected static final int STATE_LISTEN = 1;     // now scanning for devices
    protected static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    protected static final int STATE_CONNECTED = 3;  // now connected to a remote device
    /**
     * The transitions come from onReceive: SCANNING sets LISTEN, CONNECTING sets CONNECTING and
     * CONNECTED sets CONNECTED, while ConnectionLost resets it to NONE. DisconnectPINpad reads it
     * to decide between a disconnect and a scan stop, and the reconnect runnable reads it to avoid
     * a duplicate connect.
     */
    private int mState = STATE_NONE;

    /**
     * Null means no authorised PINpad is loaded, and that decides whether a CONNECTED broadcast
     * triggers terminal authorisation. It is set by loadPairedDevice and DoAuthoriseTerminal, and
     * cleared by UnPairPINpad and ACTION_DEVICE_SELECTED.
     */
    private microPayDevice mPairedDevice;

    protected IBluetoothComms iBluetoothComms;

    /**
     * updateStatus does nothing until this becomes true, so no listener hears any status before
     * SetupComplete.
     */
    boolean setupComplete = false;

    // Loading the SDK
    protected OnSDKLoaded mOnSDKLoaded;

    boolean production;
    boolean training_mode;

    /**
     * When true, an adapter STATE_OFF broadcast is only ignored: no warning is logged and the user
     * is not asked to re-enable Bluetooth.
     */
    static boolean resetBTonStartup = false;
    /**
     * Set when the adapter reports STATE_ON before setup finishes, which tells SetupComplete to
     * load the pairing and connect. It is cleared on STATE_OFF, and only that cleared transition
     * prompts the user to turn Bluetooth back on.
     */
    static boolean ready = false;

    @SuppressLint("CommitPrefEdits")
    protected WedgeAPI(boolean production, OnSDKLoaded callBack, boolean enableLogging, boolean forceLoggingToStorage) {
        wedgeAPI = this;
        mOnSDKLoaded = callBack;
        this.production = production;

        if (enableLogging) {
            BasicLogcatConfigurator.configureDefaultContext();
            configureLogbackDirectly(production, forceLoggingToStorage);
            log.info("CloudEftposSDK - Version name: " + PosInfo.sdkVersion());
        }

        wedgeInterface = new WedgeInterface(CloudEftposSDK.getAppContext(), production);
        // WedgeInterface is told to use private-folder logging under the same condition that makes
        // configureLogbackDirectly write into the app's files folder.
        wedgeInterface.productionLogging = production && !forceLoggingToStorage;

        sharedPreferences = CloudEftposSDK.getAppContext().getSharedPreferences(WedgeAPI.class.getName(), Context.MODE_PRIVATE);

        // Check if we have a default value set...
        boolean bleKeySet = sharedPreferences.contains(PREFERENCE_USE_BLE);

        boolean defaultValue = Bluetooth.isDefaultBLE();

        // The stored value wins; the device default from Bluetooth.isDefaultBLE applies only when
        // nothing is stored yet.
        boolean preferBLE = sharedPreferences.getBoolean(PREFERENCE_USE_BLE, defaultValue);

        if (!bleKeySet) {
            // If not, then see if the previous key has a value
            boolean previouslyUsedBle = sharedPreferences.getBoolean("preference_ble", CheckForCommsType(true) == CommsType.SPPLE);

            SharedPreferences preferences = CloudEftposSDK.getAppContext().getSharedPreferences(WedgeInterface.class.getName(), Context.MODE_PRIVATE);

            // Only an existing authStore entry in the WedgeInterface preferences counts as a prior
            // setup. If the transport preference has flipped there, the old pairing would not
            // match the new transport, so it is removed and the user is told to pair again.
            if (preferences.contains("authStore")) {
                if (previouslyUsedBle != preferBLE) {
                    UnPairPINpad();

                    String state = "disabled";
                    if (preferBLE) {
                        state = "enabled";
                    }

                    // The same long toast is posted three times, so the message is shown three
                    // times in a row.
                    for (int i = 0; i < 3; i++) {
                        Toast.makeText(CloudEftposSDK.getAppContext(), "To increase connection stability we have " + state + " Bluetooth LE. You will need to re-pair to your PINpad.", Toast.LENGTH_LONG).show();
                    }

                }
            }
        }

        // Transport events come through the local broadcast manager, while adapter on/off events
        // come through ReceiverManager. CleanUp unregisters both.
        broadcastManager = LocalBroadcastManager.getInstance(CloudEftposSDK.getAppContext());
        broadcastManager.registerReceiver(this, SetupLocalIntentFilter());

        receiverManager = ReceiverManager.init(CloudEftposSDK.getAppContext());
        receiverManager.registerReceiver(this, SetupGlobalIntentFilter());

        // The requested BLE preference may be downgraded to SPP when the API level or the hardware
        // lacks BLE. The switch below then rewrites preferBLE to match the transport actually
        // built, so the saved preference records what is really in use.
        commsType = CheckForCommsType(preferBLE);


        switch (commsType) {
            case SPPLE:
                iBluetoothComms = new SPPLEComms(CloudEftposSDK.getAppContext());
                preferBLE = true;
                break;

            case SPP:
                iBluetoothComms = new SPPService(CloudEftposSDK.getAppContext());
                preferBLE = false;
                break;
        }

        // Writes only on the first run under this key. Later runs keep the stored choice until
        // ACTION_CHANGE_COMMS_TYPE changes it.
        if (!bleKeySet) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(PREFERENCE_USE_BLE, preferBLE);
            editor.commit();
        }

        // The scanner workaround runs only for one handset model matched by name, and only when
        // Bluetooth is on, a pairing is recorded and BLE is preferred. The same check is repeated
        // on STATE_ON in onReceive.
        if (Bluetooth.isBluetoothActive() &&
                Devices.getDeviceName().equals("Samsung Galaxy S3") &&
                sharedPreferences.getBoolean(PREFERENCE_IS_PAIRED, false) &&
                sharedPreferences.getBoolean(PREFERENCE_USE_BLE, false)) {

            BLEWorkaroundScanner.doGalaxyS3BLEWorkaround();
        }
    }

    /**
     * If the adapter already reported STATE_ON, this loads the stored pairing and connects.
     * Otherwise the later STATE_ON broadcast does that, because setupComplete is true by then.
     * setupComplete must be set before updateStatus, or the first status would be swallowed;
     * OnSDKLoaded fires last.
     */
    void SetupComplete() {
        if (ready) {
            loadPairedDevice();

            if (mPairedDevice != null) {
                iBluetoothComms.Connect(mPairedDevice.getDevice());
            }
        }
        setupComplete = true;

        updateStatus(false, false, null);

        if (mOnSDKLoaded != null) {
            mOnSDKLoaded.OnSDKLoaded();
        }
    }

    @SuppressLint("CommitPrefEdits")
    void updateStatus(boolean connected, boolean ready, HashMap<String, StatusChange.BankApp> pinpadBanks) {

        if (setupComplete) {
            microPayDevice pairedDevice = getPairedDevice();
            status.paired = (Bluetooth.isBluetoothActive() ? pairedDevice != null : sharedPreferences.getBoolean(PREFERENCE_IS_PAIRED, false));
            if (status.paired) {
                if (pairedDevice != null) {
                    status.pinpadName = pairedDevice.getSerialNumber();
                } else {
                    status.pinpadName = sharedPreferences.getString(PREFERENCE_PAIRED_SERIAL, "");
                }
            }

            status.connected = connected;
            status.ready = ready;

            status.connected = status.ready || status.connected;
            status.paired = status.connected || status.paired;
            if (pinpadBanks != null) {
                status.pinpadBanks = pinpadBanks;
            }

            if (mOnStatusList.size() > 0) {
                for (OnStatus onStatus : mOnStatusList) {
                    onStatus.OnStatusChanged(status);
                }
            }
        }
    }

    /**
     * Reloads the saved connection state from storage on every call. It returns null when nothing
     * is saved, or when loading throws an IOException, which is logged as not paired.
     */
    String getPairedSerialNumber() {
        String serialNumber = null;

        try {
            BluetoothState.loadConnectionState(CloudEftposSDK.getAppContext());
            serialNumber = BluetoothState.getSerialNumber();
        } catch (IOException e) {
            log.warn("Not Paired");
        }

        return serialNumber;
    }

    /**
     * Also reloads from storage, and treats any stored address as a pairing; an IOException yields
     * false.
     */
    private boolean checkForPairedDevice() {
        boolean paired = false;

        try {
            BluetoothState.loadConnectionState(CloudEftposSDK.getAppContext());
            String address = BluetoothState.getAddress();

            if (address != null) {
                paired = true;
            }
        } catch (IOException e) {
            log.warn("Not Paired");
        }

        return paired;
    }

    /**
     * The argument asks for a classic device when the transport is SPP. On an IOException the
     * field keeps its previous value instead of becoming null.
     */
    private void loadPairedDevice() {
        try {
            BluetoothState.loadConnectionState(CloudEftposSDK.getAppContext());
            mPairedDevice = BluetoothState.getDevice(commsType == CommsType.SPP);
        } catch (IOException e) {
            log.warn("Not Paired");
        }
    }

    microPayDevice getPairedDevice() {
        return mPairedDevice;
    }

    /**
     * Persists the current mPairedDevice with the given authorised flag. A failed save is only
     * logged, and the status push still happens.
     */
    void savePairedDevice(boolean authorised) {
        BluetoothState.setConnectionState(authorised, mPairedDevice);

        try {
            BluetoothState.saveConnectionState(CloudEftposSDK.getAppContext());
        } catch (IOException e) {
            log.error(e.getMessage());
            log.error(Log.getStackTraceString(e));
        }

        updateStatus(false, false, null);
    }

    /**
     * Saves the current device as not authorised. UnPairPINpad nulls mPairedDevice before calling
     * this, so the stored device is cleared too.
     */
    void clearPairedDevice() {
        savePairedDevice(false);
    }

    /**
     * Returns SPPLE only when all three conditions hold: API level 18 or higher, low energy
     * requested, and the BLE system feature present. A missing package manager falls through to
     * SPP.
     */
    private CommsType CheckForCommsType(boolean lowEnergy) {

        // If the Android version is 4.3 (Jelly Bean MR2) or newer and low energy is wanted,
        // check for support for Bluetooth Low Energy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && lowEnergy) {
            final PackageManager pm = CloudEftposSDK.getAppContext().getPackageManager();
            if (pm != null) {
                if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    return CommsType.SPPLE;
                }
            }
        }

        return CommsType.SPP;
    }

    LocalBroadcastManager broadcastManager;
    ReceiverManager receiverManager;

    /**
     * After this, iBluetoothComms is null. DisconnectPINpad, PairPINpad and UnPairPINpad call it
     * without a null check, so they must not run after CleanUp.
     */
    void CleanUp() {
        log.debug("CleanUp");
        if (iBluetoothComms != null) {
            iBluetoothComms.Close();
        }

        iBluetoothComms = null;

        broadcastManager.unregisterReceiver(this);
        receiverManager.unregisterReceiver(this);

        wedgeInterface.Close();
    }

    static WedgeAPI GetWedgeAPI() {
        return wedgeAPI;
    }

    /**
     * Does nothing without a loaded pairing or a transport. The link result arrives later as a
     * CONNECTED or CONNECTION_FAILED broadcast.
     */
    void ConnectPINpad() {
        if (mPairedDevice != null) {
            if (iBluetoothComms != null) {
                log.debug("ConnectPINpad " + mPairedDevice.getSerialNumber());
                iBluetoothComms.Connect(mPairedDevice.getDevice());
            }
        }
    }

    /**
     * Guards against scheduling more than one pending reconnect. ConnectionLost sets it when it
     * schedules one, ACTION_DISCONNECTED clears it, and a connection failure sets it to whether no
     * device is loaded.
     */
    boolean connectedCalled;

    /**
     * Clears the status flags in place without notifying listeners. It returns true only when a
     * paired device was connected or connecting and a disconnect was requested; otherwise it stops
     * any scan and returns false.
     */
    boolean DisconnectPINpad() {
        boolean retVal = false;

        status.connected = false;
        status.ready = false;
        status.awake = false;

        log.debug("DisconnectPINpad");

        if (mPairedDevice != null && (mState == STATE_CONNECTED || mState == STATE_CONNECTING)) {
            iBluetoothComms.Disconnect();
            retVal = true;
        } else {
            iBluetoothComms.StopScan();
        }

        return retVal;
    }

    void PromptResponse(String promptCode, String promptValue) {
        log.debug("PromptResponse " + promptCode);
        wedgeInterface.PromptResponse(promptCode, promptValue);
    }

    void SetSignatureImage(String state, String signatureBase64) {
        log.debug("SetSignatureImage " + state);
        wedgeInterface.SetSignatureImage(state, signatureBase64);
    }

    /**
     * Clears the preference mirror and the status flags, then drops the device and disconnects.
     * clearPairedDevice then persists the unpaired state, and through savePairedDevice it
     * publishes the new status.
     */
    void UnPairPINpad() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFERENCE_IS_PAIRED, false);
        editor.putString(PREFERENCE_PAIRED_SERIAL, "");
        editor.commit();

        log.debug("UnPairPINpad");

        status.paired = false;
        status.awake = false;
        status.ready = false;
        status.connected = false;

        if (mPairedDevice != null) {
            mPairedDevice = null;
            iBluetoothComms.Disconnect();
        }

        clearPairedDevice();
    }

    /**
     * Adds the listener, then republishes the current status to every registered listener, not
     * only the new one.
     */
    void StatusChange(OnStatus newOnStatus) {
        log.debug("StatusChange");
        mOnStatusList.add(newOnStatus);
        updateStatus(status.connected, status.ready, null);
    }

    /**
     * List.remove drops only the first match, so a listener added twice stays registered once.
     */
    void RemoveStatusChange(OnStatus onstatus) {
        if (mOnStatusList.contains(onstatus)) {
            mOnStatusList.remove(onstatus);
        }
    }

    void CommissionPINpad(OnPINpadCommission pinPadCommission) {
        log.debug("CommissionPINpad");
        mOnCommission = pinPadCommission;
    }

    /**
     * Only starts a scan. The chosen device returns as ACTION_DEVICE_SELECTED, which connects; the
     * CONNECTED broadcast, with no device loaded, runs DoAuthoriseTerminal to complete pairing.
     */
    void PairPINpad(boolean onProgress, OnPairingCompleted callBack) {

        log.debug("PairPINpad");

        mOnPairingCompleted = callBack;
        iBluetoothComms.StartScan(false);
    }

    boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Returns whether the request was sent. Any null argument, or an address that fails the
     * platform email pattern, returns false without contacting WedgeInterface.
     */
    boolean EmailReceipt(String posReference, String transactionGuid, String emailAddress) {

        boolean isValid = false;
        if (emailAddress != null && posReference != null && transactionGuid != null && isValidEmail(emailAddress)) {
            log.debug("EmailReceipt " + posReference + "email: " + emailAddress);
            wedgeInterface.EmailReceipt(posReference, transactionGuid, emailAddress, null);
            isValid = true;
        }

        return isValid;
    }

    void Cancel() {
        log.debug("Cancel");
        wedgeInterface.SendCancel();
    }

    /**
     * Only sent while a pairing is loaded; the address is logged for tracing.
     */
    void SleepPINpad() {
        if (mPairedDevice != null) {
            log.debug("SleepPINpad " + mPairedDevice.getAddress());
            wedgeInterface.SleepPINpad();
        }
    }

    void WakePINpad() {
        if (mPairedDevice != null) {
            log.debug("WakePINpad " + mPairedDevice.getAddress());
            wedgeInterface.WakePINpad();
        }
    }

    /**
     * The task is recorded after the request is handed over, the same order used by the totals,
     * settlement, logon and status calls.
     */
    void Statistics(OnComplete onComplete) {
        log.debug("Statistics");
        wedgeInterface.Statistics(onComplete);
        currentTask = Task.Statistics;
    }

    /**
     * The task is marked before the test starts. It goes back to NoTask, and the callback is
     * dropped, when no callback is given or when WedgeInterface reports that the test could not
     * start.
     */
    void LoopbackTest(OnLoopBackCompleted callBack) {
        log.debug("LoopbackTest");

        currentTask = Task.Loopback;
        mOnLoopBackCompleted = callBack;

        if (mOnLoopBackCompleted != null) {
            if (!wedgeInterface.LoopbackTest()) {
                mOnLoopBackCompleted = null;
                currentTask = Task.NoTask;
            }
        } else {
            currentTask = Task.NoTask;
        }
    }

    /**
     * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to start
     * the menu from it. The callbacks are stored for the menu flow to use.
     */
    void ShowAdvancedMenu(boolean onProgress, OnPrint onPrint, OnAdvancedMenuClosed callBack) {

        mOnAdvancedMenuClosed = callBack;
        mOnPrint = onPrint;

        Intent intent = new Intent(CloudEftposSDK.getAppContext(), AdvancedMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CloudEftposSDK.getAppContext().startActivity(intent);
    }

    /**
     * Performs no argument or readiness checks, unlike Transaction. Because it sets currentTask to
     * Transaction, a StartTransaction issued before the task changes is refused.
     */
    void LastTransaction(CloudEftposSDK.TransactionType transactionType, int amount, String posReference, OnTransactionCompleted transactionCompleted) {
        currentTask = Task.Transaction;

        log.debug("GetLastTransaction " + transactionType);

        onTransactionCompletedList.add(signatureCheckTransactionComplete(transactionCompleted));

        wedgeInterface.StartGetLastTransaction(transactionType, amount, posReference);
    }

    void Transaction(boolean onProgress, TransactionRequest transactionRequest, OnTransactionCompleted onTransactionCompleted) {

        // Rejects the request when it is null, the PINpad is not ready, the pos reference is null,
        // empty or longer than 12 characters, or both amount and cash out are zero. The error
        // chosen depends on link state first: a 13-character reference with a ready PINpad gives
        // BadArgs, but any bad request while disconnected gives PINpadNotConnected.
        if (transactionRequest == null || !wedgeAPI.status.ready || transactionRequest.posReference == null || transactionRequest.posReference.length() > 12 || (transactionRequest.amount == 0 && transactionRequest.cashOut == 0) || transactionRequest.posReference.equals("")) {
            if (onTransactionCompleted != null) {

                if (!wedgeAPI.status.connected) {
                    onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.PINpadNotConnected));
                } else if (!wedgeAPI.status.ready) {
                    onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.PINpadNotReady));
                } else {
                    onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.BadArgs));
                }
            }

            return;
        }

        onTransactionCompletedList.add(signatureCheckTransactionComplete(onTransactionCompleted));

        // Refunds that require verification first ask for a passcode in the current activity.
        // Cancelling or failing verification clears every pending transaction callback and reports
        // InvalidRefundPasscode. Without a stored serial number or a current context, the refund
        // fails at once with BadArgs.
        if (transactionRequest.transactionType == CloudEftposSDK.TransactionType.Refund && transactionRequest.verifyRefund) {
            String serialNumber = getPairedSerialNumber();

            if (serialNumber != null && CloudEftposSDK.getContext() != null) {
                showMessage(CloudEftposSDK.getContext(),
                    "Refund Passcode",
                    "Please enter the refund passcode for PINpad #" + serialNumber, true,
                    "Cancel", new ExtendedOnClickListener() {
                        @Override
                        public void onError(String error) {
                            onTransactionCompletedList.clear();
                            onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.InvalidRefundPasscode, error));
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onTransactionCompletedList.clear();
                            onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.InvalidRefundPasscode, "Transaction cancelled"));
                        }
                    },
                    "Verify", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // This overload never asks the tender screen for prompt or signature
                            // forwarding.
                            ShowTransactionDialog(transactionRequest, false, false);
                        }
                    }
                );
            } else {
                CloudEftposSDK.ClearCurrentContext();

                onTransactionCompletedList.clear();
                onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.BadArgs));
            }
        } else {
            ShowTransactionDialog(transactionRequest, false, false);
        }
    }

    /**
     * The request travels to TenderActivity as a Gson JSON string, alongside two flags that say
     * whether prompt and signature callbacks were registered. The onProgress parameter supplies
     * the prompt flag.
     */
    private void ShowTransactionDialog(TransactionRequest transactionRequest, boolean onProgress, boolean signature) {

        log.debug("StartTransaction(" + transactionRequest.transactionType.toString() + ") $" + transactionRequest.amount + " Cash Out $" + transactionRequest.cashOut + " Tip $" + transactionRequest.tipAmount);

        Gson gson = new Gson();
        String requestString = gson.toJson(transactionRequest);

        Intent intent = new Intent(CloudEftposSDK.getAppContext(), TenderActivity.class);
        intent.putExtra("request", requestString);
        intent.putExtra("promptUpdate", onProgress);
        intent.putExtra("sigPrompt", signature);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        CloudEftposSDK.getAppContext().startActivity(intent);
    }

    // Dialogs
    interface ExtendedOnClickListener extends DialogInterface.OnClickListener {
        void onError(String message);
    }

    /**
     * The context is cast to Activity, so a non-activity context throws ClassCastException, and a
     * finishing activity shows nothing. With an OK label, the dialog collects a digits-only
     * passcode and checks it through VerifyPasscode. It then dismisses itself and calls either the
     * OK listener or the cancel listener's onError with the error description.
     */
    void showMessage(Context context, String title, final String msg, final boolean isPassword, final String cancelMessage, final DialogInterface.OnClickListener cancelClicked, final String okMessage, final DialogInterface.OnClickListener okClicked) {
        final Activity c = (Activity) context;
        if (c != null && !c.isFinishing()) {
            // Set an EditText view to get user input
            final EditText input = new EditText(c);
            AlertDialog.Builder alert = new AlertDialog.Builder(c);

            alert.setMessage(msg);

            TextView titleView = new TextView(c);
            titleView.setText(title);
            titleView.setPadding(10, 10, 10, 10);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(20);
            alert.setCustomTitle(titleView);

            if (okMessage != null) {
                input.setGravity(Gravity.CENTER_HORIZONTAL);
                input.setFocusableInTouchMode(true);
                if (isPassword) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Only allow digits
                DigitsKeyListener keyListener = new DigitsKeyListener();
                input.setKeyListener(keyListener);

                alert.setView(input);

                alert.setPositiveButton(okMessage, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        if (value != null) {
                            final String data = value.toString();

                            WedgeAPI.this.VerifyPasscode(data, new OnAuthCompleted() {
                                @Override
                                public void OnAuthComplete(AuthCompleted authCompleted) {

                                    dialog.dismiss();

                                    if (authCompleted.authorised) {
                                        // The OK listener is invoked with 0 as its which argument,
                                        // not a dialog button constant.
                                        okClicked.onClick(dialog, 0);
                                    } else {
                                        ((ExtendedOnClickListener) cancelClicked).onError(authCompleted.error.description);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            alert.setNeutralButton(cancelMessage, cancelClicked);

            final AlertDialog dialog = alert.create();

            // Forces the keyboard onto the screen automatically.
            if (okMessage != null) {
                // Focusing the input forces the soft keyboard to stay visible. The requestFocus
                // call below triggers this as soon as the dialog opens.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                input.requestFocus();
            }

            dialog.show();

            // The message view exists only after show, which is why it is looked up and centred
            // afterwards.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Applies the same validation and error choice as the simpler overload, then registers the
     * optional display, prompt and signature listeners. Without a display listener,
     * disableTransactionScreen is forced off, so the tender screen always appears. Otherwise the
     * request goes straight to StartTransaction.
     */
    void Transaction(boolean onProgress, final TransactionRequest transactionRequest, OnDisplayUpdate onDisplayUpdate, OnPromptUpdate onPromptUpdate, OnSignaturePrompt onSignaturePrompt, final OnTransactionCompleted onTransactionCompleted, boolean disableTransactionScreen) {

        if (transactionRequest == null || !wedgeAPI.status.ready || transactionRequest.posReference == null || transactionRequest.posReference.length() > 12 || (transactionRequest.amount == 0 && transactionRequest.cashOut == 0) || transactionRequest.posReference.equals("")) {
            if (onTransactionCompleted != null) {
                if (!wedgeAPI.status.connected) {
                    onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.PINpadNotConnected));
                } else if (!wedgeAPI.status.ready) {
                    onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.PINpadNotReady));
                } else {
                    onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.BadArgs));
                }
            }
            return;
        }

        if (onDisplayUpdate == null) {
            disableTransactionScreen = false;
        }

        onTransactionCompletedList.add(signatureCheckTransactionComplete(onTransactionCompleted));
        if (onPromptUpdate != null) {
            onPromptUpdateList.add(onPromptUpdate);
        }

        if (onSignaturePrompt != null) {
            onSignaturePromptList.add(onSignaturePrompt);
        }

        if (onDisplayUpdate != null) {
            onDisplayUpdateList.add(onDisplayUpdate);
        }

        if (transactionRequest.transactionType == CloudEftposSDK.TransactionType.Refund && transactionRequest.verifyRefund) {
            // Copied into a final local so the Verify listener, an anonymous class, can read it.
            final boolean finalDisableTransactionScreen = disableTransactionScreen;

            String serialNumber = getPairedSerialNumber();

            if (serialNumber != null && CloudEftposSDK.getContext() != null) {
                showMessage(CloudEftposSDK.getContext(),
                    "Refund Passcode",
                    "Please enter the refund passcode for PINpad #" + serialNumber, true,
                    "Cancel", new ExtendedOnClickListener() {
                        @Override
                        public void onError(String error) {
                            // Clearing the list drops the listener that stops the GPS updates.
                            if (locationUpdater != null) {
                                locationUpdater.stopUpdates();
                            }
                            onTransactionCompletedList.clear();
                            onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.InvalidRefundPasscode, error));
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (locationUpdater != null) {
                                locationUpdater.stopUpdates();
                            }
                            onTransactionCompletedList.clear();
                            onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.InvalidRefundPasscode, "Transaction cancelled"));
                        }
                    },
                    "Verify",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!finalDisableTransactionScreen) {
                                ShowTransactionDialog(transactionRequest, onPromptUpdate != null, onSignaturePrompt != null);
                            } else {
                                StartTransaction(transactionRequest);
                            }
                        }
                    }
                );
            } else {
                CloudEftposSDK.ClearCurrentContext();

                onTransactionCompletedList.clear();
                onTransactionCompleted.OnComplete(null, new ErrorResult(ErrorResult.ErrorCode.BadArgs));
            }
        } else {
            if (!disableTransactionScreen) {
                ShowTransactionDialog(transactionRequest, onPromptUpdate != null, onSignaturePrompt != null);
            } else {
                StartTransaction(transactionRequest);
            }
        }

        // Runs after the screen or transaction has been started, and even while a refund passcode
        // dialog is still open. It needs autoGpsLocation and a granted fine-location permission.
        // The updater is created once and reused; each fix reaches locationUpdated, and a callback
        // added to the list stops updates when the transaction completes.
        if (transactionRequest.autoGpsLocation) {
            int permissionCheck = CloudEftposSDK.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                if (locationUpdater == null) {
                    LocationManager locationManager = (LocationManager) CloudEftposSDK.getAppContext().getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        locationUpdater = new LocationUpdater();
                        locationUpdater.setLocationManager(locationManager);
                        locationUpdater.setDesiredAccuracy(15);
                        locationUpdater.setListener(this);
                    }
                }

                if (locationUpdater != null) {
                    locationUpdater.startUpdates();

                    final LocationUpdater finalLocationUpdater = locationUpdater;
                    onTransactionCompletedList.add(new OnTransactionCompleted() {
                        @Override
                        public void OnComplete(TransactionCompleted transactionCompleted, ErrorResult error) {
                            if (finalLocationUpdater != null) {
                                finalLocationUpdater.stopUpdates();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Used by DoAuthoriseTerminal with the serial number of the newly connected device.
     */
    void AuthoriseTerminal(String hardwareID, OnComplete onComplete) {
        log.debug("AuthoriseTerminal " + hardwareID);
        currentTask = Task.AuthoriseTerminal;
        wedgeInterface.AuthoriseTerminal(hardwareID, onComplete);
    }

    /**
     * WedgeInterface returns a JSON string, which is parsed into AuthComplete and wrapped as
     * AuthCompleted for the caller. The password, passcode and credential checks below follow the
     * same pattern.
     */
    void AuthorisePOS(String posName, OnAuthCompleted onAuthComplete) {
        currentTask = Task.Authentication;

        log.debug("AuthorisePOS " + posName);

        wedgeInterface.AuthorisePOS(posName, new OnComplete() {
            @Override
            public void OnComplete(String authComplete) {
                Gson gson = new Gson();
                AuthComplete result = gson.fromJson(authComplete, AuthComplete.class);

                WedgeAPI.log.debug("Authorise POS Complete: " + result.success);

                onAuthComplete.OnAuthComplete(new AuthCompleted(result));
            }
        });
    }

    void VerifyPassword(String password, OnAuthCompleted onAuthComplete) {
        log.debug("VerifyPassword");
        currentTask = Task.Authentication;
        wedgeInterface.VerifyPassword(password, new OnComplete() {
            @Override
            public void OnComplete(String authComplete) {
                Gson gson = new Gson();
                AuthComplete result = gson.fromJson(authComplete, AuthComplete.class);

                WedgeAPI.log.debug("Verify Password Complete: " + result.success);

                onAuthComplete.OnAuthComplete(new AuthCompleted(result));
            }
        });
    }

    void StartTMS(OnTmsUpdate callback) {
        log.debug("StartTMS");

        mOnTmsUpdate = callback;

        wedgeInterface.StartTMS();
    }

    /**
     * Also called from the Verify button of the passcode dialog in showMessage, whose callback
     * decides between the OK and error paths.
     */
    void VerifyPasscode(String passcode, OnAuthCompleted onAuthComplete) {
        log.debug("VerifyPasscode");
        currentTask = Task.Authentication;
        wedgeInterface.VerifyPasscode(passcode, new OnComplete() {
            @Override
            public void OnComplete(String authComplete) {
                Gson gson = new Gson();
                AuthComplete result = gson.fromJson(authComplete, AuthComplete.class);

                WedgeAPI.log.debug("Verify Passcode Complete: " + result.success);

                onAuthComplete.OnAuthComplete(new AuthCompleted(result));
            }
        });
    }

    /**
     * The pairing is removed before the credentials are checked, so it is gone whatever the
     * outcome.
     */
    void VerifyCredentials(String user, String password, OnAuthCompleted onAuthComplete) {
        log.debug("VerifyCredentials");
        currentTask = Task.Authentication;

        UnPairPINpad();

        wedgeInterface.VerifyCredentials(user, password, new OnComplete() {
            @Override
            public void OnComplete(String authComplete) {
                Gson gson = new Gson();
                AuthComplete result = gson.fromJson(authComplete, AuthComplete.class);

                WedgeAPI.log.debug("Verify Credentials Complete: " + result.success);

                onAuthComplete.OnAuthComplete(new AuthCompleted(result));
            }
        });
    }

    void ShowSignatureCapture() {
        log.debug("ShowSignatureCapture");
        wedgeInterface.ShowSignatureCapture();
    }

    /**
     * The active request is recorded in currentTask. StartTransaction compares it only with
     * Transaction, to refuse a second transaction.
     */
    protected enum Task {
        NoTask,
        CurrentTotals,
        PreviousTotals,
        SettlementCutover,
        Logon,
        Statistics,
        Transaction,
        Authentication,
        Status,
        Loopback,
        AuthoriseTerminal,
        RefreshConfig
    }

    /**
     * Null until the first request sets it, rather than NoTask.
     */
    Task currentTask;

    void SettlementCutOver(OnComplete onComplete) {
        log.debug("SettlementCutOver");
        wedgeInterface.SettlementCutOver(onComplete);
        currentTask = Task.SettlementCutover;
    }

    void PreviousTotals(OnComplete onComplete) {
        log.debug("PreviousTotals");
        wedgeInterface.PreviousTotals(onComplete);
        currentTask = Task.PreviousTotals;
    }

    void CurrentTotals(OnComplete onComplete) {
        log.debug("CurrentTotals");
        wedgeInterface.CurrentTotals(onComplete);
        currentTask = Task.CurrentTotals;
    }

    /**
     * Logged at trace level, so the file appender's DEBUG threshold keeps the received data out of
     * the log file.
     */
    private void OnReceived(String jsonString) {
        log.trace("OnReceived " + jsonString);
        wedgeInterface.OnReceived(jsonString);
    }

    /**
     * Starts the recovery screen with the type, amount and pos reference as extras. It does not
     * set currentTask or the current pos reference.
     */
    void RecoverTransaction(CloudEftposSDK.TransactionType transactionType, int amount, String posRef, OnTransactionCompleted onTransactionComplete) {
        log.debug("RecoverTransaction");
        onTransactionCompletedList.add(signatureCheckTransactionComplete(onTransactionComplete));

        Intent intent = new Intent(CloudEftposSDK.getAppContext(), TransactionRecovery.class);
        intent.putExtra("type", transactionType);
        intent.putExtra("amount", amount);
        intent.putExtra("posref", posRef);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CloudEftposSDK.getAppContext().startActivity(intent);
    }


    void RefreshConfig(OnComplete onComplete) {
        currentTask = Task.RefreshConfig;
        wedgeInterface.RefreshConfig(onComplete);
    }

    void CheckForPINpadUpdate(boolean onProgress, OnUpdateCompleted callBack) {
        log.debug("CheckForPINpadUpdate");
        mOnUpdateCompleted = callBack;

        final Intent intent = new Intent(CloudEftposSDK.getAppContext(), UpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CloudEftposSDK.getAppContext().startActivity(intent);
    }

    void SendStatus(OnComplete onComplete) {
        log.debug("SendStatus");
        wedgeInterface.SendStatus(onComplete);
        currentTask = Task.Status;
    }

    void UploadLogsInline() {
        wedgeInterface.UploadLogInline();
    }

    /**
     * Runs on the main looper. The log files are cleared, the CloudSDK folder is zipped into
     * log.zip inside a CloudSDKlog folder, and that zip is uploaded. The whole CloudSDKlog folder
     * is then deleted, and a deletion error is only printed. The production flag alone decides
     * between the private and the external folders.
     */
    void UploadLogs() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                String ZIP_FOLDER, ZIP_FILE;

                if (production) {
                    ZIP_FOLDER = CloudEftposSDK.getAppContext().getFilesDir() + "/CloudSDK";
                    ZIP_FILE = CloudEftposSDK.getAppContext().getFilesDir() + "/CloudSDKlog/";
                } else {
                    ZIP_FOLDER = Environment.getExternalStorageDirectory() + "/CloudSDK";
                    ZIP_FILE = Environment.getExternalStorageDirectory() + "/CloudSDKlog/";
                }

                String zipOutputFileName = "log.zip";

                wedgeInterface.ClearLogData();

                ArrayList<String> list = new ArrayList<String>();
                list.add(ZIP_FOLDER);

                Compress compressedFile = new Compress(list, ZIP_FILE + zipOutputFileName, ZIP_FILE);
                compressedFile.zip();

                wedgeInterface.UploadLog(ZIP_FILE + zipOutputFileName);
                try {
                    Utils.DeleteRecursive(new File(ZIP_FILE));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Refuses to start while currentTask is already Transaction. Otherwise it records the pos
     * reference, which the signature check later compares with the saved signature.
     */
    void StartTransaction(TransactionRequest transactionRequest) {
        if (currentTask == Task.Transaction) {
            log.error("StartTransaction called while a transaction is already running. Ignoring!");
        } else {
            currentTask = Task.Transaction;
            log.debug("StartTransaction " + transactionRequest.amount + " " + transactionRequest.cashOut + " " + transactionRequest.tipAmount + " " + transactionRequest.transactionType + " " + transactionRequest.posReference);

            currentPosReference = transactionRequest.posReference;
            wedgeInterface.StartTransaction(transactionRequest);
        }
    }

    void BankLogon(OnComplete onComplete) {
        log.debug("BankLogon");
        wedgeInterface.BankLogon(onComplete);
        currentTask = Task.Logon;
    }


    /**
     * Lists exactly the transport actions handled in onReceive. ACTION_PAIRED, which this class
     * broadcasts after authorisation, is not among them.
     */
    private static IntentFilter SetupLocalIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(IBluetoothComms.ACTION_DISCONNECTED);

        filter.addAction(IBluetoothComms.ACTION_CONNECTED);

        filter.addAction(IBluetoothComms.ACTION_CONNECTING);

        filter.addAction(IBluetoothComms.ACTION_SCANNING);

        filter.addAction(IBluetoothComms.ACTION_SCAN_FINISHED);

        filter.addAction(IBluetoothComms.ACTION_CHANGE_COMMS_TYPE);

        filter.addAction(IBluetoothComms.ACTION_CONNECTION_FAILED);

        filter.addAction(IBluetoothComms.ACTION_CONNECTION_FAILED_133_ERROR);

        filter.addAction(IBluetoothComms.ACTION_DEVICE_SELECTED);

        filter.addAction(IBluetoothComms.ACTION_DATA_AVAILABLE);

        return filter;
    }

    private static IntentFilter SetupGlobalIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Reset by a successful connect and raised by each failure or disconnect. It picks the
     * reconnect delay: the first loss after a connect waits 100 ms, and any later loss before the
     * next connect waits 15000 ms.
     */
    private int failedConnectionCount;

    /**
     * With a stored serial number, this reports the disconnect with that number and may schedule
     * one delayed reconnect; without one, it sends a bare disconnect notice. Both paths then reset
     * the state to NONE and publish a disconnected status.
     */
    private void ConnectionLost(boolean attemptConnect, final int waitTime) {

        String serialNumber = getPairedSerialNumber();

        if (serialNumber != null) {

            log.debug("ConnectionLost " + serialNumber);
            wedgeInterface.PINpadDisconnected(serialNumber);

            // The state is checked when the reconnect runs; here it is still that of the lost link.
            if (!connectedCalled && attemptConnect) {
                connectedCalled = true;
                // A Handler built without arguments posts to the looper of the thread that runs
                // this method.
                Handler autoConnectHandler = new Handler();
                autoConnectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only reconnect if not already connected or connecting
                        if (mState != STATE_CONNECTED && mState != STATE_CONNECTING) {
                            ConnectPINpad();
                        }
                    }
                }, waitTime);

            }
        } else {

            log.debug("ConnectionLost");
            wedgeInterface.PINpadDisconnected();
        }

        mState = STATE_NONE;
        updateStatus(false, false, null);
    }

    private String currentPosReference;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        switch (action) {

            case IBluetoothComms.ACTION_CONNECTION_FAILED_133_ERROR:
            case IBluetoothComms.ACTION_CONNECTION_FAILED:
                // With no paired device the guard is set, so no reconnect is scheduled and only
                // the disconnect is reported. With a device, the guard is cleared, and one
                // reconnect is scheduled after the delay below.
                connectedCalled = (mPairedDevice == null);
                failedConnectionCount++;

                int delay = failedConnectionCount > 1 ? 15000 : 100;
                ConnectionLost(mPairedDevice != null, delay);
                break;

            case IBluetoothComms.ACTION_SCANNING:
                mState = STATE_LISTEN;
                break;

            // An actual disconnect always clears the guard, so each disconnect can schedule a
            // fresh reconnect.
            case IBluetoothComms.ACTION_DISCONNECTED:
                connectedCalled = false;
                failedConnectionCount++;

                delay = failedConnectionCount > 1 ? 15000 : 100;
                ConnectionLost(mPairedDevice != null, delay);
                break;

            case IBluetoothComms.ACTION_CONNECTING:
                mState = STATE_CONNECTING;
                break;

            // Dropping the loaded pairing makes the upcoming CONNECTED broadcast run terminal
            // authorisation for this device. Device type is available only from API 18, so it is
            // logged there and nowhere else.
            case IBluetoothComms.ACTION_DEVICE_SELECTED:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mPairedDevice = null;
                if (device != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        switch (device.getType()) {
                            case BluetoothDevice.DEVICE_TYPE_DUAL:
                                log.debug(device.getName() + ": " + device.getAddress() + " DEVICE_TYPE_DUAL");
                                break;

                            case BluetoothDevice.DEVICE_TYPE_LE:
                                log.debug(device.getName() + ": " + device.getAddress() + " DEVICE_TYPE_LE");
                                break;

                            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                                log.debug(device.getName() + ": " + device.getAddress() + " DEVICE_TYPE_CLASSIC");
                                break;

                            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                                log.debug(device.getName() + ": " + device.getAddress() + " DEVICE_TYPE_UNKNOWN");
                                break;
                        }
                    }

                    iBluetoothComms.Connect(device);
                }

                break;

            // The received bytes go through Utils.ConvertByteToIntArray and are serialised by Gson
            // as a JSON array of integers before reaching WedgeInterface.
            case IBluetoothComms.ACTION_DATA_AVAILABLE:
                byte[] data = intent.getByteArrayExtra(IBluetoothComms.EXTRA_DATA);
                Gson gson = new Gson();
                String jsonString = gson.toJson(Utils.ConvertByteToIntArray(data));

                OnReceived(jsonString);

                break;

            case BluetoothAdapter.ACTION_STATE_CHANGED:
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                    switch (state) {
                        // When setup has finished, the stored pairing is reloaded and reconnected
                        // at once. Before that, ready is set so that SetupComplete does the
                        // connect.
                        case BluetoothAdapter.STATE_ON:
                            {
                                if (Devices.getDeviceName().equals("Samsung Galaxy S3") &&
                                        sharedPreferences.getBoolean(PREFERENCE_IS_PAIRED, false) &&
                                        sharedPreferences.getBoolean(PREFERENCE_USE_BLE, false)) {

                                    BLEWorkaroundScanner.doGalaxyS3BLEWorkaround();
                                }

                                if (setupComplete) {
                                    loadPairedDevice();
                                    if (mPairedDevice != null) {
                                        ConnectPINpad();
                                    }
                                } else {
                                    ready = true;
                                }
                            }

                            break;

                        // Unless startup suppression is on, turning the adapter off while ready
                        // clears ready and opens the system enable-Bluetooth request. The next
                        // STATE_OFF prompts again only after STATE_ON has set ready once more.
                        case BluetoothAdapter.STATE_OFF:
                            if (!resetBTonStartup) {
                                log.warn("Bluetooth adapter disabled...");

                                if (ready) {
                                    ready = false;

                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(enableBtIntent);
                                }
                            }

                            break;
                    }
                }
                break;

            // Switches to the other transport and saves that choice. UnPairPINpad runs while the
            // old transport still exists, so its disconnect goes through the old link before that
            // link is closed. After the switch the PINpad must be paired again.
            case IBluetoothComms.ACTION_CHANGE_COMMS_TYPE:
                if (iBluetoothComms instanceof SPPService) {
                    log.debug("Changing from Classic to LE");

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(PREFERENCE_USE_BLE, true);
                    editor.commit();

                    UnPairPINpad();

                    if (iBluetoothComms != null) {
                        iBluetoothComms.Close();
                    }

                    iBluetoothComms = new SPPLEComms(CloudEftposSDK.getAppContext());
                } else if (iBluetoothComms instanceof SPPLEComms) {
                    log.debug("Changing from LE to Classic");

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(PREFERENCE_USE_BLE, false);
                    editor.commit();

                    UnPairPINpad();

                    if (iBluetoothComms != null) {
                        iBluetoothComms.Close();
                    }

                    iBluetoothComms = new SPPService(CloudEftposSDK.getAppContext());
                }

                wedgeInterface.updatePosDetails();
                break;

            // A connect with no loaded pairing is a new device that still has to be authorised. A
            // connect to the known device is reported to WedgeInterface and published only when at
            // least one status listener is registered.
            case IBluetoothComms.ACTION_CONNECTED:
                failedConnectionCount = 0;
                mState = STATE_CONNECTED;

                if (mPairedDevice == null) {
                    Utils.closeDialogs();
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    DoAuthoriseTerminal(device);
                } else {
                    if (mOnStatusList.size() > 0) {
                        String serial = getPairedSerialNumber();
                        if (serial != null) {
                            wedgeInterface.PINpadConnected(serial, commsType == CommsType.SPP);
                        }
                        updateStatus(true, false, null);
                    }
                }

                break;
        }
    }

    /**
     * Shows a progress message, then authorises the terminal by the device's serial number. On
     * failure it shows the reason, or a default text when the message is empty, and drops the
     * link. On success it saves the pairing to preferences and BluetoothState, notifies
     * WedgeInterface, publishes a connected status and broadcasts ACTION_PAIRED.
     */
    private void DoAuthoriseTerminal(BluetoothDevice device) {
        if (device != null) {
            if (CloudEftposSDK.getContext() != null) {
                Utils.showProcessingMessage(CloudEftposSDK.getContext(), "Pairing", "Authorising PINpad.");
            }

            final microPayDevice microPay = new microPayDevice(device);

            AuthoriseTerminal(microPay.getSerialNumber(), new OnComplete() {
                @Override
                public void OnComplete(String result) {
                    Utils.closeDialogs();

                    Gson gson = new Gson();
                    AuthComplete authComplete = gson.fromJson(result, AuthComplete.class);

                    log.debug("Auth Complete: " + authComplete.success);

                    if (!authComplete.success) {
                        String msg = authComplete.message;

                        if (msg.equals("")) {
                            msg = "Unknown error authorising PINpad.";
                        }

                        if (CloudEftposSDK.getContext() != null) {
                            Utils.showMessage(CloudEftposSDK.getContext(), "Connection Failed", msg);
                        }
                        iBluetoothComms.Disconnect();
                    } else {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(PREFERENCE_IS_PAIRED, true);
                        editor.putString(PREFERENCE_PAIRED_SERIAL, microPay.getSerialNumber());
                        editor.commit();

                        // Must be set before savePairedDevice, because that method stores whatever
                        // mPairedDevice holds.
                        mPairedDevice = microPay;
                        savePairedDevice(true);

                        wedgeInterface.PINpadConnected(microPay.getSerialNumber(), commsType == CommsType.SPP);

                        updateStatus(true, false, null);

                        Utils.BroadcastUpdate(IBluetoothComms.ACTION_PAIRED);
                    }
                }
            });
        }
    }

    // Used for verifying if a signature has been taken and retrieved or not.
    private OnTransactionCompleted signatureCheckTransactionComplete(final OnTransactionCompleted onTransactionCompleted) {
        return new OnTransactionCompleted() {
            @Override
            public void OnComplete(TransactionCompleted transactionCompleted, ErrorResult error) {
                FileInputStream fileStream = null;
                ByteArrayInputStream byteStream = null;
                ObjectInputStream objectStream = null;

                try {
                    SignaturePath path;
                    fileStream = CloudEftposSDK.getAppContext().openFileInput("signature.path");
                    byte[] pathBytes = IOUtils.toByteArray(fileStream);
                    byteStream = new ByteArrayInputStream(pathBytes);
                    objectStream = new ObjectInputStream(byteStream);
                    path = (SignaturePath) objectStream.readObject();

                    if (path.getPosReference() != null
                            && path.getPosReference().equals(WedgeAPI.GetWedgeAPI()
                            .getCurrentPosReference())) {

                        transactionCompleted.signaturePath = path;
                        transactionCompleted.signatureBitmap = path.getBitmap();
                    }

                } catch (FileNotFoundException e) {
                    log.info("SignaturePath file not found (or not created yet): " + e.getMessage());
                    log.info(Log.getStackTraceString(e));
                } catch (IOException e) {
                    log.error(e.getMessage());
                    log.error(Log.getStackTraceString(e));
                } catch (ClassNotFoundException e) {
                    log.error(e.getMessage());
                    log.error(Log.getStackTraceString(e));
                } finally {
                    // Each stream is closed quietly in reverse order of opening, and whichever
                    // were never opened are still null.
                    IOUtils.closeQuietly(objectStream);
                    IOUtils.closeQuietly(byteStream);
                    IOUtils.closeQuietly(fileStream);
                }


                // The caller's callback, when given, runs whether or not a signature was found or read.
                if (onTransactionCompleted != null) {
                    onTransactionCompleted.OnComplete(transactionCompleted, error);
                }
            }

        };
    }

    /**
     * Holds the reference of the last transaction passed to StartTransaction, and is null before
     * the first one.
     */
    public String getCurrentPosReference() {
        return currentPosReference;
    }

    /**
     * Sends the fix as latitude and longitude joined by a comma, so a fix at -33.86, 151.2 becomes
     * "-33.86,151.2".
     */
    @Override
    public void locationUpdated(Location location) {
        wedgeInterface.SetTransactionGps(location.getLatitude() + "," + location.getLongitude());
    }
}
