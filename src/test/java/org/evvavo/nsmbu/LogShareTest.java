/*
 * Tests SetupActivity's share-log button and LogShare.prepare. The game's logs are written under
 * the external files folder at config/nsmbu/logs. Setup records are written under files/setup,
 * where current.json names the job whose state and checkpoint logs are shared. share taps the
 * button and waits either for a started chooser or for a toast.
 */
package org.evvavo.nsmbu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogShareTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a freshly set-up activity.
     */
    private final SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();

    private File write(File base, String path, String text) throws Exception {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private File log(String name, String text) throws Exception {
        return write(activity.getExternalFilesDir(null), "config/nsmbu/logs/" + name, text);
    }

    private Intent share() throws Exception {
        Device.click(activity, R.string.setup_share_log);
        // Polls up to 1000 times at 10 ms. It returns the first started activity, and returns null
        // once a toast appears or time runs out.
        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    @Test
    public void shareLogButtonOffersGameAndSetupLogsReadableThroughTheProvider() throws Exception {
        log("nsmbu.log", "game");
        log("nsmbu-previous.log", "previous");
        File setup = new File(activity.getFilesDir(), "setup");
        // current.json points at job "j", so that job's state.json and its checkpoint compile.log
        // are expected among the shared files.
        write(setup, "current.json", "{\"job\": \"j\"}");
        write(setup, "jobs/j/state.json", "{}");
        write(setup, "jobs/j/checkpoints/r/compile.log", "compile");
        Intent send = share().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<String> texts = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                texts.add(new String(in.readAllBytes()));
            }
        // Order checked: current game log, previous game log, job state, then checkpoint logs.
        assertEquals(List.of("game", "previous", "{}", "compile"), texts);
        // The same four URIs also go into ClipData, one item each.
        assertEquals(4, send.getClipData().getItemCount());
    }

    @Test
    public void shareLogButtonWithNoLogsSaysThereAreNone() throws Exception {
        assertNull(share());
        assertEquals(activity.getString(R.string.log_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameLogIsCutAtTheLimitWhileEmptyLogsAndAnUnreadableJobRecordAreSkipped() throws Exception {
        // An empty previous log and a current.json that does not parse ("{") must both be skipped,
        // leaving only the game log.
        log("nsmbu-previous.log", "");
        write(activity.getFilesDir(), "setup/current.json", "{");
        try (RandomAccessFile big = new RandomAccessFile(log("nsmbu.log", "start"), "rw")) {
            // Grown to 4096 bytes past the limit, so the shared copy must be exactly the limit
            // long.
            big.setLength(67174400L + 4096);
        }
        Intent send = LogShare.prepare(activity);
        assertEquals(1, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        File copy = new File(activity.getCacheDir(), "crash-share/nsmbu.log");
        assertEquals(67174400L, copy.length());
        // Removed so the large copy doesn't stay in the cache for later tests.
        copy.delete();
    }
}
