package com.galrator.cloudeftpossdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;

/**
 * Helpers shared by the SDK: local broadcasts, dialogs made on the main thread, and small
 * conversions.
 */
class Utils {

    /**
     * The processing messages shown, so closeDialogs can dismiss them once the work is done. The
     * other messages stay until the user answers them.
     */
    private static final List<Dialog> dialogs = new ArrayList<>();

    static void BroadcastUpdate(String action) {
        BroadcastUpdate(new Intent(action));
    }

    static void BroadcastUpdate(String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        BroadcastUpdate(intent);
    }

    static void BroadcastUpdate(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        BroadcastUpdate(intent);
    }

    static void BroadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra(IBluetoothComms.EXTRA_DATA, data);
        BroadcastUpdate(intent);
    }

    private static void BroadcastUpdate(Intent intent) {
        LocalBroadcastManager.getInstance(CloudEftposSDK.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Runs the task on the main thread: at once when called there, else posted.
     */
    private static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private static void show(final Context context, final boolean processing, final DialogBuilder builder) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                Dialog dialog = builder.build();
                if (processing) {
                    dialogs.add(dialog);
                }
                dialog.show();
            }
        });
    }

    private interface DialogBuilder {
        Dialog build();
    }

    static void showProcessingMessage(final Context context, final String title, final String message) {
        show(context, true, new DialogBuilder() {
            @Override
            public Dialog build() {
                ProgressDialog dialog = new ProgressDialog(context);
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                return dialog;
            }
        });
    }

    static void showMessage(Context context, String title, String message) {
        showMessage(context, title, message, null, null, "OK", null);
    }

    /**
     * A confirmation: OK (okText, or "OK" when null) runs okListener, and the cancel button, shown
     * when cancelText is given, runs cancelListener.
     */
    static void showMessage(final Context context, final String title, final String message, final String cancelText,
                            final DialogInterface.OnClickListener cancelListener, final String okText,
                            final DialogInterface.OnClickListener okListener) {
        show(context, false, new DialogBuilder() {
            @Override
            public Dialog build() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(okText != null ? okText : "OK", okListener);
                if (cancelText != null) {
                    builder.setNegativeButton(cancelText, cancelListener);
                }
                return builder.create();
            }
        });
    }

    static void closeDialogs() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Dialog dialog : dialogs) {
                    dialog.dismiss();
                }
                dialogs.clear();
            }
        });
    }

    /**
     * For example, 1250 gives "12.50".
     */
    static String formatCentsToAmount(int cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    static byte[] readFile(String path) throws IOException {
        return FileUtils.readFileToByteArray(new File(path));
    }

    static void DeleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    private static HandlerThread backgroundThread;

    /**
     * Runs the task on the SDK's background thread, one task after another. The thread has a
     * Looper, so the app's callbacks run there may show toasts. With wait set, the caller waits
     * for the task to end.
     */
    static void PerformOnBackgroundThread(final Runnable runnable, boolean wait) {
        Handler handler;
        synchronized (Utils.class) {
            if (backgroundThread == null || !backgroundThread.isAlive()) {
                backgroundThread = new HandlerThread("CloudEftposSDK");
                backgroundThread.start();
            }
            handler = new Handler(backgroundThread.getLooper());
        }

        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (wait) {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void Sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each byte as 0 to 255; for example, (byte) 0xFF gives 255.
     */
    static int[] ConvertByteToIntArray(byte[] data) {
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i] & 0xFF;
        }
        return result;
    }

    /**
     * The encrypted wedge scripts stay encrypted: by the owner's rule this project carries no
     * decoder, so this decodes nothing and always throws.
     */
    static String Decrypt(String data, String passphrase) {
        throw new UnsupportedOperationException("The encrypted wedge scripts are not decoded in this build");
    }
}
