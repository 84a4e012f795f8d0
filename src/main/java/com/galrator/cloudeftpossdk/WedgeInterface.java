/*
 * Hosts a WebView that loads a local HTML page, injects a fixed sequence of bundled script assets
 * one at a time, and then creates a `window.hooks` object that carries out PINpad operations.
 * Native callers queue work through ExecuteJavascriptCommand, which posts to a Handler and turns a
 * command name and arguments into a `javascript:hooks.name(args)` URL. The script answers through
 * the @JavascriptInterface methods exposed as MyHandler. One pending OnComplete slot is shared by
 * the request methods and consumed by Complete; when the slot is empty, Complete dispatches on
 * WedgeAPI's currentTask instead. The script also uses the bridge to persist key/value strings in
 * SharedPreferences, send bytes over Bluetooth, and raise prompts and dialogs.
 */
package com.galrator.cloudeftpossdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrator.cloudeftpossdk.callbacks.OnAuthCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnComplete;
import com.galrator.cloudeftpossdk.callbacks.OnDisplayUpdate;
import com.galrator.cloudeftpossdk.callbacks.OnPINpadCommissionResponse;
import com.galrator.cloudeftpossdk.callbacks.OnPromptUpdate;
import com.galrator.cloudeftpossdk.callbacks.OnSignaturePrompt;
import com.galrator.cloudeftpossdk.callbacks.OnTransactionCompleted;
import com.galrator.cloudeftpossdk.messages.AuthCompleted;
import com.galrator.cloudeftpossdk.messages.DisplayData;
import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.LoopBackTest;
import com.galrator.cloudeftpossdk.messages.PINpadCommission;
import com.galrator.cloudeftpossdk.messages.PINpadCommissionResponse;
import com.galrator.cloudeftpossdk.messages.PromptData;
import com.galrator.cloudeftpossdk.messages.SignaturePromptData;
import com.galrator.cloudeftpossdk.messages.StatusChange;
import com.galrator.cloudeftpossdk.messages.TmsUpdate;
import com.galrator.cloudeftpossdk.messages.TransactionComplete;
import com.galrator.cloudeftpossdk.messages.TransactionCompleted;
import com.galrator.cloudeftpossdk.messages.TransactionRequest;
import com.galrator.cloudeftpossdk.utils.PosInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WedgeInterface extends WebView {

    private static final Logger log = LoggerFactory.getLogger(WedgeInterface.class);

    /**
     * Numeric codes written into script calls in place of CloudEftposSDK.TransactionType values;
     * buildJavascriptCommand writes 1 for Purchase and 2 for any other type, while
     * StartGetLastTransaction falls back to 0 when the type is neither.
     */
    private final int Purchase = 1;
    private final int Refund = 2;
    /**
     * Set once at construction; initializeHooks writes its inverse into window.DEVELOPER_MODE, so
     * production mode gives DEVELOPER_MODE = false.
     */
    boolean mProductionMode;
    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs this view;
     * each ExecuteJavascriptCommand posts through it, which keeps commands in call order on that
     * thread.
     */
    Handler handler;
    /**
     * Private preferences file named after this class; it is the store behind StoreData and
     * RetrieveData and is separate from the WedgeAPI file read in updatePosDetails.
     */
    SharedPreferences sharedPreferences;
    private WedgeAPI mWedgeAPI;
    public boolean productionLogging;
    /**
     * Single slot for the current request's callback. Each request method overwrites it, and
     * Complete clears it before invoking, so at most one callback receives a given result.
     */
    private OnComplete mOnComplete = null;

    public WedgeInterface(Context context, boolean productionMode) {
        super(context);

        mProductionMode = productionMode;
        // Gives the LogUploader singleton a reference to this view.
        mWedgeAPI = WedgeAPI.GetWedgeAPI();
        LogUploader logUploader = LogUploader.getInstance();
        logUploader.wedgeInterface = this;

        sharedPreferences =  context.getSharedPreferences(WedgeInterface.class.getName(), Context.MODE_PRIVATE);

        handler = new Handler();

        // JavaScript must be on both for the injected assets and for the javascript: URLs that
        // runJavascriptCommand loads.
        getSettings().setJavaScriptEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowFileAccessFromFileURLs(true);
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            getSettings().setAllowContentAccess(true);
        }

        getSettings().setAllowFileAccess(true);

        // Script injection starts only after pinpad.html has finished loading, because the assets
        // are evaluated inside that page.
        setWebViewClient(new WebViewClient() {


            // Queue consumed from the front by processNextFile. Order matters: jQuery comes first
            // because initializeHooks uses $(...), and mobile_hooks comes last because
            // initializeHooks constructs it.
            private List<String> files = new ArrayList<>();
            private AssetManager assetManager;

            {
                assetManager = context.getAssets();
            }

            // Evaluates one asset and then calls itself again for the next, so the files run
            // strictly in sequence; an empty queue ends the chain with initializeHooks. An
            // exception while reading or decrypting returns early, which skips the remaining files
            // and the hooks setup.
            private void processNextFile(final WebView view) {
                if (files.size() > 0) {
                    final String file = files.remove(0);

                    String data = "";

                    try {
                        InputStream input = assetManager.open(file);

                        byte[] b = new byte[input.available()];
                        input.read(b);
                        input.close();

                        data = new String(b);

                        // Assets ending in .jscript are passed through Utils.Decrypt before
                        // evaluation; plain .js assets are evaluated as read.
                        if (file.contains(".jscript")) {
                            data = Utils.Decrypt(data, "PASSPHRASE_PLACEHOLDER");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }

                    // On API 19+, evaluateJavascript's callback signals that the script has run,
                    // so the next file is chained from there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        view.evaluateJavascript(data, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                processNextFile(view);
                            }
                        });

                    } else {
                        // Before API 19 the source is base64-encoded so that quotes and newlines
                        // cannot break the javascript: URL; the page decodes it with atob and
                        // appends a script element.
                        String encoded = android.util.Base64.encodeToString(data.getBytes(), android.util.Base64.NO_WRAP);

                        String action = "javascript:(function() {" +
                                "var parent = document.getElementsByTagName('head').item(0);" +
                                "var script = document.createElement('script');" +
                                "script.type = 'text/javascript';" +
                                // Tell the browser to BASE64-decode the string into the script
                                "script.innerHTML = window.atob('" + encoded + "');" +
                                "parent.appendChild(script)" +
                                "})()";

                        view.loadUrl(action);

                        // loadUrl gives no completion signal, so the next file is scheduled 5 ms
                        // later instead.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                processNextFile(view);
                            }
                        }, 5);
                    }


                }else{
                    initializeHooks(view);
                }
            }

            // Runs once every asset is evaluated. The hooks object is created inside a jQuery
            // ready handler, and every later runJavascriptCommand call targets window.hooks.
            // window.onerror routes script errors to the console.
            private void initializeHooks(WebView view) {
                // Init hooks
                view.loadUrl("javascript:$(function() {" +
                        "        window.DEVELOPER_MODE = " + ((mProductionMode) ? "false" : "true")  + ";" +
                        "        window.hooks = new mobile_hooks(MOBILE_ANDROID);" +
                        "     });" +
                        "     window.onerror = function(message, url, linenumber) {" +
                        "        window.console.log('JavaScript error: ' + message + ' on line ' + linenumber + ' for ' + url);" +
                        "     };");
            }

            // Queues the asset list in dependency order and starts the injection chain.
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                files.add("jquery.min.js");
                files.add("sha3.js");
                files.add("xml2json.js");
                files.add("eftposplus.js");
                files.add("auth_retry.jscript");
                files.add("authentication_manager.jscript");
                files.add("ecloud.jscript");
                files.add("jswedge.jscript");
                files.add("priority_queue.jscript");
                files.add("ready_manager.jscript");
                files.add("tms.jscript");
                files.add("updater.jscript");
                files.add("mobile_hooks.jscript");

                processNextFile(view);
            }
        });

        // Exposes this object's @JavascriptInterface methods to the page as window.MyHandler; an
        // added interface only becomes visible on the next page load, which is why this precedes
        // loadUrl.
        addJavascriptInterface(this, "MyHandler");
        loadUrl("file:///android_asset/pinpad.html");

        // Wraps the process-wide default handler: uncaught exceptions are logged through SLF4J and
        // then passed to the previous handler, so the prior crash behaviour still runs.
        final Thread.UncaughtExceptionHandler oldHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(
                    Thread paramThread,
                    Throwable paramThrowable
            ) {
                log.error(paramThrowable.getMessage());
                log.error(Log.getStackTraceString(paramThrowable));

                if(oldHandler != null){
                    //Pass it to the previous exception handler.
                    oldHandler.uncaughtException(paramThread, paramThrowable);
                }

            }
        };

        Thread.setDefaultUncaughtExceptionHandler(handler);

    }

    /**
     * Pattern shared by the authorisation, verification, totals, statistics, config, status and
     * logon methods: store the callback, then queue the command. The script's later call to
     * Complete delivers its JSON result to that callback.
     */
    void AuthoriseTerminal(final String serialNumber, OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("authoriseTerminal", serialNumber);
    }

    void AuthorisePOS(final String posName, OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("authorisePOS", posName);
    }

    void VerifyPassword(final String password, OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("verifyPassword", password);
    }

    /**
     * Sets no callback, so any Complete that follows is handled by the currentTask switch.
     */
    void StartTMS(){
        ExecuteJavascriptCommand("startTMS");
    }


    void VerifyPasscode(final String passcode, OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("verifyPasscode", passcode);
    }

    void VerifyCredentials(final String email, final String password, OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("verifyCredentials", email, password);
    }

    /**
     * Trailing null becomes a literal null argument: the script receives
     * startAction('settlement','summary totals',null). PreviousTotals and SettlementCutOver differ
     * only in the second string.
     */
    void CurrentTotals(OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("startAction", "settlement", "summary totals", null);
    }

    void PreviousTotals(OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("startAction", "settlement", "previous totals", null);
    }

    void SettlementCutOver(OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("startAction", "settlement", "cutover", null);
    }

    /**
     * Goes through ExecutePINpadCommand, so it returns false and shows an error dialog when the
     * PINpad is not ready. No callback is stored; the result arrives through Complete's Loopback
     * case.
     */
    boolean LoopbackTest() {
        // Just post the command to script
        return ExecutePINpadCommand(null, null, "startAction", "diagnostic", "loopback");
    }

    void Statistics(OnComplete onComplete) {
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("startAction", "tallies", null);
    }

    /**
     * Forwards incoming data into the script as a single escaped string argument.
     */
    void OnReceived(String jsonString){
        ExecuteJavascriptCommand("dataReceived", jsonString);
    }

    /**
     * The command string is built inside the posted runnable, on the handler's thread. For
     * example, ("verifyCredentials", "a@b", "x'y") runs
     * loadUrl("javascript:hooks.verifyCredentials('a@b','x\'y')").
     */
    void ExecuteJavascriptCommand(final String command, final Object... arguments){
        handler.post(new Runnable() {
            @Override
            public void run() {
                WedgeInterface.this.runJavascriptCommand(buildJavascriptCommand(command, arguments));
            }
        });
    }

    void PINpadConnected(String serialNumber, boolean classic){
        log.debug("PINpadConnected " + serialNumber);
        ExecuteJavascriptCommand("pinpadConnected", serialNumber);
    }

    void PINpadDisconnected(String serialNumber){
        log.debug("PINpadDisconnected " + serialNumber);
        ExecuteJavascriptCommand("pinpadDisconnected", serialNumber);
    }

    /**
     * Overload that calls pinpadDisconnected() with no arguments, leaving the script without a
     * serial number.
     */
    void PINpadDisconnected(){
        log.debug("PINpadDisconnected");
        ExecuteJavascriptCommand("pinpadDisconnected");
    }


    void RefreshConfig(OnComplete onComplete){
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("updateConfig");
    }

    void SetTransactionGps(String latLong){
        log.debug("setTransactionGps: " + latLong);
        ExecuteJavascriptCommand("setTransactionGps", latLong);
    }

    /**
     * Calls uploadLogs with true, whereas the script-initiated requestLogUpload passes false.
     */
    void UploadLogInline(){
        LogUploader.getInstance().uploadLogs(true);
    }

    /**
     * Reads the whole file, base64-encodes it and sends it with its bare name. The DEFAULT flag
     * inserts line breaks, which escapeEcmaScript turns into \n escapes inside the quoted
     * argument. On IOException the trace is printed and nothing is sent.
     */
    void UploadLog(String filename){
        log.debug("uploadLogData");
        try {
            String encoded = Base64.encodeToString(Utils.readFile(filename), Base64.DEFAULT);

            // Strips the directory part: "/logs/a.txt" becomes "a.txt". A name with no slash gives
            // lastIndexOf -1, so substring(0) keeps it whole.
            int sep = filename.lastIndexOf('/');
            filename = filename.substring(sep + 1);

            ExecuteJavascriptCommand("uploadLogData", filename, encoded);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    void ClearLogData(){
        log.debug("ClearLogData");
        ExecuteJavascriptCommand("clearUploadLogData");
    }

    void SendStatus(OnComplete onComplete){
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("startAction", "status", null);
    }

    /**
     * The context must be an Activity, because of the cast. When okText is non-null, the dialog
     * gains a text field and an OK button. OK verifies the typed passcode through WedgeAPI; the
     * dialog is dismissed once the answer arrives, but okListener runs only when authorised is
     * true. The cancel button is always the neutral one.
     */
    void showMessage(Context context, final String title, final String msg, String cancelText, DialogInterface.OnClickListener cancelListener, String okText, final DialogInterface.OnClickListener okListener) {
        final Activity activity = (Activity) context;

        if(activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            alertDialog.setMessage(msg);

            // Add the title as a view
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setPadding(10, 10, 10, 10);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(20);

            alertDialog.setCustomTitle(titleView);

            if (okText != null) {
                final EditText input = new EditText(activity);

                alertDialog.setView(input);

                alertDialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        final Editable value = input.getText();

                        if (value != null) {
                            String data = value.toString();

                            mWedgeAPI.VerifyPasscode(data, new OnAuthCompleted() {
                                @Override
                                public void OnAuthComplete(AuthCompleted authCompleted) {
                                    dialog.dismiss();
                                    if (authCompleted.authorised) {
                                        okListener.onClick(dialog, 0);
                                    }
                                }
                            });
                        }

                    }
                });

            }

            alertDialog.setNeutralButton(cancelText, cancelListener);

            // show() creates the dialog, and only then does the standard message view exist and
            // can be recentred; findViewById may return null, hence the check.
            TextView messageView = ((TextView)alertDialog.show().findViewById(android.R.id.message));
            if(messageView != null) {
                messageView.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Each request gets a fresh random UUID, passed as the sixth argument. The argument order must
     * match the script's startTransaction parameters, and transactionType is written as 1 or 2.
     * Null title and description mean no processing message is shown. The ready check's boolean is
     * discarded.
     */
    void StartTransaction(TransactionRequest request){

        UUID    uuid          = UUID.randomUUID();
        ExecutePINpadCommand(null, null, "startTransaction", request.amount, request.cashOut, request.tipAmount, request.transactionType, request.posReference, uuid.toString(), request.posData1, request.posData2, request.posNotes, request.gpsLocation);
    }

    void SetSignatureImage(final String type, String base64Data){
        ExecuteJavascriptCommand("setSignatureImage", type, base64Data);
    }

    void PromptResponse(String key, String input){
        ExecuteJavascriptCommand("promptResponse", key, input);
    }

    /**
     * Quotes and escapes strings, writes null as a literal, maps TransactionType to its numeric
     * code and writes other values through String.valueOf. For example, ("startAction",
     * "settlement", "cutover", null) gives startAction('settlement','cutover',null), and an empty
     * argument list gives name().
     */
    private String buildJavascriptCommand(final String command, Object... arguments){
        StringBuilder    stringBuilder = new StringBuilder();
        stringBuilder.append(command);
        stringBuilder.append("(");
        boolean firstParameter = true;

        for(Object arg : arguments)
        {
            if(!firstParameter){
                stringBuilder.append(",");
            }

            if(arg == null){
                stringBuilder.append("null");
            } else if(arg instanceof String) {
                stringBuilder.append("'").append(StringEscapeUtils.escapeEcmaScript((String) arg)).append("'");
            } else if (arg instanceof CloudEftposSDK.TransactionType){
                if(arg == CloudEftposSDK.TransactionType.Purchase){
                    stringBuilder.append(Purchase);
                }else{
                    stringBuilder.append(Refund);
                }
             }else if (arg instanceof  Integer)
             {
                 stringBuilder.append(StringEscapeUtils.escapeEcmaScript(String.valueOf(arg)));
             }
             else {
                stringBuilder.append(StringEscapeUtils.escapeEcmaScript(String.valueOf(arg)));
            }

            firstParameter = false;
        }

        stringBuilder.append(")");

        return stringBuilder.toString();
    }

    /**
     * A type that is neither Purchase nor Refund, including null, is sent as 0. For example,
     * (Refund, 1500, "R1") yields startGetLastTransaction(2,1500,'R1').
     */
    void StartGetLastTransaction(CloudEftposSDK.TransactionType transactionType, int totalAmount, String posRef){
        int type = 0;

        if(transactionType == CloudEftposSDK.TransactionType.Purchase){
            type = Purchase;
        }else if (transactionType == CloudEftposSDK.TransactionType.Refund){
            type = Refund;
        }

        ExecuteJavascriptCommand("startGetLastTransaction", type, totalAmount, posRef);
    }

    void SleepPINpad(){
    }
    void WakePINpad(){
        ExecuteJavascriptCommand("wake");
    }

    /**
     * Every command is a method call on window.hooks, the object created by initializeHooks.
     */
    private void runJavascriptCommand(String command){

        loadUrl("javascript:hooks." + command);
    }

    void SendCancel() {
        ExecuteJavascriptCommand("sendCancel");
    }

    void EmailReceipt(String posReference, String transactionGuid, String email, String customerName) {
        ExecuteJavascriptCommand("emailReceipt", posReference, transactionGuid, email, customerName);
    }

    /**
     * Gates a command on WedgeAPI's ready flag. When ready, a processing message appears only if
     * title, description and the SDK context are all non-null, and the method returns true.
     * Otherwise the error code is chosen by connection state: not connected gives
     * PINpadNotConnected, and connected but not ready gives PINpadNotReady. The error is shown if
     * a context exists, and the method returns false.
     */
    boolean ExecutePINpadCommand(String title, String description, final String command, final Object... arguments){
        boolean result;

        WedgeAPI api = WedgeAPI.GetWedgeAPI();

        if(api.status.ready){

            if (title != null && description != null && CloudEftposSDK.getContext() != null) {
                Utils.showProcessingMessage(CloudEftposSDK.getContext(), title, description);
            }

            ExecuteJavascriptCommand(command, arguments);

            result = true;
        }else{
            ErrorResult errorResult;
            if(!api.status.connected){
                errorResult = new ErrorResult(ErrorResult.ErrorCode.PINpadNotConnected);
            }else {
                errorResult = new ErrorResult(ErrorResult.ErrorCode.PINpadNotReady);
            }

            if(CloudEftposSDK.getContext() != null) {
                Utils.showMessage(CloudEftposSDK.getContext(), "Error", errorResult.description);
            }

            result = false;
        }

        return result;
    }

    /**
     * Only opens the screen while a transaction is the current task. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from the application context rather than from an
     * Activity.
     */
    void ShowSignatureCapture(){
        if(mWedgeAPI.currentTask == WedgeAPI.Task.Transaction) {
            Intent intent = new Intent(CloudEftposSDK.getAppContext(), CaptureSignature.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CloudEftposSDK.getAppContext().startActivity(intent);
        }
    }

    void BankLogon(OnComplete onComplete){
        mOnComplete = onComplete;
        ExecuteJavascriptCommand("startAction", "logon", null);
    }

    /**
     * Sends a fourth, trailing null argument after the three terminal details.
     */
    void PromptTerminalDetailsResponse(String name, String catid, String caid){
        ExecuteJavascriptCommand("promptTerminalDetailsResponse", name, catid, caid, null);
    }

    /**
     * Returns a stored value to the script; a missing key arrives as a literal null.
     */
    void DataStoreRead(String key, String data){
        try {
            ExecuteJavascriptCommand("dataStoreRead", key, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the WedgeAPI preferences file, not this class's, to tag the device name with the
     * Bluetooth mode, for example "Pixel (BLE)". The default is " (Classic)" when the flag is
     * absent.
     */
    void updatePosDetails(){
        SharedPreferences preferences = CloudEftposSDK.getAppContext().getSharedPreferences(WedgeAPI.class.getName(), Context.MODE_PRIVATE);
        boolean ble = preferences.getBoolean(WedgeAPI.PREFERENCE_USE_BLE, false);
        String s = " (Classic)";
        if(ble){
            s = " (BLE)";
        }

         String deviceNameWithBT = PosInfo.deviceName() + s;
        ExecuteJavascriptCommand("setPosDetails", deviceNameWithBT, PosInfo.systemName(), PosInfo.systemVersion(), PosInfo.sdkVersion(), PosInfo.appName(getContext()), PosInfo.appVersion(getContext()));
    }

    /**
     * Called by the script, on the WebView's bridge thread rather than the UI thread. It notifies
     * WedgeAPI and then pushes the POS details into the script.
     */
    @JavascriptInterface
    public void SetupComplete() {
        log.info("SetupComplete");
        mWedgeAPI.SetupComplete();
        updatePosDetails();
    }

    /**
     * Null and empty messages are dropped.
     */
    @JavascriptInterface
    public void Log(String msg){
        if(msg != null && !msg.equals("")) {
            log.info(msg);
        }
    }

    /**
     * The value is not returned directly; it goes back asynchronously through DataStoreRead as a
     * dataStoreRead call into the script.
     */
    @JavascriptInterface
    public void RetrieveData(String key){

        String data = sharedPreferences.getString(key, null);
        log.info("RetrieveData: " + key);

        DataStoreRead(key, data);
    }

    /**
     * Forwarded only while a transaction is the current task and at least one display listener
     * exists; otherwise the text is only traced. Delivery is handed to
     * Utils.PerformOnBackgroundThread.
     */
    @JavascriptInterface
    public void Display(final String msg) {
        log.trace("Display: "+ msg);

        Utils.PerformOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (mWedgeAPI.currentTask == WedgeAPI.Task.Transaction && mWedgeAPI.onDisplayUpdateList.size() > 0) {
                    DisplayData data = new DisplayData(msg);

                    for (OnDisplayUpdate displayUpdate : mWedgeAPI.onDisplayUpdateList) {
                        displayUpdate.OnDisplay(data);
                    }
                }
            }
        }, false);
    }

    @JavascriptInterface
    public void requestLogUpload(){
        LogUploader.getInstance().uploadLogs(false);
    }

    @JavascriptInterface
    public void LogUploaded(boolean success){
        LogUploader logUploader = LogUploader.getInstance();
        logUploader.logUploaded(success);
    }

    /**
     * `banks` is a JSON object keyed by string, parsed into BankApp values. Training mode is
     * applied before the status update. On failure the PINpad is disconnected first, then
     * updateStatus receives success in both of its first two positions.
     */
    @JavascriptInterface
    public void PinpadSetup(boolean success, String banks, boolean training){

        log.info("PinpadSetup: " + success + " training " + training);

        HashMap<String, StatusChange.BankApp> map = new Gson().fromJson(banks, new TypeToken<HashMap<String, StatusChange.BankApp>>(){}.getType());

        mWedgeAPI.SetTrainingMode(training);

        if(!success){
            // Disconnect the PINpad
            mWedgeAPI.DisconnectPINpad();
        }

        // Report the setup result
        mWedgeAPI.updateStatus(success, success, map);
    }

    /**
     * All four values arrive as strings and are forwarded unchanged, but only when a TMS listener
     * is registered.
     */
    @JavascriptInterface
    public void TmsUpdateStatus(String updating, String message, String state, String completion) {
        log.info("TmsUpdateStatus: " + updating + " " + message + " " + state + " " + completion);
        if (mWedgeAPI.mOnTmsUpdate != null) {
            mWedgeAPI.mOnTmsUpdate.OnUpdate(new TmsUpdate(updating, message, state, completion));
        }
    }

    /**
     * Unpairs before showing the error, so the pairing is dropped even when no context is
     * available to show the dialog.
     */
    @JavascriptInterface
    public void ReauthFailed(String message) {
        log.info("ReauthFailed: " + message);
        mWedgeAPI.UnPairPINpad();
        if(CloudEftposSDK.getContext() != null){
            Utils.showMessage(CloudEftposSDK.getContext(), "Error", message);
        }
    }

    /**
     * With a commission delegate, the reply may come at any later time through the response
     * object, which calls PromptTerminalDetailsResponse. Without one, the script immediately
     * receives the "~[none]~" name with null CATID and CAID.
     */
    @JavascriptInterface
    public void PromptTerminalDetails(String serialNumber) {
        log.info("PromptTerminalDetails: " + serialNumber);
        if(mWedgeAPI.mOnCommission != null){
            // There is a delegate assigned, call the delegate
            PINpadCommission commissionRequest = new PINpadCommission();
            commissionRequest.SerialNumber = serialNumber;

            commissionRequest.response = new OnPINpadCommissionResponse() {
                @Override
                public void CommissionResponse(PINpadCommissionResponse response) {
                    PromptTerminalDetailsResponse(response.TerminalName, response.CATID, response.CAID);
                }
            };

            mWedgeAPI.mOnCommission.OnCommission(commissionRequest);
        }else {
            // No delegate assigned, respond with blank information
            PromptTerminalDetailsResponse("~[none]~", null, null);
        }
    }

    /**
     * Registered listeners each receive the same SignaturePromptData; the built-in signature
     * screen is used only when the list is empty.
     */
    @JavascriptInterface
    public void SignaturePromptKeys(String data, final String[] keys) {
        log.info("SignaturePromptKeys: " + data + " Keys: " + keys.length);

        if (mWedgeAPI.onSignaturePromptList.size() > 0) {
            SignaturePromptData signaturePromptData = new SignaturePromptData(data, keys);

            for (OnSignaturePrompt signaturePrompt : mWedgeAPI.onSignaturePromptList) {
                signaturePrompt.OnCustomSignaturePrompt(signaturePromptData);
            }
        }else{
            // No external application is intercepting this call, we will display a default signature capture screen.
            mWedgeAPI.ShowSignatureCapture();
        }
    }

    /**
     * Every key is logged; registered prompt listeners take precedence over the built-in dialog.
     */
    @JavascriptInterface
    public void InputRequiredKeys(String text, boolean inputRequired, final String[] keys) {
        log.info("InputRequiredKeys: " + text + " inputRequired: " + inputRequired);
        for(String key : keys){
            log.info("Key: " + key);
        }

        if (mWedgeAPI.onPromptUpdateList.size() > 0) {
            PromptData promptData = new PromptData(text, inputRequired, keys);

            for (OnPromptUpdate promptUpdate : mWedgeAPI.onPromptUpdateList) {
                promptUpdate.OnPromptData(promptData);
            }
        }else{
            // No external application is intercepting this call, we will show a dialog and handle it internally.
            showMessage(text, inputRequired, keys);
        }
    }

    /**
     * Fallback prompt used when no OnPromptUpdate listener is registered. keys[0] is the positive
     * button, keys[1] the neutral one and keys[2] the negative one. Keys beyond the third are
     * ignored.
     */
    void showMessage(String text, boolean inputRequired, final String[] keys){
        // Does nothing when the SDK has no current context, so the script gets no promptResponse
        // in that case.
        if(CloudEftposSDK.getContext() != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(CloudEftposSDK.getContext());

            alert.setTitle(text);

            final EditText editText = new EditText(CloudEftposSDK.getContext());

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    String button = "";

                    // The negative button answers with keys[2] when there are at least three keys,
                    // otherwise with keys[1]. Example: with ["OK","Cancel"], positive sends "OK"
                    // and neutral sends "Cancel".
                    switch (i) {
                        case Dialog.BUTTON_POSITIVE:
                            button = keys[0];
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                            if (keys.length > 2) {
                                button = keys[2];
                            } else {
                                button = keys[1];
                            }
                            break;

                        case Dialog.BUTTON_NEUTRAL:
                            button = keys[1];
                            break;
                    }

                    // Stays null unless input is required, so prompts without input send a null
                    // second argument.
                    String inputText = null;

                    if (inputRequired) {
                        Editable inputEditable = editText.getText();
                        if (inputEditable != null) {
                            inputText = inputEditable.toString();
                        }
                    }

                    mWedgeAPI.PromptResponse(button, inputText);
                }
            };

            // The loop bound caps the buttons at three, matching the three dialog button slots.
            for (int i = 0; i < Math.min(keys.length, 3); i++) {
                switch (i){
                    case 0:
                        alert.setPositiveButton(keys[i], listener);
                        break;
                    case 1:
                        // the second key takes the neutral button slot, which the listener maps to keys[1]
                        alert.setNeutralButton(keys[i], listener);

                        break;
                    case 2:
                        alert.setNegativeButton(keys[i], listener);
                        break;
                }
            }

            // The text field is attached only when input is required; the flags request plain text
            // without keyboard suggestions.
            if(inputRequired){
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                alert.setView(editText);
            }

            alert.show();
        }
    }

    /**
     * Newlines are rewritten as the two characters backslash and n before storing, so "a\nb" is
     * stored as "a\\nb" and read back in that form.
     */
    @JavascriptInterface
    public void StoreData(String key, String data){
        log.info("StoreData: " + key);
        if(data != null) {
            data = data.replaceAll("\n", "\\\\n");
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A null value given to putString removes the key. commit writes synchronously, so the
        // data is on disk before the bridge call returns.
        editor.putString(key, data);
        editor.commit();
    }

    /**
     * The script passes a JSON number array, which Gson parses into bytes: "[2,16,3]" becomes
     * {2,16,3}.
     */
    @JavascriptInterface
    public void SendData(String data){
        byte[] parsed = new Gson().fromJson(data, byte[].class);
        mWedgeAPI.iBluetoothComms.Send(parsed);
    }

    /**
     * Entry point for every script result. A stored callback is taken and the slot cleared before
     * posting, so a new request can set its own callback while this one is delivered. Without a
     * callback, dialogs are closed and the result is routed by currentTask.
     */
    @JavascriptInterface
    public void Complete(final String jsonResult) {

        if(mOnComplete != null){
            final OnComplete tempOnComplete = mOnComplete;
            mOnComplete = null;
            Utils.PerformOnBackgroundThread(new Runnable(){

                @Override
                public void run() {
                    tempOnComplete.OnComplete(jsonResult);
                }

            }, false);
        }else {

            Utils.closeDialogs();
            Utils.PerformOnBackgroundThread(new Runnable() {
                @Override
                public void run() {


                    switch (mWedgeAPI.currentTask) {
                        case Transaction: {
                            // Notify the task that we are done.

                            if (mWedgeAPI.onTransactionCompletedList.size() > 0) {
                                // Parsing happens only when there are listeners to notify.
                                TransactionComplete transactionComplete = new Gson().fromJson(jsonResult, TransactionComplete.class);
                                log.debug("TransactionComplete: " + transactionComplete.complete + " Approved: " + transactionComplete.approved + " reason:" + (transactionComplete.text == null ? transactionComplete.message : transactionComplete.text));

                                // An ErrorResult is built from message only when text is null. For
                                // example, {text:null, message:"Declined"} yields an error, while
                                // any non-null text yields none.
                                ErrorResult error = (transactionComplete.text == null ? new ErrorResult(transactionComplete.message) : null);
                                TransactionCompleted transactionCompleted = new TransactionCompleted(transactionComplete);

                                if (mWedgeAPI.onTransactionCompletedList.size() > 0) {
                                    for (OnTransactionCompleted onTransactionCompleted : mWedgeAPI.onTransactionCompletedList) {
                                        onTransactionCompleted.OnComplete(transactionCompleted, error);
                                    }
                                }
                            }
                            // After a transaction the SDK's current context and all four listener
                            // lists are cleared, so listeners have to be registered again for each
                            // transaction.
                            CloudEftposSDK.ClearCurrentContext();

                            // Clear the list of destinations for the transaction
                            mWedgeAPI.onTransactionCompletedList.clear();
                            mWedgeAPI.onSignaturePromptList.clear();
                            mWedgeAPI.onDisplayUpdateList.clear();
                            mWedgeAPI.onPromptUpdateList.clear();
                        }

                        break;
                        // Exceptions from the loopback callback are logged instead of propagating,
                        // and the task stays Loopback afterwards.
                        case Loopback: {
                            // Notify the task that we are done.
                            LoopBackTest loopBackTest = new Gson().fromJson(jsonResult, LoopBackTest.class);
                            log.debug("Loopback Complete ");
                            try {
                                mWedgeAPI.mOnLoopBackCompleted.OnComplete(loopBackTest);
                            }catch (Exception ex){
                                log.error(ex.getMessage());
                            }

                        }

                        break;
                        default:
                            log.debug("unknown task");
                            break;
                    }

                    // Every task except loopback is reset when complete
                    if (mWedgeAPI.currentTask != WedgeAPI.Task.Loopback) {
                        mWedgeAPI.currentTask = WedgeAPI.Task.NoTask;
                    }
                }
            }, false);
        }

    }

    /**
     * Only closes the SDK's dialogs; the WebView and its script state stay as they are.
     */
    public void Close(){
        Utils.closeDialogs();
    }
}
