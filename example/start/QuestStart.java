/*
 * Runs the app under Robolectric as a scripted session. boot() builds QuestMainActivity and finds
 * Cordova's message queue. Each run() then either performs a person's step on the front screen or
 * calls the plugin through PluginManager.exec. settle() pumps the main looper until output goes
 * quiet, and report() turns each observable change into a printed line: page loads, native-to-page
 * messages, toasts, dialogs, printer output, and screens started or closed. screens is a stack
 * whose last entry is the front screen, and counters remember how much of each growing record has
 * been printed, so each item shows once.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralredex.questphonegap.QuestMainActivity;
import com.ralredex.questphonegap.QuestPhonegapPlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Printer;

/**
 * The start: boots the app under Robolectric (QuestMainActivity through its real lifecycle, with
 * the stand-ins of stubs/host/ in place) and plays the cab app's page. It runs the actions given in
 * -Dactions, each an action name and its JSON argument, through Cordova's plugin bridge, and
 * prints what comes back. Besides the plugin's actions it knows four person's steps:
 * tap "text" (a button, row or dialog choice showing that text), slide (the cancel slider to its
 * end), stroke (a finger stroke across the front screen) and back; the last three take no
 * argument. The tests drive the app through the same class: boot(), then run() for each action, reading what was printed in lines.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestStart {

    /** Everything printed, in order. */
    public final List<String> lines = new ArrayList<>();
    /** How long nothing new must show before an action counts as settled. */
    public long quietMillis = 1000;

    /**
     * Controllers of the open screens, oldest first; startScreens pushes onto it and report
     * removes finished entries, but only down to index 1, so the main screen at index 0 is never
     * removed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Request code for each screen started for a result, keyed by that started screen; having a
     * key here is what makes report deliver a result when the screen closes.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * The screen that asked for a result, keyed by the same started screen as requestCodes.
     */
    private final Map<Activity, Activity> requesters = new HashMap<>();
    /**
     * Cordova web view read from the plugin's static field after setup; exec calls and page-load
     * reporting both go through it.
     */
    private CordovaWebView appView;
    /**
     * Native-to-page message queue taken from the bridge; report pops and prints it on every pass.
     */
    private NativeToJsMessageQueue pageQueue;
    /**
     * Last URL announced as loaded, so each new URL is reported once.
     */
    private String reportedUrl;
    /**
     * Front-screen text from the previous settle; a screen line is printed only when this changes.
     */
    private String shownTexts;
    /**
     * Number of shown toasts already printed; the application's toast list only grows, so entries
     * past this index are new.
     */
    private int toasts;
    /**
     * Number of shown dialogs already printed, used the same way as toasts.
     */
    private int dialogs;
    /**
     * Incremented before each exec, so callback ids run QuestPhonegapPlugin1,
     * QuestPhonegapPlugin2, and so on without repeating.
     */
    private int callbackId;
    /**
     * Count of Printer.printed() entries already reported.
     */
    private int printed;
    /**
     * Length of Printer.printedText() already printed; the next printed line starts at this
     * offset.
     */
    private int printedText;

    @Test
    public void start() throws Exception {
        boot();
        // With the property unset the tokenizer is already at its end, so no action runs and the
        // test only boots.
        JSONTokener input = new JSONTokener(System.getProperty("actions", ""));
        // nextClean returns 0 at the end of input; back() un-reads the peeked character so nextTo
        // sees the whole action name.
        while (input.nextClean() != 0) {
            input.back();
            // The action name ends at the first whitespace; for input tap "OK" the name is tap,
            // and nextValue then reads "OK".
            String action = input.nextTo(" \t\r\n").trim();
            // slide, stroke and back take no argument; a JSON object or array after them is passed over
            char next = input.nextClean();
            // The peeked character is pushed back only when input remains, so nextValue can read
            // the argument from its first character.
            if (next != 0) {
                input.back();
            }
            // A bare step followed by another name, as in back tap "OK", gets an empty argument
            // and leaves tap for the next pass; followed by { or [ it consumes that value and
            // ignores it.
            boolean bare = action.matches("slide|stroke|back") && next != '{' && next != '[';
            run(action, bare ? "" : input.nextValue());
        }
    }

    public void boot() throws InterruptedException {
        // setup() takes the activity through create, start and resume; the plugin's static web
        // view is read only after this.
        ActivityController<QuestMainActivity> main = Robolectric.buildActivity(QuestMainActivity.class).setup();
        screens.add(main);
        appView = QuestPhonegapPlugin.cordovaWebView;
        // The bridge is read by reflection to reach the queue report() pops.
        pageQueue = ((CordovaBridge) ReflectionHelpers.getField(appView, "bridge")).getMessageQueue();
        // A half-length settle lets the start page report its load before the first action.
        settle(quietMillis / 2);
    }

    /** Runs one page action (its argument a JSON object or array) or person's step, then settles. */
    public void run(String action, Object argument) throws InterruptedException {
        // The action is echoed first, so the lines printed after it are its effects.
        out("> " + action + " " + argument);
        if (!person(action, argument)) {
            // A single value is wrapped into a one-element array, because exec takes the whole
            // argument list as a JSON array string; {"a":1} becomes [{"a":1}].
            JSONArray args = argument instanceof JSONArray ? (JSONArray) argument : new JSONArray().put(argument);
            // The callback id passed here is the one printPageMessages later shows beside success
            // or error.
            appView.pluginManager.exec("QuestPhonegapPlugin", action, "QuestPhonegapPlugin" + (++callbackId), args.toString());
        }
        // A receipt printed after connecting is sent 3 s later.
        settle(quietMillis, action.equals("PrintReceipt") ? 3500 : 0);
    }

    /** The screen in front. */
    public Activity front() {
        // The last controller in screens is the screen in front.
        return (Activity) screens.get(screens.size() - 1).get();
    }

    private void out(String line) {
        // Each line goes to stdout and to lines, which tests read back after run().
        System.out.println(line);
        lines.add(line);
    }

    /** The steps a person takes on the front screen; false for a plugin action. */
    private boolean person(String action, Object argument) {
        Activity front = front();
        // The latest dialog may belong to a screen already closed, so tap uses it only while it is
        // showing and on an open screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (action) {
            case "tap":
                String text = String.valueOf(argument);
                if (dialog != null && dialog.isShowing() && onOpenScreen(dialog)) {
                    tapInDialog(dialog, text);
                } else {
                    tapOnScreen(front.getWindow().getDecorView(), text);
                }
                return true;
            case "slide":
                // find returns the first SeekBar in depth-first order.
                SeekBar seekBar = find(front.getWindow().getDecorView(), SeekBar.class);
                if (seekBar == null) {
                    out("  nothing to slide");
                    return true;
                }
                // Setting progress alone does not end a drag; the listener's onStopTrackingTouch
                // is then called by hand, as lifting a finger would.
                seekBar.setProgress(seekBar.getMax());
                shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
                return true;
            case "stroke":
                View view = front.findViewById(android.R.id.content);
                // Every event shares one downTime, and each event's time is 10 ms after the
                // previous one.
                long time = android.os.SystemClock.uptimeMillis();
                // Four fixed points in content-view coordinates give one DOWN, two MOVEs and one
                // UP.
                int[][] points = {{40, 60}, {120, 140}, {200, 90}, {280, 160}};
                for (int i = 0; i < points.length; i++) {
                    int motion = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                            : i == points.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
                    view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 10, motion, points[i][0], points[i][1], 0));
                }
                return true;
            case "back":
                // Calls onBackPressed directly, so the front screen's own override decides what
                // Back does.
                front.onBackPressed();
                return true;
            default:
                // Any other name is passed to the plugin by run().
                return false;
        }
    }

    /** False for a dialog of a screen that has closed: on a phone it goes with its screen. */
    private boolean onOpenScreen(Dialog dialog) {
        Context owner = dialog.getContext();
        // Unwraps wrapper contexts until an Activity is reached or no wrapper is left.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // Compares by identity against each open screen.
        for (ActivityController<?> screen : screens) {
            if (screen.get() == owner) {
                return true;
            }
        }
        // A dialog whose context unwraps to no Activity at all counts as being on an open screen.
        return !(owner instanceof Activity);
    }

    /**
     * Tries list items, then the positive, negative and neutral buttons, then any text view in the
     * dialog's window; each match must equal the whole text, ignoring case.
     */
    private void tapInDialog(Dialog dialog, String text) {
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            // Items are read only when the dialog has a list view, so a plain message dialog goes
            // straight to the buttons.
            CharSequence[] items = ((AlertDialog) dialog).getListView() != null ? shadow.getItems() : null;
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i].toString().equalsIgnoreCase(text)) {
                    shadow.clickOnItem(i);
                    return;
                }
            }
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (((AlertDialog) dialog).getButton(button) != null
                        && ((AlertDialog) dialog).getButton(button).getText().toString().equalsIgnoreCase(text)) {
                    ((AlertDialog) dialog).getButton(button).performClick();
                    return;
                }
            }
        }
        // Also reached by dialogs that are not AlertDialogs.
        tapOnScreen(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Only the first ListView found is searched, and its rows match text they contain; other views
     * must match the whole text, ignoring case.
     */
    private void tapOnScreen(View root, String text) {
        ListView list = find(root, ListView.class);
        if (list != null) {
            // Lays out the adapter's rows so getChildAt can return the matched row.
            shadowOf(list).populateItems();
            int row = shadowOf(list).findIndexOfItemContainingText(text);
            if (row >= 0) {
                // performItemClick calls the list's OnItemClickListener, such as the one
                // BaseListActivity sets.
                list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
                return;
            }
        }
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            // Hidden views are passed over; the first visible match in depth-first order is
            // clicked.
            if (view.isShown() && view.getText().toString().equalsIgnoreCase(text)) {
                view.performClick();
                return;
            }
        }
        out("  nothing shows \"" + text + "\"");
    }

    /**
     * Collects the whole tree and keeps the first pre-order match, or returns null when there is
     * none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Pre-order walk: a group is checked against type before its children, so a matching ViewGroup
     * comes before its contents.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Joins visible, non-empty TextView texts in tree order with " | ", escaping newlines so a
     * snapshot fits on one line; "Pay" and "Total\n5" give Pay | Total\n5 with a literal
     * backslash-n.
     */
    private static String texts(View root) {
        List<ListView> lists = new ArrayList<>();
        collect(root, ListView.class, lists);
        for (ListView list : lists) {
            // Lists are populated first so their row texts are included.
            shadowOf(list).populateItems();
        }
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        StringBuilder text = new StringBuilder();
        for (TextView view : views) {
            if (view.isShown() && view.getText().length() > 0) {
                text.append(text.length() > 0 ? " | " : "").append(view.getText().toString().replace("\n", "\\n"));
            }
        }
        return text.toString();
    }

    /** Runs the main looper and lets the app's threads work until nothing new shows for quietMillis. */
    public void settle(long quietMillis) throws InterruptedException {
        settle(quietMillis, 0);
    }

    /** Settles, running for at least minMillis. */
    public void settle(long quietMillis, long minMillis) throws InterruptedException {
        long started = System.currentTimeMillis();
        long quietSince = started;
        // Whatever the settings, settling stops after 20 s.
        long deadline = started + 20000;
        // The loop runs until the quiet period has passed since the last change and the minimum
        // time has passed. With quietMillis 1000 and a change at 700 ms, it ends near 1700 ms.
        while ((System.currentTimeMillis() - quietSince < quietMillis || System.currentTimeMillis() - started < minMillis)
                && System.currentTimeMillis() < deadline) {
            // idleFor advances the paused main looper 50 ms and runs the tasks that fall due; the
            // sleep gives the app's own threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Any change reported restarts the quiet period.
            if (report()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        Activity front = front();
        String texts = front.getClass().getSimpleName() + ": " + texts(front.getWindow().getDecorView());
        // QuestMainActivity's text is never printed, but shownTexts still takes its value, so
        // moving on to a screen whose text matches the last printed one prints it again.
        if (!texts.equals(shownTexts) && !(front instanceof QuestMainActivity)) {
            out("  screen " + texts);
        }
        shownTexts = texts;
    }

    /** Prints what happened since the last call; true when anything did. */
    private boolean report() {
        boolean any = false;
        String url = shadowOf(appView).getLastLoadedUrl();
        // javascript: URLs are script injections, not page loads, so they are not announced.
        if (url != null && !url.equals(reportedUrl) && !url.startsWith("javascript:")) {
            // As Android would, the page load is reported to Cordova as started and finished, and
            // the page's cordova.js sets its bridge mode to polling.
            reportedUrl = url;
            shadowOf(appView).getWebViewClient().onPageStarted(appView, url, null);
            shadowOf(appView).getWebViewClient().onPageFinished(appView, url);
            pageQueue.setBridgeMode(0);
            out("  page loaded " + url);
            any = true;
        }
        // popAndEncode gives null when nothing is queued, which printPageMessages counts as no
        // change.
        any |= printPageMessages(pageQueue.popAndEncode(false));
        List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // The counter advances in the loop header, so each new toast is printed exactly once.
        for (; toasts < shownToasts.size(); toasts++, any = true) {
            out("  toast " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++, any = true) {
            Dialog dialog = shownDialogs.get(dialogs);
            // String.valueOf turns a missing title into "null".
            String title = dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : "";
            // A custom title view's text replaces the plain title.
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getCustomTitleView() instanceof TextView) {
                title = ((TextView) shadowOf((AlertDialog) dialog).getCustomTitleView()).getText().toString();
            }
            String texts = texts(dialog.getWindow().getDecorView());
            // When the window shows no text, the AlertDialog's message is printed instead.
            if (texts.isEmpty() && dialog instanceof AlertDialog) {
                texts = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
            }
            out("  dialog " + title + ": " + texts);
        }
        // New prints are detected by entry count; only text appended since the saved offset is
        // printed. With an offset of 40 and 95 chars now, the last 55 are printed.
        if (Printer.printed().length > printed) {
            out("  printed " + Printer.printedText().substring(printedText).replace("\n", "\\n"));
            printed = Printer.printed().length;
            printedText = Printer.printedText().length();
            any = true;
        }
        // Newly started screens are pushed before the close scan below.
        any |= startScreens();
        // Scans from the top down to index 1, so removing at i leaves lower indices valid.
        for (int i = screens.size() - 1; i > 0; i--) {
            Activity screen = (Activity) screens.get(i).get();
            if (screen.isFinishing()) {
                ShadowActivity shadow = shadowOf(screen);
                out("  closed " + screen.getClass().getSimpleName() + " result " + shadow.getResultCode());
                // The removed controller is taken through pause, stop and destroy to end its
                // lifecycle.
                screens.remove(i).pause().stop().destroy();
                if (requestCodes.containsKey(screen)) {
                    // Only screens started for a result reply; the started screen's intent, result
                    // code and data go to the screen that asked.
                    shadowOf(requesters.get(screen)).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                }
                any = true;
            }
        }
        return any;
    }

    /** Starts each screen the app asked for; answers Android's own requests as a person would. */
    private boolean startScreens() {
        boolean any = false;
        Intent intent;
        // Drains the application's queue of started intents, one intent per pass.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            any = true;
            Activity requester = null;
            Integer requestCode = null;
            // Each open screen's for-result queue is peeked, and a match is consumed so it is not
            // paired again; with several matches the latest screen in the stack wins.
            for (ActivityController<?> screen : screens) {
                ShadowActivity.IntentForResult forResult = shadowOf((Activity) screen.get()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(intent)) {
                    requester = (Activity) screen.get();
                    requestCode = shadowOf(requester).getNextStartedActivityForResult().requestCode;
                }
            }
            // A request to turn Bluetooth on is granted: the default adapter is enabled and
            // RESULT_OK goes back to any requester.
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                out("  asked to turn Bluetooth on: allowed");
                BluetoothAdapter.getDefaultAdapter().enable();
                if (requester != null) {
                    shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, null);
                }
            } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                try {
                    // asSubclass throws ClassCastException if the named class is not an Activity.
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    // The screen is built with the started intent, so getIntent() inside it
                    // returns that intent.
                    ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
                    screens.add(screen);
                    if (requester != null) {
                        requestCodes.put(screen.get(), requestCode);
                        requesters.put(screen.get(), requester);
                    }
                    out("  started " + type.getSimpleName());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                out("  started " + intent);
            }
        }
        return any;
    }

    /** Prints Cordova's encoded native-to-page messages: page scripts and action callbacks. */
    private boolean printPageMessages(String encoded) {
        // Parsing stops at the end of the string or at a '*'.
        if (encoded == null) {
            return false;
        }
        int at = 0;
        while (at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            // Each message is its decimal length, a space, then that many characters; "6 Jf(1);"
            // yields the message Jf(1); and moves at past it.
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // Messages starting with J carry a script for the page.
            if (message.charAt(0) == 'J') {
                out("  page script " + message.substring(1));
            } else {
                // Other messages split into a flags word, the callback id and the encoded result;
                // S as the first letter prints success, any other letter prints error.
                String[] parts = message.split(" ", 3);
                // A payload starting with s or n loses that type letter, so sOK prints OK; other
                // payloads print unchanged.
                String payload = parts[2].isEmpty() ? "" : parts[2].charAt(0) == 's' || parts[2].charAt(0) == 'n' ? parts[2].substring(1) : parts[2];
                out("  callback " + parts[1] + (message.charAt(0) == 'S' ? " success " : " error ") + payload);
            }
        }
        return true;
    }
}
