package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;

import start.QuestStart;

/**
 * The steps the SDK job tests share: the app booted through the start, the page's set-up, and
 * looks at what the start printed.
 */
final class Steps {

    private Steps() {
    }

    /** Boots the app and starts the SDK as the page does, logged in. */
    static QuestStart started() throws Exception {
        QuestStart app = new QuestStart();
        app.quietMillis = 300;
        app.boot();
        app.run("Initialize", new JSONObject("{\"sdkEmail\":\"driver@example.com\",\"sdkPWD\":\"pw\","
                + "\"posName\":\"Cab 7\",\"isAuthorised\":true,\"receiptFooter\":\"\"}"));
        app.run("InitQuestSDK", new JSONObject());
        return app;
    }

    /** started(), then paired. */
    static QuestStart paired() throws Exception {
        QuestStart app = started();
        pair(app);
        return app;
    }

    /** The page authorises the POS and the driver picks the PINpad, which becomes ready. */
    static void pair(QuestStart app) throws Exception {
        app.run("StoreInMobile", new JSONObject("{\"accessToolsPassword\":\"1\",\"sdkEmail\":\"driver@example.com\","
                + "\"sdkPWD\":\"pw\",\"posName\":\"Cab 7\"}"));
        app.run("authoriseAndPair", new JSONObject());
        until(app, () -> app.front() instanceof DeviceListActivityLE);
        app.run("tap", "MT330");
        until(app, () -> WedgeAPI.GetWedgeAPI().status.ready);
    }

    /** What the start printed from line from on, one line each. */
    static String since(QuestStart app, int from) {
        return String.join("\n", app.lines.subList(from, app.lines.size()));
    }

    /** Whether a dialog with that title and text was shown from line from on. */
    static boolean dialog(QuestStart app, int from, String title, String text) {
        for (String line : app.lines.subList(from, app.lines.size())) {
            if (line.startsWith("  dialog " + title + ":") && line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the app run until the condition holds, for at most 10 s. */
    static void until(QuestStart app, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            app.settle(100);
        }
        assertTrue("condition not reached", condition.holds());
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
