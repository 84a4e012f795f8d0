/*
 * Runs a continuous loopback test and shows sent, received and dropped counts plus an average
 * response time. onCreateView creates the callback and calls runLoopBack(null) to send the first
 * request. Each response or timeout comes back through the callback into runLoopBack, which
 * records it, updates the screen and sends the next request, so only one request is outstanding at
 * a time. The average covers at most the last 15 recorded times.
 */
package com.galrator.cloudeftpossdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galrator.cloudeftpossdk.callbacks.OnLoopBackCompleted;
import com.galrator.cloudeftpossdk.messages.LoopBackTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class LoopbackTest extends BaseActionBarActivity
{


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the test runs, since the test runs without user input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_loopback_test);


        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment
    {
        /**
         * Named after the outer activity class.
         */
        private static final Logger log = org.slf4j.LoggerFactory.getLogger(LoopbackTest.class);
        private int sendCount;
        private int receivedCount;
        private int dropped;
        private double average;
        /**
         * The send time of the outstanding request. It is 0 until the first send, so that first
         * pass records no time.
         */
        private long loopBackStarted;
        private OnLoopBackCompleted loopBackCompleted;
        /**
         * Size of the rolling window for both the response times and the log lines.
         */
        final int MaximumAverages = 15;
        /**
         * Synchronized because the callback thread adds lines while the UI thread reads them.
         */
        private List<String> logLines = Collections.synchronizedList(new ArrayList<String>(MaximumAverages + 1));
        private List<Long> responseTimes = new ArrayList<Long>(MaximumAverages + 1);
        private WedgeAPI wedgeAPI = WedgeAPI.GetWedgeAPI();
        private View rootView;

        public PlaceholderFragment()
        {
        }

        void updateUI()
        {
            // Posted to the UI thread because runLoopBack can run on the callback's thread.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    TextView result = (TextView) rootView.findViewById(R.id.results);
                    if (result != null)
                    {
                        String text = "";
                        if (logLines != null)
                        {
                            // The loopback callback adds lines on another thread.
                            synchronized (logLines)
                            {
                                for (String line : logLines)
                                {
                                    if (line != null && !line.equals(""))
                                        text += line;
                                }
                            }
                        }
                        result.setText(text);
                    }
                    result = (TextView) rootView.findViewById(R.id.sent);
                    if (result != null)
                        result.setText(String.valueOf(sendCount));

                    result = (TextView) rootView.findViewById(R.id.received);
                    if (result != null)
                        result.setText(String.valueOf(receivedCount));

                    result = (TextView) rootView.findViewById(R.id.dropped);
                    if (result != null)
                        result.setText(String.valueOf(dropped));

                    result = (TextView) rootView.findViewById(R.id.averageResponse);
                    if (result != null)
                        result.setText(String.format("%.2f", average));
                }
            });
        }

        void runLoopBack(LoopBackTest message)
        {
            long now = System.currentTimeMillis();

            if (message != null)
            {

                // A complete message counts as received. Otherwise it counts as dropped, and its
                // elapsed time still goes into the average.
                if (message.complete)
                {
                    receivedCount++;
                    if (loopBackStarted != 0)
                    {
                        PlaceholderFragment.log.debug("time = " + (now - loopBackStarted));
                        responseTimes.add(now - loopBackStarted);

                        logLines.add("Received in " + (now - loopBackStarted) + "ms\n");
                    }
                } else
                {
                    dropped++;
                    if (loopBackStarted != 0)
                        responseTimes.add(now - loopBackStarted);
                    logLines.add("Timed out waiting for response\r\n");
                }
            }

            if (loopBackStarted != 0)
            {
                // Each pass adds one time and one line, so removing a single oldest entry from
                // each keeps both lists at 15 and in step.
                if (responseTimes.size() > MaximumAverages)
                {
                    responseTimes.remove(0);
                    logLines.remove(0);
                }
                double count = 0;
                double value = 0;
                for (long time : responseTimes)
                {
                    // Zero times are left out of the average; for example, 100, 0 and 200 give
                    // 150.
                    if (time != 0)
                    {
                        value += time;
                        count++;
                    }

                }
                // If no non-zero time exists yet, the previous average stays.
                if (count > 0)
                    average = value / count;

            }

            // The time read on entry becomes the send time of the next request.
            loopBackStarted = now;
            sendCount++;

            updateUI();

            // send the next loopback
            wedgeAPI.LoopbackTest(loopBackCompleted);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            rootView = inflater.inflate(R.layout.fragment_loopback_test, container, false);
            if (rootView != null)
            {
                loopBackCompleted = new OnLoopBackCompleted()
                {
                    @Override
                    public void OnComplete(LoopBackTest message)
                    {
                        runLoopBack(message);
                    }
                };
                // Starts the chain: no result is recorded, and only the send count and the first
                // request go out.
                runLoopBack(null);

            }
            return rootView;
        }

        @Override
        public void onDestroy()
        {
            wedgeAPI.LoopbackTest(null);
            super.onDestroy();

        }
    }

}
