/*
 * Drives TouchControls under Robolectric, with its native methods replaced by the Native shadow,
 * which records each call as a string and keeps a bit-mask state. Before each test, open resets
 * that static state to 3 and builds the Game activity. It then takes the pad as the first child of
 * the layout and computes test points as fractions of the pad size. touch builds and dispatches a
 * MotionEvent and returns whether the pad took it. Most tests then compare last(), the latest pad
 * call, or watch the call count to show that no call was sent.
 */
package org.evvavo.nsmbu;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.evvavo.nsmbu.TouchControls", shadows = TouchControlsTest.Native.class)
public class TouchControlsTest {
    public static class Game extends NsmbuActivity {
        /**
         * Left empty so the activity starts without loading native libraries.
         */
        @Override
        public void loadLibraries() {
        }

        /**
         * Exposes the activity's mLayout, whose first child is the pad and whose last child is
         * checked for the hint.
         */
        ViewGroup layout() {
            return mLayout;
        }
    }

    @Implements(TouchControls.class)
    public static class Native extends ShadowView {
        static List<String> calls = new ArrayList<>();
        static int state;

        @Implementation
        protected static int nativeTouchState() {
            return state;
        }

        @Implementation
        protected static void nativeRevealButtons() {
            calls.add("reveal");
            // reveal sets bit 1 and show sets or clears bit 2; open starts with both set (3), and
            // one test also sets 4.
            state |= 1;
        }

        @Implementation
        protected static void nativeShowControls(boolean show) {
            calls.add("show " + show);
            state = show ? state | 2 : state & ~2;
        }

        @Implementation
        protected static void nativeSetPad(int buttons, int faces, float lx, float ly, float rx, float ry, float lt, float rt) {
            // Records buttons, faces, left stick x and y to two decimals, and both triggers
            // rounded to whole numbers; rx and ry are left out.
            calls.add(String.format("%d %d %.2f %.2f %.0f %.0f", buttons, faces, lx, ly, lt, rt));
        }
    }

    private Game game;
    private TouchControls pad;
    private SharedPreferences prefs;
    /**
     * w and h are the pad's laid-out size, and m is the smaller of the two.
     */
    private float w, h, m;
    private float[] a, plus, toggle;
    private int tool = TOOL_TYPE_FINGER;

    @Before
    public void open() {
        Native.calls.clear();
        Native.state = 3;
        game = Robolectric.buildActivity(Game.class).setup().get();
        pad = (TouchControls) game.layout().getChildAt(0);
        prefs = game.getSharedPreferences("controls", 0);
        w = pad.getWidth();
        h = pad.getHeight();
        m = Math.min(w, h);
        a = p(.935f, .6f);
        plus = p(.58f, .92f);
        // The toggle sits at fixed multiples of m from the top-left, unlike a and plus, which
        // scale with width and height.
        toggle = new float[]{.06f * m, .165f * m};
    }

    private float[] p(float x, float y) {
        return new float[]{x * w, y * h};
    }

