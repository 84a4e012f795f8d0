/*
 * Runs the in-progress payment or refund screen. onCreate parses a JSON TransactionRequest from
 * the launching intent and lays out its non-zero amounts. It registers a completion listener that
 * closes the screen and a display listener that copies PINpad text into a view, then starts the
 * transaction on the shared WedgeAPI. A slide-to-cancel seek bar calls Cancel on the same API. The
 * request, the PINpad text view and the API reference are static, so every instance shares them
 * and they hold whatever the newest onCreate set.
 */
package com.galrator.cloudeftpossdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galrator.cloudeftpossdk.callbacks.OnDisplayUpdate;
import com.galrator.cloudeftpossdk.callbacks.OnTransactionCompleted;
import com.galrator.cloudeftpossdk.messages.DisplayData;
import com.galrator.cloudeftpossdk.messages.ErrorResult;
import com.galrator.cloudeftpossdk.messages.TransactionCompleted;
import com.galrator.cloudeftpossdk.messages.TransactionRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenderActivity extends BaseActionBarActivity {

    private static final Logger log = LoggerFactory.getLogger(TenderActivity.class);

    /**
     * Static, so display updates always land in the view set by the most recent onCreate, even
     * after an earlier instance is gone.
     */
    private static TextView mPINpadText;

    /**
     * Set from the intent's "request" JSON. Gson returns null for a missing extra, and with no
     * intent at all the value left by a previous screen stays.
     */
    private static TransactionRequest mRequest;
    private static WedgeAPI wedgeAPI;

    /**
     * Read from the "promptUpdate" and "sigPrompt" extras, and false when they are absent.
     */
    boolean prompt;
    boolean signaturePrompt;

    private OnTransactionCompleted onTransactionCompleted;
    private OnDisplayUpdate onDisplayUpdate;

    /**
     * Display updates may come from any thread, so the text is set through runOnUiThread on
     * activityContext. The view written is the shared static one.
     */
    private static void UpdatePINpadText(final String text) {
        activityContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPINpadText.setText(text);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isRunning = false;
        // A screen that the transaction's end closed leaves its listeners to WedgeInterface, which
        // clears the lists on its own thread once it has called them; only a screen destroyed
        // mid-transaction (recreated) removes them here.
        if (!isFinishing()) {
            wedgeAPI.onTransactionCompletedList.remove(onTransactionCompleted);
            wedgeAPI.onDisplayUpdateList.remove(onDisplayUpdate);
        }
    }

    /**
     * Left empty so the back key does nothing; the screen closes through finish() in the
     * completion listener instead.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction);

        Intent intent = getIntent();
        if (intent != null) {
            prompt = intent.getBooleanExtra("promptUpdate", false);
            signaturePrompt = intent.getBooleanExtra("sigPrompt", false);

            String request = intent.getStringExtra("request");
            Gson gson = new Gson();
            mRequest = gson.fromJson(request, TransactionRequest.class);
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // SET INFORMATION FROM REQUEST
        final TextView title = (TextView) findViewById(R.id.title);
        final TextView amount = (TextView) findViewById(R.id.amountValue);
        final TextView amount_text = (TextView) findViewById(R.id.amount);
        final TextView cashout = (TextView) findViewById(R.id.cashoutValue);
        final TextView tip = (TextView) findViewById(R.id.tipValue);
        final TextView cashout_text = (TextView) findViewById(R.id.cashout);
        final TextView tip_text = (TextView) findViewById(R.id.tip);

        // If Training mode banner
        final TextView training_mode = (TextView) findViewById(R.id.training_mode);

        // A missing request or a Purchase gets the blue in-progress title. Every other type shows
        // the refund title with red labels.
        if (mRequest == null || mRequest.transactionType == CloudEftposSDK.TransactionType.Purchase) {
            title.setText(getString(R.string.transactionInProgress));
            title.setTextColor(getResources().getColor(R.color.my_holo_blue));
        } else {
            title.setText(getString(R.string.refundInProgress));
            title.setTextColor(getResources().getColor(R.color.holo_red_dark));
            amount_text.setTextColor(getResources().getColor(R.color.holo_red_dark));
            cashout_text.setTextColor(getResources().getColor(R.color.holo_red_dark));
            tip_text.setTextColor(getResources().getColor(R.color.holo_red_dark));
        }

        actionBar.setDisplayHomeAsUpEnabled(false);

        wedgeAPI = WedgeAPI.GetWedgeAPI();

        // Prevent screen from dimming
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPINpadText = (TextView) findViewById(R.id.pinpad_messages);

        final SeekBar seekBar = (SeekBar) findViewById(R.id.myseek);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar _seekBar) {
                        // Releasing at 90 or below snaps the slider back to 0. Above 90, for
                        // example at 95, it locks at 100 and cancels the transaction. This reads
                        // the outer seekBar, which is the same view as _seekBar.
                        if (seekBar.getProgress() <= 90) {
                            seekBar.setProgress(0);
                        } else {
                            seekBar.setProgress(100);
                            wedgeAPI.Cancel();

                        }
                    }
                }

        );


        // Any completion, success or error, closes this screen. Both listeners are removed again
        // in onDestroy when the screen is recreated.
        onTransactionCompleted = new OnTransactionCompleted() {
            @Override
            public void OnComplete(TransactionCompleted response, ErrorResult error) {
                finish();
            }
        };
        wedgeAPI.onTransactionCompletedList.add(onTransactionCompleted);

        onDisplayUpdate = new OnDisplayUpdate() {
            @Override
            public void OnDisplay(DisplayData displayData) {
                log.trace(displayData.displayData);
                UpdatePINpadText(displayData.displayData);
            }
        };
        wedgeAPI.onDisplayUpdateList.add(onDisplayUpdate);

        // Without a request the listeners are still registered, but no amounts are shown and no
        // transaction starts.
        if (mRequest != null) { // Request is valid
            setSupportProgressBarIndeterminateVisibility(true);

            // The visible amounts are spread evenly over a box five 26 dp lines tall (130 dp).
            // With two non-zero amounts, per_line is 130 / 3 ≈ 43.3, so their centres fall at 43.3
            // and 86.7. Their top margins, after subtracting half a line, are 30.3 and 73.7.
            int lines = 0;

            int line_height = 26;
            int half_line_height = line_height /2;

            double full_height = line_height * 5;

            if (mRequest.amount != 0) {
                lines ++;
            }
            if (mRequest.cashOut != 0) {
                lines ++;
            }
            if (mRequest.tipAmount != 0) {
                lines ++;
            }

            double per_line = full_height / (lines + 1);
            int line = 1;


            if (amount != null) {
                if (mRequest.amount != 0) {
                    amount.setText("$" + Utils.formatCentsToAmount(mRequest.amount));
                    // The post-increment uses the current slot and then advances, so shown amounts
                    // stack in amount, cash-out, tip order with no gaps for hidden ones.
                    double offset = (line ++ * per_line) - half_line_height;
                    updateTopMargin(amount, offset, true);
                    updateTopMargin(amount_text, offset, false);
                } else {
                    // INVISIBLE rather than GONE, so the hidden views keep their layout space.
                    amount.setVisibility(View.INVISIBLE);
                    amount_text.setVisibility(View.INVISIBLE);
                }
            }

            if (cashout != null && cashout_text != null) {
                if (mRequest.cashOut != 0) {
                    cashout.setText("$" + Utils.formatCentsToAmount(mRequest.cashOut));
                    double offset = (line ++ * per_line) - half_line_height;
                    updateTopMargin(cashout, offset, true);
                    updateTopMargin(cashout_text, offset, false);
                } else {
                    cashout_text.setVisibility(View.INVISIBLE);
                    cashout.setVisibility(View.INVISIBLE);
                }
            }

            if (tip != null && tip_text != null) {
                if (mRequest.tipAmount != 0) {
                    tip.setText("$" + Utils.formatCentsToAmount(mRequest.tipAmount));
                    double offset = (line ++ * per_line) - half_line_height;
                    updateTopMargin(tip, offset, true);
                    updateTopMargin(tip_text, offset, false);
                } else {
                    tip_text.setVisibility(View.INVISIBLE);
                    tip.setVisibility(View.INVISIBLE);
                }
            }


            // Training mode shows the banner with its layout text. Otherwise a non-production host
            // replaces the text with "TEST HOST MODE".
            if (wedgeAPI.IsTrainingMode()) {
                training_mode.setVisibility(View.VISIBLE);
            } else if (!wedgeAPI.wedgeInterface.mProductionMode) {
                training_mode.setText("TEST HOST MODE");
                training_mode.setVisibility(View.VISIBLE);
            }

            // savedInstanceState is non-null only when the screen is recreated. A recreated screen
            // therefore re-attaches its listeners without starting a second transaction.
            if (savedInstanceState == null)
                wedgeAPI.StartTransaction(mRequest);
        }
    }

    /**
     * Builds new RelativeLayout params from the view's current ones and converts the dp offset to
     * pixels by screen density. For value views it also pins them to the right. At density 2, an
     * offset of 30.3 becomes 60 px, because the cast truncates.
     */
    private void updateTopMargin(final TextView textView, double marginTop, boolean alignRight) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(textView.getLayoutParams());
        if (alignRight) {
            // Pins the value to the right edge with a 20 dp margin.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.rightMargin = (int) (20 * activityContext.getResources().getDisplayMetrics().density);
        }
        lp.topMargin = (int) (marginTop * activityContext.getResources().getDisplayMetrics().density);
        textView.setLayoutParams(lp);
    }

}
