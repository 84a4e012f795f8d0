/*
 * Base for screens that use the support action bar. On creation it installs a process-wide
 * uncaught-exception handler that logs the error and then hands it to the original handler, and it
 * shows an Up button that finishes the screen. It applies the WedgeAPI theme override to all
 * screens except two, and it records the most recently created or resumed instance in a static
 * field that IsRunning reads.
 */
package com.galrator.cloudeftpossdk;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BaseActionBarActivity extends ActionBarActivity {

	private static final Logger log = LoggerFactory.getLogger(BaseActionBarActivity.class);

    /**
     * Holds the last instance created or resumed. onDestroy clears isRunning but keeps this
     * reference, so IsRunning returns false until another instance resumes.
     */
    static BaseActionBarActivity activityContext = null;
    boolean isRunning = false;

    /** The handler in place before the first activity's own; uncaught exceptions go on to it. */
    private static Thread.UncaughtExceptionHandler previousHandler = null;

    public BaseActionBarActivity() {}

    static boolean IsRunning() {
        return activityContext != null && activityContext.isRunning;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the default handler for every thread in the process. Uncaught exceptions are
        // logged and then passed on to the handler that was in place first, so the app still
        // crashes as before.
        if (previousHandler == null) {
            // Captured only on the first creation, so later screens do not chain to an earlier
            // replacement handler.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                log.error(paramThrowable.getMessage());
                log.error(Log.getStackTraceString(paramThrowable));

                if (previousHandler != null) {
                    previousHandler.uncaughtException(paramThread, paramThrowable);
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        activityContext = this;
        isRunning = true;
    }



    @Override
	public void setTheme(int resid) {

		// TransactionRecovery and TenderActivity always keep the theme they request. Other screens
		// use WedgeAPI.themeIdentifier when it is positive.
		if(this.getClass().equals(TransactionRecovery.class)
				|| this.getClass().equals(TenderActivity.class)) {
			super.setTheme(resid);
		} else {
			super.setTheme(WedgeAPI.themeIdentifier > 0 
					? WedgeAPI.themeIdentifier : resid);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        activityContext = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    @Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		// The Up button closes the screen and the item is reported as handled.
		case android.R.id.home:
			finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}
	
}
