package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static com.ralredex.questphonegap.JobSteps.lacks;
import static com.ralredex.questphonegap.JobSteps.preferences;
import static com.ralredex.questphonegap.JobSteps.run;
import static com.ralredex.questphonegap.JobSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.QuestStart;
import standin.Printer;

/** Job 7: SelectPrinter remembers the printer and connects; PrintReceipt prints at once or after connecting. */
@RunWith(RobolectricTestRunner.class)
public class JobPrinterTest {

    @Test
    public void selectsConnectsAndPrints() throws Exception {
        QuestStart app = JobSteps.boot();
        String key = QuestPhonegapPlugin.DEVICE_ADDRESS_KEY;

        // No printer chosen yet: nothing to connect to, and the delayed print finds no printer.
        int from = app.lines.size();
        run(app, "PrintReceipt", "{\"receipt\":\"X\"}");
        until(app, from, "  toast No Printer selected.\n", "  toast Printer Not Connected!\n");
        lacks(String.join("\n", app.lines), "  printed ");

        // Leaving the printer list chooses nothing.
        expect(app, "SelectPrinter", "{}", " success OK\n", "  screen DeviceListActivity: ");
        expect(app, "back", "", "  closed DeviceListActivity result 0\n");
        assertNull(preferences().getString(key, null));

        expect(app, "SelectPrinter", "{}", "  screen DeviceListActivity: ");
        expect(app, "tap", Printer.NAME, "  closed DeviceListActivity result -1\n", "  toast Connected to " + Printer.NAME + "\n");
        assertEquals(Printer.ADDRESS, preferences().getString(key, null));
        expect(app, "getPrinterState", "{}", " success 3\n");
        expect(app, "PrintReceipt", "{\"receipt\":\"RECEIPT#NEWLINE#LINE 2\"}", " success OK\n", "  printed RECEIPT\\nLINE 2\n");
        expect(app, "connectPrinter", "{}", " success OK\n", "  toast Connected to: " + Printer.NAME + "\n");

        // The link dropped (SelectPrinter stops it, back keeps the choice): connect to the stored printer, then print.
        expect(app, "SelectPrinter", "{}", "  screen DeviceListActivity: ");
        expect(app, "back", "", "  closed DeviceListActivity result 0\n");
        expect(app, "PrintReceipt", "{\"receipt\":\"SECOND#NEWLINE#RECEIPT\"}", "  toast Connected to " + Printer.NAME + "\n",
                "  printed SECOND\\nRECEIPT\n");
        assertEquals("RECEIPT\nLINE 2SECOND\nRECEIPT", Printer.printedText());
    }
}
