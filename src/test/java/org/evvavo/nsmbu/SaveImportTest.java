/*
 * Tests ImportSaveActivity, which imports a save from a picked ZIP. Before each test, oldSave
 * installs the Device provider and writes old.dat into the save folder. importZip places s.zip in
 * the provider's folder, answers the activity's picker with it, waits for the activity to finish
 * and returns the toast. The tests check that the save is replaced, what backup is kept, which
 * process is stopped, and that bad archives leave the old save alone.
 */
package org.evvavo.nsmbu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveImportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File save;

    /** A ZIP of name/text pairs. */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String importZip(String... entries) throws Exception {
        Files.write(new File(Device.root, "s.zip").toPath(), zip(entries));
        // On setup the activity opens a picker. The result fed back names s.zip through the Device
        // provider, and the toast shown when it finishes reports the outcome.
        Activity activity = Robolectric.buildActivity(ImportSaveActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Device.document("s.zip")));
        GameActivityTest.await(activity::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    private String[] backups() {
        // Backups are folders beside the save folder whose names start with save-backup-.
        return save.getParentFile().list((dir, name) -> name.startsWith("save-backup-"));
    }

    @Before
    public void oldSave() throws Exception {
        Device.install();
        save = SaveFiles.saveDir(app);
        save.mkdirs();
        Files.write(new File(save, "old.dat").toPath(), "old".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void importReplacesTheSaveKeepsABackupAndStopsOnlyTheGameProcess() throws Exception {
        // Two processes of this package: the main one (pid 4242) and one named ":import" (pid
        // 4243).
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                new RunningAppProcessInfo(app.getPackageName(), 4242, null),
                new RunningAppProcessInfo(app.getPackageName() + ":import", 4243, null)));
        // Only entries under save/ land in the save folder, with that prefix removed, so
        // save/slot/1.dat becomes slot/1.dat and other.txt is dropped.
        String toast = importZip("save/slot/1.dat", "new", "other.txt", "x");
        assertEquals(1, backups().length);
        // The toast names the backup folder, which holds the old save.
        assertEquals(app.getString(R.string.save_imported, backups()[0]), toast);
        assertEquals("old", read(new File(save.getParentFile(), backups()[0] + "/old.dat")));
        assertEquals("new", read(new File(save, "slot/1.dat")));
        assertArrayEquals(new String[]{"slot"}, save.list());
        assertTrue(ShadowProcess.wasKilled(4242));
        assertFalse(ShadowProcess.wasKilled(4243));
        // The stopped pid is written first in expected-game-stop, followed by a line break.
        assertTrue(read(new File(app.getFilesDir(), "expected-game-stop")).startsWith("4242\n"));
    }

    @Test
    public void zipWithoutASaveOrThatFailsToExtractLeavesTheOldSave() throws Exception {
        // A ZIP with no save/ entry is refused as not a save.
        assertEquals(app.getString(R.string.save_not_a_save), importZip("data/1.dat", "new"));
        // save/a is a file, so save/a/b cannot be created below it and extraction fails. The
        // failure toast starts with the message formatted with empty detail.
        assertTrue(importZip("save/a", "file", "save/a/b", "under a file")
                .startsWith(app.getString(R.string.save_import_failed, "")));
        // In both cases the old save stays as it was and no backup is made.
        assertArrayEquals(new String[]{"old.dat"}, save.list());
        assertEquals(0, backups().length);
    }
}
