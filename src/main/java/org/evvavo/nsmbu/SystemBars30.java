/*
 * Hides or shows the window's system bars through its insets controller; when immersive, a swipe
 * brings them back only transiently. Does nothing when the window has no controller.
 */
package org.evvavo.nsmbu;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

final class SystemBars30 {
    private SystemBars30() {}

    static void apply(Window window, boolean immersive) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) return;
        if (immersive) {
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            controller.show(WindowInsets.Type.systemBars());
        }
    }
}
