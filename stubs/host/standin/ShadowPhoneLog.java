package standin;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Host fix (a stand-in for what Robolectric's Android does not do as a phone would), not app code.
 * On a phone Log.d and Log.e answer the number of bytes they wrote; Robolectric's answer 0, which
 * keeps the app's Logger from writing its log file. These answer as a phone does. Registered in
 * robolectric.properties.
 */
@Implements(Log.class)
public class ShadowPhoneLog extends ShadowLog {

    private static int written(String tag, String msg) {
        return tag.length() + String.valueOf(msg).length() + 2;
    }

    @Implementation
    protected static int d(String tag, String msg) {
        ShadowLog.d(tag, msg);
        return written(tag, msg);
    }

    @Implementation
    protected static int e(String tag, String msg) {
        ShadowLog.e(tag, msg);
        return written(tag, msg);
    }

    @Implementation
    protected static int e(String tag, String msg, Throwable throwable) {
        ShadowLog.e(tag, msg, throwable);
        return written(tag, msg);
    }
}
