package com.galrator.cloudeftpossdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.galrator.cloudeftpossdk.callbacks.OnComplete;
import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.PINpadStats;
import com.galrator.cloudeftpossdk.messages.PrintData;
import com.galrator.cloudeftpossdk.messages.TaskComplete;

import java.util.ArrayList;

/**
 * This activity provides access to the diagnostic functions
 * <ul>
 * <li>Loopback Test</li>
 * <li>Pinpad Statistics</li>
 * </ul>
 */
public class Diagnostics extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advanced_menu);

        //
        // Setup reference for WedgeAPI
        //
        final WedgeAPI wedgeAPI = WedgeAPI.GetWedgeAPI();
        //
        // Build bank operations list using MenuItem objects
        //
        ArrayList<MenuItem> bankOperationsList = new ArrayList<>();
        // Both items first check that the PINpad is ready and do nothing beyond the error message
        // otherwise.
        bankOperationsList.add(new MenuItem(R.string.loopbackTest, R.drawable.mp_diagnostics)  {
            @Override
            void onClick() {
                if (verifyPinpadConnected()) {
                    Intent intent = new Intent(Diagnostics.this, LoopbackTest.class);
                    startActivity(intent);
                }
            }
        });

        bankOperationsList.add(new MenuItem(R.string.pinpadStats, R.drawable.mp_diagnostics)  {
            @Override
            void onClick() {
                if (verifyPinpadConnected()) {
                    // This dialog is closed by processStatisticsResponse when the result arrives.
                    Utils.showProcessingMessage(CloudEftposSDK.getContext()
                            , "Statistics"
                            , "Processing please wait...");

                    wedgeAPI.Statistics(new OnComplete() {
                        @Override
                        public void OnComplete(String jsonResult) {
                            Diagnostics.this.processStatisticsResponse(jsonResult);
                        }
                    });


                }
            }
        });
        //
        // Create the adapter and attach it to the ListView, pass in the resource ID to use
        // to draw the row view and the View ID of the summary text view, and the ArrayList of data
        //
        MenuAdapter bankOps = new MenuAdapter(this, R.layout.advanced_menu_item, R.id.adv_menu_summary, bankOperationsList);
        setListAdapter(bankOps);
    }

    /**
     * Checks the pinpad is ready
     *
     * @return true if it is else false
     */
    private boolean verifyPinpadConnected() {
        boolean result;
        //
        // If the PINpad is ready the operation can go ahead
        //
        if (WedgeAPI.GetWedgeAPI().status.ready) {
            result = true;
        } else {
            ErrorResult error;
            //
            // Report whether the PINpad is not connected or not ready
            //
            if (!WedgeAPI.GetWedgeAPI().status.connected) {
                error = new ErrorResult(ErrorResult.ErrorCode.PINpadNotConnected);
            } else {
                error = new ErrorResult(ErrorResult.ErrorCode.PINpadNotReady);
            }
            // Without an SDK context no message is shown, but false is still returned.
            if (CloudEftposSDK.getContext() != null) {

                Utils.showMessage(CloudEftposSDK.getContext()
                        , "Error"
                        , error.description);
            }
            result = false;
        }
        return result;
    }

    /**
     * Process statistics response
     * @param jsonResult
     *              TaskComplete object as JSON
     */
    private void processStatisticsResponse(String jsonResult) {
        Utils.closeDialogs();
        //
        // Deserialise task complete object
        //
        TaskComplete taskComplete = new Gson().fromJson(jsonResult, TaskComplete.class);
        //
        // Call unsuccessful, display error message
        //
        if (!taskComplete.complete) {
            if (CloudEftposSDK.getContext() != null) {
                Utils.showMessage(CloudEftposSDK.getContext()
                        , "Statistics Failed"
                        , taskComplete.text != null && !taskComplete.text.equals("")
                        ? taskComplete.text : taskComplete.message);
            }
        } else {
            //
            // Deserialise PINpad Statistics object
            //
            PINpadStats pinpadStats = new Gson().fromJson(jsonResult, PINpadStats.class);
            //
            // Get receipt records
            //
            String receipt = pinpadStats.receipt;
            // An empty receipt is treated as a failed request even though the task reported
            // completion.
            if ("".equals(receipt)) {
                if (CloudEftposSDK.getContext() != null) {
                    Utils.showMessage(CloudEftposSDK.getContext()
                            , "Statistics Failed"
                            , "PINpad Statistics Failed.");
                }
            } else {
                //
                // Inform the developer of the receipt to print
                //
                if (WedgeAPI.GetWedgeAPI().mOnPrint != null) {
                    PrintData printData = new PrintData();
                    printData.receipt = receipt;
                    printData.type = "Statistics";
                    WedgeAPI.GetWedgeAPI().mOnPrint.OnPrintCallback(printData);
                }
                //
                // Show the statistics receipt
                //
                Intent intent = new Intent(CloudEftposSDK.getAppContext(), LogonActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "Statistics");
                intent.putExtra("receipt", receipt);
                CloudEftposSDK.getAppContext().startActivity(intent);

            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Every row holds a MenuItem from the list built in onCreate.
        MenuItem menuItem = (MenuItem) l.getItemAtPosition(position);
        if (menuItem != null) {
            // Run the action for this menu item

            menuItem.onClick();
        }
    }
}
