/*
 * Drives the device vibrator from a numeric rumble strength. The constructor resolves a vibrator
 * once and keeps null when none is usable, which makes every later call a no-op. setActive gates
 * output, and each update call plays a fresh 150 ms one-shot only while active, with a positive
 * strength and the haptic feedback setting not off. The methods are synchronized so the active and
 * playing flags change together.
 */
package org.evvavo.nsmbu;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

final class PhoneRumble {

    private final Context context;
    private final Vibrator vibrator;
    private boolean active;
    /**
     * Set only after a vibrate call succeeds, so stop cancels only when something was started.
     */
    private boolean playing;

    PhoneRumble(Context context) {
        this.context = context.getApplicationContext();
        Vibrator candidate;
        try {
            candidate = (Vibrator) this.context
                .getSystemService(Context.VIBRATOR_SERVICE);
        } catch (RuntimeException e) {
            candidate = null;
        }
        Vibrator usable = null;
        if (candidate != null) {
            try {
                // A service that reports no vibrator is dropped and leaves the field null.
                if (candidate.hasVibrator()) usable = candidate;
            } catch (RuntimeException ignored) {
                // The capability check failed; keep the service anyway.
                usable = candidate;
            }
        }
        vibrator = usable;
    }

    synchronized void setActive(boolean value) {
        active = value;
        // Turning off cancels at once instead of letting the current one-shot run out.
        if (!value) stop();
    }

    synchronized void update(int strength) {
        if (vibrator == null) return;
        try {
            if (!active || strength <= 0 || Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0) {
                stop();
                return;
            }
            // Strength is capped at 0xFFFF and scaled to 1..255; e.g. 32768 gives 32768*255/65535
            // ≈ 127.5, rounded to 128, while 1 gives 0.004, raised to 1.
            int amplitude = vibrator.hasAmplitudeControl()
                ? Math.max(1, Math.min(255, Math.round(
                    Math.min(strength, 0xFFFF) * 255f / 0xFFFF))) : VibrationEffect.DEFAULT_AMPLITUDE;
            VibrationEffect effect =
                VibrationEffect.createOneShot(150, amplitude);
            // On API 33 and later the effect goes through MediaRumble.play.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MediaRumble.play(vibrator, effect);
            } else {
                vibrator.vibrate(effect);
            }
            playing = true;
        } catch (RuntimeException e) {
            // Any runtime failure, from the settings lookup or the vibrate call, ends up as a
            // stop.
            stop();
        }
    }

    private void stop() {
        if (!playing || vibrator == null) return;
        playing = false;
        try {
            vibrator.cancel();
        } catch (RuntimeException ignored) {
        }
    }
}
