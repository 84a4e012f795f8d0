/*
 * Bridges JavaScript in a Cordova web view to a card-payment SDK (CloudEftposSDK), a Bluetooth
 * receipt printer and shared-preferences storage. Cordova calls execute with an action name, and
 * most branches either act at once or post work to the UI thread or Cordova's thread pool. Results
 * from the SDK come back later in callbacks, which report to the page by injecting JavaScript
 * calls such as home(), onTXSuccess, onTXFailier, setAuthorise() and noPINPad() through the static
 * cordovaWebView. The instance fields hold shared state across calls: the credentials, the
 * transaction being recovered (lastTXID, amount and the static isTXRecoverMode) and the
 * responseDetails object that the completion callbacks fill. cloudEftposSDK must be non-null
 * before any pairing, transaction, wake or menu action, and printing needs
 * QuestMainActivity.btService plus a printer address stored through the SelectPrinter flow.
 */
package com.ralredex.questphonegap;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralredex.questphonegap.util.BluetoothService;
import com.ralredex.questphonegap.util.Constants;
import com.ralredex.questphonegap.util.Logger;
import com.ralredex.questphonegap.util.TXLogger;
import com.ralredex.questphonegap.util.WACabsUtil;
import com.galrator.cloudeftpossdk.CloudEftposSDK;
import com.galrator.cloudeftpossdk.callbacks.OnAdvancedMenuClosed;
import com.galrator.cloudeftpossdk.callbacks.OnAuthCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnPairingCompleted;
import com.galrator.cloudeftpossdk.callbacks.OnPrint;
import com.galrator.cloudeftpossdk.callbacks.OnSDKLoaded;
import com.galrator.cloudeftpossdk.callbacks.OnSignaturePrompt;
import com.galrator.cloudeftpossdk.callbacks.OnTransactionCompleted;
import com.galrator.cloudeftpossdk.messages.AuthCompleted;
import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.PairingCompleted;
import com.galrator.cloudeftpossdk.messages.PrintData;
import com.galrator.cloudeftpossdk.messages.SignaturePromptData;
import com.galrator.cloudeftpossdk.messages.TransactionCompleted;
import com.galrator.cloudeftpossdk.messages.TransactionRequest;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova creates this plugin, and its fields keep state between separate execute calls and the
 * asynchronous SDK callbacks they start.
 */
public class QuestPhonegapPlugin extends CordovaPlugin {
	private static final String TAG = "QuestPhonegapPlugin";
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * mHandler acts only on MESSAGE_DEVICE_NAME and MESSAGE_TOAST, and it ignores
	 * MESSAGE_STATE_CHANGE. A message with this code or the next one falls through its switch with
	 * no effect.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	/**
	 * Reassigned from the SDK singleton at the start of every execute call. After Uninitialized
	 * nulls it, the next call picks up whatever getCloudEftposSDK returns.
	 */
	CloudEftposSDK cloudEftposSDK;
	/**
	 * Holds the callback context of the most recent execute call, replaced on each call.
	 */
	CallbackContext con;
	/**
	 * lastTXID and amount are read again by pairDevice's completion when isTXRecoverMode is set,
	 * so they must hold the transaction to recover before pairing finishes.
	 */
	String lastTXID = "";
	Integer amount = 0;
	/**
	 * The credentials come from the Initialize, authorise or StoreInMobile payloads, or from
	 * shared preferences for authoriseAndPair and authoriseSDK. authorise() and authoriseAndPair()
	 * send them to the SDK.
	 */
	private String sdkEmail, sdkPassword, posName, receiptFooter;
	private boolean isAuthorised;
	private BluetoothDevice btDeviceConnected = null;
	/**
	 * Request code for the enable-Bluetooth activity. It differs from the 0 used for the printer
	 * picker, so onActivityResult can tell the two results apart.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Starts as "none" and is overwritten from shared preferences by connectPrinter. Neither
	 * "none" nor the "no_default" read default has the colon-separated form that
	 * BluetoothAdapter.checkBluetoothAddress accepts.
	 */
	public String DEVICE_ADDRESS = "none";
	public static String DEVICE_ADDRESS_KEY = "DEVICE_ADDRESS";
	/**
	 * A static single thread shared by all instances that runs the delayed prints from
	 * connectAndPrint. Because of it, sendMessage can run off the UI thread.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private AuthInfo authInfo = new AuthInfo();
	/**
	 * Carries the outcome that setCallbackContext reports; only the Uninitialized branch fills it.
	 */
	private CordovaCallbackInfo cordovaCallbackInfo = new CordovaCallbackInfo();
	/**
	 * Flattens a Cordova result into the ordinal position of its status plus the JSON text, or the
	 * text "null" when no JSON is given. Inside this class the name hides Cordova's own
	 * PluginResult, so the constructor names that type in full.
	 */
	class PluginResult {
		public int status;
		public String message;
		public PluginResult(org.apache.cordova.PluginResult.Status status, JSONObject message) {
			this.status = status.ordinal();
			this.message = (message != null) ? message.toString() : "null";
		}
	}

	class UserInfo {
		String EmailAddress;
		String Password;

	}

	/**
	 * The error flag chooses whether setCallbackContext calls error or success, and the message is
	 * the text passed to that call.
	 */
	class CordovaCallbackInfo {
		private boolean isCallbackError;
		private String callbackMessage;

		public boolean isCallbackError() {
			return isCallbackError;
		}

		public void setCallbackError(boolean isCallbackError) {
			this.isCallbackError = isCallbackError;
		}

		public String getCallbackMessage() {
			return callbackMessage;
		}

		public void setCallbackMessage(String callbackMessage) {
			this.callbackMessage = callbackMessage;
		}

	}

	/**
	 * Both flags start false.
	 */
	class AuthInfo {
		boolean isCredentialsVerified = false;
		boolean isAuthorisedPOS = false;
	}
	/**
	 * Key under which a completed POS authorisation is recorded as AUTHORISED_SDK_YES.
	 * authoriseAndPair compares the stored value to YES ignoring case, so any other value,
	 * including the read default, counts as not authorised.
	 */
	public static final String AUTHORISED_SDK = "AUTHORISED_SDK";
	public static final String AUTHORISED_SDK_YES  = "YES";
	public static final String AUTHORISED_SDK_NO  = "NO";
	/**
	 * The text returned by the getAppVersion action.
	 */
	public static final String appVersion = "v2.0.6";
	/**
	 * Set to true by the Pair action.
	 */
	private boolean onPairingButtonClick = false;
	
