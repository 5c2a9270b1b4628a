/*
 * Checks the setup rules as plain JVM unit tests with no Android runtime. The rules covered are
 * key-document detection, which key roles are lost or replaced, opening both keys, and pause
 * decisions for heat, battery, manual and critical states. They also cover compile worker counts,
 * progress text, restart after recovery, job cleanup, and byte-for-byte checks of an installed
 * tree against a zip. Small helpers turn strings into streams and zips, write files into temp
 * folders, and adapt openBoth so one chosen role fails. In the SetupPolicy tests one policy
 * instance keeps state across update calls, so the order of calls in them matters.
 */
package org.evvavo.nsmbu;

import static org.evvavo.nsmbu.SetupKeyRecoveryPolicy.*;
import static org.evvavo.nsmbu.SetupPolicy.*;
import static org.evvavo.nsmbu.SetupRecoveryPolicy.shouldStart;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class SetupRulesTest {
    private static final String KEY = "0123456789abcdef0123456789ABCDEF";

    /**
     * Feeds the text as UTF-8 bytes, so for the ASCII inputs here the character count equals the
     * byte count.
     */
    private static boolean multi(String text) throws Exception {
        return isMultiKeyDocument(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Each role opens as a closer that appends the role to closed, except the role equal to
     * failing, which throws failure; passing "none" lets both open.
     */
    private static Map<String, AutoCloseable> open(String failing, Exception failure, List<String> closed) throws Exception {
        return openBoth(role -> {
            if (role.equals(failing)) throw failure;
            return () -> closed.add(role);
        });
    }

    /**
     * Only turns varargs into an array so the expected side of assertArrayEquals reads like the
     * call.
     */
    private static String[] keys(String... roles) {
        return roles;
    }

    private static File write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Nested paths such as jobs/<id>/host.json need their parent folders created first.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static ByteArrayInputStream zip(String... entries) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            // Entries come in name, content pairs; an odd count would index past the end of the
            // array.
            for (int index = 0; index < entries.length; index += 2) {
                zip.putNextEntry(new ZipEntry(entries[index]));
                zip.write(entries[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static boolean matches(File root, boolean marker, String... entries) throws Exception {
        // The last argument is a lambda that does nothing.
        return ResourceVerifier.matches(zip(entries), root, marker, () -> {});
    }

    @Test
    public void multiKeyDocumentNeedsDiscAndCommonLinesWithinLimit() throws Exception {
        // Shows the forms the detector should accept: spaces around '=', a quoted key name with
        // ':', and a 0x prefix.
        String both = "disc key = " + KEY + "\n'common_key': 0x" + KEY + "\n";
        assertTrue(multi(both));
        assertTrue(multi("\uFEFF" + both));
        // Padding to exactly 4096 characters still passes; one more character, 4097, fails.
        assertTrue(multi(both + " ".repeat(4096 - both.length())));
        assertFalse(multi(both + " ".repeat(4097 - both.length())));
        // Two disc lines and no common line is not a multi-key document.
        assertFalse(multi("disc=" + KEY + "\ndisc key: " + KEY));
        assertFalse(multi("disc=" + KEY + "\ncommon=" + KEY.substring(1)));
        // Trailing text after the key on its line makes the line invalid.
        assertFalse(multi("disc=" + KEY + " x\ncommon=" + KEY));
    }

    @Test
    public void keyLossAndReplacementTakeBothRolesOnlyForSharedOrMissingPair() {
        // With the second and third arguments equal and non-empty, both roles are lost; when they
        // differ or are both empty, only the named role is lost.
        assertArrayEquals(keys("disc", "common"), lostKeys("disc", "u", "u"));
        assertArrayEquals(keys("common"), lostKeys("common", "u", "v"));
        assertArrayEquals(keys("disc"), lostKeys("disc", "", ""));
        // In each case here, the role asked for comes first in the result, as in the
        // common-then-disc case below.
        assertArrayEquals(keys("disc", "common"), replacementKeys("disc", true, "u", "", false, false));
        assertArrayEquals(keys("common", "disc"), replacementKeys("common", true, "u", "u", true, false));
        assertArrayEquals(keys("disc", "common"), replacementKeys("disc", true, "u", "v", false, true));
        assertArrayEquals(keys("disc"), replacementKeys("disc", true, "u", "u", false, false));
        // When the second argument is false, only the asked role is returned, even with both
        // trailing flags true.
        assertArrayEquals(keys("disc"), replacementKeys("disc", false, "u", "", true, true));
    }

    @Test
    public void openBothClosesOpenedKeysWhenEitherFails() throws Exception {
        // closed is shared by all three calls, so its contents accumulate: [common], then [common,
        // disc], then still two after the successful open.
        List<String> closed = new ArrayList<>();
        IOException lost = new IOException();
        // assertSame checks that openBoth rethrows the very exception object rather than a
        // wrapper.
        assertSame(lost, assertThrows(IOException.class, () -> open("disc", lost, closed)));
        assertEquals(List.of("common"), closed);
        RuntimeException broken = new IllegalStateException();
        assertSame(broken, assertThrows(IllegalStateException.class, () -> open("common", broken, closed)));
        assertEquals(List.of("common", "disc"), closed);
        // On success nothing is closed and the map iterates disc before common.
        assertEquals(List.of("disc", "common"), new ArrayList<>(open("none", null, closed).keySet()));
        assertEquals(2, closed.size());
    }

    @Test
    public void heatPauseHoldsUntilCoolAtLightStatus() {
        var policy = new SetupPolicy();
        // A reading of 450 pauses, and the pause holds at 411, and even at 400, while the first
        // argument is 2. It clears at 410 with first argument 1. After that, 419 does not pause
        // again but 420 does.
        assertEquals("heat", policy.update(0, 450, 90, false, false));
        assertEquals("heat", policy.update(0, 411, 90, false, false));
        assertEquals("heat", policy.update(2, 400, 90, false, false));
        assertNull(policy.update(1, 410, 90, false, false));
        assertNull(policy.update(2, 419, 90, false, false));
        assertEquals("heat", policy.update(2, 420, 90, false, false));
        // A reading of -1 with first argument 0 clears the pause, but first argument 3 pauses on
        // its own.
        assertNull(policy.update(0, -1, 90, false, false));
        assertEquals("heat", policy.update(3, -1, 90, false, false));
    }

    @Test
    public void lowBatteryPauseHoldsUntilThirtyPercentOrCharging() {
        var policy = new SetupPolicy();
        // 21 percent is fine and 20 pauses; the pause holds through 29 and ends at 30. After that,
        // 25 does not pause again, while 5 does.
        assertNull(policy.update(0, 300, 21, false, false));
        assertEquals("battery", policy.update(0, 300, 20, false, false));
        assertEquals("battery", policy.update(0, 300, 29, false, false));
        assertNull(policy.update(0, 300, 30, false, false));
        assertNull(policy.update(0, 300, 25, false, false));
        assertEquals("battery", policy.update(0, 300, 5, false, false));
        // The fourth argument true clears both the low and the unknown (-1) battery pause.
        assertNull(policy.update(0, 300, 5, true, false));
        assertEquals("battery_unknown", policy.update(0, 300, -1, false, false));
        assertNull(policy.update(0, 300, -1, true, false));
    }

    @Test
    public void manualAndCriticalPausesWinOverContinueAnyway() {
        var policy = new SetupPolicy();
        // The fifth argument true gives manual, and first argument 4 gives critical, even with
        // both trailing flags true.
        assertEquals("manual", policy.update(4, 500, 5, false, true, true, true));
        assertEquals("critical", policy.update(4, 500, 5, false, false, true, true));
        assertEquals("battery", policy.update(3, 500, 5, false, false, true, false));
        assertEquals("heat", policy.update(3, 500, 5, false, false, false, true));
        assertNull(policy.update(3, 500, 5, false, false, true, true));
        assertNull(policy.update(0, 300, -1, false, false, false, true));
        assertTrue(overridable("heat") && overridable("battery") && overridable("battery_unknown"));
        assertFalse(overridable("manual") || overridable("critical") || overridable(null));
    }

    @Test
    public void compileWorkersFollowCoresFreeMemoryAndHeat() {
        long gib = 1L << 30;
        // On 8 cores, 3 GiB gives 4 workers and 2.5 GiB gives 3; a fourth argument of 1 does not
        // lower it.
        assertEquals(4, compileJobs(8, 3 * gib, false, 1));
        assertEquals(3, compileJobs(8, 5 * gib / 2, false, 0));
        assertEquals(1, compileJobs(2, 8 * gib, false, 0));
        // 32 cores with 64 GiB still give 4, the most seen here. Two cores, half a GiB, the third
        // argument true, or a fourth argument of 2 each give 1.
        assertEquals(4, compileJobs(32, 64 * gib, false, 0));
        assertEquals(1, compileJobs(8, gib / 2, false, 0));
        assertEquals(1, compileJobs(8, 8 * gib, true, 0));
        assertEquals(1, compileJobs(8, 8 * gib, false, 2));
    }

    @Test
    public void compileProgressCapsCountAndRoundsMinutesUp() {
        // Maps the resource ids to format strings, with a separate singular form for one minute.
        IntFunction<String> text = id -> id == R.string.setup_compile_done ? "done %d/%d"
                : id == R.string.setup_compile_progress ? "%d/%d" : id == R.string.setup_minute_left ? " 1 min" : " %d min";
        // A total of 0 gives no progress text at all.
        assertNull(compileProgress("running", 1, 0, 0, 5, text));
        assertEquals("done 4/4", compileProgress("complete", 1, 0, 4, 500, text));
        // Inputs 3 and 2 against a total of 4 still show 4/4, and -1 seconds adds no time suffix.
        assertEquals("4/4", compileProgress("running", 3, 2, 4, -1, text));
        assertEquals("1/4 1 min", compileProgress("running", 1, 0, 4, 60, text));
        // 61 seconds rounds up to 2 minutes, while exactly 60 gives 1.
        assertEquals("1/4 2 min", compileProgress("running", 1, 0, 4, 61, text));
    }

    @Test
    public void recoveryRestartsActiveJobsAndReadableCompleteOnesWithoutOtherOwner() {
        for (String state : new String[]{"running", "importing", "preparing", "activating", "paused"}) {
            // Every active state restarts when all three flags are false and never when all are
            // true.
            assertTrue(shouldStart(state, false, false, false));
            assertFalse(shouldStart(state, true, true, true));
        }
        // A complete job restarts only with the flags false, true, true; failed and null states
        // never restart.
        assertTrue(shouldStart("complete", false, true, true));
        assertFalse(shouldStart("complete", false, false, true));
        assertFalse(shouldStart("complete", false, true, false));
        assertFalse(shouldStart("failed", false, true, true));
        assertFalse(shouldStart(null, false, false, false));
    }

    @Test
    public void cleanupRemovesOnlyUnreferencedFreeJobsAndNothingWhenARecordIsUnreadable() throws Exception {
        File root = Files.createTempDirectory("setup").toFile();
        // Job folders have 32-character names; notes has another length and is expected to survive
        // every clean.
        File kept = write(root, "jobs/" + "a".repeat(32) + "/host.json", "{}").getParentFile();
        File held = write(root, "jobs/" + "b".repeat(32) + "/host.json", "{}").getParentFile();
        // The five bytes of this host.json are the 5 bytes the report counts when the job is
        // removed.
        File old = write(root, "jobs/" + "c".repeat(32) + "/host.json", "12345").getParentFile();
        File other = write(root, "jobs/notes/host.json", "{}").getParentFile();
        // current.json names kept, so kept counts as referenced.
        write(root, "current.json", "{\"job\":\"" + kept.getName() + "\"}");
        // big.json is one byte over 1 MiB; while it exists, clean reports skipped and old stays.
        File big = write(root, "big.json", " ".repeat(1024 * 1024 + 1));
        assertNotNull(SetupJobCleanup.clean(root).skipped);
        assertTrue(old.exists());
        assertTrue(big.delete());
        try (SetupJobCleanup.Hold hold = SetupJobCleanup.hold(held)) {
            // While one hold on a folder is open, a second hold on it returns null.
            assertNull(SetupJobCleanup.hold(held));
            SetupJobCleanup.Report report = SetupJobCleanup.clean(root);
            assertEquals(List.of(old.getName()), report.removed);
            // The held folder is reported as running and is not removed.
            assertEquals(List.of(held.getName()), report.running);
            assertEquals(5, report.bytes);
        }
        assertFalse(old.exists());
        assertTrue(kept.exists() && held.exists() && other.exists());
    }

    @Test
    public void installedTreeMatchesArchiveOnlyByteForByte() throws Exception {
        File root = Files.createTempDirectory("tree").toFile();
        String[] archive = {"a.txt", "alpha", "d/b.txt", "beta"};
        File a = write(root, "a.txt", "alpha");
        write(root, "d/b.txt", "beta");
        Files.write(new File(root, "complete").toPath(), new byte[]{1});
        assertTrue(ResourceVerifier.complete(root));
        assertTrue(matches(root, true, archive));
        // A false marker argument fails even though every file matches.
        assertFalse(matches(root, false, archive));
        // An extra file, even an empty one, breaks the match, and so does the empty folder e.
        File extra = write(root, "d/c.txt", "");
        assertFalse(matches(root, true, archive));
        assertTrue(extra.delete() && new File(root, "e").mkdir());
        assertFalse(matches(root, true, archive));
        assertTrue(new File(root, "e").delete());
        // Each of these differs from the archive's "alpha": one changed byte, one byte short, one
        // byte long.
        for (String changed : new String[]{"alphb", "alph", "alpha!"}) {
            write(root, "a.txt", changed);
            assertFalse(matches(root, true, archive));
        }
        assertTrue(a.delete());
        assertFalse(matches(root, true, archive));
        // An entry path with .. and one that repeats d/b.txt through a double slash both throw
        // instead of returning false.
        assertThrows(IOException.class, () -> matches(root, true, "d/../a.txt", "alpha"));
        assertThrows(IOException.class, () -> matches(root, true, "d/b.txt", "beta", "d//b.txt", "beta"));
        Files.write(new File(root, "complete").toPath(), new byte[]{2});
        assertFalse(ResourceVerifier.complete(root));
    }
}
