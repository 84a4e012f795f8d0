/*
 * Checks the app log and the transaction log, both through page actions and directly through
 * Logger and TXLogger, whose files lie under WACabs on external storage. The page actions record
 * entries and read them back. The size tests pre-fill a file to about 128 KB and watch what the
 * next write does. Once a write finds the file past the limit, the app log starts a fresh file.
 * The transaction log is instead cut to its last 50 entries, each kept whole, before the new one
 * is added.
 */
package com.ralredex.questphonegap;

import static com.ralredex.questphonegap.JobSteps.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.ralredex.questphonegap.util.Logger;
import com.ralredex.questphonegap.util.TXLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.QuestStart;

/** Job 11: the app and transaction logs the page records and reads back, and their size rules. */
@RunWith(RobolectricTestRunner.class)
public class JobLogsTest {

    /**
     * Both loggers' files are resolved in the same directory, so the tests can write into them
     * directly.
     */
    private static File logFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "WACabs/" + name);
    }

    @Test
    public void recordsAndReadsTheLogs() throws Exception {
        QuestStart app = JobSteps.boot();
        expect(app, "RecordLog", "{\"message\":\"shift started\"}", " success OK\n");
        // appLog and loadLogString both return the entry RecordLog wrote, tagged with the plugin's
        // name.
        expect(app, "appLog", "{}", " [QuestPhonegapPlugin]:shift started\n");
        expect(app, "loadLogString", "{}", " [QuestPhonegapPlugin]:shift started\n");
        expect(app, "RecordTransaction", "{\"TXLog\":\"T400 APPROVED 13.00\"}", " success OK\n");
        expect(app, "RecordTransaction", "{\"TXLog\":\"T401 DECLINED 12.51\"}", " success OK\n");
        // Each transaction entry is prefixed with $$NEW$$ and ended with a newline, kept in the
        // order recorded.
        expect(app, "transactionLog", "{}", " success $$NEW$$T400 APPROVED 13.00\n$$NEW$$T401 DECLINED 12.51\n");
        expect(app, "getAppVersion", "{}", " success v2.0.6\n");
    }

    @Test
    public void appLogStartsAFreshFileOnceOver128KB() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This first entry makes the logger create its file and directory, so Files.write below
        // can replace the content.
        Logger.d(context, "Test", "first");
        File log = logFile("WACabsRalreDexAppLog.txt");
        // 131071 zero bytes plus one newline make exactly 131072 bytes (128 KB), so the next write
        // finds the file at the limit, not over it.
        Files.write(log.toPath(), new byte[128 * 1024 - 1]);
        Files.write(log.toPath(), "\n".getBytes(StandardCharsets.US_ASCII), java.nio.file.StandardOpenOption.APPEND);

        // At exactly 128 KB the entry is still appended, which puts the file over the limit. The
        // following entry then starts a fresh file holding one line.
        Logger.d(context, "Test", "at 128 KB");
        assertTrue(Logger.readLog().endsWith("[Test]:at 128 KB\n"));
        assertTrue(log.length() > 128 * 1024);

        Logger.d(context, "Test", "over 128 KB");
        String text = Logger.readLog();
        assertTrue(text, text.endsWith(" [Test]:over 128 KB\n") && text.indexOf('\n') == text.length() - 1);
    }

    @Test
    public void transactionLogKeepsTheLast50WholeOnceOver128KB() throws Exception {
        StringBuilder text = new StringBuilder();
        // 60 entries of 2300 dots plus their prefixes total about 138 KB, over the 128 KB limit
        // before the new entry is written.
        String padding = new String(new char[2300]).replace('\0', '.');
        // The first ten repeat the first one kept, TX-010.
        for (int i = 0; i < 60; i++) {
            // Indices below 10 are raised to 10, so entries 0 to 10 all read TX-010. The 50 kept,
            // entries 10 to 59, therefore begin with TX-010.
            text.append("$$NEW$$").append(String.format("TX-%03d ", Math.max(i, 10))).append(padding).append('\n');
        }
        File log = logFile("WACabsTransactionLog.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
        assertTrue(log.length() > 128 * 1024);

        TXLogger.d(RuntimeEnvironment.getApplication(), "TX-new");
        // Splitting on the marker gives an empty piece before the first marker, then the 50 kept
        // entries and the new one: 52 pieces in all.
        String[] kept = TXLogger.readLog().split("\\$\\$NEW\\$\\$");
        assertEquals(52, kept.length);
        assertEquals("", kept[0]);
        assertEquals("TX-010 " + padding + "\n", kept[1]);
        assertEquals("TX-059 " + padding, kept[50].trim());
        assertEquals("TX-new\n", kept[51]);

        // Back under the limit, the next one is only added.
        TXLogger.d(RuntimeEnvironment.getApplication(), "TX-next");
        // After the cut, the file is under the limit, so TX-next is only appended and TX-010 stays
        // first.
        assertTrue(TXLogger.readLog().startsWith("$$NEW$$TX-010 ") && TXLogger.readLog().endsWith("$$NEW$$TX-new\n$$NEW$$TX-next\n"));
    }
}
