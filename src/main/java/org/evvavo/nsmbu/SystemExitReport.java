/*
 * Decides which recorded process exits count as unexpected and renders one as a plain-text report.
 * latest filters the history through unexpected, which first requires a main-process exit whose
 * reason has a description, then drops a kill that matches an announced stop. watermark gives the
 * timestamp after which later runs should look, and text formats the chosen exit.
 */
package org.evvavo.nsmbu;

import android.app.ApplicationExitInfo;

import java.util.List;

final class SystemExitReport {
    /** Android-API-independent copy of a process exit record. */
    static final class Exit {
        final long timestamp;
        final int pid, reason, status, importance;
        final long pssKb, rssKb;
        final boolean mainProcess;

        Exit(long timestamp, int pid, int reason, int status, int importance,
             long pssKb, long rssKb, boolean mainProcess) {
            this.timestamp = timestamp;
            this.pid = pid;
            this.reason = reason;
            this.status = status;
            this.importance = importance;
            this.pssKb = pssKb;
            this.rssKb = rssKb;
            this.mainProcess = mainProcess;
        }
    }

    /**
     * Every code not listed yields null, which unexpected treats as not reportable and text
     * rejects with an exception.
     */
    static String reason(int reason) {
        // SIGNALED covers both explicitly requested stops and driver aborts.
        switch (reason) {
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive resource usage";
            case ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash (may include a driver abort)";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_SIGNALED: return "terminated by signal (may include a driver abort or low-memory kill)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low-memory kill";
            default: return null;
        }
    }

    /**
     * expectedPid and expectedTime come from the stop announcement. With expectedTime 1,000,000, a
     * signal exit of that pid at 1,012,000 is 12,000 ms later and is suppressed, while one at
     * 999,000 precedes the announcement and falls through.
     */
    static boolean unexpected(Exit x, int expectedPid, long expectedTime) {
        if (!x.mainProcess || reason(x.reason) == null) return false;
        // A signal kill of the expected pid within 30 s after an announced stop is not reported.
        if (x.reason == ApplicationExitInfo.REASON_SIGNALED && x.pid == expectedPid
                && x.timestamp >= expectedTime && x.timestamp - expectedTime <= 30_000L) {
            return false;
        }
        // && binds tighter than ||, so crashes, native crashes, ANRs and initialization failures
        // are always unexpected, while signal, low-memory and excessive-usage kills count only
        // when the importance value was 230 or lower.
        return x.reason != ApplicationExitInfo.REASON_SIGNALED
                && x.reason != ApplicationExitInfo.REASON_LOW_MEMORY
                && x.reason != ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                || x.importance <= 230;
    }

    static Exit latest(List<Exit> exits, long seen, int expectedPid, long expectedTime) {
        Exit selected = null;
        // Keeps the newest exit strictly newer than seen that passes unexpected; on equal
        // timestamps the first in list order wins, and null means none qualified.
        for (Exit x : exits) {
            if (x.timestamp > seen && unexpected(x, expectedPid, expectedTime)
                    && (selected == null || x.timestamp > selected.timestamp)) selected = x;
        }
        return selected;
    }

    /** Newest main-process exit timestamp, never earlier than {@code seen}. */
    static long watermark(List<Exit> exits, long seen) {
        // Every main-process exit moves the mark, reportable or not, so records already judged are
        // not examined again once the mark is stored.
        for (Exit x : exits) if (x.mainProcess) seen = Math.max(seen, x.timestamp);
        return seen;
    }

    static String text(Exit exit) {
        String reason = reason(exit.reason);
        // Callers pass what latest selected, which already guarantees a described reason.
        if (reason == null) throw new IllegalArgumentException("No es una salida inesperada");
        // Negative memory samples are printed as 0.
        return "Android system process-exit report\n"
                + "Reason: " + reason + "\nReason code: " + exit.reason
                + "\nExit timestamp (Unix ms): " + exit.timestamp + "\nStatus/signal: " + exit.status
                + "\nProcess importance: " + exit.importance + "\nPSS (KiB): " + Math.max(0L, exit.pssKb)
                + "\nRSS (KiB): " + Math.max(0L, exit.rssKb)
                + "\nMemory figures are Android's last sample, not peak measurements.\n"
                + "Privacy: system descriptions, traces, logs and process-state bytes are omitted.\n";
    }
}
