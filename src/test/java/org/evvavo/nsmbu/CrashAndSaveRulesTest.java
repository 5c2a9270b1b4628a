/*
 * Checks four groups of rules against files in a temporary directory: which crash log is primary
 * and which is attached as nearby, how reports are copied into one file, which process exits count
 * as unexpected and how the watermark advances, and how a save ZIP's root is found and unpacked
 * without leaving the target folder. JUnit makes a new instance for each test, so each test gets
 * its own directory.
 */
package org.evvavo.nsmbu;

import static android.app.ApplicationExitInfo.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class CrashAndSaveRulesTest {
    /**
     * createTempDirectory can throw IOException, which is why the constructor declares it.
     */
    private final File dir = Files.createTempDirectory("logs").toFile();

    public CrashAndSaveRulesTest() throws IOException {
    }

    private File log(String name, long time, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The tests order reports by last-modified time, so each log's time is set explicitly.
        file.setLastModified(time);
        return file;
    }

    private static SystemExitReport.Exit exit(long time, int pid, int reason, int importance, boolean main) {
        return new SystemExitReport.Exit(time, pid, reason, 0, importance, 0, 0, main);
    }

    private static String root(String... entries) throws Exception {
        // Entries are passed as alternating name and content pairs.
        return SaveFiles.saveRoot(new ByteArrayInputStream(SaveImportTest.zip(entries)));
    }

    @Test
    public void latestCrashLogTakesTheNewerReportAndAttachesTheOtherOnlyWithinTwoMinutes() throws Exception {
        assertNull(CrashReportFiles.latest(new File(dir, "missing")));
        log("other.log", 9_000_000, "");
        log("crash-x.txt", 9_000_000, "");
        // other.log and crash-x.txt do not count as reports, so the folder still has no latest
        // report.
        assertNull(CrashReportFiles.latest(dir));
        File system = log("crash-system-1.log", 1_000_000, "system");
        log("crash-system-0.log", 500_000, "old system");
        CrashReportFiles only = CrashReportFiles.latest(dir);
        assertEquals(system, only.primary);
        assertNull(only.nearby);
        // 880_000 is within two minutes (120_000 ms) of the system report at 1_000_000, so crash-a
        // is attached. crash-b is older and is not.
        File crash = log("crash-a.log", 880_000, "crash");
        log("crash-b.log", 870_000, "older crash");
        CrashReportFiles both = CrashReportFiles.latest(dir);
        assertEquals(system, both.primary);
        assertEquals(crash, both.nearby);
        // With equal times, the crash log wins over the system report.
        crash.setLastModified(1_000_000);
        assertEquals(crash, CrashReportFiles.latest(dir).primary);
        // A gap of 120_001 ms is past the two-minute window, so nothing is attached.
        crash.setLastModified(1_120_001);
        both = CrashReportFiles.latest(dir);
        assertEquals(crash, both.primary);
        assertNull(both.nearby);
        String before = both.identity();
        // Same name and time but longer content must change the identity.
        log("crash-a.log", 1_120_001, "crash, longer");
        assertNotEquals(before, CrashReportFiles.latest(dir).identity());
    }

    @Test
    public void copyToOverwritesWithThePrimaryThenTheNearbyReport() throws Exception {
        log("crash-system-1.log", 1_000_000, "system");
        log("crash-a.log", 1_100_000, "crash");
        File target = log("share.txt", 0, "stale text that is longer");
        CrashReportFiles.latest(dir).copyTo(target);
        // The stale target text is longer than the result, so the exact match shows the file is
        // overwritten, not patched.
        assertEquals("crash\n--- Nearby process-exit/native report (timestamps may differ) ---\nsystem",
                new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        new File(dir, "crash-system-1.log").delete();
        CrashReportFiles.latest(dir).copyTo(target);
        assertEquals("crash", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    /** Whether an exit counts after pid 5's stop was announced at 10 s. */
    private static boolean unexpected(long time, int pid, int reason, int importance, boolean main) {
        return SystemExitReport.unexpected(exit(time, pid, reason, importance, main), 5, 10_000);
    }

    @Test
    public void unexpectedExitsSkipAnnouncedStopsOtherProcessesAndBackgroundKills() {
        // Only the pid-5 stop at 10 s is announced. A main-process crash counts even at importance
        // 400, a non-main process does not, and a user-requested exit does not.
        assertTrue(unexpected(100, 5, REASON_CRASH, 400, true));
        assertFalse(unexpected(100, 5, REASON_CRASH, 100, false));
        assertFalse(unexpected(100, 5, REASON_USER_REQUESTED, 100, true));
        for (int reason : new int[]{REASON_SIGNALED, REASON_LOW_MEMORY, REASON_EXCESSIVE_RESOURCE_USAGE}) {
            // For pid 6, signaled, low-memory and excessive-resource exits count at importance 230
            // but not at 300.
            assertTrue(unexpected(100, 6, reason, 230, true));
            assertFalse(unexpected(100, 6, reason, 300, true));
        }
        // A signal to pid 5 is excused through 40_000 (30 s after the announcement) but not at
        // 40_001 or before 10_000. It is also not excused for another pid or for a low-memory
        // reason.
        assertFalse(unexpected(40_000, 5, REASON_SIGNALED, 100, true));
        assertTrue(unexpected(40_001, 5, REASON_SIGNALED, 100, true));
        assertTrue(unexpected(9_999, 5, REASON_SIGNALED, 100, true));
        assertTrue(unexpected(20_000, 6, REASON_SIGNALED, 100, true));
        assertTrue(unexpected(20_000, 5, REASON_LOW_MEMORY, 100, true));
    }

    @Test
    public void latestExitIsTheNewestUnseenUnexpectedOneAndTheWatermarkCountsOnlyTheMainProcess() {
        SystemExitReport.Exit a = exit(300, 1, REASON_CRASH, 100, true), b = exit(300, 2, REASON_ANR, 100, true);
        java.util.List<SystemExitReport.Exit> exits = Arrays.asList(exit(200, 3, REASON_CRASH, 100, true), a, b,
                exit(500, 4, REASON_EXIT_SELF, 100, true), exit(900, 5, REASON_CRASH, 100, false));
        // a and b tie at 300 and a is returned. The exit-self at 500 and the non-main crash at 900
        // are skipped, so a seen time of 300 leaves nothing.
        assertSame(a, SystemExitReport.latest(exits, 0, -1, 0));
        assertNull(SystemExitReport.latest(exits, 300, -1, 0));
        // The watermark is the newest main-process exit, 500; the non-main one at 900 is ignored,
        // and a higher starting value of 600 stays.
        assertEquals(500, SystemExitReport.watermark(exits, 0));
        assertEquals(600, SystemExitReport.watermark(exits, 600));
    }

    @Test
    public void saveRootRefusesUnsafeNamesAndZipsWithoutASaveFile() throws Exception {
        assertEquals("save/", root("save/1.dat", "x", "readme", "x"));
        assertEquals("top/save/", root("top/save/1.dat", "x"));
        // Two top folders mean no single prefix, and "save/" itself holds no file, so the result
        // is null.
        assertNull(root("top/save/1.dat", "x", "other/1.dat", "x"));
        // Folder entries alone do not count as a save file.
        assertNull(root("save/", "", "save/slot/", ""));
        assertNull(root("data/1.dat", "x"));
        assertNull(root("/save/1.dat", "x"));
        assertNull(root("save/1.dat", "x", "save/../1.dat", "x"));
    }

    @Test
    public void unzipWritesOnlyTheEntriesUnderTheRootAndRefusesOnesThatLeaveTheFolder() throws Exception {
        SaveFiles.unzip(new ByteArrayInputStream(SaveImportTest.zip("top/save/a/1.dat", "x", "top/b", "y")),
                "top/save/", dir);
        // Only "a" appears: the root prefix is stripped, and top/b lies outside the root.
        assertArrayEquals(new String[]{"a"}, dir.list());
        assertTrue(new File(dir, "a/1.dat").isFile());
        try {
            SaveFiles.unzip(new ByteArrayInputStream(SaveImportTest.zip("save/../out.dat", "x")), "save/", dir);
            fail();
        } catch (IOException expected) {
        }
        // The escaping entry is refused before anything is written outside dir.
        assertFalse(new File(dir.getParentFile(), "out.dat").exists());
    }
}
