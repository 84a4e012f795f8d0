/*
 * Writes log messages to the Android system log and, for the e and d methods, also to a text file
 * in an app folder on external storage, where readLog can read it back. The file copy is made only
 * when the system log call returns a positive byte count; e first checks Log.isLoggable for the
 * tag. logToFile creates the folder and file when needed, starts an empty file once the old one is
 * over 128 KB, and appends one time-stamped line per message.
 */
package com.ralredex.questphonegap.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static final String logFileName = "WACabsRalreDexAppLog.txt";

    public static void e(Context context, String logMessageTag,
            String logMessage) {
        // With no log property set for the tag, the default threshold is INFO, so ERROR messages
        // pass this check.
        if (Log.isLoggable(logMessageTag, Log.ERROR)) {
            int logResult = Log.e(logMessageTag, logMessage);

            // Don't attempt to log to file if we couldn't log to the system.
            if (logResult > 0) {
                logToFile(context, logMessageTag, logMessage);
            }
        }
    }

    public static void e(Context context, String logMessageTag,
            String logMessage, Throwable throwableException) {
        if (Log.isLoggable(logMessageTag, Log.ERROR)) {
            int logResult = Log.e(logMessageTag, logMessage, throwableException);

            // Don't attempt to log to file if we couldn't log to the system.
            if (logResult > 0) {
                // The stack trace follows the message after a CRLF, so one file entry holds the
                // whole exception text.
                logToFile(
                        context,
                        logMessageTag,
                        logMessage + "\r\n"
                                + Log.getStackTraceString(throwableException));
            }
        }
    }

    public static void v(Context context, String logMessageTag,
            String logMessage) {
        Log.v(logMessageTag, logMessage);
    }

    public static void v(Context currentContext, String logMessageTag,
            String logMessage, Throwable throwableException) {
    }

    /**
     * Unlike e, there is no isLoggable check, so debug messages reach the file whenever Log.d
     * reports a positive byte count.
     */
    public static void d(Context context, String logMessageTag,
            String logMessage) {
        Log.d(logMessageTag, logMessage);
        int logResult = Log.d(logMessageTag, logMessage);

        // Don't attempt to log to file if we couldn't log to the system.
        if (logResult > 0) {
            logToFile(context, logMessageTag, logMessage);
        }
    }

    /**
     * 
     * @return current date and time as string
     */
    private static String getDateTimeStamp() {
        Date dateNow;
        DateFormat dateformatJava;

        // Formats the current time with a short date and medium time in the English locale, so the
        // stamp does not depend on the device language.
        dateNow = Calendar.getInstance().getTime();

        // short date, medium time
        dateformatJava = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.MEDIUM, Locale.ENGLISH);


        return dateformatJava.format(dateNow);
    }

    private static void logToFile(Context context, String logMessageTag,
            String logMessage) {
        try {

            File newFolder = new File(Environment.getExternalStorageDirectory()
                    + "/WACabs");
            boolean success = true;
            if (!newFolder.exists()) {
                success = newFolder.mkdir();
                Log.i("com.RalreDex.Logger", "WACabs Directory created successfully.");
            }
            // A failed mkdir is only logged; if the folder is missing, createNewFile below throws
            // and the IOException is handled at the end of this method.
            if (!success) {
                Log.e("com.RalreDex.Logger", "Failed to create Directory WACabs");
            }

            File logFile = new File(Environment.getExternalStorageDirectory(),"/WACabs/"+logFileName);
            if (!logFile.exists()) {
                logFile.createNewFile();
            } else {
                // Example: a file of 140,000 bytes is 136.7 KB, which is over 128, so it is
                // deleted and recreated empty before this message is appended.
                double fileSizeKB =  logFile.length() / 1024.0;
                // start a fresh log file once it grows over 128 KB
                if (fileSizeKB > 128) {
                    boolean deleted = logFile.delete();
                    if (deleted) {
                        // A new File for the same path is created after the delete, and
                        // createNewFile then makes an empty file there.
                        logFile =
                                new File(Environment.getExternalStorageDirectory(),
                                        "/WACabs/"+logFileName);
                        logFile.createNewFile();
                    }
                }
            }

            // Opening FileWriter with append set to true adds to the end of the file, and the
            // finally block closes the writer even if the write fails.
            BufferedWriter buffWr = new BufferedWriter(new FileWriter(logFile,
                    true));
            // BufferedWriter for performance, true to set append to file flag
            try {
                // Each entry has the form "timestamp [tag]:message" and ends with CRLF; the widths
                // in %1s, %2s and %3s only set a minimum length, so the values are not cut.
                buffWr.write(String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(),
                        logMessageTag, logMessage));
            } finally {
                buffWr.close();
            }

        } catch (IOException e) {
            // I/O errors are written only to the system log and never reach the caller.
            Log.e("com.RalreDex.Logger", "Unable to log exception to file.");
            Log.e("com.RalreDex.Logger", e.getMessage());
        }
    }

    /**
     * Returns the file joined with '\n', because readLine drops the CRLF endings; any IOException,
     * including a missing file, returns a fixed error text instead.
     */
    public static String readLog() {
        String text = null;
        try {

            File sdcard = Environment.getExternalStorageDirectory();

            //Get the text file
            File file = new File(sdcard, "/WACabs/" + logFileName);

            //Read text from file
            StringBuilder textBuilder = new StringBuilder();

            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                textBuilder.append(line);
                textBuilder.append('\n');
            }
            br.close();
            text = textBuilder.toString();

        } catch (IOException e) {

            text = "Error reading Log File!";

            Log.e("com.RalreDex.Logger", "Unable to log exception to file.");
            Log.e("com.RalreDex.Logger", e.getMessage());
        }
        return text;
    }
}
