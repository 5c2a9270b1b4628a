/*
 * Offers to share the newest crash report at most once for each distinct set of crash files, then
 * hands control to a step supplied by the caller. Recording the system exit reason and scanning
 * the log folder run on a background thread. The result returns to the UI thread, which compares
 * the report's identity with the one saved in preferences and saves the new identity before
 * showing the dialog. The next step runs at once when there is no storage, no report, or only an
 * already-offered report; otherwise it runs from the dialog's dismiss listener.
 */
package org.evvavo.nsmbu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

final class CrashReports {
    /**
     * Used when nothing needs to run after the offer.
     */
    static void offer(Activity activity) {
        offer(activity, () -> {
        });
    }

    static void offer(Activity activity, Runnable next) {
        File external = activity.getExternalFilesDir(null);
        // Without external storage there is no log folder and config() would throw, so the
        // caller's next step runs immediately.
        if (external == null) {
            next.run();
            return;
        }
        File logs = new File(AndroidUserDirectories.config(external), "logs");
        new Thread(() -> {
            // Write the system's recorded exit reason into the log directory
            // before looking for reports.
            SystemExitReports.record(activity.getApplicationContext(), logs);
            CrashReportFiles latest = null;
            try {
                latest = CrashReportFiles.latest(logs);
            } catch (RuntimeException ignored) {
                // A failure while scanning the logs must not prevent play.
            }
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            CrashReportFiles foundReport = latest;
            activity.runOnUiThread(() -> {
                // If the activity is going away, neither the dialog nor the next step runs.
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                if (foundReport == null) {
                    next.run();
                    return;
                }
                SharedPreferences preferences = activity.getSharedPreferences("crash-reports", Activity.MODE_PRIVATE);
                // Offer each report set only once, but never let a disk-space,
                // permissions, or sharing problem turn into a repeated dialog.
                String identity = foundReport.identity();
                if (identity.equals(preferences.getString("offeredCrash", ""))) {
                    next.run();
                    return;
                }
                preferences.edit().putString("offeredCrash", identity).apply();
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.crash_title)
                        .setMessage(R.string.crash_message)
                        .setNegativeButton(R.string.crash_later, null)
                        .setPositiveButton(R.string.crash_share, (dialog, which) -> {
                            try {
                                File directory = new File(activity.getCacheDir(), "crash-share");
                                if (!directory.isDirectory() && !directory.mkdirs())
                                    throw new IOException("No se puede crear la carpeta para compartir");
                                File output = new File(directory, "crash.log");
                                foundReport.copyTo(output);
                                // getUriForFile throws when this authority or path is not
                                // configured for the app's FileProvider; the catch below absorbs
                                // that.
                                Uri uri = FileProvider.getUriForFile(activity,
                                        activity.getPackageName() + ".crashlogs", output);
                                Intent share = new Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_STREAM, uri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The clip data carries the URI so the read grant also reaches the
                                // app picked in the chooser.
                                share.setClipData(ClipData.newRawUri("Crash report", uri));
                                activity.startActivity(Intent.createChooser(share,
                                        activity.getString(R.string.crash_chooser)));
                            } catch (Exception ignored) {
                                // Failures are only logged, and the report stays recorded as
                                // offered.
                                Log.w("nsmbu", "Cannot share crash report");
                            }
                        })
                        .setOnDismissListener(dialog -> {
                            // Dismissal follows either button or a cancel, so the flow continues
                            // here once the dialog closes.
                            if (!activity.isFinishing() && !activity.isDestroyed())
                                next.run();
                        })
                        .show();
            });
        }, "nsmbu-exit-reports").start();
    }
}