    /** A touch event with one pointer per point, ids from 0. */
    private boolean touch(int action, float[]... points) {
        // Pointer ids run from 0 in point order, and every pointer uses the current tool type.
        PointerProperties[] properties = new PointerProperties[points.length];
        PointerCoords[] coords = new PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            (properties[i] = new PointerProperties()).id = i;
            properties[i].toolType = tool;
            (coords[i] = new PointerCoords()).x = points[i][0];
            coords[i].y = points[i][1];
        }
        return pad.dispatchTouchEvent(obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static int second(int action, int index) {
        // Puts the pointer index into the action's upper bits: ACTION_POINTER_DOWN (5) with index
        // 1 gives 5 | 1 << 8 = 261.
        return action | index << ACTION_POINTER_INDEX_SHIFT;
    }

    private String last() {
        // Throws IndexOutOfBoundsException when nothing has been recorded.
        return Native.calls.get(Native.calls.size() - 1);
    }

    private void idle(long millis) {
        // Advances the main looper's clock, which runs delayed work such as the long-press
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean hint() {
        View last = game.layout().getChildAt(game.layout().getChildCount() - 1);
        return last instanceof TextView && game.getString(R.string.controller_settings_hint).contentEquals(((TextView) last).getText());
    }

    @Test
    public void fingerOnAControlSendsThePadStateToTheGame() {
        assertTrue(touch(ACTION_DOWN, a));
        assertEquals("0 1 0.00 0.00 0 0", last());
        touch(ACTION_UP, a);
        assertEquals("0 0 0.00 0.00 0 0", last());
    }

    @Test
    public void padPacksHeldControlsSendsOnlyChangesAndDeclinesOtherTouches() {
        tool = TOOL_TYPE_STYLUS;
        // A stylus touch and a touch on empty space in the middle are both declined.
        assertFalse(touch(ACTION_DOWN, a));
        tool = TOOL_TYPE_FINGER;
        assertFalse(touch(ACTION_DOWN, p(.5f, .5f)));
        float[] zl = p(.19f, .15f);
        touch(ACTION_DOWN, a);
        touch(second(ACTION_POINTER_DOWN, 1), a, plus);
        // With a, plus and ZL held, the pad sends buttons 64, faces 1, and a left trigger of 1.
        touch(second(ACTION_POINTER_DOWN, 2), a, plus, zl);
        assertEquals("64 1 0.00 0.00 1 0", last());
        int sent = Native.calls.size();
        // A move with nothing changed sends no new call.
        touch(ACTION_MOVE, a, plus, zl);
        assertEquals(sent, Native.calls.size());
        // Index 0 (a) lifts, so faces drop to 0 while plus and ZL stay held.
        touch(second(ACTION_POINTER_UP, 0), a, plus, zl);
        assertEquals("64 0 0.00 0.00 1 0", last());
        touch(ACTION_CANCEL, a, plus, zl);
        assertEquals("0 0 0.00 0.00 0 0", last());
    }

    @Test
    public void stickDeflectionIsMeasuredInRadiiAndKeptInTheUnitCircle() {
        // The stick centre is at (.14w, .7h) with radius .13m; half a radius to the right reads
        // 0.50.
        float x = .14f * w, y = .7f * h, r = .13f * m;
        touch(ACTION_DOWN, new float[]{x + r / 2, y});
        assertEquals("0 0 0.50 0.00 0 0", last());
        float[] far = {x, y - 3 * r};
        // Three radii up is clamped to -1.00, so up is negative.
        touch(ACTION_MOVE, far);
        assertEquals("0 0 0.00 -1.00 0 0", last());
        touch(ACTION_UP, far);
        assertEquals("0 0 0.00 0.00 0 0", last());
    }

    @Test
    public void toggleTapHidesAndShowsTheControlsAndACancelledTapDoesNot() {
        touch(ACTION_DOWN, toggle);
        // A cancelled tap neither toggles the controls nor records a show call.
        touch(ACTION_CANCEL, toggle);
        assertFalse(Native.calls.toString().contains("show"));
        touch(ACTION_DOWN, toggle);
        touch(ACTION_UP, toggle);
        assertEquals("show false", last());
        assertFalse(prefs.getBoolean("touch_controls", true));
        // Hidden controls decline touches.
        assertFalse(touch(ACTION_DOWN, a));
        touch(ACTION_DOWN, toggle);
        touch(ACTION_UP, toggle);
        assertTrue(Native.calls.contains("show true"));
        assertTrue(prefs.getBoolean("touch_controls", false));
        touch(ACTION_DOWN, a);
        assertEquals("0 1 0.00 0.00 0 0", last());
    }

    @Test
    public void longPressOnToggleEditsTheLayoutWhichIsSavedAndReadBackByANewPad() {
        long press = ViewConfiguration.getLongPressTimeout();
        touch(ACTION_DOWN, toggle);
        // A second finger down during the press cancels the long press, so no Done button appears
        // and Device.click throws AssertionError.
        touch(second(ACTION_POINTER_DOWN, 1), toggle, p(.5f, .5f));
        touch(second(ACTION_POINTER_UP, 1), toggle, p(.5f, .5f));
        idle(press);
        assertThrows(AssertionError.class, () -> Device.click(game, R.string.touch_layout_done));
        touch(ACTION_CANCEL, toggle);
        touch(ACTION_DOWN, toggle);
        idle(press);
        touch(ACTION_UP, toggle);
        float[] moved = p(.625f, .75f);
        touch(ACTION_DOWN, a);
        touch(ACTION_MOVE, moved);
        touch(ACTION_UP, moved);
        Device.click(game, R.string.touch_layout_done);
        // The saved string carries the new centre of a as the fractions 0.625 and 0.75.
        assertEquals("1;4:0=0.625,0.75,0.055;", prefs.getString("touch_layout_v1", null));
        // Calling open again builds a fresh activity and pad, which must read the saved layout
        // back.
        open();
        assertFalse(touch(ACTION_DOWN, a));
        touch(ACTION_DOWN, moved);
        assertEquals("0 1 0.00 0.00 0 0", last());
    }

    @Test
    public void windowLosingFocusWhileEditingSavesTheLayoutAndTakesTheBarAway() {
        touch(ACTION_DOWN, toggle);
        idle(ViewConfiguration.getLongPressTimeout());
        touch(ACTION_UP, toggle);
        game.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        // Runs the work posted by the focus change before checking what was saved.
        idle(0);
        assertNotNull(prefs.getString("touch_layout_v1", null));
        touch(ACTION_DOWN, a);
        assertEquals("0 1 0.00 0.00 0 0", last());
        assertThrows(AssertionError.class, () -> Device.click(game, R.string.touch_layout_done));
    }

    @Test
    public void hiddenButtonsComeBackFromTheCornerAndTheSettingsOverlayTakesTouches() {
        Native.state = 2;
        // With bit 1 cleared (state 2), a touch in the top-left corner calls reveal. The rest of
        // that gesture, even over a, sends no pad call.
        assertTrue(touch(ACTION_DOWN, p(.05f, .05f)));
        assertEquals("reveal", Native.calls.get(0));
        int sent = Native.calls.size();
        assertTrue(touch(ACTION_MOVE, a));
        touch(ACTION_UP, a);
        assertEquals(sent, Native.calls.size());
        touch(ACTION_DOWN, a);
        assertEquals("0 1 0.00 0.00 0 0", last());
        Native.state |= 4;
        // Once bit 4 is set, the pad declines touches.
        assertFalse(touch(ACTION_DOWN, a));
    }

    @Test
    public void controllerHintIsShownOnceWhenAControllerConnects() {
        idle(200);
        assertFalse(hint());
        // Registers a gamepad with the shadowed InputManager, then calls onInputDeviceAdded
        // directly, because the shadow does not report the addition itself.
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build());
        pad.onInputDeviceAdded(7);
        idle(200);
        assertTrue(hint());
        assertTrue(prefs.getBoolean("settings_shortcut_hint_shown", false));
        open();
        // The preference saved on the first showing keeps a new activity from showing the hint
        // again.
        idle(200);
        assertFalse(hint());
    }
}
