package com.galrator.cloudeftpossdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Utility to compress folder and contents and create zip file
 */
class Compress {
    /**
     * One 2 KB buffer is reused for every file, read in chunks of at most this size.
     */
    private static final int BUFFER = 2048;
    private static final Logger log = LoggerFactory
            .getLogger(Compress.class);

    private ArrayList<String> _files;
    private String _zipFile;
    private String _folder;

    /**
     *
     * @param files
     *          ArrayList<String> of files to compress
     * @param zipFile
     *          path for zip file
     * @param folder
     *          folder to create if it does not exist
     */
    Compress(ArrayList<String> files, String zipFile, String folder) {
        _files = files;
        _zipFile = zipFile;
        _folder = folder;
    }

    /**
     * Create zip file and compress data into it
     *
     */
    void zip() {
        try {
            File folder = new File(_folder);

            if (!folder.exists()) {
                // If the folder cannot be created, the failure is only logged and zipping still
                // goes ahead.
                boolean created = folder.mkdir();
                if (!created) {
                    log.error("Failed to create " + _folder + " directory");
                }
            }

            BufferedInputStream origin;
            FileOutputStream destination;
            destination = new FileOutputStream(_zipFile);
            ZipOutputStream out    = new ZipOutputStream(
                    new BufferedOutputStream(destination));
            // Shared by both branches below; each file's bytes are written out before the next
            // read overwrites the buffer.
            byte data[] = new byte[BUFFER];

            //
            // Pull out file from Files and write stream to output zip
            //
            for (String _file : _files) {
                log.debug("Adding: " + _file);
                String name = _file;
                File f = new File(_file);
                if (f.isDirectory()) {
                    if (!name.endsWith("/")) {
                        name += "/";
                    }

                    String[] fileNames = f.list();

                    for (String file : fileNames) {
                        log.debug(" checking " + file);
                        log.debug("The folder name is: " + f.getName());
                        // Only the folder's own name is kept in the entry path. For example,
                        // /sdcard/logs holding a.txt becomes the entry logs/a.txt. Only one level
                        // of the folder is read: its subfolders are skipped.
                        if (new File(f, file).isDirectory()) {
                            continue;
                        }
                        out.putNextEntry(new ZipEntry(f.getName() + "/" + file));

                        FileInputStream fi = new FileInputStream(_file + "/" + file);
                        origin = new BufferedInputStream(fi, BUFFER);

                        int count;

                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                    }

                    log.debug(" checking folder" + name);
                } else {
                    FileInputStream fi = new FileInputStream(_file);
                    origin = new BufferedInputStream(fi, BUFFER);

                    // Only the text after the last '/' is kept. For example, /sdcard/x/app.log
                    // becomes app.log, so two inputs with the same file name map to the same entry
                    // name.
                    ZipEntry entry = new ZipEntry(_file.substring(
                            _file.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);

                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            // Closing the zip stream writes the archive directory and closes the wrapped file
            // stream too.
            out.close();
        } catch (Exception e) {
            // Any failure ends the archive where it stopped and is only printed; zip() returns
            // normally either way.
            e.printStackTrace();
        }
    }
}
