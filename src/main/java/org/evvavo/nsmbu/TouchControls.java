/*
 * Draws an on-screen gamepad (one stick, four face buttons, a d-pad, L/R, ZL/ZR, minus and plus)
 * plus a separate show/hide toggle, and turns touches on it into pad state sent to native code
 * through nativeSetPad. Touches that begin on empty space after the first finger is down are
 * recorded in owner with a null control and forwarded to SDL as native touches. A runnable
 * repeating every 100 ms polls native visibility bits, may show a one-time controller hint, and
 * redraws. A long press on the toggle starts an editing mode in which controls are dragged and
 * resized, stored in TouchLayout and saved to preferences. Listening for input devices keeps the
 * controller flag current, and that flag is reported to native code on every sync.
 */
package org.evvavo.nsmbu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.input.InputManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.libsdl.app.SDLActivity;

public class TouchControls extends View implements InputManager.InputDeviceListener {
	private static native void nativeRevealButtons();
	private static native void nativeShowControls(boolean show);
	private static native void nativeControllerConnected(boolean connected);
	/**
	 * Returns a bitmask, decoded in syncTouchState.
	 */
	private static native int nativeTouchState();
	/**
	 * Called only from update, with stick axes inside the unit circle and triggers that are either
	 * 0 or 1.
	 */
	private static native void nativeSetPad(int buttons, int faceMask, float lx, float ly, float rx, float ry,
			float lTrigger, float rTrigger);
	private static native void nativeDetachPad();

	/**
	 * Kinds decide how hit, update and drawControl treat a control; KIND_TOGGLE is used only by
	 * the toggle field.
	 */
	private static final int KIND_BUTTON = 0, KIND_STICK = 1, KIND_TRIGGER = 2, KIND_TOGGLE = 3, KIND_FACE = 4;
	private static final int FACE_A = 0, FACE_B = 1, FACE_X = 2, FACE_Y = 3;
	/**
	 * Codes of KIND_BUTTON controls are bit positions in the buttons mask built by update, so each
	 * must stay below 16 to survive the 0xffff mask and not collide with the face bits packed
	 * above it.
	 */
	private static final int DPAD_UP = 11, DPAD_DOWN = 12, DPAD_LEFT = 13, DPAD_RIGHT = 14;
	private static final int LEFT_SHOULDER = 9, RIGHT_SHOULDER = 10;
	private static final int BACK = 4, START = 6;

	/**
	 * fx and fy are default centres as fractions of width and height, and fr is a default radius
	 * as a fraction of the shorter side; cx, cy and r are the pixel values that place recomputes.
	 * sx and sy hold stick deflection inside the unit circle.
	 */
	private static final class Control {
		final int kind, code;
		final String label;
		final float fx, fy, fr;
		float cx, cy, r;
		boolean pressed;
		float sx, sy;

		Control(int kind, int code, String label, float fx, float fy, float fr) {
			this.kind = kind;
			this.code = code;
			this.label = label;
			this.fx = fx;
			this.fy = fy;
			this.fr = fr;
		}
	}