	/**
	 * Cordova's entry point: the action string picks a branch, and args.getJSONObject(0) supplies
	 * the payload where one is needed. A missing payload or key throws JSONException out of this
	 * method before any callback is sent. Many branches call success as soon as their work is
	 * dispatched, so success means the request was started, not that it finished. An unknown
	 * action returns false, which Cordova reports to the caller as an invalid action.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Refreshing here lets every branch see the current SDK instance, which is null until
		// InitQuestSDK or initialiseQuestSDK has constructed one.
		cloudEftposSDK = CloudEftposSDK.getCloudEftposSDK();
		con = callbackContext;
		if (action.equals("Initialize")) {
			JSONObject credentials = args.getJSONObject(0);
			// Marks the session as logged in and stores YES under the app-resume key. LogOff
			// writes NO there.
			QuestMainActivity.isLoggedIn = true;
			writeToSharedPreferences(QuestMainActivity.IS_APP_RESUME, "YES",true);
			// getString and getBoolean throw if a key is missing, so the payload must carry all
			// five keys or the branch fails before home() is queued.
			sdkEmail = credentials.getString("sdkEmail");
			sdkPassword = credentials.getString("sdkPWD");
			posName = credentials.getString("posName");
			isAuthorised = credentials.getBoolean("isAuthorised");
			receiptFooter = credentials.getString("receiptFooter");
			Logger.d(CloudEftposSDK.getContext(),TAG,"Initialize with parameters");
			Logger.d(CloudEftposSDK.getContext(),TAG,"Load Mobile Home");
			// sendJavascript is posted to the UI thread, so home() runs in the page after this
			// method has already returned.
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cordovaWebView.sendJavascript("home();");
				}
			});
			callbackContext.success();
			return true;

		} else if (action.equals("InitializeAndRecoverTX")) {
			JSONObject recoverTXDetails = args.getJSONObject(0);
			QuestMainActivity.isLoggedIn = true;
			// This static flag is read by pairDevice's completion and cleared at the end of
			// RecoverTransaction's completion.
			isTXRecoverMode=true;
			// Kept in the fields, so a pairing that completes in recovery mode recovers this transaction.
			lastTXID = recoverTXDetails.getString("lastTXID");
			amount = recoverTXDetails.getInt("amount");
			sdkEmail = recoverTXDetails.getString("sdkEmail");
			sdkPassword = recoverTXDetails.getString("sdkPWD");
			posName = recoverTXDetails.getString("posName");
			isAuthorised = recoverTXDetails.getBoolean("isAuthorised");
			receiptFooter = recoverTXDetails.getString("receiptFooter");	
			Logger.d(CloudEftposSDK.getContext(),TAG,"InitializeAndRecoverTX with parameters lastTXID="+lastTXID+",amount="+amount);
			// RecoverTransaction is started on the UI thread and success follows straight away.
			// The transaction outcome arrives later through onTXSuccess or onTXFailier.
			this.cordova.getActivity().runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					Logger.d(CloudEftposSDK.getContext(),TAG,"Call RecoverTransaction amount="+String.valueOf(amount)+" lastTXID="+lastTXID);
					RecoverTransaction(amount,lastTXID);
					callbackContext.success();
				}
			});
			return true;	

		} else if (action.equals("RecoverTX")) {
			JSONObject recoverTXDetails = args.getJSONObject(0);
			QuestMainActivity.isLoggedIn = true;
			isTXRecoverMode=true;
			// The chained assignment gives the Runnable a final copy and also stores the reference
			// in lastTXID, so a pairing that completes in recovery mode retries the same
			// transaction. Unlike InitializeAndRecoverTX, this branch leaves the stored
			// credentials unchanged.
			final String txUID = lastTXID = recoverTXDetails.getString("txUID");
			amount = recoverTXDetails.getInt("amount");
			Logger.d(CloudEftposSDK.getContext(),TAG,"InitializeAndRecoverTX with parameters txUID="+txUID+",amount="+amount);
			this.cordova.getActivity().runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					Logger.d(CloudEftposSDK.getContext(),TAG,"Call RecoverTransaction amount="+String.valueOf(amount)+" txUID="+txUID);
					RecoverTransaction(amount,txUID);
					callbackContext.success();
				}
			});
			return true;			

		} else if (action.equals("PrintReceipt")) {
			JSONObject recoverTXDetails = args.getJSONObject(0);
			// The page sends the receipt with #NEWLINE# markers in place of line breaks, and
			// unfixJSON turns them back into real newlines before printing.
			final String receipt = recoverTXDetails.getString("receipt");
			// Stays STATE_NONE when no BluetoothService exists, so that case goes down the
			// connect-then-print path.
			int state = BluetoothService.STATE_NONE;
			Logger.d(CloudEftposSDK.getContext(),TAG,"PrintReceipt receipt="+receipt);
			if(QuestMainActivity.btService != null)
				state=QuestMainActivity.btService.getState();

			// When connected, the receipt is written at once. Otherwise a connection is started
			// and the write is scheduled 3 seconds later; if the printer still isn't connected
			// then, sendMessage shows "Printer Not Connected!" and the receipt is not kept.
			if (state == BluetoothService.STATE_CONNECTED) {
				// Check that we're actually connected before trying anthing
				Logger.d(CloudEftposSDK.getContext(),TAG,"sendMessage");
				sendMessage(unfixJSON(receipt));
			} else {
				Logger.d(CloudEftposSDK.getContext(),TAG,"ConnectPrinter");
				connectPrinter();
				Logger.d(CloudEftposSDK.getContext(),TAG,"connectAndPrint");
				connectAndPrint(unfixJSON(receipt));
			}
			// Success is sent before any delayed print has run, so it confirms only that the print
			// was queued or written.
			callbackContext.success();
			return true;			

		}else if (action.equals("RecordLog")) {
			JSONObject recoverTXDetails = args.getJSONObject(0);
			String logMessage = recoverTXDetails.getString("message");
			// Writes into the application log that the appLog and loadLogString actions read back.
			Logger.d(CloudEftposSDK.getContext(), TAG, logMessage);
			callbackContext.success();
			return true;			

		}
		else if (action.equals("InitQuestSDK")) {		
			Logger.d(CloudEftposSDK.getContext(),TAG,"InitQuestSDK - Initialize cloudEftposSDK");
			// Reuses an existing SDK instance and tells the page at once. Otherwise it builds one
			// on the UI thread and tells the page only once the SDK reports it has loaded.
			// initialiseQuestSDK does the same work without a Cordova callback.
			cloudEftposSDK = CloudEftposSDK.getCloudEftposSDK();
			if (cloudEftposSDK!=null)
			{	Logger.d(this.cordova.getActivity(),TAG,"cloudEftposSDK!=null hence running JS Function onSuccessInitQuestSDK()");
			this.cordova.getActivity().runOnUiThread(new Runnable(){					
				@Override
				public void run() {
					webView.sendJavascript("onSuccessInitQuestSDK();");
					callbackContext.success();

				}
			});			
			}
			else{
				Logger.d(this.cordova.getActivity(),TAG,"Initializing CloudEftposSDK");
				this.cordova.getActivity().runOnUiThread(new Runnable(){					
					@Override
					public void run() {
						// The field is assigned when the constructor returns. OnSDKLoaded fires
						// later, and only then is the page notified and status changes registered.
						cloudEftposSDK = new CloudEftposSDK(cordova.getActivity(), true, new OnSDKLoaded() {
							@Override
							public void OnSDKLoaded() { 
								Logger.d(cordova.getActivity(),TAG,"About to run JS Function onSuccessInitQuestSDK()");
								cordova.getActivity().runOnUiThread(new Runnable(){					
									@Override
									public void run() {
										webView.sendJavascript("onSuccessInitQuestSDK();");
									}
								});					
								Logger.d(cordova.getActivity(),TAG,"About to run cloudEftposSDK.RegisterForStatusChanges");
								// Hooks the SDK's status events up to the web view after loading;
								// an instance found through the singleton path does not repeat
								// this.
								WACabsUtil.registerStatusChanges(cloudEftposSDK,cordova.getActivity(),webView);
							}
						});
						// Sent right after construction and before OnSDKLoaded, so the page has to
						// wait for onSuccessInitQuestSDK() before it uses the SDK.
						callbackContext.success();
					}
				});			
			}	
			return true;

		}
		else if (action.equals("RecordTransaction")) {
			JSONObject recoverTXDetails = args.getJSONObject(0);
			String txLog = recoverTXDetails.getString("TXLog");
			// Appends to the transaction log that the transactionLog action returns.
			TXLogger.d(CloudEftposSDK.getContext(),txLog);
			callbackContext.success();
			return true;			

		}
		else if (action.equals("connectPrinter")) {
			Logger.d(CloudEftposSDK.getContext(),TAG,"ConnectPrinter");
			connectPrinter();
			callbackContext.success();
			return true;			

		}
		else if (action.equals("authoriseAndPair")) {
			Logger.d(CloudEftposSDK.getContext(),TAG,"authoriseAndPair");
			// Credentials come from the values StoreInMobile saved. A key that was never stored
			// yields whatever the read helper returns for "no_default", and that value is passed
			// to the SDK as it stands.
			sdkEmail = readFromSharedPreferences("sdkEmail", false);
			sdkPassword = readFromSharedPreferences("sdkPWD", false);
			posName = readFromSharedPreferences("posName", false);
			authoriseAndPair();
			callbackContext.success();
			return true;			

		}
		else if (action.equals("Uninitialized")) {
			// After Close the field is nulled, but the next execute call reassigns it from the
			// singleton first.
			if(cloudEftposSDK != null) {
				cloudEftposSDK.Close();
				cloudEftposSDK = null;
			}
			// Reports success with the text "Uninitialized" through setCallbackContext, which
			// delivers it on the UI thread.
			cordovaCallbackInfo.setCallbackError(false);
			cordovaCallbackInfo.setCallbackMessage("Uninitialized");
			setCallbackContext(callbackContext);
			return true;
	
		} else if (action.equals("authorise")) {			
			JSONObject credentials = args.getJSONObject(0);
			sdkEmail = credentials.getString("sdkEmail");
			sdkPassword = credentials.getString("sdkPWD");
			posName = credentials.getString("posName");
			// authorise() runs on Cordova's thread pool, and success is sent when it returns. The
			// page learns whether authorisation actually worked from toasts and the setAuthorise()
			// call, not from this callback.
			this.cordova.getThreadPool().execute(new Runnable(){					
				@Override
				public void run() {
					authorise();
					callbackContext.success();				
				}
			});

			return true;

		} else if (action.equals("isPINPadConnected")) {
			// Connected answers with a bare success. Otherwise the error text is JSON such as
			// {"isPaired":true}, which lets the page tell a paired but disconnected PIN pad from
			// an unpaired one.
			if ( QuestMainActivity.deviceInfo.DeviceConnected )
			callbackContext.success();
			else {
				JSONObject errorJSON = new JSONObject();
				errorJSON.put("isPaired",QuestMainActivity.deviceInfo.DevicePaired);
				callbackContext.error(errorJSON.toString());
			}
			return true;

		} else if (action.equals("LoadLocalPage")) {
			JSONObject localPageJSON = args.getJSONObject(0);
			String page = localPageJSON.getString("page");
			final String localPageURL = "file:///android_asset/www/"+page;
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(localPageURL);
					callbackContext.success();
				}
			});
			return true;

		} else if (action.equals("LogOff")) {	
			Logger.d(CloudEftposSDK.getContext(),TAG,"LogOff");
			// The login and resume flags are cleared before the process exits, so a restart does
			// not resume the session.
			QuestMainActivity.isLoggedIn = false;
			writeToSharedPreferences(QuestMainActivity.IS_APP_RESUME, "NO",true);
			this.cordova.getActivity().runOnUiThread(new Runnable(){					
				@Override
				public void run() {
					System.exit(0);
					callbackContext.success();				
				}
			});		
			return true;

		} else if (action.equals("StoreInMobile")) {	
			Logger.d(CloudEftposSDK.getContext(),TAG,"StoreInMobile");
			JSONObject credentials = args.getJSONObject(0);			
			String accessToolsPassword = credentials.getString("accessToolsPassword");
			sdkEmail = credentials.getString("sdkEmail");
			sdkPassword = credentials.getString("sdkPWD");
			posName = credentials.getString("posName");
			// These four values are later read by authoriseSDK and authoriseAndPair, which is why
			// StoreInMobile must run before those actions.
			writeToSharedPreferences("sdkEmail", sdkEmail,false);
			writeToSharedPreferences("sdkPWD", sdkPassword,false);
			writeToSharedPreferences("posName", posName,false);
			writeToSharedPreferences("accessToolsPassword", accessToolsPassword,false);
			callbackContext.success();				
			return true;

		} else if (action.equals("GetValueStoredInMobileByKey")) {	
			Logger.d(CloudEftposSDK.getContext(),TAG,"GetValueStoredInMobileByKey");
			JSONObject credentials = args.getJSONObject(0);			
			String key = credentials.getString("key");								
			// Reads with "no_default" passed as the default value, and that result goes back to
			// the page as the success text.
			String value = readFromSharedPreferences(key, false);
			callbackContext.success(value);				
			return true;

		}else if (action.equals("SetItemInSharedPref")) {	
			Logger.d(CloudEftposSDK.getContext(),TAG,"SetItemInSharedPref");
			JSONObject credentials = args.getJSONObject(0);			
			String key = credentials.getString("key");								
			String value = credentials.getString("value");
			Logger.d(CloudEftposSDK.getContext(),TAG,"Set Item In Shared Pref key="+key+" value="+value);
			writeToSharedPreferences(key, value,false);
			callbackContext.success();				
			return true;

		}else if (action.equals("GetItemInSharedPref")) {	
			Logger.d(CloudEftposSDK.getContext(),TAG,"GetItemInSharedPref");
			JSONObject credentials = args.getJSONObject(0);			
			String key = credentials.getString("key");								
			// The value is read on the calling thread, and only the success call is posted to the
			// UI thread.
			final String value = readFromSharedPreferences(key, false);
			this.cordova.getActivity().runOnUiThread(new Runnable(){					
				@Override
				public void run() {
					callbackContext.success(value);
				}
			});				
			return true;
		}
		else if (action.equals("authoriseSDK")) {			
			// Same as the authorise action, except the credentials come from shared preferences
			// instead of the payload.
			sdkEmail = readFromSharedPreferences("sdkEmail", false);
			sdkPassword = readFromSharedPreferences("sdkPWD", false);
			posName = readFromSharedPreferences("posName", false);
			this.cordova.getThreadPool().execute(new Runnable(){					
				@Override
				public void run() {
					authorise();
					callbackContext.success();				}
			});
			return true;
	
		}
		else if (action.equals("Wake")) {
			// Starts a printer connection as a side effect, then wakes the PIN pad on the UI
			// thread; cloudEftposSDK must be non-null here.
			connectPrinter();
			this.cordova.getActivity().runOnUiThread(new Runnable(){					
				@Override
				public void run() {            
					cloudEftposSDK.WakeDevice();
					callbackContext.success(); 
				}  
			});
			return true;

		} else if (action.equals("Sleep")) {
			// Acknowledges the call and does nothing else.
			callbackContext.success();
			return true;

		} else if (action.equals("getPrinterState")) {
			// Without a BluetoothService, STATE_NONE is reported.
			int state = BluetoothService.STATE_NONE;
			if(QuestMainActivity.btService != null)
				state=QuestMainActivity.btService.getState();
			// Sends the numeric state, which the page compares against the BluetoothService state
			// constants.
			callbackContext.success(state);
			return true;
		}
		else if (action.equals("Tools")) {
			this.cordova.getActivity().runOnUiThread(new Runnable(){					
				@Override
				public void run() {            
					showTools();
					callbackContext.success(); 
				}  
			});	
			return true;

		} else if (action.equals("SelectPrinter")) {
			// Stops any current printer connection before the picker opens. The chosen address
			// comes back through request code 0 in onActivityResult, which stores it and connects.
			if(QuestMainActivity.btService != null)
				QuestMainActivity.btService.stop();
			Context context  =   this.cordova.getActivity().getApplicationContext();
			Intent serverIntent   =    new   Intent(context, DeviceListActivity.class);
			// request code 0 is handled in onActivityResult
			cordova.startActivityForResult(this,   serverIntent, 0);
			callbackContext.success();
			return true;

		}
		else if (action.equals("Pair")) {
			// Pair only shows toasts for the result, while pairPINPadFromInitScreen goes through
			// pairDevice, which also moves the page on or recovers a transaction.
			onPairingButtonClick = true;
			pairPINPad();
			callbackContext.success();
			return true;
		}
		else if (action.equals("pairPINPadFromInitScreen")) {
			Logger.d(CloudEftposSDK.getContext(),TAG,"pairPINPadFromInitScreen");
			pairDevice();
			callbackContext.success();
			return true;
		}

		else if (action.equals("appLog")) {
			// appLog and loadLogString both return the same application log.
			callbackContext.success(Logger.readLog());
			return true;
		}else if (action.equals("transactionLog")) {
			callbackContext.success(TXLogger.readLog());
			return true;
		}
		else if (action.equals("getAppVersion")) {
			callbackContext.success(appVersion);
			return true;
		}else if (action.equals("loadLogString")) {
			callbackContext.success(Logger.readLog());
			return true;
		}

		else if (action.equals("UnPair")) {
			// The boolean from DisconnectDevice chooses the toast, and the page gets success in
			// both cases.
			if(cloudEftposSDK.DisconnectDevice())
			{
				 showMessage("Device Disconnected");
			}
			else {
				showMessage("No Device to Disconnect");
			}
			callbackContext.success();
			return true;

		}
		else if (action.equals("EnableBluetooth")) {
			Logger.d(CloudEftposSDK.getContext(),TAG,"EnableBluetooth");

			// If Bluetooth is off, the user is asked to enable it and SDK initialisation waits
			// until onActivityResult sees RESULT_OK. If it is already on, the SDK is initialised
			// here straight away.
			if (!QuestMainActivity.mBluetoothAdapter.isEnabled()) {
				Logger.d(CloudEftposSDK.getContext(),TAG,"Requesting to enable Bluetooth through a new Activity");
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				cordova.startActivityForResult(this,   enableIntent,   REQUEST_ENABLE_BT); // handled in onActivityResult
				// The error tells the page that setup is deferred until the user answers the
				// system prompt.
				callbackContext.error("Requesting to enable Bluetooth through a new Activity");
			} else {
				Logger.d(CloudEftposSDK.getContext(),TAG,"Bluetooth is Enabled");
				callbackContext.success("BT Enabled");
				initialiseQuestSDK();
				// Done to ensure we initialised quest sdk after bluetooth has been enabled  
			}		
			Logger.d(CloudEftposSDK.getContext(),TAG,"Finished Enabling Bluetooth");
			return true;

		} else if (action.equals("MakePurchase")) {
			JSONObject purchaseDetails = args.getJSONObject(0);
			// Cash-out and tip are fixed at 0. No Cordova callback is answered in this branch; the
			// page learns the result only through the injected onTXSuccess or onTXFailier calls.
			final int purchaseAmount = purchaseDetails.getInt("amount");
			final String txID = purchaseDetails.getString("txnID");
			final boolean receiptPrint = purchaseDetails.getBoolean("receiptPrint");
			PerformTransaction(CloudEftposSDK.TransactionType.Purchase, purchaseAmount, 0, 0, txID,receiptPrint);					
			return true;

		} else if (action.equals("SignatureResponse")) {
			Logger.d(CloudEftposSDK.getContext(),TAG,"QuestPhonegapPlugin.SignatureResponse");
			JSONObject purchaseDetails = args.getJSONObject(0);
			final String signatureResponseAction = purchaseDetails.getString("action");
			// Forwards the page's answer to the SDK's signature prompt, using the same call the
			// native dialog in PerformTransaction makes.
			cloudEftposSDK.PromptResponse(signatureResponseAction, null);					
			return true;

		} else {
			// Returning false tells Cordova that the action is unknown.
			return false;
		}
	}

	// Opens a Printer Connection to the printer and takes the String to print

	void connectAndPrint(final String message)
	{
		// Sends the message after a delay so the printer has time to connect
		final Runnable task = () -> sendMessage(message);
		// Runs once on the static worker thread after 3 seconds. For example, PrintReceipt while
		// disconnected starts connectPrinter and tries the write 3 seconds later, whether or not
		// the connection has finished.
		worker.schedule(task, 3, TimeUnit.SECONDS);
	}

	// To re register callbacks with the SDK
	public void initialiseQuestSDK() {
		// Same flow as the InitQuestSDK action, but without a Cordova callback. EnableBluetooth
		// and the enable-Bluetooth result in onActivityResult call it.
		Logger.d(CloudEftposSDK.getContext(),TAG,"initialiseQuestSDK - Initialize cloudEftposSDK");
		cloudEftposSDK = CloudEftposSDK.getCloudEftposSDK();
		if (cloudEftposSDK!=null)
		{	Logger.d(this.cordova.getActivity(),TAG,"cloudEftposSDK!=null hence running JS Function onSuccessInitQuestSDK()");
		this.cordova.getActivity().runOnUiThread(new Runnable(){					
			@Override
			public void run() {
				webView.sendJavascript("onSuccessInitQuestSDK();");
			}
		});			
		}
		else{
			Logger.d(this.cordova.getActivity(),TAG,"Initializing CloudEftposSDK");
			this.cordova.getActivity().runOnUiThread(new Runnable(){					
				@Override
				public void run() {
					// The field is assigned only when this Runnable runs on the UI thread, so code
					// that reads cloudEftposSDK before then still sees null.
					cloudEftposSDK = new CloudEftposSDK(cordova.getActivity(), true, new OnSDKLoaded() {
						@Override
						public void OnSDKLoaded() { 
							Logger.d(cordova.getActivity(),TAG,"About to run JS Function onSuccessInitQuestSDK()");
							cordova.getActivity().runOnUiThread(new Runnable(){					
								@Override
								public void run() {
									webView.sendJavascript("onSuccessInitQuestSDK();");
								}
							});					
							Logger.d(cordova.getActivity(),TAG,"About to run cloudEftposSDK.RegisterForStatusChanges");
							WACabsUtil.registerStatusChanges(cloudEftposSDK,cordova.getActivity(),webView);
						}
					});
				}
			});			
		}					
	}
	/**
	 * The error flag is read when this method is called, but the message is read inside the
	 * Runnable, so a message changed in between is the one that gets delivered.
	 */
	public void setCallbackContext(final CallbackContext callbackContext) {
		if(cordovaCallbackInfo.isCallbackError()) {
			this.cordova.getActivity().runOnUiThread(new Runnable(){					
				@Override
				public void run() {
					callbackContext.error(cordovaCallbackInfo.getCallbackMessage());
				}
			});
		}
		else {
			this.cordova.getActivity().runOnUiThread(new Runnable(){					
				@Override
				public void run() {
					callbackContext.success(cordovaCallbackInfo.getCallbackMessage());
				}
			});
		}
	}


