/*
 * Public facade of the payment SDK, keeping its contexts and its latest instance in static fields
 * so static callers can reach them. Constructing an instance records the application context and
 * the calling Activity, clears any transaction context, makes itself the shared instance and
 * builds its own WedgeAPI. StartTransaction must set the transaction's Activity before the
 * transaction begins, and ClearCurrentContext falls dialogs back to the constructing Activity.
 * Close cleans up WedgeAPI and clears the shared instance, so getCloudEftposSDK returns null until
 * another instance is built.
 */
package com.galrator.cloudeftpossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.galrator.cloudeftpossdk.callbacks.OnAdvancedMenuClosed;
import com.galrator.cloudeftpossdk.callbacks.OnAuthCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnDisplayUpdate;
import com.galrator.cloudeftpossdk.callbacks.OnPairingCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnPrint;
import com.galrator.cloudeftpossdk.callbacks.OnPromptUpdate;
import com.galrator.cloudeftpossdk.callbacks.OnSDKLoaded;
import com.galrator.cloudeftpossdk.callbacks.OnSignaturePrompt;
import com.galrator.cloudeftpossdk.callbacks.OnStatus;
import com.galrator.cloudeftpossdk.callbacks.OnTransactionCompleted;
import com.galrator.cloudeftpossdk.messages.TransactionRequest;
import com.galrator.cloudeftpossdk.utils.PosInfo;

/**
 * The SDK's entry point. Each call hands on to WedgeAPI, which this creates with logging on.
 */
public class CloudEftposSDK {

    /**
     * Kinds of transaction RecoverTransaction can look for.
     */
    public enum TransactionType {
        Purchase,
        Refund,
        Any
    }

    /**
     * Latest constructed instance; a newer construction replaces it and Close sets it to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static CloudEftposSDK cloudEftposSDK;
    /**
     * Application context of the latest constructing Activity; getAppLabel reads it, so an
     * instance must exist first.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * The Activity given at construction, and the one handed to StartTransaction, which
     * ClearCurrentContext drops again.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context initialContext;
    /**
     * Set by StartTransaction; cleared by ClearCurrentContext or by a new construction.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context currentContext;

    private final WedgeAPI wedgeAPI;

    /**
     * Each construction overwrites every static context, so only the latest instance's Activity is
     * used.
     */
    public CloudEftposSDK(Activity activity, boolean production, OnSDKLoaded onSDKLoaded) {
        appContext = activity.getApplicationContext();
        initialContext = activity;
        currentContext = null;
        cloudEftposSDK = this;
        // Each instance builds its own WedgeAPI and hands it onSDKLoaded.
        wedgeAPI = new WedgeAPI(production, onSDKLoaded, true, false);
    }

    public static CloudEftposSDK getCloudEftposSDK() {
        return cloudEftposSDK;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The Activity dialogs are shown on: the SDK screen in front while one runs, else the Activity
     * the app last handed in.
     */
    public static Context getContext() {
        // While an SDK screen is running it takes precedence over any Activity the app passed in.
        if (BaseActionBarActivity.IsRunning()) {
            return BaseActionBarActivity.activityContext;
        }
        // Falls back from the transaction's Activity to the constructing one.
        return currentContext != null ? currentContext : initialContext;
    }

    public static void ClearCurrentContext() {
        currentContext = null;
    }

    /**
     * Reads appContext, so it returns a label only after an instance has been constructed.
     */
    static String getAppLabel() {
        return PosInfo.appName(appContext);
    }

    /**
     * After cleanup the shared instance is cleared, while the static contexts stay as they were.
     */
    public void Close() {
        wedgeAPI.CleanUp();
        cloudEftposSDK = null;
    }

    public void RegisterForStatusChanges(OnStatus onStatus) {
        wedgeAPI.StatusChange(onStatus);
    }

    public void PairDevice(boolean onProgress, OnPairingCompleted onPairingCompleted) {
        wedgeAPI.PairPINpad(onProgress, onPairingCompleted);
    }

    public void StartTransaction(boolean onProgress, TransactionRequest transactionRequest, OnDisplayUpdate onDisplayUpdate,
                                 OnPromptUpdate onPromptUpdate, OnSignaturePrompt onSignaturePrompt,
                                 OnTransactionCompleted onTransactionCompleted, Context context) {
        // The context is stored before the transaction starts, so dialogs the transaction raises
        // go to that Activity.
        currentContext = context;
        wedgeAPI.Transaction(onProgress, transactionRequest, onDisplayUpdate, onPromptUpdate, onSignaturePrompt, onTransactionCompleted, false);
    }

    public void RecoverTransaction(TransactionType transactionType, int amount, String posReference, OnTransactionCompleted onTransactionCompleted) {
        wedgeAPI.RecoverTransaction(transactionType, amount, posReference, onTransactionCompleted);
    }

    public void VerifyCredentials(String user, String password, OnAuthCompleted onAuthCompleted) {
        wedgeAPI.VerifyCredentials(user, password, onAuthCompleted);
    }

    public void AuthorisePOS(String posName, OnAuthCompleted onAuthCompleted) {
        wedgeAPI.AuthorisePOS(posName, onAuthCompleted);
    }

    public void WakeDevice() {
        wedgeAPI.WakePINpad();
    }

    /**
     * Returns WedgeAPI's own answer unchanged.
     */
    public boolean DisconnectDevice() {
        return wedgeAPI.DisconnectPINpad();
    }

    public void PromptResponse(String promptCode, String promptValue) {
        wedgeAPI.PromptResponse(promptCode, promptValue);
    }

    public void ShowSignatureCapture() {
        wedgeAPI.ShowSignatureCapture();
    }

    public void AdvancedMenu(boolean onProgress, OnPrint onPrint, OnAdvancedMenuClosed onAdvancedMenuClosed) {
        wedgeAPI.ShowAdvancedMenu(onProgress, onPrint, onAdvancedMenuClosed);
    }
}
