package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in (tests' and start's class path only), not app code. It plays the wedge scripts that
 * WedgeInterface's WebView would run (pinpad.html and its .js/.jscript files), the PINpad's script
 * side and the Cloud EFTPOS host behind them. ShadowWedgeWebView hands it every
 * "javascript:hooks.<command>(<args>)" the SDK loads; it answers, always posted to the main
 * looper, by calling the "MyHandler" object's @JavascriptInterface methods, as the scripts would.
 *
 * The plain rules it answers by (amounts in cents):
 * - pinpad.html loaded: RetrieveData("authStore"); its answer, the dataStoreRead command, gives the
 *   authorised PINpads, then SetupComplete().
 * - authoriseTerminal(serial): PromptTerminalDetails(serial); the promptTerminalDetailsResponse
 *   command records the PINpad (with the catid/caid given, if any) through StoreData("authStore", ..)
 *   and answers Complete {"success":true}. An empty serial is refused.
 * - pinpadConnected(serial): PinpadSetup(true, banks, false), banks being one bank "STANDIN BANK" with
 *   caid "CA"+serial, catid "T"+serial, ppid serial (or the catid/caid given when authorised);
 *   ReauthFailed(..) instead when the serial was never authorised.
 * - verifyCredentials, authorisePOS, verifyPassword: success unless a value is empty or null.
 *   verifyPasscode: success only for the refund passcode "1234".
 * - startTransaction: Display "PRESENT CARD", SendData of the request text's bytes, Display
 *   "PROCESSING", then Complete with a TransactionComplete. Declined (code "51") when the amount's
 *   cents are 51. Above 10000 cents in total (amount + cash out + tip) it first asks for a signature:
 *   SignaturePromptKeys(signature receipt, ["yes","no","cancel"]); promptResponse 'yes' approves,
 *   'no' declines (code "05"), 'cancel' cancels; setSignatureImage 'accepted' approves when the
 *   image is a PNG (kept, see signaturePng()), otherwise declines; 'cancelled' cancels. sendCancel
 *   cancels a running transaction: Complete with no "text" but "message":"Transaction cancelled".
 * - startGetLastTransaction(type, amount, posRef): the last result for posRef (the latest of all
 *   when posRef is null), or "No transaction for the provided reference number".
 * - startAction: 'logon' and 'settlement' ('summary totals', 'previous totals', 'cutover'): a
 *   TaskComplete with one receipt; totals count the approved transactions since the last cutover,
 *   which moves them to the previous totals. 'status', 'tallies': a receipt. 'diagnostic','loopback':
 *   a LoopBackTest 100 ms later (the loopback screen sends its rounds back to back).
 * - updateConfig: Complete {"complete":true}. startTMS: three TmsUpdateStatus steps ending
 *   ("false","Up to date","Complete","100%"). uploadLogDataInline: LogUploaded(true).
 * - Every other command is only noted: uploadLogData, clearUploadLogData, wake, setTransactionGps,
 *   emailReceipt, pinpadDisconnected, promptResponse with no signature pending, ...; the bytes of
 *   dataReceived are counted in the tallies receipt and setPosDetails is shown in the status receipt.
 * What it noted (commands(), signaturePng(), uploadedLogs()) and its transactions and totals belong
 * to one run (one Robolectric application); a new web view starts a new PINpad session.
 * script(method, args) makes "the script" call a bridge method by itself (stored data, the
 * terminal-details prompt, a re-authorisation failure, TMS status, a log upload request, display
 * text).
 */
public class PinpadHost {

    /** The refund passcode verifyPasscode accepts. */
    public static final String REFUND_PASSCODE = "1234";
    /** Totals above this many cents ask for a signature. */
    public static final int SIGNATURE_THRESHOLD = 10000;
    static final String AUTH_STORE = "authStore";
    private static final String BANK = "STANDIN BANK";

    /** A command the SDK sent, with its arguments as the script would receive them. */
    public static class Command {
        public final String name;
        public final List<String> args;

