/*
 * Tests SetupActivity: when launching goes straight to the game, and how each picker choice is
 * recorded in the current setup job. launch creates the activity and resumes it only if it didn't
 * finish. played checks whether it handed off to NsmbuActivity. pick taps a button, answers the
 * picker with a Device URI and waits for the expected text. source reads the current job's
 * source.json, which has checks field by field.
 */
package org.evvavo.nsmbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * A keys file with both keys in different formats, "disc = " and "common: 0x", each followed
     * by 32 hex digits.
     */
    static final String KEYS = "disc = " + "a0".repeat(16) + "\ncommon: 0x" + "F1".repeat(16);
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Device.install();
        app = RuntimeEnvironment.getApplication();
        // The "setup" preferences hold the show_setup flag that the tests set and check.
        prefs = app.getSharedPreferences("setup", 0);
    }

    private Activity launch() {
        return launch(new Intent());
    }

    /** As on a device, an activity that finishes in onCreate is not resumed. */
    private Activity launch(Intent intent) {
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class, intent).create();
        return controller.get().isFinishing() ? controller.get() : controller.start().resume().visible().get();
    }

    /**
     * For a game launch the activity must be finishing and have started NsmbuActivity. Otherwise
     * it must still be running and have started nothing.
     */
    private void played(Activity activity, boolean game) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(game, activity.isFinishing());
        assertEquals(game ? NsmbuActivity.class.getName() : null, next == null ? null : next.getComponent().getClassName());
    }

    private File make(String path) throws Exception {
        // Empty files under the PC game folder, enough for the presence checks made at launch.
        File file = new File(PcGameFolder.root(app), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** Picks uri with the button, then waits for the message: a string id or the start of a text. */
    private Intent pick(Activity activity, int label, Uri uri, Object message) throws Exception {
        // An Integer is a string resource id; anything else is taken as the start of the expected
        // text.
        String shown = message instanceof Integer ? app.getString((Integer) message) : (String) message;
        Device.click(activity, label);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits up to 200 rounds of 20 ms until no worker thread named setup-choice remains and
        // the text is on screen.
        for (int i = 0; i < 200 && (busy() || !shows(activity.getWindow().getDecorView(), shown)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shown, shows(activity.getWindow().getDecorView(), shown));
        return started;
    }

    private static boolean busy() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("setup-choice"));
    }

    private static boolean shows(View view, String text) {
        // Matches by prefix, so a message can be checked by its opening words alone.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private JSONObject source() throws Exception {
        return SetupStore.read(new File(SetupStore.current(app), "source.json"));
    }

    private void has(String key, Object value) throws Exception {
        // Compares string forms, so a Uri is checked against the stored text of that URI.
        assertEquals(value.toString(), source().getString(key));
    }

    @Test
    public void launcherOpensReadyGameElseShowsSetup() throws Exception {
        // Without a game the setup screen stays. Once code/red-pro2.rpx exists, launching goes to
        // the game.
        played(launch(), false);
        make("code/red-pro2.rpx");
        played(launch(), true);
    }

    @Test
    public void onDeviceGameOpensUnlessRebuildNeededOrLibraryGone() throws Exception {
        File library = Device.file("libgame.so", "so");
        // The on-device game folder here is the provider's root.
        AndroidGame.activate(app, library, Device.root);
        played(launch(), true);
        File record = new File(app.getFilesDir(), "setup/game.json");
        // Setting the record's version to 0 must send the launch to setup instead of the game.
        SetupStore.write(record, SetupStore.read(record).put("version", 0));
        played(launch(), false);
        AndroidGame.activate(app, library, Device.root);
        library.delete();
        // An activated game whose library file has been deleted also stays on setup.
        played(launch(), false);
    }

    @Test
    public void gameGoesBackToSetupUntilPlayIsTapped() throws Exception {
        make("code/red-pro2.rpx");
        ActivityController<NsmbuActivity> controller = Robolectric.buildActivity(NsmbuActivity.class).create();
        NsmbuActivity game = controller.get();
        // openInstaller must set show_setup, finish the game and start SetupActivity with the
        // SHOW_SETUP extra.
        NsmbuActivity.openInstaller();
        assertTrue(prefs.getBoolean("show_setup", false));
        assertTrue(game.isFinishing());
        Intent back = shadowOf(game).getNextStartedActivity();
        // Destroyed first so the game and the setup screen are not alive together.
        controller.destroy();
        assertEquals(SetupActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("org.evvavo.nsmbu.SHOW_SETUP", false));
        played(launch(back), false);
        prefs.edit().clear().commit();
        // The extra alone, with the preference cleared, keeps setup open, and so does the
        // preference alone below.
        played(launch(new Intent().putExtra("org.evvavo.nsmbu.SHOW_SETUP", true)), false);
        prefs.edit().putBoolean("show_setup", true).commit();
        Activity setup = launch();
        played(setup, false);
        // Play clears show_setup and starts the game.
        Device.click(setup, R.string.setup_play);
        ShadowLooper.idleMainLooper();
        played(setup, true);
        assertFalse(prefs.contains("show_setup"));
    }

    @Test
    public void pcRouteCopiesChosenGameIntoGameFolder() throws Exception {
        Device.game("pc/Game");
        // A leftover file in the game folder that must be gone after the copy.
        File stale = make("old.txt");
        Activity activity = launch();
        // The parent folder "pc" is picked; the game below it in pc/Game is what gets copied.
        pick(activity, R.string.setup_pc_route, Device.tree("pc"), R.string.setup_pc_ready);
        assertTrue(PcGameFolder.ready(app));
        assertEquals("level pc/Game", Files.readString(new File(PcGameFolder.root(app), "content/level.szs").toPath()));
        assertFalse(stale.exists());
    }

    @Test
    public void pcRouteRefusesFolderThatIsNotTheGame() throws Exception {
        Device.game("pc/Game");
        Activity activity = launch();
        // Picking the game's meta subfolder is refused with a message, and neither the game folder
        // nor the source record is written.
        pick(activity, R.string.setup_pc_route, Device.tree("pc/Game/meta"), "Esta es la carpeta meta del juego.");
        assertFalse(PcGameFolder.root(app).exists());
        assertFalse(new File(app.getExternalFilesDir(null), "pc-game-source.json").exists());
    }

    @Test
    public void choosingInputMakesJobWithItsSource() throws Exception {
        Device.game("pc/Game");
        Device.file("other/notes.txt", "x");
        Activity activity = launch();
        // A folder without the game is refused and no job is created.
        pick(activity, R.string.setup_kind_folder, Device.tree("other"), "Esta carpeta no contiene el juego.");
        assertNull(SetupStore.current(app));
        Intent picker = pick(activity, R.string.setup_kind_folder, Device.tree("pc"), R.string.setup_selected);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(Uri.parse(SetupPicker.DOWNLOAD_URI), picker.getParcelableExtra(SetupPicker.EXTRA_INITIAL_URI));
        assertTrue(picker.getBooleanExtra(SetupPicker.EXTRA_SHOW_ADVANCED, false));
        assertTrue(picker.getBooleanExtra(SetupPicker.EXTRA_SHOW_ADVANCED_LEGACY, false));
        has("kind", "folder");
        has("uri", Device.tree("pc"));
        has("document", "pc");
        int[] labels = {R.string.setup_kind_image, R.string.setup_kind_wua};
        for (int i = 0; i < 2; i++) {
            File before = SetupStore.current(app);
            // Disc image and archive both open a single-document picker for any type. Each pick
            // makes a new current job, and the archive button's choice is recorded as kind
            // "archive".
            picker = pick(activity, labels[i], Device.document("disc.wud"), R.string.setup_selected);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            assertEquals("*/*", picker.getType());
            assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
            assertNotEquals(before, SetupStore.current(app));
            has("kind", i == 0 ? "image" : "archive");
            has("uri", Device.document("disc.wud"));
        }
    }

    @Test
    public void keysAndUpdateFolderAreChosenForImage() throws Exception {
        Device.file("disc.wud", "image");
        Device.file("keys.txt", KEYS);
        Device.file("common.key", "0123456789abcdef");
        Device.game("update");
        Activity activity = launch();
        Uri keys = Device.document("keys.txt"), common = Device.document("common.key");
        pick(activity, R.string.setup_kind_image, Device.document("disc.wud"), R.string.setup_selected);
        // A keys file holding both keys fills disc_uri and common_uri. Picking a separate common
        // key afterwards replaces only common_uri.
        pick(activity, R.string.setup_disc_key, keys, R.string.setup_disc_key_ready);
        has("disc_uri", keys);
        has("common_uri", keys);
        pick(activity, R.string.setup_common_key, common, R.string.setup_common_key_ready);
        has("disc_uri", keys);
        has("common_uri", common);
        pick(activity, R.string.setup_update, Device.tree("update"), R.string.setup_update_ready);
        has("update_uri", Device.tree("update"));
        has("update_document", "update");
    }

    @Test
    public void keyWithoutImageInputIsRefused() throws Exception {
        Device.file("keys.txt", KEYS);
        Device.game("pc");
        Activity activity = launch();
        // With no input yet, picking a key asks for an input first. After a folder input is
        // chosen, key and update picks are refused and source.json stays unchanged.
        pick(activity, R.string.setup_disc_key, Device.document("keys.txt"), R.string.setup_err_choose);
        pick(activity, R.string.setup_kind_folder, Device.tree("pc"), R.string.setup_selected);
        String before = source().toString();
        pick(activity, R.string.setup_disc_key, Device.document("keys.txt"), "Las claves solo hacen falta");
        pick(activity, R.string.setup_update, Device.tree("pc"), "La carpeta de actualización solo se usa");
        assertEquals(before, source().toString());
    }
}
