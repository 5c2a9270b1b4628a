/*
 * Writes at most one report file per call for an unexpected system exit, using a marker file to
 * recognise stops the app announced itself. expectStop must run before an intentional kill so that
 * a later record call can match the signal exit to the announced pid and time. record reads the
 * history, writes the newest unexpected exit atomically, then advances a stored timestamp so each
 * exit is reported once.
 */
package org.evvavo.nsmbu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class SystemExitReports {
    /**
     * Set only after the watermark commits, so a failed attempt is retried on the next call in the
     * same process.
     */
    private static boolean recorded = false;

    private static File marker(Context context) {
        return new File(context.getFilesDir(), "expected-game-stop");
    }

    static void expectStop(Context context, int pid) {
        // Two ASCII lines, pid then wall-clock ms, in the layout record parses; sync pushes them
        // to storage before the kill. Failures are ignored, and the stop is then not recognised as
        // announced.
        try (FileOutputStream output = new FileOutputStream(marker(context))) {
            output.write((pid + "\n" + System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
            output.getFD().sync();
        } catch (IOException ignored) {
        }
    }

    static synchronized void record(Context context, File root) {
        // Exit history exists only from API 30 (R); older devices and calls after a success do
        // nothing.
        if (recorded || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ArrayList<SystemExitReport.Exit> exits = SystemExitHistory.read(context, 32);
            if (exits == null) return;

            // These defaults stand when the marker is missing or malformed; pid -1 matches no real
            // process, so nothing is suppressed as announced.
            int expectedPid = -1;
            long expectedTime = 0;
            try {
                List<String> lines = Files.readAllLines(marker(context).toPath(),
                        StandardCharsets.US_ASCII);
                if (lines.size() == 2) {
                    expectedPid = Integer.parseInt(lines.get(0));
                    expectedTime = Long.parseLong(lines.get(1));
                }
            } catch (IOException | NumberFormatException ignored) {
            }

            SharedPreferences prefs = context.getSharedPreferences("crash-reports", Context.MODE_PRIVATE);
            // Exits at or before this timestamp were already handled; 0 on a first run considers
            // the whole history.
            long seen = prefs.getLong("systemExitSeen", 0);
            SystemExitReport.Exit exit = SystemExitReport.latest(exits, seen, expectedPid, expectedTime);
            if (exit != null) {
                // Returning here skips the watermark update, so the same exit is tried again
                // later.
                if (!root.isDirectory() && !root.mkdirs()) return;
                // The name depends only on the exit's time and pid, so a retry rewrites the same
                // file rather than adding a duplicate.
                File report = new File(root, "crash-system-" + exit.timestamp + "-" + exit.pid + ".log");
                File partial = new File(root, report.getName() + ".tmp");
                try (FileOutputStream output = new FileOutputStream(partial)) {
                    output.write(SystemExitReport.text(exit).getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                }
                // Never expose an incomplete report.
                Files.move(partial.toPath(), report.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The file time mirrors the exit time rather than the write time.
                report.setLastModified(exit.timestamp);
            }
            // Only then advance the seen watermark past all main-process history.
            if (!prefs.edit().putLong("systemExitSeen",
                    SystemExitReport.watermark(exits, seen)).commit()) return;
            recorded = true;
        } catch (RuntimeException | IOException ignored) {
            // Diagnostics are best-effort.
        }
    }
}