        Command(String name, List<String> args) {
            this.name = name;
            this.args = Collections.unmodifiableList(new ArrayList<>(args));
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    // One run: the Cloud EFTPOS host's memory and what was noted.
    private static Object application;
    private static PinpadHost latest;
    private static final List<Command> commands = new CopyOnWriteArrayList<>();
    private static final Map<String, String> transactions = new LinkedHashMap<>();
    private static final Map<String, Integer> uploadedLogs = new LinkedHashMap<>();
    private static String lastReference;
    private static byte[] signaturePng;
    private static int stan;
    private static int[] currentTotals = new int[4];
    private static int[] previousTotals = new int[4];
    private static int approved, declined, cancelled, bytesSent, bytesReceived;

    // One web view: the scripts' and the PINpad's session.
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Object bridge;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AuthStore authStore = new AuthStore();
    private boolean setupComplete;
    private String serial;
    private String authorisingSerial;
    private Transaction running;
    private int loopbacks;
    private List<String> posDetails = Collections.emptyList();

    static class AuthStore {
        Map<String, Terminal> terminals = new LinkedHashMap<>();
    }

    static class Terminal {
        String name;
        String catid;
        String caid;
    }

    private static class Transaction {
        int amount, cashOut, tip, type;
        String reference, guid, receipt, signature;
    }

    /** pinpad.html was loaded into the web view whose MyHandler is bridge. */
    static PinpadHost load(Object bridge) {
        Object app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            commands.clear();
            transactions.clear();
            uploadedLogs.clear();
            lastReference = null;
            signaturePng = null;
            stan = 0;
            currentTotals = new int[4];
            previousTotals = new int[4];
            approved = declined = cancelled = bytesSent = bytesReceived = 0;
        }
        PinpadHost host = new PinpadHost(bridge);
        latest = host;
        host.answer(0, "RetrieveData", AUTH_STORE);
        return host;
    }

    private PinpadHost(Object bridge) {
        this.bridge = bridge;
    }

    /** The commands received this run, oldest first. */
    public static List<Command> commands() {
        return new ArrayList<>(commands);
    }

    /** The last command of that name received this run, or null. */
    public static Command lastCommand(String name) {
        Command found = null;
        for (Command command : commands) {
            if (command.name.equals(name)) {
                found = command;
            }
        }
        return found;
    }

    /** The PNG of the last accepted signature image this run, or null. */
    public static byte[] signaturePng() {
        return signaturePng;
    }

    /** The log files uploaded inline this run: name to decoded size in bytes. */
    public static Map<String, Integer> uploadedLogs() {
        return new LinkedHashMap<>(uploadedLogs);
    }

    /** Makes the script of the latest web view call the bridge method by itself, e.g.
     *  script("Display", "INSERT CARD"), script("requestLogUpload"), script("ReauthFailed", msg),
     *  script("PromptTerminalDetails", serial), script("StoreData", key, data),
     *  script("TmsUpdateStatus", "true", "Downloading", "Downloading", "50%"). */
    public static void script(String method, Object... args) {
        latest.answer(0, method, args);
    }

