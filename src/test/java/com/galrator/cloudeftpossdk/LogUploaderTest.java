package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PinpadHost;
import start.QuestStart;

/**
 * LogUploader's rules on the SDK's log folder (<files>/CloudSDK, production logging), as the booted
 * app runs them: what is gzipped, what is sent as is, what is skipped, what is deleted once the
 * script says LogUploaded(true), and the failures counted in the summary. Then WedgeAPI.UploadLogs'
 * zip of the same folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    private QuestStart app;
    private File dir;

    private File write(String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The files uploaded inline since command number from: name to the decoded bytes sent. */
    private static Map<String, byte[]> uploads(int from) {
        Map<String, byte[]> sent = new HashMap<>();
        List<PinpadHost.Command> commands = PinpadHost.commands();
        for (PinpadHost.Command command : commands.subList(from, commands.size())) {
            if (command.name.equals("uploadLogDataInline")) {
                sent.put(command.args.get(0), Base64.getMimeDecoder().decode(command.args.get(1)));
            }
        }
        return sent;
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void uploadsGzipsKeepsDeletesAndCounts() throws Exception {
        app = new QuestStart();
        app.quietMillis = 300;
        app.boot();
        app.run("InitQuestSDK", new JSONObject());
        WedgeInterface wedge = WedgeAPI.GetWedgeAPI().wedgeInterface;
        dir = new File(CloudEftposSDK.getAppContext().getFilesDir(), "CloudSDK");
        String activeLog = CloudEftposSDK.getAppLabel() + ".log";
        assertTrue(new File(dir, activeLog).isFile());

        // A background batch: the script's request (requestLogUpload) takes this entry.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            text.append("line ").append(i).append(" of the notes\n");
        }
        byte[] notes = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[] raw = {0x1f, (byte) 0x8b, 8, 0, 42, 7, 0, 0, 'x'};
        byte[] rolled = "rolled".getBytes(StandardCharsets.UTF_8);
        write("notes.txt", notes);
        write("old.gz", raw);
        write("applog.gz.1", rolled);
        write("trace.log.2", rolled);
        int from = PinpadHost.commands().size();
        LogUploader.getInstance().uploadLogs(false);
        app.settle(300);

        Map<String, byte[]> sent = uploads(from);
        assertEquals(5, sent.size());
        assertNotNull(sent.get(activeLog));
        assertArrayEquals("gzipped in memory", notes, gunzip(sent.get("notes.txt")));
        assertArrayEquals(".gz sent as is", raw, sent.get("old.gz"));
        assertArrayEquals(rolled, gunzip(sent.get("applog.gz.1")));
        assertArrayEquals(rolled, gunzip(sent.get("trace.log.2")));
        // kept unless the name holds neither ".log" nor "log.gz"; .gz files are always kept
        assertFalse(new File(dir, "notes.txt").exists());
        for (String kept : new String[] {activeLog, "old.gz", "applog.gz.1", "trace.log.2"}) {
            assertTrue(kept, new File(dir, kept).exists());
        }

        // A foreground batch (the advanced menu's Upload Logs): a .gz that cannot be read fails
        // and is counted in the summary.
        for (String name : new String[] {"old.gz", "applog.gz.1", "trace.log.2"}) {
            assertTrue(new File(dir, name).delete());
        }
        write("a.txt", rolled);
        Files.createSymbolicLink(new File(dir, "broken.gz").toPath(), new File(dir, "missing").toPath());
        wedge.UploadLogInline();
        app.settle(300);
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(summary);
        assertEquals("Complete", String.valueOf(Shadows.shadowOf(summary).getTitle()));
        assertEquals("Finished uploading 3 logs  (1 failed).", String.valueOf(Shadows.shadowOf(summary).getMessage()));
        assertFalse(new File(dir, "a.txt").exists());

        // An empty file is not queued; the batch goes on past it and finishes.
        assertTrue(new File(dir, "broken.gz").delete());
        write("empty.txt", new byte[0]);
        from = PinpadHost.commands().size();
        wedge.UploadLogInline();
        app.settle(300);
        assertFalse(uploads(from).containsKey("empty.txt"));
        assertEquals("Finished uploading 2 logs .",
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // WedgeAPI.UploadLogs: the whole folder zipped into CloudSDKlog/log.zip, sent as
        // uploadLogData after clearUploadLogData, and the zip's folder removed.
        write("zipme.txt", notes);
        from = PinpadHost.commands().size();
        WedgeAPI.GetWedgeAPI().UploadLogs();
        app.settle(300);
        List<PinpadHost.Command> commands = PinpadHost.commands().subList(from, PinpadHost.commands().size());
        assertEquals("clearUploadLogData", commands.get(0).name);
        PinpadHost.Command upload = PinpadHost.lastCommand("uploadLogData");
        assertEquals("log.zip", upload.args.get(0));
        Map<String, byte[]> zipped = CompressTest.unzip(Base64.getMimeDecoder().decode(upload.args.get(1)));
        assertArrayEquals(notes, zipped.get("CloudSDK/zipme.txt"));
        assertArrayEquals(new byte[0], zipped.get("CloudSDK/empty.txt"));
        assertTrue(zipped.containsKey("CloudSDK/" + activeLog));
        assertFalse(new File(CloudEftposSDK.getAppContext().getFilesDir(), "CloudSDKlog").exists());

        // A folder holding no files: nothing is sent.
        for (File file : dir.listFiles()) {
            assertTrue(file.delete());
        }
        from = PinpadHost.commands().size();
        LogUploader.getInstance().uploadLogs(false);
        app.settle(300);
        assertTrue(uploads(from).isEmpty());
    }
}
