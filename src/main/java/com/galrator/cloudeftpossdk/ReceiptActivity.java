package com.galrator.cloudeftpossdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galrator.cloudeftpossdk.messages.TransactionComplete;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to show the user merchant / customer copies of the receipt.
 * The receipt details are sent to the activity as a JSON string.
 */
public class ReceiptActivity extends BaseActionBarActivity
{

    private static final Logger log = LoggerFactory.getLogger(ReceiptActivity.class);

    /**
     * Creates the receipt screen and shows the receipt passed in the intent, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt);
        // Keeps the screen on while the receipt is displayed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //the Done button closes the receipt screen
        ImageButton doneButton = (ImageButton) findViewById(R.id.receipt_done);
        if (doneButton != null)
        {
            doneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }

        // The extra holds a TransactionComplete as JSON. Without it the screen stays empty.
        String message = getIntent().getStringExtra("Receipt");
        if (message != null)
        {
            log.debug(message);
            TransactionComplete result = new Gson().fromJson(message, TransactionComplete.class);
            UpdateUI(result);
        }
    }

    /**
     * Processes the TransactionComplete message to
     * show either the merchant or customer copy
     * of the receipt for approved or declined transactions.
     *
     * @param message decoded TransactionComplete message
     */
    private void UpdateUI(TransactionComplete message)
    {
        // hide the action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        TextView receipt = (TextView) findViewById(R.id.receipt_text);
        TextView approved = (TextView) findViewById(R.id.approved);
        // Nothing is shown unless both views exist and the message decoded.
        if (receipt != null && approved != null && message != null)
        {
            receipt.setMovementMethod(new ScrollingMovementMethod());

            // Defaults are empty so setText never receives null.
            String ReceiptText = "";
            String ApprovedText = "";
            if (message.receipt != null)
                ReceiptText = message.receipt;
            // Approved shows message.text, or "APPROVED", as the banner with the receipt below.
            // Declined shows a red "DECLINED" banner, and the body becomes text, then message,
            // else the receipt.
            if (message.approved)
            {
                if (message.text != null)
                    ApprovedText = message.text;
                else
                    ApprovedText = "APPROVED";
            }
            else
            {
                ApprovedText = "DECLINED";
                approved.setTextColor(getResources().getColor(R.color.holo_red_dark));
                if (message.text != null)
                    ReceiptText = message.text;
                else if (message.message != null)
                    ReceiptText = message.message;
            }

            //show either the merchant or customer copies of the receipt
            receipt.setText(ReceiptText);
            approved.setText(ApprovedText);
        }
    }

    /**
     * Used to decode the transaction JSON string and call UpdateUI()
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // When this instance receives a new intent, its receipt replaces the one shown, decoded
        // the same way as in onCreate.
        String message = intent.getStringExtra("Receipt");
        if (message != null)
        {
            log.debug(message);
            TransactionComplete result = new Gson().fromJson(message, TransactionComplete.class);
            UpdateUI(result);
        }
    }
}
