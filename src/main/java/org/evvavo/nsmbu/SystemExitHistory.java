/*
 * Queries Android's historical exit records for this app and copies each one into a plain
 * SystemExitReport.Exit; null means the service or the history was unavailable.
 */
package org.evvavo.nsmbu;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Reads the process exit history; the framework call requires API 30. */
final class SystemExitHistory {
    private SystemExitHistory() {}

    static ArrayList<SystemExitReport.Exit> read(Context context, int count) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        if (activityManager == null) return null;
        // Pid 0 asks for exits of every process of the package, and count caps how many of the
        // most recent records come back.
        List<ApplicationExitInfo> apiExits = activityManager.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, count);
        if (apiExits == null) return null;

        ArrayList<SystemExitReport.Exit> exits = new ArrayList<>();
        for (ApplicationExitInfo apiExit : apiExits) {
            exits.add(new SystemExitReport.Exit(apiExit.getTimestamp(), apiExit.getPid(),
                    apiExit.getReason(), apiExit.getStatus(), apiExit.getImportance(),
                    apiExit.getPss(), apiExit.getRss(),
                    context.getPackageName().equals(apiExit.getProcessName())));
        }
        return exits;
    }
}
