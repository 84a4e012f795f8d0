/*
 * Shows the progress of a TMS update. onCreate starts it through the shared WedgeAPI with a
 * callback that copies each update's message, completion and state into three text views.
 * onDestroy releases both WedgeAPI callbacks.
 */
package com.galrator.cloudeftpossdk;

import android.os.Bundle;
import android.widget.TextView;

import com.galrator.cloudeftpossdk.callbacks.OnTmsUpdate;
import com.galrator.cloudeftpossdk.messages.TmsUpdate;
import com.galrator.cloudeftpossdk.messages.UpdateCompleted;

public class UpdateActivity extends BaseActionBarActivity {
    WedgeAPI wedgeAPI;
    TextView tmsUpdateText;
    TextView tmsStatus ;
    TextView tmsState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tms_update);
        tmsUpdateText = (TextView)findViewById(R.id.tms_update_text);
        tmsStatus = (TextView)findViewById(R.id.tms_status);
        tmsState = (TextView)findViewById(R.id.state);

        wedgeAPI = WedgeAPI.GetWedgeAPI();
        // StartTMS takes the callback that reports each update, which onDestroy clears again.
        wedgeAPI.StartTMS(new OnTmsUpdate() {
            @Override
            public void OnUpdate(final TmsUpdate update) {
                // Updates can arrive on any thread, so the text views are set through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tmsUpdateText.setText(update.mMessage);
                        tmsStatus.setText(update.mCompletion);
                        tmsState.setText(update.mState);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // When the screen closes, a pending completion callback is fired once and cleared. The
        // update callback, which holds this screen, is cleared either way, so neither runs again.
        if (wedgeAPI.mOnUpdateCompleted != null) {
            wedgeAPI.mOnUpdateCompleted.OnUpdateComplete(new UpdateCompleted());
            wedgeAPI.mOnUpdateCompleted = null;
        }
        wedgeAPI.mOnTmsUpdate = null;
        super.onDestroy();
    }
}