    /** A command the SDK sent to this web view's script. */
    void command(String name, List<String> a) {
        commands.add(new Command(name, a));

        switch (name) {
            case "dataStoreRead":
                if (AUTH_STORE.equals(arg(a, 0))) {
                    if (arg(a, 1) != null) {
                        authStore = gson.fromJson(arg(a, 1), AuthStore.class);
                    }
                    if (!setupComplete) {
                        setupComplete = true;
                        answer(0, "SetupComplete");
                    }
                }
                break;
            case "pinpadConnected":
                serial = arg(a, 0);
                if (authStore.terminals.containsKey(serial)) {
                    answer(0, "PinpadSetup", true, gson.toJson(banks(serial)), false);
                } else {
                    answer(0, "ReauthFailed", "PINpad " + serial + " is not authorised for this POS. Please pair it again.");
                }
                break;
            case "pinpadDisconnected":
                serial = null;
                break;
            case "authoriseTerminal":
                if (empty(arg(a, 0))) {
                    auth(false, "PINpad serial number is required");
                } else {
                    authorisingSerial = arg(a, 0);
                    answer(0, "PromptTerminalDetails", authorisingSerial);
                }
                break;
            case "promptTerminalDetailsResponse":
                if (authorisingSerial != null) {
                    Terminal terminal = new Terminal();
                    terminal.name = arg(a, 0);
                    terminal.catid = arg(a, 1);
                    terminal.caid = arg(a, 2);
                    authStore.terminals.put(authorisingSerial, terminal);
                    authorisingSerial = null;
                    answer(0, "StoreData", AUTH_STORE, gson.toJson(authStore));
                    auth(true, "");
                }
                break;
            case "verifyCredentials":
                auth(!empty(arg(a, 0)) && !empty(arg(a, 1)), "Email address and password are required");
                break;
            case "authorisePOS":
                auth(!empty(arg(a, 0)), "POS name is required");
                break;
            case "verifyPassword":
                auth(!empty(arg(a, 0)), "Password is required");
                break;
            case "verifyPasscode":
                auth(REFUND_PASSCODE.equals(arg(a, 0)), "The passcode provided was invalid");
                break;
            case "startTransaction":
                startTransaction(a);
                break;
            case "promptResponse":
                if (running != null && running.signature != null) {
                    if ("yes".equals(arg(a, 0))) {
                        finish(running, true, "APPROVED", "00");
                    } else if ("no".equals(arg(a, 0))) {
                        finish(running, false, "DECLINED", "05");
                    } else if ("cancel".equals(arg(a, 0))) {
                        cancel();
                    }
                }
                break;
            case "setSignatureImage":
                if (running != null && running.signature != null) {
                    if ("accepted".equals(arg(a, 0))) {
                        byte[] image = arg(a, 1) == null ? new byte[0] : Base64.getMimeDecoder().decode(arg(a, 1));
                        if (isPng(image)) {
                            signaturePng = image;
                            finish(running, true, "APPROVED", "00");
                        } else {
                            finish(running, false, "DECLINED", "05");
                        }
                    } else if ("cancelled".equals(arg(a, 0))) {
                        cancel();
                    }
                }
                break;
            case "sendCancel":
                if (running != null) {
                    cancel();
                }
                break;
            case "startGetLastTransaction": {
                String reference = arg(a, 2) != null ? arg(a, 2) : lastReference;
                String result = reference == null ? null : transactions.get(reference);
                if (result == null) {
                    result = "{\"complete\":false,\"approved\":false,\"message\":\"No transaction for the provided reference number\"}";
                }
                answer(0, "Complete", result);
                break;
            }
            case "startAction":
                startAction(arg(a, 0), arg(a, 1));
                break;
            case "updateConfig":
                answer(0, "Complete", "{\"complete\":true}");
                break;
            case "startTMS":
                answer(0, "TmsUpdateStatus", "true", "Checking for updates", "Checking", "0%");
                answer(0, "TmsUpdateStatus", "true", "Downloading configuration", "Downloading", "50%");
                answer(0, "TmsUpdateStatus", "false", "Up to date", "Complete", "100%");
                break;
            case "uploadLogDataInline":
                uploadedLogs.put(arg(a, 0), Base64.getMimeDecoder().decode(arg(a, 1)).length);
                answer(0, "LogUploaded", true);
                break;
            case "dataReceived":
                bytesReceived += gson.fromJson(arg(a, 0), int[].class).length;
                break;
            case "setPosDetails":
                posDetails = a;
                break;
            default:
                // uploadLogData, clearUploadLogData, wake, setTransactionGps, emailReceipt, ...: noted
                break;
        }
    }

    private void startTransaction(List<String> a) {
        final Transaction tx = new Transaction();
        tx.amount = cents(arg(a, 0));
        tx.cashOut = cents(arg(a, 1));
        tx.tip = cents(arg(a, 2));
        tx.type = cents(arg(a, 3));
        tx.reference = arg(a, 4);
        tx.guid = arg(a, 5);
        running = tx;

        String request = "TXN " + tx.type + " " + tx.amount + " " + tx.cashOut + " " + tx.tip + " " + tx.reference;
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        bytesSent += bytes.length;

        answer(0, "Display", "PRESENT CARD");
        answer(0, "SendData", gson.toJson(bytes));
        answer(0, "Display", "PROCESSING");
        main.post(new Runnable() {
            @Override
            public void run() {
                // A sendCancel that came in meanwhile has already ended it.
                if (running != tx) {
                    return;
                }
                if (tx.amount % 100 == 51) {
                    finish(tx, false, "DECLINED", "51");
                } else if (tx.amount + tx.cashOut + tx.tip > SIGNATURE_THRESHOLD) {
                    tx.signature = receipt(tx, "SIGNATURE REQUIRED", "") + "\n\n\nX______________________\nCARDHOLDER SIGNATURE";
                    invoke("Display", "SIGNATURE REQUIRED");
                    invoke("SignaturePromptKeys", tx.signature, new String[]{"yes", "no", "cancel"});
                } else {
                    finish(tx, true, "APPROVED", "00");
                }
            }
        });
    }

