/*
 * Builds a settings list with three sections: bank operations, PINpad pairing and Bluetooth, and
 * software tools. Each row is a MenuItem whose onClick runs its action, and the rows are merged
 * into one list under header views, with a footer that shows the SDK version. Tapping a row looks
 * up the MenuItem at that position and calls its onClick. Bank operations and the software summary
 * check the PINpad status flags and show a processing message. They then pass the JSON from the
 * WedgeAPI callback to a parser, which either reports a failure or sends the receipt to the print
 * callback and opens LogonActivity to display it. The Bluetooth reset sets a flag that the
 * adapter-state receiver reads to turn the adapter back on and then rebuild the list.
 */
package com.galrator.cloudeftpossdk;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.gson.Gson;
import com.galrator.cloudeftpossdk.callbacks.OnComplete;
import com.galrator.cloudeftpossdk.callbacks.OnUpdateCompleted;
import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.PrintData;
import com.galrator.cloudeftpossdk.messages.TaskComplete;
import com.galrator.cloudeftpossdk.messages.UpdateCompleted;
import com.galrator.cloudeftpossdk.utils.Bluetooth;
import com.galrator.cloudeftpossdk.utils.PosInfo;

import java.util.ArrayList;

public class AdvancedMenu extends BaseListActivity {
	/**
	 * Replaced by a new instance on every RefreshList call, so it always holds the adapter
	 * currently set on the list.
	 */
	private MergeAdapter mMergeAdapter;
	/**
	 * Kept as a field so the confirm handlers can change its label after a mode switch. It stays
	 * null when the API level is below Jelly Bean MR2 or the device lacks the BLE feature.
	 */
	private MenuItem bluetoothMode;

