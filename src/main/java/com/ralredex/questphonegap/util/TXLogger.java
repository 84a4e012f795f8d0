/*
 * Appends transaction records to a separate text file in the same external-storage folder,
 * starting each record with the $$NEW$$ separator so the file can be split back into records. Once
 * the file is over 128 KB, logToFile keeps only the last 50 records: it reads the file through
 * readLog, splits it on the separator, empties the file and writes those records back ahead of the
 * new one.
 */
package com.ralredex.questphonegap.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

public class TXLogger {

    private static final String TAG = "TXLogger";
    private static final String txLogFileName = "WACabsTransactionLog.txt";
    private static final String NEW_LINE = "$$NEW$$";

    public static void d(Context context, String logMessage) {
        logToFile(context,  logMessage);
    }
    
    private static void logToFile(Context context, String logMessage) {
        try {
        	// The buffer starts with the separator, so every write opens a new record.
        	StringBuffer txsb = new StringBuffer();
        	txsb.append(NEW_LINE);
            File logFile = new File(Environment.getExternalStorageDirectory(),"/WACabs/" + txLogFileName);
            // The folder is not created here, so this method relies on it already existing, for
            // example after a Logger call.
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            double fileSizeKB =  logFile.length() / 1024.0;
            // once the file is over 128 KB keep only the last 50 transactions
            if (fileSizeKB > 128) {
            	// If readLog fails it returns its error text, which splits into one element, so
            	// nothing is trimmed.
            	String txLogLines = readLog();
            	// split takes a regex, so each $ is escaped. Example: "$$NEW$$a\n$$NEW$$b\n" gives
            	// ["", "a\n", "b\n"]; the leading empty element also counts toward the length.
            	String[] txLinesArray = txLogLines.split("\\$\\$NEW\\$\\$");
            	Logger.d(context, TAG, "txLinesArray = "+txLinesArray);
            	Logger.d(context, TAG, "Number of TXs = "+txLinesArray.length);
            	// With 60 elements, copyOfRange(10, 60) keeps the last 50. With 50 or fewer, the
            	// file is left as it is even when it is over 128 KB.
            	if (txLinesArray.length > 50){
            		String firstTX = txLinesArray[txLinesArray.length - 50];
            		Logger.d(context, TAG, "firstTX = "+txLogLines.indexOf(firstTX));
            		Logger.d(context, TAG, "txLogLines.indexOf(firstTX) = "+txLogLines.indexOf(firstTX));
            		String last50TXString = TextUtils.join(NEW_LINE, Arrays.copyOfRange(txLinesArray, txLinesArray.length - 50, txLinesArray.length));
            		Logger.d(context, TAG, "last50TXString  = "+last50TXString);
            		
            		// Opening a PrintWriter on the file truncates it, so the kept records exist
            		// only in txsb until the append below writes them back.
            		PrintWriter writer = new PrintWriter(logFile);
            		writer.print("");
            		writer.close();
            		txsb.append(last50TXString);
            		txsb.append("\n");
            		txsb.append(NEW_LINE);
            	}
            }
            
            txsb.append(logMessage);
            txsb.append("\n");
            // The buffer is written in a single append: separator, any kept records, then the new
            // message.
            BufferedWriter buffWr = new BufferedWriter(new FileWriter(logFile, true)); //BufferedWriter for performance, true to set append to file flag
            buffWr.write((txsb.toString()));
            buffWr.close();

        } catch (IOException e) {
            Log.e("com.RalreDex.Logger", "Unable to log exception to file.");
        }
    }

    /**
     * Joins the lines with '\n'. On an IOException, including a missing file, it returns a fixed
     * error text instead of null.
     */
    public static String readLog() {
    	String text = null;
        try {

            File sdcard = Environment.getExternalStorageDirectory();

            //Get the text file
            File file = new File(sdcard, "/WACabs/" + txLogFileName);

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
        }
        return text;
    }
}