    /** Ends the running transaction with a host answer, remembers it and sends Complete. */
    private void finish(Transaction tx, boolean ok, String text, String code) {
        running = null;
        stan++;
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        String authorisation = ok ? tx.guid.replace("-", "").substring(0, 6).toUpperCase(Locale.US) : "";

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("complete", true);
        result.put("approved", ok);
        result.put("text", text);
        result.put("code", code);
        result.put("type", tx.type == 2 ? "REFUND" : "PURCHASE");
        result.put("amount", String.valueOf(tx.amount));
        result.put("cashout", String.valueOf(tx.cashOut));
        result.put("tip", String.valueOf(tx.tip));
        result.put("reference", tx.reference);
        result.put("guid", tx.guid);
        result.put("date", date);
        result.put("settle date", date.substring(0, 8));
        result.put("stan", String.format(Locale.US, "%06d", stan));
        result.put("caid", bank("caid"));
        result.put("catid", bank("catid"));
        result.put("authorisation", authorisation);
        result.put("account", "CREDIT");
        result.put("card name", "VISA");
        result.put("truncated card number", "411111......1111");
        result.put("receipt", receipt(tx, text + " " + code,
                "STAN " + result.get("stan") + "  AUTH " + authorisation + "\n"));
        if (ok && tx.signature != null) {
            result.put("signature", tx.signature);
        }

        if (ok) {
            approved++;
            int[] totals = currentTotals;
            totals[tx.type == 2 ? 2 : 0]++;
            totals[tx.type == 2 ? 3 : 1] += tx.amount + tx.cashOut + tx.tip;
        } else {
            declined++;
        }
        remember(tx, gson.toJson(result));
    }

    private void cancel() {
        Transaction tx = running;
        running = null;
        cancelled++;

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("complete", false);
        result.put("approved", false);
        result.put("message", "Transaction cancelled");
        result.put("amount", String.valueOf(tx.amount));
        result.put("cashout", String.valueOf(tx.cashOut));
        result.put("tip", String.valueOf(tx.tip));
        result.put("reference", tx.reference);
        result.put("guid", tx.guid);
        remember(tx, gson.toJson(result));
    }

    private void remember(Transaction tx, String json) {
        if (tx.reference != null) {
            transactions.put(tx.reference, json);
            lastReference = tx.reference;
        }
        answer(0, "Complete", json);
    }

    private String receipt(Transaction tx, String outcome, String ids) {
        int total = tx.amount + tx.cashOut + tx.tip;
        return BANK + "\n"
                + "TERMINAL " + bank("catid") + "\n"
                + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date()) + "\n"
                + (tx.type == 2 ? "REFUND" : "PURCHASE") + "\n"
                + "AMOUNT    " + money(tx.amount) + "\n"
                + "CASH OUT  " + money(tx.cashOut) + "\n"
                + "TIP       " + money(tx.tip) + "\n"
                + "TOTAL     " + money(total) + "\n"
                + ids
                + "REF " + tx.reference + "\n"
                + outcome;
    }

