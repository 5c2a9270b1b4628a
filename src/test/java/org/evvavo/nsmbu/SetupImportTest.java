/*
 * Tests SetupImport under Robolectric against the Device provider: checkFolder's name checks,
 * prepare copying a chosen source into the job's input, and how selectKey and selectUpdate stage
 * or refuse choices depending on the job's state files. Each job is made by job(), which stores a
 * schema 1 source JSON through SetupStore.create, and prepare runs with the no-op Control NONE.
 * Failures are matched by substrings of the Spanish IOException messages.
 */
package org.evvavo.nsmbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupImportTest {
    /**
     * Ignores checkpoints and progress so prepare runs straight through.
     */
    private static final SetupImport.Control NONE = new SetupImport.Control() {
        public void checkpoint() {
        }

        public void progress(long done, long total, int files, int totalFiles) {
        }
    };
    private Application app;

    /** Lists every row twice. */
    public static class Twice extends Device {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
            // Each parent row is copied as strings; two passes make every child name appear twice,
            // which checkFolder must refuse.
            MatrixCursor rows = new MatrixCursor(columns);
            for (int n = 0; n < 2; n++)
                for (Cursor cursor = super.query(uri, columns, selection, arguments, order); cursor.moveToNext(); ) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < row.length; i++) row[i] = cursor.getString(i);
                    rows.addRow(row);
                }
            return rows;
        }
    }

    @Before
    public void setUp() throws Exception {
        Device.install();
        app = RuntimeEnvironment.getApplication();
    }

    private File job(String kind, String path) throws Exception {
        JSONObject source = new JSONObject().put("schema", 1).put("kind", kind);
        // Folder jobs carry a tree URI plus the document path; other kinds carry a single document
        // URI.
        return SetupStore.create(app, kind.equals("folder") ? source.put("uri", Device.tree(path).toString()).put("document", path)
                : source.put("uri", Device.document(path).toString()));
    }

    private static void fails(String message, ThrowingRunnable call) {
        // Only an IOException passes, and its message must contain the given substring.
        String thrown = assertThrows(IOException.class, call).getMessage();
        assertTrue(thrown, thrown.contains(message));
    }

    private static JSONObject read(File job, String name) throws Exception {
        return SetupStore.read(new File(job, name));
    }

    private static void key(File job, String role, Uri uri) throws Exception {
        // Reads the "<role>_uri" entry that selectKey and prepare keep in source.json.
        assertEquals(uri.toString(), read(job, "source.json").getString(role + "_uri"));
    }

    @Test
    public void unsafeOrRepeatedNamesAreRefusedInTheChosenFolderAndTheCopy() throws Exception {
        String unsafe = "inseguro o duplicado";
        Device.file("bad/a\\b", "x");
        fails(unsafe, () -> SetupImport.checkFolder(app, Device.tree("bad"), "bad"));
        Device.game("ok/Game");
        // A bad name outside the detected game folder does not block checkFolder, which returns
        // ok/Game.
        Device.file("ok/junk/a\\b", "x");
        assertEquals("ok/Game", SetupImport.checkFolder(app, Device.tree("ok"), "ok").document);
        Robolectric.setupContentProvider(Twice.class, "twice");
        // The same game listed through Twice has duplicate names and is refused.
        fails(unsafe, () -> SetupImport.checkFolder(app, DocumentsContract.buildTreeDocumentUri("twice", "ok/Game"), "ok/Game"));
        // Inside the game folder the bad name is refused by the copy that prepare makes.
        Device.file("ok/Game/content/a\\b", "x");
        File job = job("folder", "ok");
        fails(unsafe, () -> SetupImport.prepare(app, job, NONE));
    }

    @Test
    public void nestingDeeperThanSixtyFourLevelsIsRefused() throws Exception {
        Device.game("g");
        // 63 nested d folders under content still copy; one more level fails.
        Device.file("g/content/" + "d/".repeat(63) + "f", "x");
        File job = job("folder", "g");
        SetupImport.prepare(app, job, NONE);
        assertTrue(new File(job, "input/game/content/" + "d/".repeat(63) + "f").isFile());
        Device.file("g/content/" + "d/".repeat(64) + "f", "x");
        File deeper = job("folder", "g");
        fails("anidamiento excesivo", () -> SetupImport.prepare(app, deeper, NONE));
    }

    @Test
    public void resumedPrepareKeepsVerifiedCopiesAndCopiesChangedOnesAgain() throws Exception {
        Device.game("g");
        File job = job("folder", "g");
        SetupImport.prepare(app, job, NONE);
        File source = new File(Device.root, "g/code/red-pro2.rpx");
        long time = source.lastModified();
        // Rewrites the source with same-length text and restores its time, so its copy is expected
        // to keep its earlier bytes rather than "RPX G".
        Device.file("g/code/red-pro2.rpx", "RPX G").setLastModified(time);
        File meta = new File(job, "input/game/meta/meta.xml");
        // Editing the copy makes it differ from its source, so the second prepare copies meta.xml
        // again.
        Files.writeString(meta.toPath(), "<MENU/>");
        // Removing job.json lets prepare run a second time over the existing input.
        new File(job, "job.json").delete();
        SetupImport.prepare(app, job, NONE);
        assertEquals("rpx g", Files.readString(new File(job, "input/game/code/red-pro2.rpx").toPath()));
        assertEquals("<menu/>", Files.readString(meta.toPath()));
    }

    @Test
    public void keyChoiceAfterImportIsStagedOnlyWhenFailedOrPausedByHand() throws Exception {
        Device.file("disc.wud", "image");
        Device.file("keys.txt", SetupActivityTest.KEYS);
        Uri first = Device.document("a.key"), second = Device.document("b.key"), keys = Device.document("keys.txt");
        File job = job("image", "disc.wud");
        SetupImport.selectKey(job, "disc", first);
        key(job, "disc", first);
        // A copied input/disc.key is recorded by prepare as input.disc_key in job.json.
        new File(job, "input").mkdir();
        new File(job, "input/disc.key").createNewFile();
        SetupImport.prepare(app, job, NONE);
        assertEquals("input/disc.key", read(job, "job.json").getJSONObject("input").getString("disc_key"));
        // While host.json says running or paused and no manual-pause.json exists, a new key is
        // refused.
        for (String state : new String[]{"running", "paused"}) {
            SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", state));
            fails("Pausa la preparación", () -> SetupImport.selectKey(job, "disc", second));
        }
        SetupStore.write(new File(job, "manual-pause.json"), new JSONObject());
        // With manual-pause.json, the choice is staged in replace-disc-key.json and source.json
        // keeps the first URI until the next prepare applies it, drops the copied key and removes
        // the staged file.
        SetupImport.selectKey(job, "disc", second);
        assertEquals(second.toString(), read(job, "replace-disc-key.json").getString("uri"));
        key(job, "disc", first);
        SetupImport.prepare(app, job, NONE);
        key(job, "disc", second);
        assertFalse(read(job, "job.json").getJSONObject("input").has("disc_key"));
        assertFalse(new File(job, "replace-disc-key.json").exists());
        SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", "failed"));
        // A failed job also accepts a choice; the overload taking app stages
        // replace-common-key.json, and after prepare keys.txt backs both roles.
        SetupImport.selectKey(app, job, "common", keys);
        assertTrue(new File(job, "replace-common-key.json").isFile());
        SetupImport.prepare(app, job, NONE);
        key(job, "disc", keys);
        key(job, "common", keys);
    }

    @Test
    public void updateFolderIsRefusedOnceTheImageIsListedUnderAnotherOrCopied() throws Exception {
        Device.file("disc.wud", "image");
        Device.game("update");
        String refused = "antes de que la preparación copie";
        File job = job("image", "disc.wud");
        SetupImport.selectUpdate(job, Device.tree("update"), "update");
        // prepare copies the update tree to input/update and records that path in job.json.
        SetupImport.prepare(app, job, NONE);
        assertEquals("input/update", read(job, "job.json").getJSONObject("input").getString("update"));
        assertTrue(new File(job, "input/update/code/red-pro2.rpx").isFile());
        fails(refused, () -> SetupImport.selectUpdate(job, Device.tree("update"), "update"));
        // Without job.json the choice is accepted again, but the image's own document as update
        // tree is refused.
        new File(job, "job.json").delete();
        SetupImport.selectUpdate(job, Device.tree("update"), "update");
        fails(refused, () -> SetupImport.selectUpdate(job, Device.tree("disc.wud"), "disc.wud"));
    }
}
