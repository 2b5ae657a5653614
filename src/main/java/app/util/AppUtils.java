/*
 * Static helpers for logging, toasts and alert dialogs. Logging prints timestamped lines to
 * standard output and, when debugEnabled is set, appends tab-separated lines to a file on external
 * storage under a shared lock; logError and logException end the process when a debugger is
 * attached. The toast helpers act only on the main thread, and each dialog renders its title and
 * message as HTML and maps its buttons and cancel to optional Runnables.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.StringIds;
import app.core2.AppContext;

public class AppUtils {
    /**
     * Serializes appends to the one log file across threads.
     */
    static Object lock = new Object();
    /**
     * Gates only the file log; logDebug prints to standard output whatever its value.
     */
    public static boolean debugEnabled = false;

    public static AlertDialog showMessageDialog(Context context, String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Html.fromHtml(title))
                .setMessage(Html.fromHtml(message))
                .setIcon(android.R.drawable.ic_dialog_alert);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // The OK listener is empty, so the button only dismisses the dialog.
        return builder.show();
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, Runnable onConfirm) {
        // Passes onConfirm as the cancel action too, so pressing OK and cancelling the dialog both
        // run it.
        return showConfirmDialogWithCancel(context, title, message, onConfirm, onConfirm);
    }

    public static AlertDialog showConfirmDialogWithCancel(Context context, String title, String message, final Runnable onConfirm, final Runnable onCancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Html.fromHtml(title))
                .setMessage(Html.fromHtml(message))
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (onConfirm != null)
                    onConfirm.run();
            }
        });

        // Runs onCancel when the dialog is cancelled, for example with the back key; pressing OK
        // does not cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (onCancel != null)
                    onCancel.run();
            }
        });

        return builder.show();
    }

    public static void writeLog(String type, String message) {
        if(!debugEnabled) return;
        synchronized (lock) {
            String path = Environment.getExternalStorageDirectory().getPath() + "/taximania.log";
            File file = new File(path);
            // If creation fails, the error is printed and the append below is still tried.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Opens in append mode on every call, so each entry adds one line of time, type and
            // message separated by tabs.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                String fm = "%s\t%s\t%s";
                String str = String.format(fm, AppUtils.currentTimestamp(), type, message);
                writer.append(str);
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String currentTimestamp() {
        try {
            // Built on every call because a shared SimpleDateFormat is not thread-safe.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            Date date = new Date(System.currentTimeMillis());
            return df.format(date);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return "No time";
        }
    }

    /**
     * Writes to the file log first, then prints the timestamp, two spaces and the message, with a
     * null message printed as null; any exception is printed, not thrown.
     */
    public static void logDebug(String message) {
        try {
            writeLog("DEBUG", message);
            String text = AppUtils.currentTimestamp();
            String source = "";
            if (message == null) source = "null";
            else source = message;
            text = text + "  " + source;
            System.out.println(text);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    public static void logError(String message) {
        writeLog("ERROR", message);
        // Ends the process only when a debugger is attached; otherwise the error is only logged.
        if (Debug.isDebuggerConnected()) {
            System.exit(0);
        }
    }

    public static void logException(Exception e) {
        // A null exception is logged as the text null.
        String message = e == null ? "null" : e.getMessage();
        writeLog("EXCEPTION", message);
        AppUtils.logDebug("=== EXCEPTION ===");
        if (e != null)
            e.printStackTrace();
        if (Debug.isDebuggerConnected()) {
            // The toast shows only if this runs on the main thread and AppContext already has a
            // context, before the process exits.
            if (AppContext.getContext() != null)
                AppUtils.showToastMessage(AppContext.getContext(), message);
            System.exit(0);
        }
    }

    public static void showToast(Context context, String message) {
        // Same main-thread check and toast as showToastMessage.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(context, Html.fromHtml(message), Toast.LENGTH_LONG).show();
        }
    }

    public static void showToastMessage(Context context, String message) {
        // Does nothing off the main thread; AppContext.showToastOnMain posts this call to its
        // handler for callers on other threads.
        if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(context, Html.fromHtml(message), Toast.LENGTH_LONG).show();
        }
    }

    public static AlertDialog showYesNoDialog(Context c, String title, String message, Runnable onYesEvent, Runnable onNoEvent) {
        // The button labels come from the yes and no string resources of the given context.
        return showCustomDialog(c, title, message, c.getString(StringIds.yes), c.getString(StringIds.no), onYesEvent, onNoEvent);
    }

    public static AlertDialog showCustomDialog(Context c, String title, String message, String yesButtonTitle, String noButtonTitle, final Runnable onYesEvent, final Runnable onNoEvent) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(Html.fromHtml(title))
                .setMessage(Html.fromHtml(message))
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(yesButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (onYesEvent != null) onYesEvent.run();
            }
        });

        // Both No and cancelling run onNoEvent, so Yes, No and cancel each end in one callback.
        builder.setNegativeButton(noButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (onNoEvent != null) onNoEvent.run();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (onNoEvent != null) onNoEvent.run();
            }
        });

        return builder.show();
    }

}
