/*
 * Uploads the files in the SDK log folder one at a time through the wedge interface's JavaScript
 * command. uploadLogs resets the counters and queues every plain file in the folder, then
 * doNextUploadFile takes the head of the queue. It gzips that file in memory unless it ends in
 * ".gz", Base64-encodes it and sends it. The result comes back through logUploaded, which counts
 * it, deletes the file if it was marked, and then sends the next file or finishes. When foreground
 * is set, a progress dialog and a completion message are shown through runnables posted to the
 * main looper.
 */
package com.galrator.cloudeftpossdk;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

public class LogUploader {
    /**
     * Must be set before uploadLogs, since the log folder choice and every send go through it.
     */
    public WedgeInterface wedgeInterface;
    private static final String TAG = "LogUploader";
    private static LogUploader instance = null;
    /**
     * Chooses whether the progress dialog and the completion message are shown.
     */
    private boolean foreground;
    private int logsToUpload;
    private int logsUploaded;
    private int logsFailed;
    private ArrayList<File> pendingLogUploads = new ArrayList<File>();
    /**
     * The file to delete when the next logUploaded(true) arrives; null means nothing is deleted.
     */
    private File currentFile;
    private TextView alertMessageTextView;
    private AlertDialog progressDialog;
    private String logsPath;
    private static final int BUFFER = 2048;

    /**
     * Created on the first call; later calls return the same object, so the queue and counters are
     * shared by all callers.
     */
    public static LogUploader getInstance() {
        if (instance == null) {
            instance = new LogUploader();
        }
        return instance;
    }

