/*
 * Checks how Compress names zip entries and that it keeps their bytes. The test builds a folder
 * tree in a temporary folder and zips one folder path and one file path into an output folder that
 * does not exist yet. It then reads the zip back in memory through unzip and compares the sorted
 * entry names and each entry's content.
 */
package com.galrator.cloudeftpossdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Compress's entry names for folder and file inputs, and the bytes coming back out of the zip. */
@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Entry name to content, in name order. */
    static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        // TreeMap keys come out in string order, so the name list compared in the test does not
        // depend on the order Compress wrote its entries; a repeated name would keep only its last
        // content.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // ZipInputStream reports end of stream at the end of each entry, so toByteArray
                // reads only the current entry, and getNextEntry then moves to the next one.
                entries.put(entry.getName(), IOUtils.toByteArray(in));
            }
        }
        return entries;
    }

    /**
     * The parent folder must already exist, which the callers get from temp.newFolder; the
     * returned File lets its path be handed to Compress.
     */
    private File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void folderAndFileInputsNameTheirEntries() throws IOException {
        // Each byte is i * 31 cut to 8 bits, for example i = 9 gives 279, stored as 23, so the
        // content varies along its 5000 bytes and a misplaced chunk would fail the byte
        // comparison.
        byte[] big = new byte[5000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31);
        }
        byte[] small = "one line\n".getBytes(StandardCharsets.UTF_8);
        byte[] single = "single file".getBytes(StandardCharsets.UTF_8);

        File logs = temp.newFolder("deep", "logs");
        write(logs, "big.log", big);
        write(logs, "small.txt", small);
        // a subfolder is left out
        write(temp.newFolder("deep", "logs", "old"), "rolled.log", small);
        File other = temp.newFolder("other");
        File app = write(other, "app.log", single);

        // the output folder does not exist yet: zip() makes it
        File outFolder = new File(temp.getRoot(), "out");
        String zipPath = outFolder + "/all.zip";
        new Compress(new ArrayList<>(Arrays.asList(logs.getPath(), app.getPath())), zipPath, outFolder.getPath()).zip();

        assertTrue(outFolder.isDirectory());
        Map<String, byte[]> entries;
        try (FileInputStream in = new FileInputStream(zipPath)) {
            entries = unzip(IOUtils.toByteArray(in));
        }
        // Files of the folder input get the folder's own name as prefix ("logs/", not
        // "deep/logs/"), the file input sits at the root, and rolled.log in the subfolder is
        // absent.
        assertEquals(Arrays.asList("app.log", "logs/big.log", "logs/small.txt"), new ArrayList<>(entries.keySet()));
        assertArrayEquals(big, entries.get("logs/big.log"));
        assertArrayEquals(small, entries.get("logs/small.txt"));
        assertArrayEquals(single, entries.get("app.log"));
    }
}
