package org.evvavo.nsmbu;

import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Hace vibrar el dispositivo con el uso de medios del sistema.
 */
final class MediaRumble {
    /**
     * Built once and shared by every call; all vibration uses the media usage.
     */
    private static final VibrationAttributes ATTRIBUTES =
            new VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_MEDIA)
                    .build();

    private MediaRumble() {}

    static void play(Vibrator vibrator, VibrationEffect effect) {
        vibrator.vibrate(effect, ATTRIBUTES);
    }
}