    public void uploadLogs(boolean foreground){
        logsFailed = 0;
        logsToUpload = 0;
        logsUploaded = 0;
        this.foreground = foreground;
        // The dialog fields are cleared only after the first file has been handed off; that file's
        // dialog is created from a runnable posted to the main looper.
        uploadLogDirectory();
        Utils.closeDialogs();
        alertMessageTextView = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void logUploaded(boolean success)
    {
        logsUploaded++;
        if (!success) {
            logsFailed++;
            // On failure the marked file is kept on disk.
            currentFile = null;
        }
        else {
            if (currentFile != null) {
                if (currentFile.delete()) {
                    Log.v(TAG, currentFile.getName() + " successfully deleted");
                }
                else {
                    Log.v(TAG, "Unable to delete " + currentFile.getName());
                }
                currentFile = null;
            }
        }

        // An empty queue ends the run; otherwise the next file is sent. So each result, success or
        // failure, moves the run on by one file.
        if (pendingLogUploads.size() == 0)
            uploadLogsFinished();
        else
            doNextUploadFile();
    }


    private void doUploadLogFiles()
    {
        if (foreground)
        {

        }
        wedgeInterface.ClearLogData();
        logsToUpload = 0;
        logsUploaded = 0;
        logsFailed = 0;
    }

    private void uploadLogsFinished()
    {
        if (foreground)
        {
            String failed = "";
            if (logsFailed > 0)
                failed = String.format(" (%d failed)", logsFailed);

            // For example, 3 uploaded with 1 failed gives "Finished uploading 3 logs  (1
            // failed)."; with no failures the suffix is empty.
            final String message = String.format("Finished uploading %d logs %s.", logsUploaded, failed);
            // Posted like the progress dialog's own work, so it runs after that dialog is shown.
            Handler mainHandler = new Handler(CloudEftposSDK.getContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    alertMessageTextView = null;
                    Utils.showMessage(CloudEftposSDK.getContext(), "Complete", message);
                }
            });
        }

    }

    private void queueFileForUpload(String filename, String filepath)
    {
        try
        {
            // A read error counts as a failed upload and moves on to the next file.
            queueBinaryForUpload(filename, Utils.readFile(filepath));
        } catch (IOException ex) {
            ex.printStackTrace();
            logUploaded(false);
        }
    }


    private void queueBinaryForUpload(String filename, byte[] data)
    {
        // Base64.DEFAULT breaks the encoded text into lines.
        String encoded = Base64.encodeToString(data, Base64.DEFAULT);
        wedgeInterface.ExecuteJavascriptCommand("uploadLogDataInline", filename, encoded);
    }

    private TextView showUpdateableAlertDialog(String title, String initialMessage)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(CloudEftposSDK.getContext());
        alertDialog.setTitle(title);

        alertDialog.setMessage(initialMessage);
        alertDialog.setCancelable(false);

        AlertDialog dialog = alertDialog.show();
        // The message view is looked up after show(), because the dialog's views exist only once
        // it has been shown.
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);

        // Each file that fails before the dialog shows posts another one; only the newest stays.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = dialog;
        dialog.show();
        return messageText;
    }

    private void uploadLogDirectory()
    {
        File dir;
        String logFolder;
        if(wedgeInterface.productionLogging) {
            // Production logging reads from the app's internal files directory; otherwise logs
            // come from external storage.
            logFolder = CloudEftposSDK.getAppContext().getFilesDir() + "/CloudSDK";
        } else {
            logFolder = Environment.getExternalStorageDirectory() + "/CloudSDK";
        }
        dir = new File(logFolder);
        File[] files = dir.listFiles();

        // listFiles gives null when the folder is missing or unreadable; then nothing is queued,
        // as when it holds no files. Subdirectories are skipped.
        if (files != null) {
            for (File file : files){
                if(!file.isDirectory()) {
                    pendingLogUploads.add(file);
                }
            }

            // The total is fixed once, at the start of the run. With no files, nothing is sent and
            // no dialog appears.
            logsToUpload = pendingLogUploads.size();
            if (logsToUpload > 0)
                doNextUploadFile();
        }
    }

    private void doNextUploadFile()
    {
        if (foreground)
        {
            String failed = "";
            if (logsFailed > 0)
                failed = String.format(" (%d failed)", logsFailed);

            // logsUploaded + 1 numbers the file about to be sent; for example, with 0 done of 4 it
            // reads "Uploading log 1 of 4".
            final String message = String.format("\nPlease wait...\nUploading log %d of %d %s.\n", logsUploaded + 1, logsToUpload, failed);

            // The first file creates the dialog; later files only replace its text.
            if (alertMessageTextView != null)
            {
                Handler mainHandler = new Handler(CloudEftposSDK.getContext().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        alertMessageTextView.setText(message);
                    }
                });
            }
            else
            {
                Handler mainHandler = new Handler(CloudEftposSDK.getContext().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        alertMessageTextView = showUpdateableAlertDialog("Uploading Logs", message);
                    }
                });
            }

        }

        // Callers send only when the queue is non-empty, so remove(0) always has a file to take.
        File file = pendingLogUploads.remove(0);
        String filename = file.getName();
        // The extension includes the dot; a name without a dot has none. ".gz" files are sent as
        // they are; anything else is gzipped in memory first.
        String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf(".")) : "";

        if(ext.equals(".gz")) {
            queueFileForUpload(filename, file.getAbsolutePath());
        } else {
            // Zip up file then upload
            int count;
            // A FileNotFoundException is an IOException, so a file that cannot be opened is
            // reported as failed.
            try (FileInputStream in = new FileInputStream(file)) {

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                GZIPOutputStream zipout = new GZIPOutputStream(os);

                byte data[] = new byte[BUFFER];
                int total = 0;
                // Reads in 2048-byte chunks. total counts chunks, not bytes, and zero chunks means
                // nothing is queued: the file is passed over and the next one sent.
                while ((count = in.read(data,0,BUFFER)) > 0) {
                    zipout.write(data, 0, count);
                    total++;
                }
                in.close();

                // write the remaining compressed data and the gzip trailer
                zipout.finish();
                // Closing a ByteArrayOutputStream does not discard its contents, so toByteArray
                // still returns the gzip bytes.
                os.close();

                if(total > 0) queueBinaryForUpload(filename, os.toByteArray());

                zipout.close();
                if(total == 0) {
                    logUploaded(true);
                    return;
                }

            } catch (IOException e) {
                e.printStackTrace();
                logUploaded(false);
                return;
            }

            // Only files whose names contain neither ".log" nor "log.gz" are marked for deletion.
            // Files sent through the ".gz" branch never reach this point, so they are kept as
            // well.
            if (!filename.contains(".log") && !filename.contains("log.gz")) {
                currentFile = file;    // delete after successful upload
            }

        }
    }

}
