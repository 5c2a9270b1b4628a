/*
 * Robolectric tests of NsmbuActivity, the game screen. They cover the crash-report offer, which
 * native library starts with which arguments, rumble, system bars, display refresh rate and the
 * GPU driver picker. await polls a condition while running the main looper, so work finished on
 * background threads can post its results. dialog, title and message all read the most recent
 * AlertDialog in the process. Some tests change process-wide state (SDLActivity's fullscreen flag,
 * the SystemExitReports flag, the default uncaught-exception handler, the SecurityManager) and
 * reset it or restore it themselves.
 */
package org.evvavo.nsmbu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits up to 250 rounds of 20 ms sleep plus a main-looper idle, about 5 s. It then asserts
     * the condition, so a timeout fails the test instead of returning quietly.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        // String.valueOf turns an absent title into "null", so equals comparisons in await loops
        // don't throw before the dialog has a title.
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static NsmbuActivity start() {
        // setup() drives the activity through create, start, resume and visible, the way a normal
        // launch would.
        return Robolectric.buildActivity(NsmbuActivity.class).setup().get();
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // Returns the written File so callers can chain setLastModified on it.
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    public void crashReportIsOfferedOnceAndSharedWithTheNearbySystemExit() throws Exception {
        // Clears the static recorded flag, so state left by an earlier test in the same process
        // cannot change how this exit is handled.
        ReflectionHelpers.setStaticField(SystemExitReports.class, "recorded", false);
        // A fixed exit time t. The app's own crash log below is stamped one minute later (t + 60
        // 000 ms), and this test expects an exit that close to be joined to it as nearby.
        long t = 1_700_000_000_000L;
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                        .setPid(77).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setImportance(100)
                        .setTimestamp(t).build());
        File logs = new File(AndroidUserDirectories.config(app.getExternalFilesDir(null)), "logs");
        write(new File(logs, "crash-1.log"), "boom").setLastModified(t + 60_000);
        NsmbuActivity activity = start();
        await(() -> title().equals(app.getString(R.string.crash_title)));
        // The system exit is saved as crash-system-<timestamp>-<pid>.log, here
        // crash-system-1700000000000-77.log.
        assertTrue(new File(logs, "crash-system-" + t + "-77.log").isFile());
        AlertDialog offer = dialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, and the shared file's URI sits in that inner
        // intent's EXTRA_STREAM.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        String shared;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            shared = new String(Bytes.read(in), StandardCharsets.UTF_8);
        }
        // Expected shape: the app log first, then a "--- Nearby" section carrying the exit's
        // reason. The text is passed as the assertion message so a failure shows what was shared.
        assertTrue(shared, shared.startsWith("boom\n--- Nearby") && shared.contains("Reason: native crash"));
        boolean[] next = {false};
        // Offering again must still run the continuation. The latest dialog staying the same
        // object shows no second offer was shown.
        CrashReports.offer(activity, () -> next[0] = true);
        await(() -> next[0]);
        assertSame(offer, dialog());
    }

    @Test
    public void playLoadsTheActivatedGameBeforeTheApkLibraryAndSaysWhenNeitherIsThere() throws Exception {
        // An empty temporary folder posing as the APK's native library folder, so at first neither
        // library exists.
        File libraries = Files.createTempDirectory("lib").toFile();
        app.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        start();
        // With no library at all, the message says (in Spanish) that the game is not ready.
        assertTrue(message(), message().contains("no está preparado"));
        write(new File(libraries, "libmain.so"), "");
        NsmbuActivity apk = start();
        assertFalse(message().contains("no está preparado"));
        // A libmain.so in the native library folder is used as-is, with no arguments.
        assertEquals(new File(libraries, "libmain.so").getPath(), apk.getMainSharedObject());
        assertEquals(0, apk.getArguments().length);
        File library = write(new File(app.getFilesDir(), "setup/jobs/1/libgame.so"), "");
        // Once an on-device game library is activated it wins over libmain.so, and its game folder
        // is passed as "--game <folder>".
        AndroidGame.activate(app, library, new File(library.getParentFile(), "game"));
        NsmbuActivity game = start();
        assertEquals(library.getAbsolutePath(), game.getMainSharedObject());
        assertArrayEquals(new String[]{"--game", library.getParent() + "/game"}, game.getArguments());
    }

    @Test
    public void rumbleVibratesOnlyWhileResumedWithAStrength() {
        ActivityController<NsmbuActivity> controller = Robolectric.buildActivity(NsmbuActivity.class).setup();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        // Strength 0x8000 starts vibration and 0 stops it.
        NsmbuActivity.phoneRumble(0x8000);
        assertTrue(vibrator.isVibrating());
        NsmbuActivity.phoneRumble(0);
        assertFalse(vibrator.isVibrating());
        NsmbuActivity.phoneRumble(0x8000);
        // Pausing stops an ongoing rumble, and rumble calls made while paused are ignored.
        controller.pause();
        assertFalse(vibrator.isVibrating());
        NsmbuActivity.phoneRumble(0x8000);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void fullscreenHidesTheSystemBarsAndWindowedShowsThem() {
        // A static flag read by the activity, so it must be set before start. It is left false at
        // the end of the test.
        SDLActivity.mFullscreenModeActive = true;
        NsmbuActivity activity = start();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // getRequestedVisibleTypes is not public API, hence reflection. All system-bar bits
        // cleared means the bars were asked to hide.
        int requested = ReflectionHelpers.callInstanceMethod(bars, "getRequestedVisibleTypes");
        assertEquals(0, requested & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        SDLActivity.mFullscreenModeActive = false;
        // A focus change applies the mode again, now windowed, so every system-bar bit is
        // requested visible.
        activity.onWindowFocusChanged(true);
        requested = ReflectionHelpers.callInstanceMethod(bars, "getRequestedVisibleTypes");
        assertEquals(WindowInsets.Type.systemBars(), requested & WindowInsets.Type.systemBars());
    }

    @Test
    public void refreshRateCountsModesOfTheCurrentSizeAndRequestsTheSlowestThatReaches() {
        NsmbuActivity activity = start();
        // Modes 11 to 13 share the current physical size and mode 14 is twice as large. So the
        // highest rate counted is 120, not 144.
        Display.Mode current = NsmbuActivity.displayOf(activity).getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(11, w, h, 60f),
                new Display.Mode(12, w, h, 90f), new Display.Mode(13, w, h, 120f), new Display.Mode(14, w * 2, h * 2, 144f));
        assertEquals(60f, NsmbuActivity.displayRefreshRate(), 0f);
        assertEquals(120f, NsmbuActivity.maxRefreshRate(), 0f);
        // Expected choices: 59.94 gets mode 11 (60 Hz) and 89.5 gets mode 12 (90 Hz), the slowest
        // same-size mode at or above the request. 144 gets mode 13, the fastest same-size mode. 0
        // gives mode id 0, no preference.
        float[] asked = {59.94f, 89.5f, 144f, 0f};
        int[] wanted = {11, 12, 13, 0};
        for (int i = 0; i < 4; i++) {
            NsmbuActivity.requestRefreshRate(asked[i]);
            assertEquals(wanted[i], activity.getWindow().getAttributes().preferredDisplayModeId);
        }
    }

    @Test
    public void pickedDriverIsCopiedAndHandedToTheNativeInstall() throws Exception {
        Device.install();
        Device.file("driver.zip", "driver");
        NsmbuActivity activity = start();
        // The argument decides whether cancelling the picker ends the app, as the next test shows.
        // Here it does not.
        activity.chooseGpuDriver(false);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Throwable[] ended = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The copy is handed over on another thread, so its error reaches the default handler.
        // Capturing it there lets the test wait for it, and the finally block restores the
        // previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> ended[0] = error);
        try {
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.document("driver.zip")));
            await(() -> ended[0] != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The installer is the game's native code, absent here: the copy reaches it and is deleted.
        assertTrue(ended[0] instanceof UnsatisfiedLinkError && ended[0].getMessage().contains("installGpuDriver"));
        // The temporary gpu-driver-* copy in the cache folder is gone even though installing
        // failed.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("gpu-driver-")).length);
    }

    @Test
    public void cancellingTheDriverPickerEndsTheAppOnlyAfterAFailure() {
        NsmbuActivity activity = start();
        activity.chooseGpuDriver(false);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        activity.chooseGpuDriver(true);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Allows every permission check but turns System.exit into a SecurityException, so the
        // exit can be observed without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        try {
            shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
            // Reaching this line means cancelling did not try to exit.
            fail();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so later code exits normally again.
            System.setSecurityManager(null);
        }
        // The activity is already finishing when the exit is attempted.
        assertTrue(activity.isFinishing());
    }
}