	private final List<Control> controls = new ArrayList<>();
	/**
	 * Holds the editing flag and a count of pointers still down.
	 */
	private final TouchLayout.EditSession editor = new TouchLayout.EditSession();
	private Control selected;
	/**
	 * -1 means no pointer is dragging the selected control.
	 */
	private int dragPointer = -1;
	/**
	 * Offset from the control's centre to the grab point, so a control doesn't jump under the
	 * finger when a drag starts.
	 */
	private float dragOffsetX, dragOffsetY;
	private LinearLayout editorBar;
	/**
	 * Kept out of controls, so it is never saved in the layout, sent to the pad or dragged in the
	 * editor.
	 */
	private final Control toggle;
	/**
	 * Maps a pointer id to the control it pressed; a null value marks a pointer forwarded to SDL,
	 * which is why indexOfKey is checked before get.
	 */
	private final SparseArray<Control> owner = new SparseArray<>();
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG),
			text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SharedPreferences prefs;
	private final InputManager inputs;
	private final TouchLayout layout;
	private boolean shown, buttonsVisible = true, toggleTo, longPressConsumed, revealGesture, settingsOpen, controller;
	/**
	 * -1 can never equal a packed mask, whose bits sit between 0 and 19, so setting it forces the
	 * next update to resend.
	 */
	private int lastButtons = -1, lastTouchDevice;
	private float lastLx, lastLy, lastRx, lastRy, lastLt, lastRt;
	private final Runnable editLongPress;
	private ControllerHintPolicy hintPolicy;
	private Runnable refresh;

	public TouchControls(Context context) {
		super(context);
		prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
		// Controls start shown when nothing is stored yet.
		shown = prefs.getBoolean("touch_controls", true);
		hintPolicy = new ControllerHintPolicy(prefs.getBoolean("settings_shortcut_hint_shown", false));
		inputs = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
		if (inputs != null) {
			inputs.registerInputDeviceListener(this, null);
			// Any one physical gamepad or joystick already attached sets controller.
			for (int deviceId : inputs.getInputDeviceIds())
				controller |= isController(InputDevice.getDevice(deviceId));
		}

		// Example on a 1920x1080 view: the stick centre is 0.14·1920 = 268.8, 0.7·1080 = 756, with
		// radius 0.13·1080 = 140.4.
		controls.add(new Control(KIND_STICK, 0, "", 0.140f, 0.700f, 0.130f));
		controls.add(new Control(KIND_FACE, FACE_A, "A", 0.935f, 0.600f, 0.055f));
		controls.add(new Control(KIND_FACE, FACE_B, "B", 0.860f, 0.700f, 0.055f));
		controls.add(new Control(KIND_FACE, FACE_X, "X", 0.860f, 0.500f, 0.055f));
		controls.add(new Control(KIND_FACE, FACE_Y, "Y", 0.785f, 0.600f, 0.055f));
		controls.add(new Control(KIND_BUTTON, DPAD_UP, "▲", 0.140f, 0.285f, 0.040f));
		controls.add(new Control(KIND_BUTTON, DPAD_DOWN, "▼", 0.140f, 0.435f, 0.040f));
		// Left and right sit 0.05625 on either side of the up/down column at 0.140.
		controls.add(new Control(KIND_BUTTON, DPAD_LEFT, "◀", 0.08375f, 0.360f, 0.040f));
		controls.add(new Control(KIND_BUTTON, DPAD_RIGHT, "▶", 0.19625f, 0.360f, 0.040f));
		controls.add(new Control(KIND_TRIGGER, 0, "ZL", 0.190f, 0.150f, 0.050f));
		controls.add(new Control(KIND_BUTTON, LEFT_SHOULDER, "L", 0.300f, 0.150f, 0.050f));
		controls.add(new Control(KIND_BUTTON, RIGHT_SHOULDER, "R", 0.700f, 0.150f, 0.050f));
		controls.add(new Control(KIND_TRIGGER, 1, "ZR", 0.810f, 0.150f, 0.050f));
		controls.add(new Control(KIND_BUTTON, BACK, "−", 0.420f, 0.920f, 0.040f));
		controls.add(new Control(KIND_BUTTON, START, "+", 0.580f, 0.920f, 0.040f));
		// Its position is set in onSizeChanged, so its fractional centre is left at 0.
		toggle = new Control(KIND_TOGGLE, 0, "🎮", 0, 0, 0.040f);
		// Enters editing only when the toggle is still held by the single pointer down and
		// settings are closed; longPressConsumed then stops the release from also flipping
		// visibility.
		editLongPress = () -> {
			if (toggle.pressed && owner.size() == 1 && !settingsOpen) {
				longPressConsumed = true;
				beginEditing();
			}
		};
		Set<String> defaults = new HashSet<>();
		// Keys come from kind and code, so every default control gives a distinct key.
		for (Control control : controls)
			defaults.add(key(control));
		layout = new TouchLayout(defaults);
		// An empty string is passed when no layout has been saved.
		layout.decode(prefs.getString("touch_layout_v1", ""));
		setContentDescription(context.getString(R.string.touch_layout_access));
		// The runnable re-posts itself, so it keeps running until removeCallbacks(refresh) is
		// called.
		post(refresh = new Runnable() {
			@Override
			public void run() {
				syncTouchState();
				maybeShowHint();
				invalidate();
				postDelayed(this, 100);
			}
		});
		text.setTextAlign(Paint.Align.CENTER);
		text.setFakeBoldText(true);
		edge.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Editing is closed first so the layout is saved and the bar removed before touch state is
		// cleared and the pad detached.
		endEditing();
		releaseInputs();
		removeCallbacks(editLongPress);
		removeCallbacks(refresh);
		if (inputs != null)
			inputs.unregisterInputDeviceListener(this);
		try {
			// The catch lets detaching finish when the native method can't be linked.
			nativeDetachPad();
		} catch (UnsatisfiedLinkError ignored) {
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (inputs != null)
			inputs.registerInputDeviceListener(this, null);
		// Removing before posting keeps the constructor's post and this one from starting two
		// refresh chains.
		removeCallbacks(refresh);
		post(refresh);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Pixel positions are about to change under any held pointers, so every press and owned
		// pointer is dropped first.
		releaseInputs();
		dragPointer = -1;
		float scale = Math.min(width, height);
		for (Control control : controls)
			place(control, width, height, scale);
		toggle.r = toggle.fr * scale;
		// Example with a shorter side of 1080: radius 43.2, centre x 64.8, centre y 43.2 + 135 =
		// 178.2.
		toggle.cx = 0.060f * scale;
		toggle.cy = toggle.r + 0.125f * scale;
		// Stroke width scales with the view but never drops below 2 pixels.
		edge.setStrokeWidth(Math.max(2f, scale * 0.004f));
	}

	private static String key(Control control) {
		// Example: the A button gives "4:0" and ZL gives "2:0".
		return control.kind + ":" + control.code;
	}

	/**
	 * Uses the saved placement when one exists; while editing, controls without one still go
	 * through TouchLayout.fit using their defaults, and the bar's bottom edge is passed so fitting
	 * can account for the bar.
	 */
	private void place(Control control, int width, int height, float scale) {
		TouchLayout.Placement saved = layout.get(key(control));
		if (saved != null || editor.editing()) {
			if (saved == null)
				saved = new TouchLayout.Placement(control.fx, control.fy, control.fr);
			int bottom = editor.editing() && editorBar != null ? editorBar.getBottom() : 0;
			TouchLayout.Placement fitted = TouchLayout.fit(saved, width, height, bottom);
			control.cx = fitted.x * width;
			control.cy = fitted.y * height;
			control.r = fitted.radius * scale;
			return;
		}
		control.cx = control.fx * width;
		control.cy = control.fy * height;
		control.r = control.fr * scale;
	}

	private void placeControls() {
		for (Control control : controls)
			place(control, getWidth(), getHeight(), Math.min(getWidth(), getHeight()));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Controls are drawn only while editing or active; the toggle only outside editing with
		// the buttons visible and settings closed.
		if (editor.editing() || active())
			for (Control control : controls)
				drawControl(canvas, control);
		if (!editor.editing() && buttonsVisible && !settingsOpen)
			drawControl(canvas, toggle);
	}

	private void drawControl(Canvas canvas, Control control) {
		// Highlights the control selected in the editor, any pressed control, and the toggle while
		// controls are active.
		boolean on = (editor.editing() && control == selected) || control.pressed || control.kind == KIND_TOGGLE && active();
		fill.setColor(on ? 0x90FFFFFF : 0x38FFFFFF);
		edge.setColor(0x80FFFFFF);
		canvas.drawCircle(control.cx, control.cy, control.r, fill);
		canvas.drawCircle(control.cx, control.cy, control.r, edge);
		if (control.kind == KIND_STICK) {
			fill.setColor(control.pressed ? 0xB0FFFFFF : 0x70FFFFFF);
			// The knob centre moves up to 0.6 of the radius and the knob's radius is 0.42, so at
			// full deflection it reaches 1.02 radii from the centre.
			canvas.drawCircle(control.cx + control.sx * control.r * 0.600f,
				control.cy + control.sy * control.r * 0.600f, control.r * 0.420f, fill);
		} else {
			text.setColor(0xE0FFFFFF);
			text.setTextSize(control.r * 0.90f);
			// Subtracting the mean of ascent and descent centres the glyphs vertically on cy.
			canvas.drawText(control.label, control.cx, control.cy - (text.descent() + text.ascent()) / 2f, text);
		}
	}

	/**
	 * The toggle is tested first and wins over any control it overlaps. Otherwise the control with
	 * the smallest squared distance relative to its own radius wins, within 1.3 radii, or 1.5 for
	 * the stick; a touch 60 px from a 55 px button scores (60/55)² ≈ 1.19, inside 1.69.
	 */
	private Control hit(float x, float y) {
		if (buttonsVisible && !settingsOpen && near(toggle, x, y, 1.3f))
			return toggle;
		if (!active())
			return null;
		Control best = null;
		float score = Float.MAX_VALUE;
		for (Control control : controls) {
			float limit = control.kind == KIND_STICK ? 1.5f : 1.3f;
			float dx = x - control.cx, dy = y - control.cy;
			float distance = (dx * dx + dy * dy) / (control.r * control.r);
			if (distance <= limit * limit && distance < score) {
				best = control;
				score = distance;
			}
		}
		return best;
	}

	private static boolean near(Control control, float x, float y, float scale) {
		float dx = x - control.cx, dy = y - control.cy;
		return dx * dx + dy * dy <= control.r * control.r * scale * scale;
	}

	/**
	 * Deflection is measured in radii and scaled back onto the unit circle when outside it: a
	 * touch 280 px right of a 140 px stick gives 2, which becomes 1.
	 */
	private static void moveStick(Control control, float x, float y) {
		float dx = (x - control.cx) / control.r, dy = (y - control.cy) / control.r;
		float magnitude = (float) Math.sqrt(dx * dx + dy * dy);
		if (magnitude > 1f) {
			dx /= magnitude;
			dy /= magnitude;
		}
		control.sx = dx;
		control.sy = dy;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Kept so releaseInputs and syncTouchState can cancel forwarded pointers later.
		lastTouchDevice = event.getDeviceId();
		if (editor.editing())
			return editTouch(event);
		// While the editor is discarding, only the pointer count is kept current and the rest of
		// the gesture is swallowed.
		if (editor.discarding()) {
			editor.pointers(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				? 0 : event.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0));
			return true;
		}
		// The count is the number of pointers still down after this event: 0 on a final up or
		// cancel, and one less than the pointer count on a pointer up.
		editor.pointers(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
			? 0 : event.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0));
		// Gestures begun by anything other than a finger are declined.
		if (action == MotionEvent.ACTION_DOWN && event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) {
			editor.pointers(0);
			return false;
		}
		syncTouchState();
		if (settingsOpen) {
			editor.pointers(0);
			return false;
		}
		// After a reveal, the rest of that gesture is swallowed so it can't press a control.
		if (revealGesture) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				revealGesture = false;
			return true;
		}
		// A touch in the top-left corner brings hidden buttons back.
		float revealSize = Math.min(getWidth(), getHeight()) * 0.24f;
		if (!buttonsVisible && action == MotionEvent.ACTION_DOWN && event.getX() < revealSize
				&& event.getY() < revealSize) {
			nativeRevealButtons();
			syncTouchState();
			revealGesture = true;
			invalidate();
			return true;
		}

		int changedIndex = event.getActionIndex();
		// Read before anything is pressed so a toggle press flips the state that held when it
		// started.
		boolean wasOn = active();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// A second finger cancels any pending long press on the toggle.
			if (action == MotionEvent.ACTION_POINTER_DOWN)
				removeCallbacks(editLongPress);
			int id = event.getPointerId(changedIndex);
			float x = event.getX(changedIndex), y = event.getY(changedIndex);
			Control target = hit(x, y);
			owner.put(id, target);
			// A first finger on empty space is not claimed; returning false lets the view ignore
			// the rest of that gesture, while later fingers on empty space are stored with null
			// and forwarded.
			if (target == null && action == MotionEvent.ACTION_DOWN) {
				owner.remove(id);
				editor.pointers(0);
				update();
				invalidate();
				return false;
			}
			if (target == null)
				forward(event, changedIndex, action);
			else if (target == toggle) {
				target.pressed = true;
				longPressConsumed = false;
				postDelayed(editLongPress, ViewConfiguration.getLongPressTimeout());
				toggleTo = !wasOn;
			} else {
				target.pressed = true;
				if (target.kind == KIND_STICK)
					moveStick(target, x, y);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			for (int index = 0; index < event.getPointerCount(); index++) {
				int id = event.getPointerId(index);
				if (owner.indexOfKey(id) < 0)
					continue;
				Control target = owner.get(id);
				if (target == null)
					forward(event, index, MotionEvent.ACTION_MOVE);
				else if (target.kind == KIND_STICK)
					moveStick(target, event.getX(index), event.getY(index));
				else if (target == toggle && !near(target, event.getX(index), event.getY(index), 1.3f))
					removeCallbacks(editLongPress);
			}
			update();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel releases every owned pointer; an up releases only the pointer that changed.
			boolean all = action == MotionEvent.ACTION_CANCEL;
			for (int index = 0; index < event.getPointerCount(); index++) {
				if (!all && index != changedIndex)
					continue;
				int id = event.getPointerId(index);
				if (owner.indexOfKey(id) < 0)
					continue;
				Control target = owner.get(id);
				owner.remove(id);
				if (target == null)
					forward(event, index, all ? MotionEvent.ACTION_CANCEL : action);
				else {
					target.pressed = false;
					if (target.kind == KIND_STICK)
						target.sx = target.sy = 0f;
					if (target == toggle) {
						removeCallbacks(editLongPress);
						// Visibility flips only on a real release that didn't already open the
						// editor.
						if (!all && !longPressConsumed)
							setShown(toggleTo);
					}
				}
			}
			update();
			invalidate();
			return true;
		default:
			return true;
		}
		// Reached only after a down or pointer down.
		update();
		invalidate();
		return true;
	}

	/**
	 * Cancels each forwarded pointer in SDL, forgets all pointer ownership, detaches the pad and
	 * forces the next update to resend.
	 */
	private void releaseInputs() {
		removeCallbacks(editLongPress);
		for (Control control : controls) {
			control.pressed = false;
			control.sx = control.sy = 0f;
		}
		toggle.pressed = false;
		for (int index = 0; index < owner.size(); index++)
			if (owner.valueAt(index) == null)
				try {
					SDLActivity.onNativeTouch(lastTouchDevice, owner.keyAt(index), MotionEvent.ACTION_CANCEL,
						0f, 0f, 0f);
				} catch (UnsatisfiedLinkError ignored) {
				}
		owner.clear();
		try {
			nativeDetachPad();
		} catch (UnsatisfiedLinkError ignored) {
		}
		lastButtons = -1;
	}

	private void beginEditing() {
		// The bar needs a RelativeLayout parent to be pinned to the top.
		if (!(getParent() instanceof RelativeLayout) || settingsOpen)
			return;
		editor.setEditing(true, this::releaseInputs);
		selected = null;
		dragPointer = -1;
		editorBar = new LinearLayout(getContext());
		editorBar.setOrientation(LinearLayout.VERTICAL);
		editorBar.setBackgroundColor(0xEE123340);
		// place reads the bar's bottom edge, so controls are re-placed whenever it moves or the
		// bar's width changes.
		editorBar.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			if (bottom != oldBottom || right != oldRight)
				placeControls();
		});
		TextView instructions = new TextView(getContext());
		instructions.setText(R.string.touch_layout_hint);
		instructions.setTextColor(0xFFFFFFFF);
		instructions.setGravity(Gravity.CENTER);
		editorBar.addView(instructions);
		LinearLayout actions = new LinearLayout(getContext());
		editorButton(actions, R.string.touch_layout_smaller, () -> resizeSelected(0.9f));
		editorButton(actions, R.string.touch_layout_larger, () -> resizeSelected(1.1f));
		editorButton(actions, R.string.touch_layout_reset, () -> {
			layout.reset();
			selected = null;
			saveLayout();
			placeControls();
		});
		editorButton(actions, R.string.touch_layout_done, this::endEditing);
		editorBar.addView(actions);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		((RelativeLayout) getParent()).addView(editorBar, params);
		// Placing again after the bar is laid out uses its real bottom; the immediate call runs
		// before layout.
		editorBar.post(this::placeControls);
		placeControls();
		announceForAccessibility(getContext().getString(R.string.touch_layout_hint));
	}

	private void editorButton(LinearLayout actions, int label, Runnable action) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(view -> action.run());
		// Buttons are at least 48 dp high and share the row in equal widths.
		button.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
		actions.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	private void endEditing() {
		if (!editor.editing())
			return;
		// Saved before editing is switched off, while selection is still current.
		saveLayout();
		editor.setEditing(false, this::releaseInputs);
		selected = null;
		dragPointer = -1;
		// Focus loss and detaching end editing while the parent is still dispatching to its
		// children, and removing one of them inside that loop crashes it, so the bar leaves after.
		if (editorBar != null && editorBar.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) editorBar.getParent();
			View bar = editorBar;
			post(() -> parent.removeView(bar));
		}
		editorBar = null;
		placeControls();
	}

	private void saveLayout() {
		prefs.edit().putString("touch_layout_v1", layout.encode()).apply();
	}

	/**
	 * Converts pixels to fractions of width, height and the shorter side before fitting. Example
	 * on 1920x1080: a 60.5 px radius becomes 60.5/1080 ≈ 0.056. Controls are re-placed only when
	 * layout.put returns true.
	 */
	private void moveSelected(float x, float y, float radius) {
		int width = getWidth(), height = getHeight();
		if (selected == null || width <= 0 || height <= 0)
			return;
		TouchLayout.Placement placement = new TouchLayout.Placement(
			x / width, y / height, radius / Math.min(width, height));
		int bottom = editorBar == null ? 0 : editorBar.getBottom();
		placement = TouchLayout.fit(placement, width, height, bottom);
		if (layout.put(key(selected), placement.x, placement.y, placement.radius))
			placeControls();
	}

	private void resizeSelected(float multiplier) {
		if (selected == null)
			return;
		// Keeps the centre and scales the radius by 0.9 or 1.1, then saves right away.
		moveSelected(selected.cx, selected.cy, selected.r * multiplier);
		saveLayout();
	}

	private boolean editTouch(MotionEvent event) {
		int action = event.getActionMasked();
		editor.pointers(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
			? 0 : event.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0));
		// Selects the nearest control within 1.3 radii, since 1.69 is 1.3 squared, and remembers
		// the pointer and grab offset.
		if (action == MotionEvent.ACTION_DOWN) {
			selected = null;
			float best = Float.MAX_VALUE;
			for (Control control : controls) {
				float dx = event.getX() - control.cx, dy = event.getY() - control.cy;
				float distance = (dx * dx + dy * dy) / (control.r * control.r);
				if (distance <= 1.69f && distance < best) {
					selected = control;
					best = distance;
				}
			}
			if (selected != null) {
				dragPointer = event.getPointerId(0);
				dragOffsetX = event.getX() - selected.cx;
				dragOffsetY = event.getY() - selected.cy;
			}
		} else if (action == MotionEvent.ACTION_MOVE && selected != null && dragPointer >= 0) {
			int index = event.findPointerIndex(dragPointer);
			if (index >= 0)
				moveSelected(event.getX(index) - dragOffsetX, event.getY(index) - dragOffsetY, selected.r);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == dragPointer) {
			dragPointer = -1;
			saveLayout();
		}
		invalidate();
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus ends editing and drops every press, since releases may never arrive.
		if (!hasFocus) {
			endEditing();
			releaseInputs();
			editor.pointers(0);
		}
	}

	private void forward(MotionEvent event, int index, int action) {
		// Dividing by size minus one maps the last pixel to 1: on a width of 1920, x = 1919 gives
		// 1.0. Coordinates are clamped to 0..1 and pressure capped at 1.
		float tx = getWidth() > 1 ? event.getX(index) / (getWidth() - 1) : 0.5f;
		float ty = getHeight() > 1 ? event.getY(index) / (getHeight() - 1) : 0.5f;
		float pressure = Math.min(event.getPressure(index), 1f);
		SDLActivity.onNativeTouch(event.getDeviceId(), event.getPointerId(index), action,
			Math.max(0f, Math.min(1f, tx)), Math.max(0f, Math.min(1f, ty)), pressure);
	}

	/**
	 * Persists the choice and clears presses, but keeps forwarded pointers and the toggle's entry
	 * so those gestures finish normally.
	 */
	private void setShown(boolean value) {
		shown = value;
		prefs.edit().putBoolean("touch_controls", value).apply();
		for (Control control : controls)
			control.pressed = false;
		for (Control control : controls)
			control.sx = control.sy = 0f;
		for (int index = owner.size() - 1; index >= 0; index--)
			if (owner.valueAt(index) != null && owner.valueAt(index) != toggle)
				owner.removeAt(index);
		nativeShowControls(value);
		if (!value) {
			nativeDetachPad();
			lastButtons = -1;
		}
	}

	private boolean active() {
		return !editor.editing() && shown && buttonsVisible && !settingsOpen;
	}

	/**
	 * Reports the controller flag each time, then decodes the state bits and returns early when
	 * none changed. On a change, every press is cleared and owned pointers dropped; forwarded
	 * pointers are cancelled in SDL only when the settings overlay is open. The catch skips the
	 * whole sync when the natives can't be linked.
	 */
	private void syncTouchState() {
		try {
			nativeControllerConnected(controller);
			// bit 0: buttons visible, bit 1: touch controls shown, bit 2: settings overlay open
			int state = nativeTouchState();
			boolean visible = (state & 1) != 0;
			boolean controlsShown = (state & 2) != 0;
			boolean settingsOverlay = (state & 4) != 0;
			if (buttonsVisible == visible && shown == controlsShown && settingsOpen == settingsOverlay)
				return;
			buttonsVisible = visible;
			shown = controlsShown;
			settingsOpen = settingsOverlay;
			if (settingsOverlay && editor.editing())
				endEditing();
			for (Control control : controls)
				control.pressed = false;
			toggle.pressed = false;
			for (Control control : controls)
				control.sx = control.sy = 0f;
			for (int i = owner.size() - 1; i >= 0; i--) {
				if (owner.valueAt(i) != null)
					owner.removeAt(i);
				else if (settingsOpen) {
					SDLActivity.onNativeTouch(lastTouchDevice, owner.keyAt(i),
						MotionEvent.ACTION_CANCEL, 0f, 0f, 0f);
					owner.removeAt(i);
				}
			}
			nativeDetachPad();
			lastButtons = -1;
			if (active())
				update();
		} catch (UnsatisfiedLinkError ignored) {
		}
	}

	private void maybeShowHint() {
		// hintPolicy.claim decides whether the hint shows, given the controller flag.
		if (!(getParent() instanceof RelativeLayout) || !hintPolicy.claim(controller))
			return;
		RelativeLayout parent = (RelativeLayout) getParent();
		final TextView hint = new TextView(getContext());
		boolean homeButton = false;
		if (inputs != null)
			for (int deviceId : inputs.getInputDeviceIds()) {
				InputDevice device = InputDevice.getDevice(deviceId);
				// The wording changes when any attached controller reports a mode key.
				if (isController(device))
					homeButton |= device.hasKeys(KeyEvent.KEYCODE_BUTTON_MODE)[0];
			}
		hint.setText(getContext().getString(homeButton ? R.string.controller_settings_hint_home
			: R.string.controller_settings_hint));
		hint.setTextSize(18);
		hint.setTextColor(0xFFFFFFFF);
		hint.setBackgroundColor(0xEE123340);
		hint.setGravity(Gravity.CENTER);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		hint.setPadding(pad, pad, pad, pad);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(pad, pad, pad, pad);
		parent.addView(hint, params);
		hint.setOnClickListener(view -> parent.removeView(hint));
		// The hint closes on tap or after 8 seconds, and the stored flag is read back into
		// ControllerHintPolicy at construction.
		hint.postDelayed(() -> parent.removeView(hint), 8000);
		prefs.edit().putBoolean("settings_shortcut_hint_shown", true).apply();
	}

	private static boolean isController(InputDevice device) {
		// Virtual devices never count; a device counts when its sources include every gamepad bit
		// or every joystick bit.
		if (device == null || device.isVirtual())
			return false;
		int sources = device.getSources();
		return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
			|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		// Acts only on the first controller to appear: it clears presses on the screen controls,
		// keeping forwarded and toggle pointers, and detaches the pad when controls are shown.
		if (!controller && isController(InputDevice.getDevice(deviceId))) {
			controller = true;
			for (Control control : controls)
				control.pressed = false;
			for (Control control : controls)
				control.sx = control.sy = 0f;
			for (int index = owner.size() - 1; index >= 0; index--)
				if (owner.valueAt(index) != null && owner.valueAt(index) != toggle)
					owner.removeAt(index);
			if (shown) {
				nativeDetachPad();
				lastButtons = -1;
			}
			invalidate();
		}
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		if (controller && inputs != null) {
			boolean still = false;
			for (int other : inputs.getInputDeviceIds())
				still |= other != deviceId && isController(InputDevice.getDevice(other));
			if (!still) {
				controller = false;
				invalidate();
			}
		}
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		// Recomputed from every current device rather than from the changed one alone.
		controller = false;
		if (inputs != null)
			for (int other : inputs.getInputDeviceIds())
				controller |= isController(InputDevice.getDevice(other));
		invalidate();
	}

	/**
	 * Builds the button mask from code bits, the face mask from face indices, and full triggers
	 * while pressed; the stick is read whether pressed or not, so a released stick sends 0.
	 * Example: A and L held give faces 1, buttons 512, packed 512 | 65536 = 66048. Sends only when
	 * something differs from the last send.
	 */
	private void update() {
		if (!active())
			return;
		int buttons = 0, faces = 0;
		float leftX = 0f, leftY = 0f, rightX = 0f, rightY = 0f, leftTrigger = 0f, rightTrigger = 0f;
		for (Control control : controls)
			if (control.kind == KIND_BUTTON && control.pressed)
				buttons |= 1 << control.code;
			else if (control.kind == KIND_FACE && control.pressed)
				faces |= 1 << control.code;
			else if (control.kind == KIND_TRIGGER && control.pressed) {
				if (control.code == 0)
					leftTrigger = 1f;
				else
					rightTrigger = 1f;
			} else if (control.kind == KIND_STICK) {
				if (control.code == 0) {
					leftX = control.sx;
					leftY = control.sy;
				} else {
					rightX = control.sx;
					rightY = control.sy;
				}
			}
		int packed = buttons | (faces << 16);
		if (packed == lastButtons && leftX == lastLx && leftY == lastLy && rightX == lastRx
				&& rightY == lastRy && leftTrigger == lastLt && rightTrigger == lastRt)
			return;
		lastButtons = packed;
		lastLx = leftX;
		lastLy = leftY;
		lastRx = rightX;
		lastRy = rightY;
		lastLt = leftTrigger;
		lastRt = rightTrigger;
		try {
			nativeSetPad(buttons & 0xffff, faces, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger);
		} catch (UnsatisfiedLinkError ignored) {
			// After a link failure the next call tries again.
			lastButtons = -1;
		}
	}
}
