/*
 * Holds position overrides for touch controls in normalized viewport coordinates and turns them
 * into a storable text form. put checks each value against the keys given at construction and
 * clamps it, decode rebuilds the overrides through put, and fit adapts a placement to a concrete
 * viewport in pixels. EditSession tracks whether the editor is active and how many pointers are
 * down, so a gesture spanning a mode switch is ignored until released.
 */
package org.evvavo.nsmbu;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Editor policy for touch-control placement overrides. */
final class TouchLayout {
    /**
     * Radius is a fraction of the viewport's shorter side, as fit multiplies it by min(width,
     * height).
     */
    static final float MIN_RADIUS = 0.025f;
    static final float MAX_RADIUS = 0.22f;

    static final class Placement {
        final float x;
        final float y;
        final float radius;

        Placement(float x, float y, float radius) {
            this.x = x;
            this.y = y;
            this.radius = radius;
        }
    }

    private final Set<String> keys;
    /**
     * Insertion order is kept, so encode writes entries in the order each key was first put.
     */
    private final Map<String, Placement> overrides = new LinkedHashMap<>();

    TouchLayout(Set<String> keys) {
        // Copied, so later changes to the caller's set do not alter the accepted keys.
        this.keys = new HashSet<>(keys);
    }

    Placement get(String key) {
        return overrides.get(key);
    }

    void reset() {
        overrides.clear();
    }

    boolean put(String key, float x, float y, float radius) {
        // Unknown keys and NaN or infinite values return false; finite values are clamped, e.g. x
        // 1.4 becomes 1 and radius 0.5 becomes 0.22.
        if (!keys.contains(key) || !Float.isFinite(x) || !Float.isFinite(y)
                || !Float.isFinite(radius)) return false;
        overrides.put(key, new Placement(clamp(x, 0f, 1f), clamp(y, 0f, 1f),
                clamp(radius, MIN_RADIUS, MAX_RADIUS)));
        return true;
    }

    String encode() {
        // The leading 1; is the prefix decode insists on; each entry follows as key=x,y,radius;
        // using Float's string form.
        StringBuilder encoded = new StringBuilder("1;");
        for (Map.Entry<String, Placement> entry : overrides.entrySet()) {
            Placement placement = entry.getValue();
            encoded.append(entry.getKey()).append('=')
                    .append(placement.x).append(',')
                    .append(placement.y).append(',')
                    .append(placement.radius).append(';');
        }
        return encoded.toString();
    }

    void decode(String encoded) {
        reset();
        // Rejected input leaves the layout empty because reset already ran; strings over 4096
        // chars are refused before any splitting.
        if (encoded == null || encoded.length() > 4096 || !encoded.startsWith("1;")) return;
        for (String item : encoded.substring(2).split(";")) {
            String[] pair = item.split("=", -1);
            // The first entry for a key wins; later duplicates, unknown keys and items without
            // exactly one = are skipped.
            if (pair.length != 2 || !keys.contains(pair[0]) || overrides.containsKey(pair[0])) continue;
            String[] value = pair[1].split(",", -1);
            if (value.length != 3) continue;
            // Values go through put, so stored text is clamped and checked again, and text such as
            // NaN that parses still fails the finite test.
            try {
                put(pair[0], Float.parseFloat(value[0]), Float.parseFloat(value[1]),
                        Float.parseFloat(value[2]));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    static Placement fit(Placement placement, int width, int height) {
        return fit(placement, width, height, 0);
    }

    static Placement fit(Placement placement, int width, int height, int topInset) {
        // Degenerate viewports get the placement back unchanged and unclamped.
        if (width <= 0 || height <= 0) return placement;
        // The inset is kept below the height so at least one pixel row remains.
        int top = Math.max(0, Math.min(height - 1, topInset));
        float bounds = Math.min(width, height);
        // Always recompute a touch target legal in the supplied viewport. `MIN_RADIUS`
        // is only the editor baseline and must not override this safety bound.
        float radius = Math.min(clamp(placement.radius, MIN_RADIUS, MAX_RADIUS),
                (height - top) / (2f * bounds));
        // For 1000x500 with top 400 and radius 0.22: bounds 500, the cap gives 100/1000 = 0.1,
        // radiusPixels 50, and y is clamped to [450/500, 1 - 50/500], i.e. 0.9. The cap keeps this
        // y range from ever inverting.
        float radiusPixels = bounds * radius;
        // radiusPixels is at most 0.22 of the shorter side, so halfX stays at or below 0.22 and
        // the x range cannot invert.
        float halfX = radiusPixels / width;
        return new Placement(clamp(placement.x, halfX, 1f - halfX),
                clamp(placement.y, (top + radiusPixels) / height, 1f - radiusPixels / height),
                radius);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    static final class EditSession {
        private boolean editing;
        private int pointers;
        private boolean discardGesture;

        boolean editing() { return editing; }
        boolean discarding() { return discardGesture; }
        void pointers(int count) {
            // Negative counts count as zero, and reaching zero ends any discarded gesture.
            pointers = Math.max(0, count);
            if (pointers == 0) discardGesture = false;
        }

        void setEditing(boolean value, Runnable cancelActiveTouches) {
            // Repeating the current mode changes nothing and does not run the callback.
            if (editing == value) return;
            editing = value;
            // A touch held across the mode switch is discarded until all pointers lift.
            discardGesture = pointers > 0;
            cancelActiveTouches.run();
        }
    }
}
