package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Stands in for the Bluetooth receipt printer: a device paired with the phone (ShadowRadioAdapter
 * lists it among the bonded devices) that accepts the serial port profile link (ShadowRadioSocket)
 * and keeps every byte written to it, so a run can show what was printed. It sends nothing back.
 * Its address is made up for these runs.
 */
public final class Printer {
    public static final String NAME = "BT Printer";
    /**
     * A locally administered address, so it belongs to no vendor.
     */
    public static final String ADDRESS = "0A:5C:41:00:50:01";

    /**
     * The printer reads the bytes as GBK, the character set the plugin encodes receipts in.
     */
    private static final Charset CHARSET = Charset.forName("GBK");

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private Printer() {
    }

    /**
     * Every byte written to the printer since the app booted, in order.
     */
    public static synchronized byte[] printed() {
        return printed.toByteArray();
    }

    /**
     * What was printed, as text.
     */
    public static String printedText() {
        return new String(printed(), CHARSET);
    }

    static synchronized void print(byte[] data) {
        printed.write(data, 0, data.length);
    }

    /**
     * Called when a new app boots.
     */
    static synchronized void reset() {
        printed.reset();
    }
}
