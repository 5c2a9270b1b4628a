/*
 * Decides which crash logs in one folder form a single report, and gives that pair an identity
 * string and a shareable copy. latest() scans the folder once, tracking the newest ordinary log
 * and the newest crash-system- log separately by modification time, and then pairs them.
 * identity() and copyTo() read the two chosen files again, so their results follow the files'
 * state on disk at the time they are called.
 */
package org.evvavo.nsmbu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Finds the newest crash log, together with a system report written close
 * to it, and makes a readable copy to share. */
final class CrashReportFiles {
    final File primary;
    final File nearby;

    private CrashReportFiles(File primary, File nearby) {
        this.primary = primary;
        this.nearby = nearby;
    }

    static CrashReportFiles latest(File directory) {
        File[] files = directory.listFiles((dir, name) ->
                name.startsWith("crash-") && name.endsWith(".log"));
        // listFiles gives null when the folder is missing or unreadable, which is treated the same
        // as having no report.
        if (files == null)
            return null;
        File latest = null;
        File latestSystem = null;
        for (File file : files) {
            if (!file.isFile())
                continue;
            // System reports also match the crash-*.log filter, so their longer prefix is what
            // separates them here.
            if (file.getName().startsWith("crash-system-")) {
                if (latestSystem == null || file.lastModified() > latestSystem.lastModified())
                    latestSystem = file;
            } else if (latest == null || file.lastModified() > latest.lastModified()) {
                latest = file;
            }
        }
        if (latest == null && latestSystem == null)
            return null;

        // The newer of the two reports is the primary one; the other is
        // attached only when it was written within two minutes of it.
        File primary;
        // When both files have the same timestamp, the ordinary log becomes the primary one.
        if (latestSystem != null && (latest == null
                || latest.lastModified() < latestSystem.lastModified()))
            primary = latestSystem;
        else
            primary = latest;
        File other = primary == latest ? latestSystem : latest;
        // Example: a primary at 1,000,000 ms and an other at 1,100,000 ms differ by 100,000, so
        // the other is attached; at 1,130,000 ms the gap is 130,000 and it is dropped.
        File nearby = other == null || Math.abs(primary.lastModified() - other.lastModified()) > 120_000
                ? null
                : other;
        return new CrashReportFiles(primary, nearby);
    }

    private static String identity(File file) {
        return file.getName() + ":" + file.lastModified() + ":" + file.length();
    }

    String identity() {
        return identity(primary) + (nearby == null ? "" : ":" + identity(nearby));
    }

    void copyTo(File target) throws IOException {
        Files.copy(primary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (nearby != null) {
            try (FileOutputStream output = new FileOutputStream(target, true)) {
                output.write(("\n--- Nearby process-exit/native report "
                        + "(timestamps may differ) ---\n").getBytes(StandardCharsets.UTF_8));
                Files.copy(nearby.toPath(), output);
            }
        }
    }
}