	/**
	 * Read once when the activity is constructed and read again on each list rebuild.
	 */
	private WedgeAPI wedgeAPI = WedgeAPI.GetWedgeAPI();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.advanced_menu);
		
		// The receiver registered next only rebuilds the list while a Bluetooth reset is in
		// progress, so the list already exists before any such rebuild.
		RefreshList(false);

		// Unregistered in onDestroy. It drives the off-then-on cycle of the Bluetooth reset.
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

	}

	/**
	 * Builds every row, header and the footer from scratch, so a second call replaces all labels.
	 * This includes the Bluetooth mode label, which is re-read from the current comms type.
	 */
	void RefreshList(boolean scrollToEnd) {
		mMergeAdapter = new MergeAdapter();

		// Final local copy so the anonymous listeners below can capture it. Each listener notifies
		// the adapter that was current when it was built.
		final MergeAdapter mergeAdapter = mMergeAdapter;

		ArrayList<MenuItem> bankOperationsList = new ArrayList<MenuItem>();
		// Each bank operation follows the same steps: check the PINpad state, show a processing
		// message, call the WedgeAPI operation, then parse the JSON result. The title is passed on
		// as the receipt type, so a failure is titled, for example, "Logon Failed".
		bankOperationsList.add(new MenuItem(R.string.logon, R.drawable.mp_menu_logon) {

			@Override
			void onClick() {
				if (verifyPinpadConnected()) {
					Utils.showProcessingMessage(CloudEftposSDK.getContext(), "Logon", "Processing please wait...");
					wedgeAPI.BankLogon(new OnComplete() {
						@Override
						public void OnComplete(String jsonResult) {
							processReceiptResponse("Logon", jsonResult);
						}
					});
				}
			}
		});
		bankOperationsList.add(new MenuItem(R.string.currentTotals, R.drawable.mp_menu_settlement) {

			@Override
			void onClick() {
				if (verifyPinpadConnected()) {
					Utils.showProcessingMessage(CloudEftposSDK.getContext(), "Current Totals", "Processing please wait...");
					wedgeAPI.CurrentTotals(new OnComplete() {
						@Override
						public void OnComplete(String jsonResult) {
							processReceiptResponse("Current Totals", jsonResult);
						}
					});
				}
			}
		});
		bankOperationsList.add(new MenuItem(R.string.previousTotals, R.drawable.mp_menu_settlement) {

			@Override
			void onClick() {
				if (verifyPinpadConnected()) {
					Utils.showProcessingMessage(CloudEftposSDK.getContext(), "Previous Totals", "Processing please wait...");
					wedgeAPI.PreviousTotals(new OnComplete() {
						@Override
						public void OnComplete(String jsonResult) {
							processReceiptResponse("Previous Totals", jsonResult);
						}
					});
				}
			}
		});
		bankOperationsList.add(new MenuItem(R.string.settlementCutover, R.drawable.mp_menu_settlement) {
			@Override
			void onClick() {

				if (verifyPinpadConnected()) {

					Utils.showProcessingMessage(CloudEftposSDK.getContext(), "Settlement Cutover", "Processing please wait...");
					wedgeAPI.SettlementCutOver(new OnComplete() {
						@Override
						public void OnComplete(String jsonResult) {
							processReceiptResponse("Settlement Cutover", jsonResult);
						}
					});
				}
			}
		});		
		
		// Pairing rows do not require a connected PINpad. They act on the pairing and Bluetooth
		// settings directly.
		ArrayList<MenuItem> pairingList = new ArrayList<MenuItem>();
		pairingList.add(new MenuItem(R.string.pairNewMicroPay, R.drawable.mp_menu_pair) {
			@Override
			void onClick() {
				wedgeAPI.PairPINpad(false, null);
			}
		});
		pairingList.add(new MenuItem(R.string.unpairMicroPay, R.drawable.mp_menu_unpair) {

			@Override
			void onClick() {
				// The confirmation message appears straight after the call and does not wait for
				// any result.
				wedgeAPI.UnPairPINpad();
				Utils.showMessage(AdvancedMenu.this, "Forgotten", "PINpad has been forgotten.");
			}
		});

        //Add toggle option for bluetooth on supported system
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The mode toggle is offered only on API 18 or later and only when the package manager
            // reports the BLE feature.
            Context appContext = CloudEftposSDK.getAppContext();
            PackageManager packageManager = appContext.getPackageManager();
            if(packageManager != null
                    && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

                // The label names the mode the user would switch to. If the current comms object
                // is an SPPService, the row reads use_ble; otherwise it reads use_classic.
                bluetoothMode = new MenuItem(
                        wedgeAPI.iBluetoothComms instanceof SPPService ?
                                R.string.use_ble : R.string.use_classic, R.drawable
                        .mp_menu_bluetooth)
                {
                    @Override
                    void onClick() {
                        // If the comms object is neither an SPPService nor an SPPLEComms, tapping
                        // this row does nothing.
                        if(wedgeAPI.iBluetoothComms instanceof SPPService) {
                            Utils.showMessage(
                                    AdvancedMenu.this,
                                    "Enable Bluetooth LE",
                                    "Changing Bluetooth mode may cause problems on some Android devices. " +
                                            "If you experience problems please revert this setting.\n\nChanging Bluetooth mode will " +
                                            "un-pair your current PINpad.",
                                    "Cancel",
                                    null,
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The mode change is requested by broadcast. The label
                                            // is then flipped straight to the opposite mode and
                                            // the adapter notified so the row redraws.
                                            Utils.BroadcastUpdate(IBluetoothComms.ACTION_CHANGE_COMMS_TYPE);
                                            bluetoothMode.setMessageResourceID(R.string.use_classic);
                                            mergeAdapter.notifyDataSetChanged();
                                        }
                                    });
                        }
                        else if(wedgeAPI.iBluetoothComms instanceof SPPLEComms) {
                            Utils.showMessage(
                                    AdvancedMenu.this,
                                    "Disable Bluetooth LE",
                                    "Changing Bluetooth mode may cause problems on some Android devices. " +
                                            "If you experience problems please revert this setting.\n\nChanging Bluetooth mode will " +
                                            "un-pair your current PINpad.",
                                    "Cancel",
                                    null,
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same steps as the classic-to-BLE branch, with the
                                            // label set back to use_ble.
                                            Utils.BroadcastUpdate(IBluetoothComms.ACTION_CHANGE_COMMS_TYPE);
                                            bluetoothMode.setMessageResourceID(R.string.use_ble);
                                            mergeAdapter.notifyDataSetChanged();
                                        }
                                    });
                        }
                    }
                };

                pairingList.add(bluetoothMode);
            }
        }

        pairingList.add(new MenuItem(R.string.resetBluetooth, R.drawable.mp_menu_refresh) {

            @Override
            void onClick() {
                Utils.showMessage(
                        AdvancedMenu.this,
                        "Reset Bluetooth",
                        "This will reset Bluetooth to its default settings and un-pair your current PINpad.",
                        "Cancel",
                        null,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before the adapter is disabled so the receiver acts on the
                                // resulting STATE_OFF event and turns Bluetooth back on.
                                resettingBluetooth = true;
                                wedgeAPI.UnPairPINpad();

                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                bluetoothAdapter.disable();

                                // The mode is switched only when the current mode differs from the
                                // default. For example, if the current comms object is an
                                // SPPLEComms (oldBle true) and the default is classic (false), the
                                // toggle is broadcast; if both are true, nothing is sent.
                                boolean defaultToBLE = Bluetooth.isDefaultBLE();
                                //See if we need to toggle BT mode
                                boolean oldBle = WedgeAPI.GetWedgeAPI().iBluetoothComms instanceof SPPLEComms;
                                requiresBluetoothToggle = (oldBle != defaultToBLE);

                                if(requiresBluetoothToggle) {
                                    Utils.BroadcastUpdate(IBluetoothComms.ACTION_CHANGE_COMMS_TYPE);
                                }

                                mergeAdapter.notifyDataSetChanged();
                            }
                        });
            }
        });

        // Every software row except Upload Logs checks the PINpad state before acting.
        ArrayList<MenuItem> softwareList = new ArrayList<MenuItem>();
		softwareList.add(new MenuItem(R.string.softwareSummary, R.drawable.mp_menu_software){
			@Override
			void onClick() {

				if(verifyPinpadConnected()) {
					Utils.showProcessingMessage(CloudEftposSDK.getContext(), "Software Summary", "Processing please wait...");
					wedgeAPI.SendStatus(new OnComplete() {
						@Override
						public void OnComplete(String jsonResult) {
							processSoftwareSummary(jsonResult);
						}
					});
				}
			}
		});
		softwareList.add(new MenuItem(R.string.checkForUpdates, R.drawable.mp_menu_download) {
			@Override
			void onClick() {
				if(verifyPinpadConnected()) {
                    // No processing message is shown for the update check, unlike the other PINpad
                    // operations.
                    wedgeAPI.CheckForPINpadUpdate(false, new OnUpdateCompleted() {
                        @Override
                        public void OnUpdateComplete(UpdateCompleted updateCompleted) {

                        }
                    });
				}
			}
		});

		softwareList.add(new MenuItem(R.string.RefreshConfig, R.drawable.mp_menu_refresh) {
			@Override
			void onClick() {
				if(verifyPinpadConnected()) {
					Utils.showProcessingMessage(CloudEftposSDK.getContext(), "Refreshing Configuration",
							"Refreshing latest configuration from Cloud Eftpos"
					);
					// The JSON result is not parsed. Whenever the callback runs, the processing
					// dialog is closed and a completion message is shown.
					wedgeAPI.RefreshConfig(new OnComplete() {
						@Override
						public void OnComplete(String jsonResult) {
							Utils.closeDialogs();
							if(CloudEftposSDK.getContext() != null) {
								Utils.showMessage(
										CloudEftposSDK.getContext(),
										"Complete",
										"Finished refreshing configuration from Cloud Eftpos"
								);
							}
						}
					});
				}
			}
		});
        // Log upload asks for confirmation but does not check the PINpad state.
        softwareList.add(new MenuItem(R.string.uploadLogs, R.drawable.mp_menu_upload_logs) {
            @Override
            void onClick() {

                AlertDialog.Builder alert = new AlertDialog.Builder(AdvancedMenu.this);
                TextView title = new TextView(AdvancedMenu.this);
                title.setText("Upload Logs");
                title.setGravity(Gravity.CENTER);
                title.setTextSize(20);

                alert.setCustomTitle(title);
                alert.setMessage("Are you sure you want to upload your logs?");

                alert.setPositiveButton("Upload Logs", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						wedgeAPI.UploadLogsInline();
                    }
                });

                alert.setNegativeButton("Cancel", null);

                // The message view is looked up only after show(), since the dialog's views exist
                // from that point. It is then centred to match the custom title.
                final AlertDialog dialog = alert.show();
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
            }
        });

		softwareList.add(new MenuItem(R.string.diagnostics, R.drawable.mp_diagnostics) {
            @Override
            void onClick() {
                if(verifyPinpadConnected()) {
                    // Diagnostics opens as an activity on top of this menu rather than as a
                    // dialog.
                    Intent intent = new Intent(AdvancedMenu.this, Diagnostics.class);
                    startActivity(intent);
                }
            }
        });

		// The three sections share one row layout and summary view id. They differ only in their
		// item lists.
		MenuAdapter bankOps = new MenuAdapter(this, R.layout.advanced_menu_item, R.id.adv_menu_summary, bankOperationsList);
		MenuAdapter pairing = new MenuAdapter(this, R.layout.advanced_menu_item, R.id.adv_menu_summary, pairingList);
		MenuAdapter software = new MenuAdapter(this, R.layout.advanced_menu_item, R.id.adv_menu_summary, softwareList);

		wedgeAPI = WedgeAPI.GetWedgeAPI();
		
		TextView bankHeader = (TextView)View.inflate(this, R.layout.advanced_menu_header, null);
		TextView pairingHeader = (TextView)View.inflate(this, R.layout.advanced_menu_header, null);
		TextView softwareHeader = (TextView)View.inflate(this, R.layout.advanced_menu_header, null);

		RelativeLayout copyright = (RelativeLayout)View.inflate(this, R.layout.copyright, null);
		TextView sdkVersion = (TextView) copyright.findViewById(R.id.sdkVersionText);
		sdkVersion.setText(PosInfo.sdkVersion());

		
		// Each header is added only when its inflation returned a view, but the section's adapter
		// is always added, so the rows still appear without a header.
		if (bankHeader != null)
		{
			bankHeader.setText(getString(R.string.bankOperations));
			mergeAdapter.addView(bankHeader);
		}
		mergeAdapter.addAdapter(bankOps);

		if (pairingHeader != null)
		{
			pairingHeader.setText(getString(R.string.pairingMenu));
			mergeAdapter.addView(pairingHeader);
		}
		mergeAdapter.addAdapter(pairing);

		if (softwareHeader != null)
		{
			softwareHeader.setText(getString(R.string.software));
			mergeAdapter.addView(softwareHeader);
		}
		mergeAdapter.addAdapter(software);


		
		if (copyright != null)
			mergeAdapter.addView(copyright);

		setListAdapter(mergeAdapter);
	}

	/**
	 * Returns true only when the status is ready. Otherwise it picks an error: PINpadNotConnected
	 * when not connected, or PINpadNotReady when connected but not ready. It shows that error only
	 * if an SDK context exists and returns false in both cases.
	 */
	private boolean verifyPinpadConnected() {
        ErrorResult err;
        if(WedgeAPI.GetWedgeAPI().status.ready) {
            return true;
        }
        else if(!WedgeAPI.GetWedgeAPI().status.connected) {
            err = new ErrorResult(ErrorResult.ErrorCode.PINpadNotConnected);
        }
        else {
            err = new ErrorResult(ErrorResult.ErrorCode.PINpadNotReady);
        }

        if(CloudEftposSDK.getContext() != null) {
            Utils.showMessage(CloudEftposSDK.getContext(), "Error", err.description);
        }

        return false;
    }

	/**
	 * Closes the processing dialog before parsing. On failure it shows the text field if that is
	 * non-empty, otherwise the message field. On success the receipt field is used as is, without
	 * the empty check applied to other operations.
	 */
	private void processSoftwareSummary(String jsonResult) {
		Utils.closeDialogs();

		TaskComplete taskComplete = new Gson().fromJson(jsonResult, TaskComplete.class);

		if (!taskComplete.complete) {
			if(CloudEftposSDK.getContext() != null) {
				Utils.showMessage(
                        CloudEftposSDK.getContext(),
                        "Software Summary Failed",
                        (taskComplete.text != null && !taskComplete.text.equals(""))
                                ? taskComplete.text : taskComplete.message);
			}
		}else {
			String details = taskComplete.receipt;
			if(wedgeAPI.mOnPrint != null){
				PrintData printData = new PrintData();
				printData.receipt = details;
				printData.type = "software summary";
				wedgeAPI.mOnPrint.OnPrintCallback(printData);
			}

			// Started from the application context, which is not an activity, so the intent needs
			// the new-task flag.
			Intent intent = new Intent(CloudEftposSDK.getAppContext(),
					LogonActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("type", "Software Summary");
			intent.putExtra("receipt", details);
			CloudEftposSDK.getAppContext().startActivity(intent);
		}
	}

	/**
	 * Same failure handling as the software summary. On success it joins the receipts from all
	 * results before printing and displaying them.
	 */
	private void processReceiptResponse(String type, String jsonResult) {
		Utils.closeDialogs();

		TaskComplete taskComplete = new Gson().fromJson(jsonResult, TaskComplete.class);

		if (!taskComplete.complete) {
			if(CloudEftposSDK.getContext() != null) {
				Utils.showMessage(
                        CloudEftposSDK.getContext(),
                        type + " Failed",
                        (taskComplete.text != null && !taskComplete.text.equals(""))
                                ? taskComplete.text : taskComplete.message);
			}
		}else {
			
			//Read multiple receipts and separate them with text lines
			StringBuilder receiptList = new StringBuilder();
			// A separator goes between consecutive receipts and never before the first one. For
			// example, three results give receipt1, separator, receipt2, separator, receipt3.
			if(taskComplete.results != null) {
				int i = 0;
				for (TaskComplete.Result result : taskComplete.results) {
					if (i != 0) {
						receiptList.append("\\r------------------------\\r\\r");
					}
					receiptList.append(result.receipt);
					i++;
				}
			}

			String details = receiptList.toString();

			// The joined text is empty when results is null, when the list is empty, or when every
			// receipt is an empty string. That case is reported as no response from the host.
			if(details.isEmpty())
			{
				if(CloudEftposSDK.getContext() != null) {
					Utils.showMessage(CloudEftposSDK.getContext(), type + " Failed", "No response from host.");
				}
			}
			else {
				// The print callback, when set, receives the same joined text that LogonActivity
				// displays.
				if(wedgeAPI.mOnPrint != null){
					PrintData printData = new PrintData();
					printData.receipt = details;
					printData.type = type;
					wedgeAPI.mOnPrint.OnPrintCallback(printData);
				}

				Intent intent = new Intent(CloudEftposSDK.getAppContext(),
						LogonActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("type", type);
				intent.putExtra("receipt", details);
				CloudEftposSDK.getAppContext().startActivity(intent);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Operation rows come from the MenuAdapters, whose items are MenuItems. The null check
		// skips any position that yields no item.
		MenuItem mi = (MenuItem)l.getItemAtPosition(position);
		
		if (mi != null)
		{
			mi.onClick();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The close callback fires once and is then cleared, so a later menu does not reuse it.
		if(wedgeAPI.mOnAdvancedMenuClosed != null) {
			wedgeAPI.mOnAdvancedMenuClosed.OnClose();
			wedgeAPI.mOnAdvancedMenuClosed = null;
		}

		// Clearing the print callback means receipts that arrive after the menu closes are no
		// longer forwarded for printing.
		if(wedgeAPI.mOnPrint != null) {
			wedgeAPI.mOnPrint = null;
		}

        unregisterReceiver(mReceiver);

		super.onDestroy();
	}

    /**
     * Set by the Bluetooth reset confirmation and cleared by the receiver once the adapter reports
     * STATE_ON.
     */
    private boolean resettingBluetooth;
    /**
     * Records whether the reset also switched the Bluetooth mode. It is written in the reset
     * confirmation.
     */
    private boolean requiresBluetoothToggle;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapter state changes are ignored unless a reset is in progress. Intermediate states
            // such as turning on or turning off match neither case and fall through.
            if(resettingBluetooth && intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // Turning the adapter back on completes the reset cycle. The later
                        // STATE_ON event then clears the flag.
                        bluetoothAdapter.enable();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        resettingBluetooth = false;
                        // Rebuilding the list makes the Bluetooth mode label reflect the comms
                        // type after any toggle the reset broadcast.
                        RefreshList(false);
                        break;
                }
            }
        }
    };
}
