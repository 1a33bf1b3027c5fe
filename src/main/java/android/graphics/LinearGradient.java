/*
 * Stores the endpoints, colors and optional stops of a linear gradient and turns them, on each
 * call to awtPaint, into a java.awt paint. The constructors only store their arguments; all checks
 * and repairs of colors and stops happen in awtPaint, which picks between no paint, a solid color,
 * a two-color GradientPaint and a multi-stop LinearGradientPaint.
 */
package android.graphics;

import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.geom.Point2D;

/**
 * Data model needed to create a linear gradient shader.
 *
 * <p>Null or mismatched {@code positions} spread colors evenly from 0 to 1; a degenerate
 * gradient (coincident endpoints) paints the last color solid.</p>
 */
public class LinearGradient extends Shader {
    private final float x0;
    private final float y0;
    private final float x1;
    private final float y1;
    private final int[] colors;
    private final float[] positions;

    /**
     * Passing null positions sends a two-color gradient down the GradientPaint fast path in
     * awtPaint.
     */
    public LinearGradient(float x0, float y0, float x1, float y1, int color0, int color1, TileMode tile) {
        this(x0, y0, x1, y1, new int[] {color0, color1}, null, tile);
    }

    /**
     * The colors and positions arrays are stored as given, so later changes by the caller show up
     * in the next awtPaint call.
     */
    public LinearGradient(float x0, float y0, float x1, float y1, int[] colors, float[] positions, TileMode tile) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.colors = colors;
        this.positions = positions;
        // A null tile keeps whatever tileMode the Shader base already holds.
        if (tile != null) tileMode = tile;
    }

    @Override
    public java.awt.Paint awtPaint(RectF bounds) {
        if (colors == null || colors.length == 0) return null;
        // Degenerate gradient (no direction) → solid last color.
        if (Math.abs(x1 - x0) < 0.01f && Math.abs(y1 - y0) < 0.01f)
            return new java.awt.Color(colors[colors.length - 1], true);

        if (colors.length == 1) {
            return new java.awt.Color(colors[0], true);
        } else if (colors.length == 2
                && (positions == null || positions.length < 2)) {
            // Fast path: simple 2-color linear gradient.
            java.awt.Color ca = new java.awt.Color(colors[0], true);
            java.awt.Color cb = new java.awt.Color(colors[1], true);
            // Only MIRROR gives a cyclic GradientPaint; every other mode is acyclic, so the end
            // colors extend past the endpoints.
            return new GradientPaint(x0, y0, ca, x1, y1, cb, tileMode == TileMode.MIRROR);
        } else {
            // Multi-stop: use LinearGradientPaint
            java.awt.Color[] awtColors = new java.awt.Color[colors.length];
            for (int i = 0; i < colors.length; i++) {
                awtColors[i] = new java.awt.Color(colors[i], true);
            }
            float[] positions;
            // Stops are used only when their count equals the color count; otherwise they are
            // spread evenly, so three colors get 0, 0.5 and 1.
            if (this.positions != null && this.positions.length == awtColors.length) {
                positions = this.positions.clone();
            } else {
                positions = new float[awtColors.length];
                for (int i = 0; i < awtColors.length; i++) {
                    positions[i] = (float) i / (awtColors.length - 1);
                }
            }
            // Monotonicity + endpoint safety (avoid degenerate ranges).
            for (int i = 1; i < positions.length; i++) {
                // Forces the stops to be non-decreasing, so {0, 0.6, 0.4, 1} becomes {0, 0.6, 0.6,
                // 1}.
                if (positions[i] < positions[i - 1]) positions[i] = positions[i - 1];
            }
            if (positions[0] > 0.0001f) positions[0] = 0f;
            if (positions[positions.length - 1] < 0.9999f) positions[positions.length - 1] = 1f;

            // LinearGradientPaint rejects stops that are not strictly increasing, so equal
            // neighbours left by the clamping above end up in the catch.
            try {
                return new LinearGradientPaint(
                        new Point2D.Float(x0, y0),
                        new Point2D.Float(x1, y1),
                        positions, awtColors,
                        MultipleGradientPaint.CycleMethod.NO_CYCLE);
            } catch (IllegalArgumentException e) {
                // Rejected stops (e.g. repeated positions) → solid first color.
                return new java.awt.Color(awtColors[0].getRGB(), true);
            }
        }
    }
}
