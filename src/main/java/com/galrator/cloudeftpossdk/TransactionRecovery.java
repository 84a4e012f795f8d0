/*
 * Recovers the result of the last transaction from the paired PINpad. onCreate reads the POS
 * reference, transaction type and amount from the intent. If nothing is paired, or a type other
 * than Any comes without a POS reference, it reports an error to each registered completion
 * listener and closes. Otherwise it registers a status listener that asks WedgeAPI for the last
 * transaction once the link is ready and swaps in a progress view, and a manual recover button
 * appears after five seconds. Either request closes the screen when its result arrives.
 */
package com.galrator.cloudeftpossdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrator.cloudeftpossdk.callbacks.OnStatus;
import com.galrator.cloudeftpossdk.callbacks.OnTransactionCompleted;
import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.StatusChange;
import com.galrator.cloudeftpossdk.messages.TransactionComplete;
import com.galrator.cloudeftpossdk.messages.TransactionCompleted;

public class TransactionRecovery extends BaseActionBarActivity {

    // So a transaction can be continued from a closed state

    private OnStatus onStatusChange;
    /**
     * May be null when the intent lacks "posref". Only type Any is allowed to go without it.
     */
    private String posRef;
    private CloudEftposSDK.TransactionType transactionType;
    /**
     * Zero when the intent lacks "amount".
     */
    private int amount;
    /**
     * Set when the automatic request goes out and cleared on disconnect. Each time the link
     * becomes ready, at most one automatic request is sent.
     */
    private boolean recoveryRequested;

    private WedgeAPI wedgeAPI;

    /**
     * Created on the main thread in onCreate, so runnables posted by showDelayed run on the UI
     * thread.
     */
    private Handler uiThreadHandler;

    /**
     * The processing view replaces the recover screen once an automatic request is sent.
     */
    View processing;
    View recover_screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recover_transaction);

        wedgeAPI = WedgeAPI.GetWedgeAPI();
        uiThreadHandler = new Handler();

        // get intent data here
        Intent intent = getIntent();

        if (intent != null) {
            posRef = intent.getStringExtra("posref");
            // Null if the "type" extra is missing. A null type is not Any, so it then needs a POS
            // reference.
            transactionType = (CloudEftposSDK.TransactionType)intent.getSerializableExtra("type");
            amount = intent.getIntExtra("amount", 0);
        }

        processing = findViewById(R.id.processing);
        recover_screen = findViewById(R.id.recover_screen);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        // A null serial number means no PINpad is paired, which the else branch handles.
        String serialNumber = wedgeAPI.getPairedSerialNumber();
        if (serialNumber != null) {
            TextView serialNumberView = (TextView) findViewById(R.id.serial_number);
            if (serialNumberView != null) {
                serialNumberView.setText(serialNumber);
            }
            // Try to connect and do recovery

            if (transactionType != CloudEftposSDK.TransactionType.Any && posRef == null) {
                // Bad args
                ErrorResult errorResult = new ErrorResult(ErrorResult.ErrorCode.BadArgs);

                // Each listener gets an empty TransactionCompleted together with the error. The
                // screen then closes without registering for status.
                for (OnTransactionCompleted completed: wedgeAPI.onTransactionCompletedList) {
                    completed.OnComplete(new TransactionCompleted(new TransactionComplete()), errorResult);
                }

                finish();
                return;
            }

            final TextView status = (TextView) findViewById(R.id.connection_status);

            onStatusChange = new OnStatus() {
                @Override
                public void OnStatusChanged(final StatusChange statusChange) {
                    // Status can arrive off the UI thread, so view and flag updates are posted to
                    // it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Recovery is requested automatically once each time the link
                            // becomes ready, so a request lost with a dropped link is sent again.
                            // A connected link that is not yet ready only shows "Connecting...".
                            if (statusChange.ready) {
                                status.setText("Connected");
                                if (recoveryRequested)
                                    return;
                                recoveryRequested = true;
                                // The request's completion closes the screen, whether it carries a
                                // result or an error.
                                wedgeAPI.LastTransaction(transactionType, amount, posRef, new OnTransactionCompleted() {
                                    @Override
                                    public void OnComplete(TransactionCompleted response, ErrorResult error) {
                                        finish();
                                    }
                                });
                                showProgress(true);
                            } else if (statusChange.connected) {
                                status.setText("Connecting...");
                            } else {
                                status.setText("Disconnected");
                                recoveryRequested = false;
                            }
                        }
                    });

                }
            };

            // Registered only on this path, and onDestroy removes it again.
            wedgeAPI.StatusChange(onStatusChange);

            TextView textView = (TextView) findViewById(R.id.connect_only);
            if (textView != null) {
                textView.setText(Html.fromHtml("Ensure this PINpad is connected to this device <b>only</b>"));
            }

            final Button button = (Button) findViewById(R.id.recover_button);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button.setVisibility(View.INVISIBLE);
                        // Tapping hides the button and sends the same request as the automatic
                        // path. It does not set recoveryRequested, so a later ready status can
                        // still send one.
                        wedgeAPI.LastTransaction(transactionType, amount, posRef, new OnTransactionCompleted() {
                            @Override
                            public void OnComplete(TransactionCompleted response, ErrorResult error) {
                                finish();
                            }
                        });
                    }
                });
            }

            // The recover button becomes visible five seconds after the screen opens.
            showDelayed(button, 5000);

        } else {
            // Not paired
            ErrorResult errorResult = new ErrorResult(ErrorResult.ErrorCode.NotPaired);

            for (OnTransactionCompleted completed: wedgeAPI.onTransactionCompletedList) {
                completed.OnComplete(new TransactionCompleted(new TransactionComplete()), errorResult);
            }

            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // Back only shows a toast; the screen stays until a recovery result or an error closes it.
        Toast.makeText(this, "Please wait for the transaction to recover.", Toast.LENGTH_LONG).show();
    }

    public void showDelayed(final View v, int time) {
        // Runs after time milliseconds on the UI-thread handler.
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.VISIBLE);
            }
        }, time);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On this path the recover screen is hidden whatever show is. Processing fades to
            // opaque or clear, and its visibility is settled when the fade ends.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            recover_screen.setVisibility(View.GONE);

            processing.setVisibility(View.VISIBLE);
            processing.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    processing.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // or hide the progress view.
            processing.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the destroyed screen gets no more status updates.
        wedgeAPI.RemoveStatusChange(onStatusChange);
        super.onDestroy();
    }
}
