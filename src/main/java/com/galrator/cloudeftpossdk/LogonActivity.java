/*
 * Shows a receipt and a title taken from the launching intent, with an email action that shares
 * the receipt text through an app chooser. The receipt is kept in a static field that onCreate
 * fills and that the nested fragment reads when it builds its view. onCreate must therefore run
 * before the fragment's onCreateView for the current receipt to appear.
 */
package com.galrator.cloudeftpossdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonActivity extends BaseActionBarActivity
{
    private static final Logger log = LoggerFactory.getLogger(LogonActivity.class);
    /**
     * Static so that the static nested fragment can read it. After onCreate it is never null, and
     * an absent extra becomes the empty string.
     */
    private static String receipt;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon);

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        // A missing "type" extra gives the title "Unknown".
        if (type == null)
            type = "Unknown";
        getSupportActionBar().setTitle(type);

        receipt = intent.getStringExtra("receipt");
        if (receipt == null)
            receipt = "";

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_email)
        {
            log.info("Email receipt");
            try
            {
                Intent sendIntent = new Intent(
                        android.content.Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                // With an empty receipt no intent is sent and no chooser opens.
                if (receipt.length() > 0)
                {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, receipt);
                    startActivityForResult(Intent.createChooser(sendIntent,
                            "Send via which Application?"), 0);
                }
            } catch (Exception ex)
            {
                // Any exception from building or launching the chooser is reported to the user as
                // a toast.
                Toast.makeText(this, "No activity was found to handle this action",
                        Toast.LENGTH_SHORT).show();
            }
        }

        // The item is passed to the superclass in every case, including after the email action.
        return super.onOptionsItemSelected(item);
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment
    {

        public PlaceholderFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_logon, container, false);

            if (rootView != null)
            {
                TextView textView = ((TextView) rootView.findViewById(R.id.logon_receipt_text));

                // An empty receipt or the literal text "null" leaves the layout's own text in
                // place.
                if (textView != null && receipt != null
                        && receipt.length() > 0
                        && !receipt.equals("null"))
                        textView.setText(receipt);
            }
            return rootView;
        }
    }
}
