package com.ralredex.questphonegap;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;

import start.QuestStart;

/** What the job tests share: the page's steps through the start, and reading what they printed. */
final class JobSteps {

    static final String CREDENTIALS =
            "{\"accessToolsPassword\":\"1\",\"sdkEmail\":\"driver@example.com\",\"sdkPWD\":\"pw\",\"posName\":\"Cab 7\"}";
    static final String SESSION =
            "{\"sdkEmail\":\"driver@example.com\",\"sdkPWD\":\"pw\",\"posName\":\"Cab 7\",\"isAuthorised\":true,\"receiptFooter\":\"Thanks\"}";

    private JobSteps() {
    }

    static QuestStart boot() throws InterruptedException {
        QuestStart app = new QuestStart();
        app.quietMillis = 300;
        app.boot();
        return app;
    }

    /** Runs an action with its JSON argument (or a person's step with its text); gives what it printed, a line each. */
    static String run(QuestStart app, String action, String argument) throws Exception {
        int from = app.lines.size();
        app.run(action, argument.startsWith("{") ? new JSONObject(argument) : argument);
        return printed(app, from);
    }

    /** Runs it and lets the app work until it has printed each text (at most 10 s); fails if it has not. */
    static String expect(QuestStart app, String action, String argument, String... texts) throws Exception {
        int from = app.lines.size();
        run(app, action, argument);
        return until(app, from, texts);
    }

    /** Lets the app work until it has printed each text since line from (at most 10 s); fails if it has not. */
    static String until(QuestStart app, int from, String... texts) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!hasAll(printed(app, from), texts) && System.currentTimeMillis() < deadline) {
            app.settle(100);
        }
        String out = printed(app, from);
        has(out, texts);
        return out;
    }

    private static String printed(QuestStart app, int from) {
        return String.join("\n", app.lines.subList(from, app.lines.size())) + "\n";
    }

    private static boolean hasAll(String out, String... texts) {
        for (String text : texts) {
            if (!out.contains(text)) {
                return false;
            }
        }
        return true;
    }

    static void has(String out, String... texts) {
        for (String text : texts) {
            assertTrue("no \"" + text + "\" in:\n" + out, out.contains(text));
        }
    }

    static void lacks(String out, String... texts) {
        for (String text : texts) {
            assertTrue("\"" + text + "\" in:\n" + out, !out.contains(text));
        }
    }

    /** Starts the SDK, stores the credentials, authorises and pairs the PINpad. */
    static void pair(QuestStart app) throws Exception {
        expect(app, "InitQuestSDK", "{}", "  page script onSuccessInitQuestSDK();\n");
        run(app, "StoreInMobile", CREDENTIALS);
        expect(app, "authoriseAndPair", "{}", "  toast Credentials Verified\n", "  page script setAuthorise();\n",
                "  screen DeviceListActivityLE: MT330 | ");
        expect(app, "tap", "MT330", "  toast PIN Pad Connected\n");
    }

    /** The JSON the plugin handed to the page function (as a quoted string) in the first such script of out. */
    static JSONObject pageArgument(String out, String function) throws Exception {
        String start = "  page script " + function + "(";
        has(out, start);
        int at = out.indexOf(start) + start.length();
        return new JSONObject((String) new JSONTokener(out.substring(at, out.indexOf(");\n", at))).nextValue());
    }

    /** The plugin's and QuestMainActivity's stored values. */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("QuestMainActivity", Context.MODE_PRIVATE);
    }
}