    private void startAction(String action, String detail) {
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
        String head = BANK + "\nTERMINAL " + bank("catid") + "\n" + date + "\n";

        if ("logon".equals(action)) {
            taskComplete(action, null, head + "LOGON\nLOGON OK 00");
        } else if ("settlement".equals(action) && "summary totals".equals(detail)) {
            taskComplete(action, detail, head + totals("SUMMARY TOTALS", currentTotals));
        } else if ("settlement".equals(action) && "previous totals".equals(detail)) {
            taskComplete(action, detail, head + totals("PREVIOUS TOTALS", previousTotals));
        } else if ("settlement".equals(action) && "cutover".equals(detail)) {
            previousTotals = currentTotals;
            currentTotals = new int[4];
            taskComplete(action, detail, head + totals("SETTLEMENT CUTOVER", previousTotals) + "\nCUTOVER OK 00");
        } else if ("status".equals(action)) {
            String details = "SOFTWARE SUMMARY\nPINPAD " + serial + "\n" + head;
            String[] labels = {"DEVICE", "SYSTEM", "VERSION", "SDK", "APP", "APP VERSION"};
            for (int i = 0; i < labels.length && i < posDetails.size(); i++) {
                details += labels[i] + " " + posDetails.get(i) + "\n";
            }
            answer(0, "Complete", receiptJson(details + "SCRIPTS STAND-IN"));
        } else if ("tallies".equals(action)) {
            answer(0, "Complete", receiptJson("PINPAD STATISTICS\nPINPAD " + serial + "\n"
                    + "APPROVED  " + approved + "\nDECLINED  " + declined + "\nCANCELLED " + cancelled + "\n"
                    + "BYTES SENT     " + bytesSent + "\nBYTES RECEIVED " + bytesReceived));
        } else if ("diagnostic".equals(action) && "loopback".equals(detail)) {
            loopbacks++;
            String data = "55AA55AA55AA55AA";
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("complete", true);
            result.put("data", data);
            result.put("length", String.valueOf(data.length() / 2));
            result.put("send ok", String.valueOf(loopbacks));
            result.put("receive ok", String.valueOf(loopbacks));
            for (String counter : Arrays.asList("send nak", "send abort", "receive nak", "receive ack timeout",
                    "receive crc", "receive timeout", "overrun errors", "parity errors", "framing errors",
                    "fifo errors", "transmit cts errors")) {
                result.put(counter, "0");
            }
            answer(100, "Complete", gson.toJson(result));
        } else {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("complete", false);
            result.put("text", "Unknown action " + action + " " + detail);
            answer(0, "Complete", gson.toJson(result));
        }
    }

    private String totals(String title, int[] totals) {
        return title + "\n"
                + "PURCHASES " + totals[0] + "  " + money(totals[1]) + "\n"
                + "REFUNDS   " + totals[2] + "  " + money(totals[3]) + "\n"
                + "NET          " + money(totals[1] - totals[3]);
    }

    private void taskComplete(String command, String subcommand, String receipt) {
        Map<String, Object> one = new LinkedHashMap<>();
        one.put("command", command);
        one.put("subcommand", subcommand);
        one.put("text", "OK");
        one.put("code", "00");
        one.put("success", true);
        one.put("caid", bank("caid"));
        one.put("catid", bank("catid"));
        one.put("receipt", receipt);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("complete", true);
        result.put("results", Collections.singletonList(one));
        answer(0, "Complete", gson.toJson(result));
    }

    private String receiptJson(String receipt) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("complete", true);
        result.put("receipt", receipt);
        return gson.toJson(result);
    }

    private void auth(boolean success, String refusal) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("message", success ? "" : refusal);
        answer(0, "Complete", gson.toJson(result));
    }

    /** The banks of that PINpad, as PinpadSetup reads them (name to caid, catid, ppid, aiic). */
    private Map<String, Map<String, String>> banks(String serialNumber) {
        Terminal terminal = authStore.terminals.get(serialNumber);
        Map<String, String> bank = new LinkedHashMap<>();
        bank.put("caid", terminal != null && terminal.caid != null ? terminal.caid : "CA" + serialNumber);
        bank.put("catid", terminal != null && terminal.catid != null ? terminal.catid : "T" + serialNumber);
        bank.put("ppid", serialNumber);
        bank.put("aiic", "560000");
        return Collections.singletonMap(BANK, bank);
    }

    private String bank(String key) {
        return serial == null ? "" : banks(serial).get(BANK).get(key);
    }

    /** Calls the bridge method later on the main looper, as the script's call would arrive. */
    private void answer(long delay, final String method, final Object... args) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                invoke(method, args);
            }
        }, delay);
    }

    /** Calls MyHandler's @JavascriptInterface method of that name, as the WebView's bridge does. */
    private void invoke(String method, Object... args) {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    m.setAccessible(true);
                    m.invoke(bridge, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("MyHandler." + method + " failed", e.getCause());
                }
                return;
            }
        }
        throw new IllegalArgumentException("MyHandler has no bridge method " + method + "/" + args.length);
    }

    private static String arg(List<String> a, int i) {
        return i < a.size() ? a.get(i) : null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int cents(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private static String money(int cents) {
        return String.format(Locale.US, "%s$%d.%02d", cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }

    private static boolean isPng(byte[] b) {
        return b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }
}