	// PIN Pad Pairing Method : Manual Invocation using any Pair Button etc
	private void pairDevice() {
		// The pairing result is judged by QuestMainActivity.deviceInfo.DeviceConnected rather than
		// the response object. Connected in recovery mode retries the stored lastTXID and amount,
		// connected otherwise loads home(), and not connected calls noPINPad() in the page.
		Logger.d(CloudEftposSDK.getContext(),TAG,"Pairing PIN Pad");
		cloudEftposSDK.PairDevice(false,new OnPairingCompleted() {
			@Override
			public void OnComplete(PairingCompleted response) {			
				Logger.d(CloudEftposSDK.getContext(),TAG,"Pairing.OnComplete");
				if(QuestMainActivity.deviceInfo.DeviceConnected)
				{
					showMessageLong("PIN Pad Connected");
					Logger.d(CloudEftposSDK.getContext(),TAG,"PIN Pad Connected");
					if(isTXRecoverMode)
					{
						Logger.d(CloudEftposSDK.getContext(),TAG,"Call RecoverTransaction amount="+amount+" lastTXID="+lastTXID);
						RecoverTransaction(amount,lastTXID);
					}
					else{
						Logger.d(CloudEftposSDK.getContext(),TAG,"Load Mobile Home");
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							cordovaWebView.sendJavascript("home();");
							}
						});	
					}		
				}
				else
				{
					showMessageLong("PIN Pad Not Connected");
					Logger.d(CloudEftposSDK.getContext(),TAG,"PIN Pad Not Connected");
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
						cordovaWebView.sendJavascript("noPINPad();");
						}
					});	
				}
				
			}
		});
	}

	// PIN Pad Pairing Method : Manual Invocation using any Pair Button etc
	private void pairPINPad() {
		// Like pairDevice, success is judged by deviceInfo.DeviceConnected, but the only result is
		// a toast and the page is not told anything.
		Logger.d(CloudEftposSDK.getContext(),TAG,"Pairing PIN Pad");
		cloudEftposSDK.PairDevice(false,new OnPairingCompleted() {
			@Override
			public void OnComplete(PairingCompleted response) {			
				Logger.d(CloudEftposSDK.getContext(),TAG,"Pairing.OnComplete");
				if(QuestMainActivity.deviceInfo.DeviceConnected){
					showMessageLong("PIN Pad Connected");
					Logger.d(CloudEftposSDK.getContext(),TAG,"PIN Pad Connected");
				}
				else
				{
					showMessageLong("PIN Pad Not Connected");
					Logger.d(CloudEftposSDK.getContext(),TAG,"PIN Pad Not Connected");
				}
				
			}
		});
	}

	private void PerformTransaction(CloudEftposSDK.TransactionType transactionType, int amount, int cashout, int tip,
			final String posReference,final boolean receiptPrint) {
		// Builds the request, starts the transaction and answers through two callbacks: a
		// signature prompt shown as a native dialog, and a completion that fills responseDetails
		// and injects the result into the page.
		Logger.d(CloudEftposSDK.getContext(),TAG,"PerformTransaction with parameters amount="+amount+",posReference="+posReference);

		TransactionRequest request = new TransactionRequest();
		request.amount = amount;
		request.cashOut = cashout;
		request.tipAmount = tip;
		request.transactionType = transactionType;
		request.posReference = posReference;

		cloudEftposSDK.StartTransaction(true, request, null, null,
				new OnSignaturePrompt() {
			@Override
			public void OnCustomSignaturePrompt(SignaturePromptData signaturePromptData) {
				// The signature receipt is printed first so the signature can be compared. If the
				// printer isn't connected, sendMessage shows its toast and the dialog still opens.
				Logger.d(CloudEftposSDK.getContext(),TAG,"StartTransaction.OnCustomSignaturePrompt");
				Logger.d(CloudEftposSDK.getContext(),TAG,"Print the Signature Receipt");
				sendMessage(signaturePromptData.signaturePromptData);
				
				// Choices are matched by their label text, so a renamed label must also be changed
				// in the comparisons below. The -1 means no item starts selected.
				final CharSequence[] items = {"Yes", "No", "Cancel", "Sign on Screen"};
				AlertDialog.Builder builder = new AlertDialog.Builder(CloudEftposSDK.getContext());
				builder.setTitle("Does the signature match?")
				.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if(items[item].toString().equalsIgnoreCase("Yes")) {
							cloudEftposSDK.PromptResponse("yes", null);
						} else if(items[item].toString().equalsIgnoreCase("No")) {
							cloudEftposSDK.PromptResponse("no", null);
						} else if(items[item].toString().equalsIgnoreCase("Cancel")) {
							cloudEftposSDK.PromptResponse("cancel", null);
						} else if(items[item].toString().equalsIgnoreCase("Sign on Screen")){
							cloudEftposSDK.ShowSignatureCapture();
						}
						dialog.dismiss();
					}
				});

				// Not cancelable, so the back key can't close the dialog without an answer being
				// sent to the SDK.
				builder.setCancelable(false);

				AlertDialog alert = builder.create();
				alert.show();

			}
		},
		new OnTransactionCompleted() {
			// The OnComplete Method of the TX Callback.
			@Override
			public void OnComplete(TransactionCompleted response, ErrorResult error) {			
				// A field rather than a local, so the Runnables below read whatever object the
				// field holds when they run on the UI thread.
				responseDetails = new JSONObject();
				Logger.d(CloudEftposSDK.getContext(),TAG,"StartTransaction.OnComplete");
				// Three outcomes: a non-null error becomes a failure with blank fields plus the
				// error description, an approved response becomes a success, and any other
				// response becomes a failure carrying the response's details.
				if (error != null){
					Logger.d(CloudEftposSDK.getContext(),TAG,"Error:" + error.description);
					try {
						// The blank values give the page the same keys it receives from the other
						// failure path.
						responseDetails.put("CAID", "");
						responseDetails.put("CATID", "");
						responseDetails.put("receipt", "");
						responseDetails.put("responseCode", "");
						responseDetails.put("STAN", "");
						responseDetails.put("signatureReceipt", "");
						responseDetails.put("cardName", "");
						responseDetails.put("responseCode", "");
						responseDetails.put("dateTime", "");
						// fixJSON turns "Card\nDeclined" into "Card#NEWLINE#Declined", and a null
						// description into "".
						responseDetails.put("responseText", fixJSON(error.description));
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Logger.d(CloudEftposSDK.getContext(),TAG,"Call onTXFailier with parameter values "+responseDetails.toString());
								// JSONObject.quote wraps the JSON text as a JavaScript string
								// literal, so the page receives onTXFailier("{\"CAID\":\"\",...}")
								// and must parse the argument itself.
								final String jsCallTXFailed = "onTXFailier("+JSONObject.quote(responseDetails.toString())+");";
								cordovaWebView.sendJavascript(jsCallTXFailed);
							}
						});	
					} catch (JSONException je) {
						Logger.d(CloudEftposSDK.getContext(),TAG,"JSONException:"+je.getMessage());
					}	
				}else if (response.approved) {
					Logger.d(CloudEftposSDK.getContext(),TAG,"Transaction Approved ");
					Logger.d(CloudEftposSDK.getContext(),TAG,"response.responseText:" + response.responseText);
					try {
						responseDetails.put("authID", fixJSON(response.authID));
						// A value such as "20151118025125" reaches the page as "2015-11-18
						// 02:51:25", or as "" when it is blank or can't be parsed.
						responseDetails.put("dateTime", formatTXQuestDateTimeiOSWay(fixJSON(response.dateTime)));
						responseDetails.put("guid", fixJSON(response.guid));
						responseDetails.put("receiptURL", fixJSON(response.receiptURL));
						responseDetails.put("settlementDate", fixJSON(response.settlementDate));
						responseDetails.put("truncatedPAN", fixJSON(response.truncatedPAN));
						responseDetails.put("CAID", fixJSON(response.CAID));
						responseDetails.put("CATID", fixJSON(response.CATID));
						responseDetails.put("receipt", fixJSON(response.receipt));
						// On approval the code sent to the page is the literal "Success";
						// RecoverTransaction passes the SDK's own responseCode instead.
						responseDetails.put("responseCode", "Success");
						responseDetails.put("STAN", fixJSON(response.STAN));
						responseDetails.put("signatureReceipt", fixJSON(response.signatureReceipt));
						responseDetails.put("responseText", fixJSON(response.responseText));
						responseDetails.put("cardName", fixJSON(response.cardName));
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							Logger.d(CloudEftposSDK.getContext(),TAG,"Call onTXSuccess with parameter value "+responseDetails.toString());
							final String jsCallTXApproved = "onTXSuccess("+JSONObject.quote(responseDetails.toString())+");";
							cordovaWebView.sendJavascript(jsCallTXApproved);
							}
						});	
					} catch (JSONException je) {
						Logger.d(CloudEftposSDK.getContext(),TAG,"JSONException:"+je.getMessage());
					}
					Logger.d(CloudEftposSDK.getContext(),TAG,"About to Print the Receipt");

					// The printer gets the raw receipt, not the fixJSON version, so real line
					// breaks reach it.
					if ( receiptPrint){
						sendMessage(response.receipt);	
					}
				}
				else
				{
					try {
						responseDetails.put("CAID", fixJSON(response.CAID));
						responseDetails.put("CATID", fixJSON(response.CATID));
						responseDetails.put("receipt", fixJSON(response.receipt));
						responseDetails.put("responseCode", fixJSON(response.responseCode));
						responseDetails.put("STAN", fixJSON(response.STAN));
						responseDetails.put("signatureReceipt", fixJSON(response.signatureReceipt));
						responseDetails.put("responseText", fixJSON(response.responseText));
						responseDetails.put("cardName", fixJSON(response.cardName));
						responseDetails.put("dateTime", formatTXQuestDateTimeiOSWay(fixJSON(response.dateTime)));
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							Logger.d(CloudEftposSDK.getContext(),TAG,"Call onTXFailier with parameter valuse "+responseDetails.toString());
							final String jsCallTXFailed = "onTXFailier("+JSONObject.quote(responseDetails.toString())+");";
							cordovaWebView.sendJavascript(jsCallTXFailed);
							}
						});	
					} catch (JSONException je) {
						Logger.d(CloudEftposSDK.getContext(),TAG,"JSONException:"+je.getMessage());
					}
				}						
			}
		}, CloudEftposSDK.getContext());

	}

	// Recovers a purchase that may have been interrupted and reports the outcome to the web view
	private void RecoverTransaction(int amount, String posReference) {
		// Recovery is always requested as a Purchase, with the amount and reference the page
		// supplied.
		Logger.d(CloudEftposSDK.getContext(),TAG,"RecoverTransaction with parameters amount="+amount+",posReference="+posReference);

		cloudEftposSDK.RecoverTransaction(CloudEftposSDK.TransactionType.Purchase,amount,posReference,new OnTransactionCompleted() {
			@Override
			public void OnComplete(TransactionCompleted response, ErrorResult errorResult) {
				responseDetails = new JSONObject();
				Logger.d(CloudEftposSDK.getContext(),TAG,"RecoverTransaction.OnComplete");
				try {
					// A null response or responseText is taken to mean the recovery failed, and the
					// details come from errorResult instead of the response.
					if(response == null || response.responseText == null) {
						// In this branch the details come from errorResult, so the SDK has to
						// supply one whenever response or its responseText is null.
						Logger.d(CloudEftposSDK.getContext(),TAG,"Error:"+errorResult.description);
						showMessageLong(errorResult.description);
						responseDetails.put("CAID", "");
						responseDetails.put("CATID", "");
						responseDetails.put("receipt", "");
						responseDetails.put("responseCode", "");
						responseDetails.put("STAN", "");
						responseDetails.put("signatureReceipt", "");
						responseDetails.put("dateTime", "");
						responseDetails.put("responseText", fixJSON(errorResult.description));
						responseDetails.put("cardName", "");
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							Logger.d(CloudEftposSDK.getContext(),TAG,"Call onTXFailier with parameter values "+responseDetails.toString());
							final String jsCallTXFailed = "onTXFailier("+JSONObject.quote(responseDetails.toString())+");";
							cordovaWebView.sendJavascript(jsCallTXFailed);
							}
						});	
					}
					else if (response.approved) {
						Logger.d(CloudEftposSDK.getContext(),TAG,"Transaction Approved ");
						Logger.d(CloudEftposSDK.getContext(),TAG,"response.responseText:"+response.responseText);
						// In recovery every outcome also shows a long toast, which a normal
						// transaction completion does not do.
						showMessageLong(response.responseText);

						responseDetails.put("authID", fixJSON(response.authID));
						responseDetails.put("dateTime", formatTXQuestDateTimeiOSWay(fixJSON(response.dateTime)));
						responseDetails.put("guid", fixJSON(response.guid));
						responseDetails.put("settlementDate", fixJSON(response.settlementDate));
						responseDetails.put("truncatedPAN", fixJSON(response.truncatedPAN));
						responseDetails.put("CAID", fixJSON(response.CAID));
						responseDetails.put("CATID", fixJSON(response.CATID));
						responseDetails.put("receipt", fixJSON(response.receipt));
						responseDetails.put("responseCode", fixJSON(response.responseCode));
						responseDetails.put("STAN", fixJSON(response.STAN));
						responseDetails.put("signatureReceipt", fixJSON(response.signatureReceipt));
						responseDetails.put("responseText", fixJSON(response.responseText));
						responseDetails.put("cardName", fixJSON(response.cardName));
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							Logger.d(CloudEftposSDK.getContext(),TAG,"Call onTXSuccess with parameter value "+responseDetails.toString());
							final String jsCallTXApproved = "onTXSuccess("+JSONObject.quote(responseDetails.toString())+");";
							cordovaWebView.sendJavascript(jsCallTXApproved);
							}
						});	
					}									
					else
					{
						Logger.d(CloudEftposSDK.getContext(),TAG,"Transaction Failed with response.responseText:" + response.responseText);

						showMessageLong(response.responseText);
						responseDetails.put("CAID", fixJSON(response.CAID));
						responseDetails.put("CATID", fixJSON(response.CATID));
						responseDetails.put("receipt", fixJSON(response.receipt));
						responseDetails.put("responseCode", fixJSON(response.responseCode));
						responseDetails.put("STAN", fixJSON(response.STAN));
						responseDetails.put("signatureReceipt", fixJSON(response.signatureReceipt));
						responseDetails.put("responseText", fixJSON(response.responseText));
						responseDetails.put("dateTime", formatTXQuestDateTimeiOSWay(fixJSON(response.dateTime)));
						responseDetails.put("cardName", fixJSON(response.cardName));
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							Logger.d(CloudEftposSDK.getContext(),TAG,"Call onTXFailier with parameter valuse "+responseDetails.toString());
							final String jsCallTXFailed = "onTXFailier("+JSONObject.quote(responseDetails.toString())+");";
							cordovaWebView.sendJavascript(jsCallTXFailed);
							}
						});	
					}	
				} catch (JSONException je) {
					Logger.d(CloudEftposSDK.getContext(),TAG,"JSONException:"+je.getMessage());
					// If building the JSON fails, the page is sent home() instead of a transaction
					// result.
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
						// go to home.html as it is a recover 
						cordovaWebView.sendJavascript("home();");
						}
					});	
				}

				// Reached after every handled outcome, including a JSONException, so recovery mode
				// ends and later pairings just load home().
				isTXRecoverMode = false;
			}});
	}

	// Verifies the credentials and authorises the POS
	private void authorise() {		
		// Two steps in sequence: VerifyCredentials, then AuthorisePOS from inside its callback.
		// Success records YES under AUTHORISED_SDK and calls setAuthorise() in the page; a failure
		// at either step only shows a toast with the SDK's error description.
		Logger.d(CloudEftposSDK.getContext(),TAG,"Authorising");
		// Both credentials are masked in this log line.
		Log.d("QuestPhonegapPlugin","sdkEmail="+"*****"+" sdkPassword="+"*****");
		cloudEftposSDK.VerifyCredentials(sdkEmail, sdkPassword, new OnAuthCompleted() {
			@Override
			public void OnAuthComplete(AuthCompleted authCompleted) {				
				if (authCompleted.authorised) {
					Logger.d(CloudEftposSDK.getContext(),TAG,"VerifyCredentials.OnAuthComplete");
					showMessage("Credentials Verified");	
					cloudEftposSDK.AuthorisePOS(posName, new OnAuthCompleted() {
						@Override
						public void OnAuthComplete(AuthCompleted authCompleted) {
							Logger.d(CloudEftposSDK.getContext(),TAG,"AuthorisePOS.OnAuthComplete");	
							if (authCompleted.authorised) {
								writeToSharedPreferences(AUTHORISED_SDK,AUTHORISED_SDK_YES,true);
								cordova.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Logger.d(CloudEftposSDK.getContext(),TAG,"Sets Authorise flag on HTML 5 DB");
									cordovaWebView.sendJavascript("setAuthorise();");
									}
								});	
								Logger.d(CloudEftposSDK.getContext(),TAG,"WA Cabs POS Authorised");
								showMessage("WA Cabs POS Authorised");
							}
							else {
								// On failure the message is read from authCompleted.error.
								Logger.d(CloudEftposSDK.getContext(),TAG,"Failed to authorise WA Cabs POS "+authCompleted.error.description);
								showMessage("Failed to authorise WA Cabs POS "+authCompleted.error.description);
							}
						}
					});
				} else {
					Logger.d(CloudEftposSDK.getContext(),TAG,"Failed to verify Credentials "+authCompleted.error.description);
					showMessage("Failed to verify Credentials "+authCompleted.error.description);
				}
			}
		});

	}

	// Pairs the PIN pad, authorising the SDK first if it has not been authorised yet
	private void authoriseAndPair() {
		Logger.d(CloudEftposSDK.getContext(),TAG,"Call method authoriseAndPair");
		// A stored YES skips straight to pairing. Anything else runs the same two-step
		// authorisation as authorise() and pairs only after the POS is authorised, so a failure at
		// either step leaves the PIN pad unpaired.
		if(readFromSharedPreferences(AUTHORISED_SDK, true).equalsIgnoreCase(AUTHORISED_SDK_YES))
		{
			Log.d("QuestPhonegapPlugin","SDK Already Authorised!");
			pairPINPad();
		}
		else {
			Log.d("QuestPhonegapPlugin","About to Authorise the SDK");

			// Verify the credentials, then authorise the POS and pair the PIN pad
			Log.d("QuestPhonegapPlugin","sdkEmail="+"*****"+" sdkPassword="+"*****");
			cloudEftposSDK.VerifyCredentials(sdkEmail, sdkPassword, new OnAuthCompleted() {
				@Override
				public void OnAuthComplete(AuthCompleted authCompleted) {				
					if (authCompleted.authorised) {
						Logger.d(CloudEftposSDK.getContext(),TAG,"VerifyCredentials.OnAuthComplete");
						showMessage("Credentials Verified");	
						cloudEftposSDK.AuthorisePOS(posName, new OnAuthCompleted() {
							@Override
							public void OnAuthComplete(AuthCompleted authCompleted) {
								Logger.d(CloudEftposSDK.getContext(),TAG,"AuthorisePOS.OnAuthComplete");
								if (authCompleted.authorised) {
									writeToSharedPreferences(AUTHORISED_SDK,AUTHORISED_SDK_YES,true);
									cordova.getActivity().runOnUiThread(new Runnable() {

	
										@Override
										public void run() {
											Logger.d(CloudEftposSDK.getContext(),TAG,"Sets Authorise flag on HTML 5 DB");
										cordovaWebView.sendJavascript("setAuthorise();");
										}
									});	
									// Pairing starts before the success toast is shown, and its
									// own toast arrives later from the pairing callback.
									pairPINPad();
									Logger.d(CloudEftposSDK.getContext(),TAG,"WA Cabs POS Authorised");
									showMessage("WA Cabs POS Authorised");
								}
								else {
									Logger.d(CloudEftposSDK.getContext(),TAG,"Failed to authorise WA Cabs POS "+authCompleted.error.description);
									showMessage("Failed to authorise WA Cabs POS "+authCompleted.error.description);									
								}
							}
						});
					} else {
						Logger.d(CloudEftposSDK.getContext(),TAG,"Failed to verify Credentials "+authCompleted.error.description);
						showMessage("Failed to verify Credentials "+authCompleted.error.description);
					}
				}
			});


		}
	}

	// Methods to generate toast and show the message to the user

	public void showMessage(String showText)
	{
		// A toast needs a thread with a Looper, so callers on other threads have to post to the UI
		// thread first, as sendMessage does.
		Toast.makeText(cordova.getActivity(), showText, Toast.LENGTH_SHORT).show();
	}

	public void showMessageLong(String showText)
	{
		// Same as showMessage, but the toast stays up for Android's long duration.
		Toast.makeText(cordova.getActivity(), showText, Toast.LENGTH_LONG).show();
	}

	// showTimeLength is ignored; the toast is always short
	public void showMessage(String showText, int showTimeLength)
	{
		Toast.makeText(cordova.getActivity(),showText, Toast.LENGTH_SHORT).show();
	}

	// Method to show tools
	public void showTools()
	{
		// Both callbacks are empty, so print data produced from the advanced menu is discarded and
		// closing the menu triggers nothing.
		cloudEftposSDK.AdvancedMenu(false, new OnPrint() {
			@Override
			public void OnPrintCallback(PrintData printData) {
			}
		}, new OnAdvancedMenuClosed() {
			@Override
			public void OnClose() {
			}
		});

	}

	JSONObject errorDetails = null;
	/**
	 * Shared by the completion callbacks of PerformTransaction and RecoverTransaction; each
	 * completion replaces it with a new object.
	 */
	JSONObject responseDetails = null;
	// Name of the connected device
	private String mConnectedDeviceName = null;

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// State changes are ignored; printer state is queried on demand through
			// btService.getState().
			case MESSAGE_STATE_CHANGE:
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
				Logger.d(CloudEftposSDK.getContext(),TAG,"Connected to "+mConnectedDeviceName);
				showMessage("Connected to " + mConnectedDeviceName);
				break;
			case MESSAGE_TOAST:
				showMessage(msg.getData().getString(Constants.TOAST));
				break;
			}
		}
	};
	/**
	 * Static and null until assigned, yet every injected JavaScript call in this class goes
	 * through it.
	 */
	public static CordovaWebView cordovaWebView;
	/**
	 * Static, so the flag is shared by every instance of the plugin.
	 */
	public static boolean isTXRecoverMode = false; // Set while an interrupted transaction is being recovered

	public void sendMessage(String message) {
		// The message must be non-null, because its length is read below. An empty message is
		// skipped without any toast.
		Logger.d(CloudEftposSDK.getContext(),TAG,"sendMessage message="+message);
		BluetoothService mService = QuestMainActivity.btService;
		// Check that we're actually connected before trying anything
		if(mService != null && mService.getState() == BluetoothService.STATE_CONNECTED){
			// Check that there's actually something to send
			if (message.length() > 0) {
				// Get the message bytes and tell the BluetoothService to write
				byte[] send = null;
				// GBK is a Chinese character set; fall back to the default charset if unsupported
				try {
					send = message.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					send = message.getBytes();
				}
				// Writes the encoded bytes in one call; the charset used to encode them must match
				// what the printer expects.
				mService.write(send);
			}
		}else{
			// The delayed print runs on the worker thread, which cannot show a toast.
			cordova.getActivity().runOnUiThread(() -> showMessage("Printer Not Connected!"));
		}

	}

	/**
	 * Does nothing, not even a toast, when there is no BluetoothService. It re-reads the stored
	 * address on every call and only connects when the service is neither connected nor
	 * connecting.
	 */
	public void connectPrinter() {
		Logger.d(CloudEftposSDK.getContext(),TAG,"connectPrinter");
		if(QuestMainActivity.btService != null)
		{
			
			// Refreshes the public DEVICE_ADDRESS field from storage, overwriting any earlier
			// value.
			DEVICE_ADDRESS = readFromSharedPreferences(DEVICE_ADDRESS_KEY, true);
			Logger.d(CloudEftposSDK.getContext(),TAG,"Get the Device Address from local storage as ="+DEVICE_ADDRESS);
			// Attempt to connect to the last stored printer
			if(BluetoothAdapter.checkBluetoothAddress(DEVICE_ADDRESS)){
				BluetoothDevice btDevice = QuestMainActivity.mBluetoothAdapter.getRemoteDevice(DEVICE_ADDRESS);

				if(QuestMainActivity.btService.getState() == BluetoothService.STATE_CONNECTED){
					// Already connected or connecting only produces a toast, so a connection
					// attempt in progress is not restarted.
					showMessage("Connected to: " + btDevice.getName());
				}else if (QuestMainActivity.btService.getState() == BluetoothService.STATE_CONNECTING){
					showMessage("Connecting to: " + btDevice.getName());
				} else {
					Logger.d(CloudEftposSDK.getContext(),TAG,"Trying to connect to the device which has previously connected.");
					Logger.d(CloudEftposSDK.getContext(),TAG,"Attempt to connect to "+btDevice.getName()+"the device");
					QuestMainActivity.btService.connect(btDevice);
				}

			}
			else {
				Logger.d(CloudEftposSDK.getContext(),TAG,"No Printer selected.");
				// Shown for any address that fails the format check, including the read default
				// when no printer was ever selected.
				showMessageLong("No Printer selected.");
			}
		}
	}



	// Makes sure line breaks are not parsed in JSON
	private String fixJSON(String in) {

		// Mapping null to "" keeps null out of the response JSON and gives the page an empty
		// string instead.
		if(in == null) {
			return "";
		}
		else {
			// Only "\n" is replaced: "A\nB" becomes "A#NEWLINE#B", while a "\r" stays as it is.
			return in.replaceAll("\n","#NEWLINE#");
		}
	}
	// Restores the line breaks replaced by fixJSON

	private String unfixJSON(String in) {
		// The inverse of fixJSON; a null input throws, so PrintReceipt needs a receipt string.
		return in.replaceAll("#NEWLINE#","\n");
	}

	   @Override
	   public void onActivityResult (int requestCode, int resultCode,   Intent intent)
	    {
	        // Request code 0 is the printer picker and REQUEST_ENABLE_BT is the enable-Bluetooth
	        // prompt; any other code is ignored.
	        switch (requestCode)
	        {
	            case 0:
	                // When DeviceListActivity returns with a device to connect
	                if (resultCode == Activity.RESULT_OK) {
	                    String address   =    intent.getStringExtra("result");
	     		    	Logger.d(CloudEftposSDK.getContext(),TAG,"On RESULT_OK");
	     		    	Logger.d(CloudEftposSDK.getContext(),TAG,"The Selected Device Address ="+address);
	     		    	Logger.d(CloudEftposSDK.getContext(),TAG,"Stored the Selected Device Address(writeToSharedPreferences) as = "+address);
	     		    	// The address is stored untrimmed and before the format check, while
	     		    	// validation and connection use the trimmed form. The next connectPrinter
	     		    	// reads the stored, untrimmed value.
	     		    	writeToSharedPreferences(DEVICE_ADDRESS_KEY, address, true);
	     		    	Logger.d(CloudEftposSDK.getContext(),TAG,"Get the BLuetoothDevice object for the address"+address.trim());
	     		    	if(BluetoothAdapter.checkBluetoothAddress(address.trim())){
	     		    		BluetoothDevice btDevice = QuestMainActivity.mBluetoothAdapter.getRemoteDevice(address.trim());
	     		    		Logger.d(CloudEftposSDK.getContext(),TAG,"Attempt to connect to "+btDevice.getName()+" the device");
	     		    		// Assumes QuestMainActivity.btService is non-null at this point.
	     		    		QuestMainActivity.btService.connect(btDevice);
	     		    	}
	     		    	
	                } else {
	                	Logger.d(CloudEftposSDK.getContext(),TAG,"On RESULT_CANCELED");
	                }   
	                break;
	            case REQUEST_ENABLE_BT:// When the request to enable Bluetooth returns
	            	 if (resultCode == Activity.RESULT_OK) {
	                 	Logger.d(CloudEftposSDK.getContext(),TAG,"Bluetooth Enabled by Selecting Yes on Bletooth Request Alert");
	                 	// Initialise Quest SDK once the bluetooth is enabled
	     						initialiseQuestSDK();
	             	 }
	                 else{
	                 	Logger.d(CloudEftposSDK.getContext(),TAG,"Bluetooth Enabled by Selecting Yes on Bletooth Request Alert");
	                 	showMessage("Please Enable Bluetooth & start the App");		                 	
	     				// When the user refuses, the app shows the home screen.
	     				// FLAG_ACTIVITY_NEW_TASK lets the start go through even when the SDK
	     				// context is not an Activity.
	     				Intent setIntent = new Intent(Intent.ACTION_MAIN);
	     				setIntent.addCategory(Intent.CATEGORY_HOME);
	     				setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     				CloudEftposSDK.getContext().startActivity(setIntent);

	                 }
	            	break;
	        }    
	    }    

	@Override
	public void onResume(boolean multitasking)
	{

		// On every resume, warns if Bluetooth is off, or restarts the printer service when it is
		// idle (STATE_NONE). Without a Bluetooth adapter nothing happens.
		super.onResume(multitasking);
		if (QuestMainActivity.mBluetoothAdapter!=null)
		{
			if (!QuestMainActivity.mBluetoothAdapter.isEnabled()) {
				Logger.d(CloudEftposSDK.getContext(),TAG,"Bluetooth Off!");
				showMessageLong("Please turn on Bluetooth!");
			} else {
				// Start the btService if it was idle
				if (QuestMainActivity.btService != null) {
					if (QuestMainActivity.btService.getState() == BluetoothService.STATE_NONE) {
						QuestMainActivity.btService.start();
					} 
				}
			}
		}
	}
	
	private void writeToSharedPreferences(String key,String value,boolean isBTLog) {
		// Hands both the SDK context and the activity to WACabsUtil, forwarding the isBTLog flag
		// unchanged.
		WACabsUtil.writeToSharedPreferences(CloudEftposSDK.getContext(),cordova.getActivity(),key,value,isBTLog);
	}
	
	private String readFromSharedPreferences(String key,boolean isBTLog) {
		// Every read in this class passes "no_default" as the default value.
		return WACabsUtil.readFromSharedPreferences(CloudEftposSDK.getContext(),cordova.getActivity(),key, "no_default",isBTLog);
	}
	
	// Converts a date like "20151118025125" to "2015-11-18 02:51:25".
	private String formatTXQuestDateTimeiOSWay(final String date){
		// Null or blank input gives "". A parse failure is logged and also gives "". Both formats
		// use the default time zone, so the clock time is not shifted.
		Logger.d(CloudEftposSDK.getContext(),TAG,"formatTXQuestDateTimeiOSWay");
		Logger.d(CloudEftposSDK.getContext(),TAG,"TX Date from Quest is "+date);
		String outputDate = "";
		if (date != null && !date.trim().equalsIgnoreCase("")) {
			Date tempDate = null;
			try {
				// SimpleDateFormat is lenient by default, so an out-of-range field rolls over
				// instead of failing: "20151318025125" becomes "2016-01-18 02:51:25".
				SimpleDateFormat df_from = new SimpleDateFormat("yyyyMMddHHmmss");
				tempDate = df_from.parse(date);
			} catch (ParseException e) {
				Logger.d(CloudEftposSDK.getContext(),TAG,"++++++++++++++++++++++++++++++++++");
				Logger.d(CloudEftposSDK.getContext(),TAG,e.getMessage());
				Logger.d(CloudEftposSDK.getContext(),TAG,"++++++++++++++++++++++++++++++++++");
			}
			SimpleDateFormat df_to = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (tempDate != null) {
				outputDate = df_to.format(tempDate);
			}
		}
		return outputDate;
	}
}
