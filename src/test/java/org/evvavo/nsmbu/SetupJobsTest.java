/*
 * Runs setup jobs end to end under Robolectric: a job is created in SetupStore, SetupService is
 * started directly or through the starts SetupActivity queues, and tests poll the job's JSON
 * files, notification 41 and the screen's two text lines. until advances both the main looper and
 * real time, because builds run off the main thread while UI updates and broadcasts need the
 * looper. Held parks the build thread on a semaphore so a run in progress can be inspected or
 * disturbed.
 */
package org.evvavo.nsmbu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stops after the build until released. */
    public static class Held extends SetupService {
        /**
         * Shared across tests and starting at zero permits; each test that holds a build releases
         * once after seeing a waiting thread, so no permit is left over.
         */
        static final Semaphore gate = new Semaphore(0);

        @Override
        protected void executeBuild(File job) throws Exception {
            // Blocks only after the real build step returns, leaving the job mid-run.
            super.executeBuild(job);
            gate.acquire();
        }
    }

    /**
     * A condition polled by until; it may throw while reading job files.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void device() throws Exception {
        Device.install();
        Device.game("g");
    }

    private File folder() throws Exception {
        // Each call makes a new current job for g; the job-removal test shows older jobs are
        // deleted.
        return SetupStore.create(app, new JSONObject().put("schema", 1).put("kind", "folder")
                .put("uri", Device.tree("g").toString()).put("document", "g"));
    }

    private static JSONObject read(File job, String name) throws Exception {
        return SetupStore.read(new File(job, name));
    }

    private static void until(Check check) throws Exception {
        // Each of up to 300 rounds runs a second of main-looper time and then sleeps 20 ms so
        // background threads advance, about six seconds in all before failing.
        for (int round = 0; round < 300; round++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
            if (check.ok()) return;
        }
        fail("timed out");
    }

    private static void await(File job, String state) throws Exception {
        // The state alone is not enough: run.json must also be gone, which interrupted() relies on
        // to mark a run as unfinished.
        until(() -> !new File(job, "run.json").exists() && state.equals(read(job, "host.json").getString("state")));
    }

    private Intent started() {
        // Robolectric only records started services, so the oldest queued start is taken, checked
        // to target SetupService and run by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetupService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ServiceController<SetupService> start(Intent intent) {
        // start makes a new controller with start id 1; send reuses it with id 2 for later
        // commands such as PAUSE or RESUME.
        return Robolectric.buildService(SetupService.class, intent).create().startCommand(0, 1);
    }

    private static void send(ServiceController<SetupService> service, Intent intent) {
        service.withIntent(intent).startCommand(0, 2);
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41);
    }

    private String notice() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static SetupActivity screen() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /** 0: status, 1: message. */
    private static String text(Activity screen, int line) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Depends on the layout: a container under android.R.id.content whose first child holds
        // the status and message TextViews in that order; idling first lets pending updates land.
        return ((TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(line)).getText().toString();
    }

    private static void pick(Activity screen, int button, Uri uri, int shown) throws Exception {
        // Clicks the button with that label, answers the picker it launched with RESULT_OK and the
        // URI, then waits for the message line to show the expected string.
        Device.click(screen, button);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        until(() -> text(screen, 1).equals(screen.getString(shown)));
    }

    private static void interrupted(File job, int count) throws Exception {
        // Writes a running host state with run.json still present and the given interruption
        // count, as left by a run that ended without finishing.
        SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", "running"));
        SetupStore.write(new File(job, "run.json"), new JSONObject());
        SetupStore.write(new File(job, "interruptions.json"), new JSONObject().put("count", count));
    }

    @Test
    public void folderStartedFromSetupScreenBuildsGameThatPlays() throws Exception {
        var screen = screen();
        pick(screen, R.string.setup_kind_folder, Device.tree("g"), R.string.setup_selected);
        Device.click(screen, R.string.setup_start);
        start(started());
        File job = SetupStore.current(app);
        await(job, "complete");
        var game = AndroidGame.selected(app);
        assertTrue(game.library.isFile());
        // The game used is the copied input/game inside the job, passed to NsmbuActivity as its
        // --game argument.
        assertEquals(new File(job, "input/game"), game.game);
        var activity = Robolectric.buildActivity(NsmbuActivity.class).create().get();
        assertArrayEquals(new String[]{"--game", game.game.getAbsolutePath()}, activity.getArguments());
        // The screen text ends with a period and the notification text does not.
        assertEquals("El juego está listo.", text(screen, 0));
        assertEquals("El juego está listo", notice());
        File toolchain = new File(app.getFilesDir(), "toolchain"), cc = new File(toolchain, "bin/cc"),
                marker = new File(toolchain, "complete");
        String original = Files.readString(cc.toPath());
        // A marker time still at 1000 after prepare shows an intact toolchain is left alone;
        // changing bin/cc makes prepare restore it and rewrite the marker.
        assertTrue(marker.setLastModified(1000));
        AndroidToolchain.prepare(app, () -> {});
        assertEquals(1000, marker.lastModified());
        Files.writeString(cc.toPath(), "changed");
        AndroidToolchain.prepare(app, () -> {});
        assertEquals(original, Files.readString(cc.toPath()));
        assertNotEquals(1000, marker.lastModified());
    }

    @Test
    public void pauseStopsRunningBuildAndResumeFinishesIt() throws Exception {
        File job = folder();
        var service = start(new Intent());
        send(service, new Intent(SetupService.PAUSE));
        await(job, "paused");
        assertEquals("manual", read(job, "host.json").getString("reason"));
        assertEquals("manual", read(job, "pause.json").getString("reason"));
        assertEquals("En pausa", notice());
        assertEquals("Continuar", notification().actions[0].title);
        send(service, new Intent(SetupService.RESUME));
        // RESUME removes manual-pause.json within the start command, before the run finishes;
        // pause.json is gone once complete.
        assertFalse(new File(job, "manual-pause.json").exists());
        await(job, "complete");
        assertFalse(new File(job, "pause.json").exists());
    }

    @Test
    public void heatThenLowBatteryPauseUntilContinueAnywayOnSetupScreen() throws Exception {
        File job = folder();
        var service = Robolectric.buildService(SetupService.class, new Intent()).create();
        // EXTRA_TEMPERATURE is in tenths of a degree, so 460 reads as 46.0 °C, and level 15 of
        // scale 100 is 15%; the broadcast is sent and the looper idled before the first start
        // command.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 460));
        ShadowLooper.idleMainLooper();
        service.startCommand(0, 1);
        assertEquals("heat", read(job, "pause.json").getString("reason"));
        assertEquals("heat", read(job, "host.json").getString("reason"));
        assertEquals("En pausa: el teléfono está caliente (batería 46.0 °C, estado térmico none)", notice());
        assertEquals("Continuar de todos modos", notification().actions[1].title);
        var screen = screen();
        // The screen shows n/a for both readings where the notification shows values.
        assertEquals("En pausa: el teléfono está caliente (batería n/a, estado térmico n/a)", text(screen, 0));
        Device.click(screen, R.string.setup_continue_anyway);
        Intent heat = started();
        assertEquals(SetupService.CONTINUE_HEAT, heat.getAction());
        // Continuing past heat writes HEAT_OVERRIDE, and low battery then becomes the pause reason
        // needing its own continue.
        send(service, heat);
        assertTrue(new File(job, SetupService.HEAT_OVERRIDE).isFile());
        assertEquals("battery", read(job, "pause.json").getString("reason"));
        assertEquals("En pausa: queda poca batería", text(screen, 0));
        Device.click(screen, R.string.setup_continue_anyway);
        Intent battery = started();
        assertEquals(SetupService.CONTINUE_BATTERY, battery.getAction());
        send(service, battery);
        assertTrue(new File(job, SetupService.BATTERY_OVERRIDE).isFile());
        await(job, "complete");
        assertFalse(new File(job, SetupService.HEAT_OVERRIDE).exists() || new File(job, SetupService.BATTERY_OVERRIDE).exists());
    }

    @Test
    public void runningBuildShowsStageAndProgressOnScreenAndInNotification() throws Exception {
        File job = folder();
        Robolectric.buildService(Held.class, new Intent()).create().startCommand(0, 1);
        // Waits until the build thread is blocked in Held.gate.
        until(Held.gate::hasQueuedThreads);
        assertEquals("running", read(job, "host.json").getString("state"));
        JSONObject progress = read(job, "import-progress.json");
        assertEquals(3, progress.getInt("complete"));
        assertEquals(3, progress.getInt("files"));
        var screen = screen();
        // The screen shows the stage plus the compile count with a time estimate, while the
        // notification shows only the stage.
        assertEquals("Terminando\nCompilando: 3 de 3, falta un minuto", text(screen, 0));
        assertEquals("Terminando", notice());
        // Rewriting host.json alone switches the screen to the copying line, since text() idles
        // the looper before reading.
        SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", "importing"));
        assertEquals("Copiando: 3 de 3 archivos", text(screen, 0));
        Held.gate.release();
        await(job, "complete");
        assertEquals("El juego está listo.", text(screen, 0));
    }

    @Test
    public void serviceStoppedDuringBuildLetsTheNextStartUseTheJob() throws Exception {
        File job = folder();
        var service = Robolectric.buildService(Held.class, new Intent()).create().startCommand(0, 1);
        until(Held.gate::hasQueuedThreads);
        // After the service is destroyed and the thread released, the loop waits until
        // SetupJobCleanup.hold succeeds, closing each hold at once so the next start can use the
        // job.
        service.destroy();
        Held.gate.release();
        until(() -> {
            SetupJobCleanup.Hold hold = SetupJobCleanup.hold(job);
            if (hold != null) hold.close();
            return hold != null;
        });
        start(new Intent());
        await(job, "complete");
    }

    @Test
    public void reopenedScreenRestartsEndedRunAndThirdInterruptionFailsUntilResume() throws Exception {
        File job = folder();
        // Opening the screen queues a start for the unfinished run, which becomes the third
        // interruption and fails the job.
        interrupted(job, 2);
        screen();
        var service = start(started());
        await(job, "failed");
        assertEquals(3, read(job, "interruptions.json").getInt("count"));
        assertTrue(read(job, "host.json").getString("error").contains("terminó la preparación 3 veces seguidas"));
        assertTrue(notice().startsWith("La preparación falló: java.io.IOException: El sistema terminó"));
        // RESUME after the same two interruptions completes the job and resets the count to 0.
        interrupted(job, 2);
        send(service, new Intent(SetupService.RESUME));
        await(job, "complete");
        assertEquals(0, read(job, "interruptions.json").getInt("count"));
    }

    @Test
    public void lostKeyFailsJobUntilChosenAgainOnSetupScreen() throws Exception {
        Device.file("disc.wud", "image");
        Device.file("common.key", "common");
        // disc.key is never created, so only the disc URI cannot be opened.
        File job = SetupStore.create(app, new JSONObject().put("schema", 1).put("kind", "image")
                .put("uri", Device.document("disc.wud").toString()).put("disc_uri", Device.document("disc.key").toString())
                .put("common_uri", Device.document("common.key").toString()));
        var service = start(new Intent());
        await(job, "failed");
        String missing = "Disc key: choose the key again. Access to the selected file was lost.";
        assertEquals(missing, read(job, "host.json").getString("error"));
        assertTrue(SetupKeyAccess.failed(job, "disc"));
        assertFalse(SetupKeyAccess.failed(job, "common"));
        var screen = screen();
        assertEquals("Falló: " + missing + "\nSe perdió el acceso a una clave: elígela de nuevo.", text(screen, 0));
        // Choosing the common key again only shows it ready; a new disc key restores access,
        // clears the disc failure and drops the hint line.
        pick(screen, R.string.setup_common_key, Device.document("common.key"), R.string.setup_common_key_ready);
        Device.file("disc2.key", "disc");
        Uri key = Device.document("disc2.key");
        pick(screen, R.string.setup_disc_key, key, R.string.setup_access_restored);
        assertFalse(SetupKeyAccess.failed(job, "disc"));
        assertEquals("Falló: " + missing, text(screen, 0));
        Device.click(screen, R.string.setup_resume);
        send(service, started());
        await(job, "complete");
        assertEquals(key.toString(), read(job, "source.json").getString("disc_uri"));
    }

    @Test
    public void appUpdateKeepsSetupScreenAndRebuildsGame() throws Exception {
        File job = folder();
        // A complete, manually paused job plus a game.json with version 0 and an old library makes
        // needsRebuild true.
        SetupStore.write(new File(job, "host.json"), new JSONObject().put("state", "complete"));
        SetupStore.write(new File(job, "manual-pause.json"), new JSONObject());
        SetupStore.write(new File(app.getFilesDir(), "setup/game.json"), new JSONObject().put("version", 0)
                .put("library", Device.file("old.so", "old").getPath()));
        assertTrue(AndroidGame.needsRebuild(app));
        var screen = screen();
        // The screen stays open and queues a start that marks the job as updating and, because of
        // manual-pause.json, paused.
        assertFalse(screen.isFinishing());
        var service = start(started());
        assertTrue(read(job, "host.json").getBoolean("updating"));
        assertEquals("Actualizando · En pausa", text(screen, 0));
        send(service, new Intent(SetupService.RESUME));
        await(job, "complete");
        assertFalse(AndroidGame.needsRebuild(app));
        assertTrue(AndroidGame.selected(app).library.getPath().startsWith(job.getPath()));
    }

    @Test
    public void newJobRemovesOldJobsButKeepsActiveGameJob() throws Exception {
        File first = folder(), game = folder();
        assertFalse(first.exists());
        // game.json now names a library inside game, so that job survives later creations while
        // previous is removed.
        SetupStore.write(new File(app.getFilesDir(), "setup/game.json"),
                new JSONObject().put("library", new File(game, "build/libmain.so").getPath()));
        File previous = folder(), current = folder();
        assertFalse(previous.exists());
        assertTrue(game.isDirectory() && current.equals(SetupStore.current(app)));
    }

    @Test
    public void lostKeyAccessMarksEveryRoleSharingTheDocumentButNotLegacyCopies() throws Exception {
        String uri = Device.document("keys.txt").toString();
        File job = SetupStore.create(app, new JSONObject().put("kind", "image").put("disc_uri", uri).put("common_uri", uri));
        JSONObject input = new JSONObject(), record = new JSONObject().put("input", input);
        assertThrows(SetupKeyAccess.Missing.class, () -> SetupKeyAccess.open(app, job, record, "disc"));
        // Losing a document marks every role that uses it.
        assertTrue(SetupKeyAccess.failed(job, "disc") && SetupKeyAccess.failed(job, "common"));
        Device.file("keys.txt", "keys");
        // Opening it once it exists again clears only the role that was opened.
        SetupKeyAccess.open(app, job, record, "disc").close();
        assertFalse(SetupKeyAccess.failed(job, "disc"));
        assertTrue(SetupKeyAccess.failed(job, "common"));
        new File(Device.root, "keys.txt").delete();
        SetupKeyAccess.clearFailure(job, "common");
        Files.createDirectories(new File(job, "input").toPath());
        // With a legacy copy in the record's input, common stays unmarked when the shared document
        // is lost again.
        Files.writeString(new File(job, "input/common.key").toPath(), "legacy");
        input.put("common_key", "input/common.key");
        assertThrows(SetupKeyAccess.Missing.class, () -> SetupKeyAccess.open(app, job, record, "disc"));
        assertTrue(SetupKeyAccess.failed(job, "disc"));
        assertFalse(SetupKeyAccess.failed(job, "common"));
        // A key path leaving input is refused with a plain IOException rather than reported as a
        // lost key.
        input.put("disc_key", "input/../disc.key");
        IOException refused = assertThrows(IOException.class, () -> SetupKeyAccess.open(app, job, record, "disc"));
        assertFalse(refused instanceof SetupKeyAccess.Missing);
    }
}
