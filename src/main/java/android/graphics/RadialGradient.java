/*
 * Describes a radial colour gradient and turns it into a Java2D paint. The constructor stores the
 * centre, a floored radius, colours and optional stop positions. awtPaint cleans the stops into a
 * form RadialGradientPaint accepts and centres the gradient's focus on its centre. It uses
 * NO_CYCLE, so points beyond the radius take the edge colour. Degenerate colour lists give null or
 * a single solid colour.
 */
package android.graphics;

import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

public class RadialGradient extends Shader {
    private final float cx;
    private final float cy;
    private final float radius;
    private final int[] colors;
    private final float[] positions;

    public RadialGradient(float cx, float cy, float radius, int centerColor, int edgeColor, TileMode tileMode) {
        this(cx, cy, radius, new int[]{centerColor, edgeColor}, null, tileMode);
    }

    public RadialGradient(float cx, float cy, float radius, int[] colors, float[] positions, TileMode tileMode) {
        this.cx = cx;
        this.cy = cy;
        // RadialGradientPaint rejects a radius of zero or less, so the radius is floored at 0.01.
        this.radius = Math.max(0.01f, radius);
        this.colors = colors;
        this.positions = positions;
        // A null tile mode keeps the CLAMP default inherited from Shader.
        if (tileMode != null) {
            this.tileMode = tileMode;
        }
    }

    @Override
    public java.awt.Paint awtPaint(RectF bounds) {
        if (colors == null || colors.length == 0) {
            return null;
        }
        if (colors.length == 1) {
            // Colours are ARGB ints; the true flag keeps their alpha.
            return new java.awt.Color(colors[0], true);
        }

        java.awt.Color[] awtColors = new java.awt.Color[colors.length];
        for (int i = 0; i < colors.length; i++) {
            awtColors[i] = new java.awt.Color(colors[i], true);
        }

        float[] stops;
        // Given positions are used only when their count matches the colours. Otherwise stops are
        // evenly spaced: three colours give 0, 0.5, 1.
        if (positions != null && positions.length == awtColors.length) {
            stops = positions.clone();
        } else {
            stops = new float[awtColors.length];
            for (int i = 0; i < awtColors.length; i++) {
                stops[i] = (float) i / (awtColors.length - 1);
            }
        }
        // Forces stops to be non-decreasing: {0, 0.6, 0.4, 1} becomes {0, 0.6, 0.6, 1}.
        for (int i = 1; i < stops.length; i++) {
            if (stops[i] < stops[i - 1]) {
                stops[i] = stops[i - 1];
            }
        }
        // Pins the end stops to 0 and 1 unless they are already within 0.0001 of them.
        if (stops[0] > 0.0001f) {
            stops[0] = 0f;
        }
        if (stops[stops.length - 1] < 0.9999f) {
            stops[stops.length - 1] = 1f;
        }

        // RadialGradientPaint throws IllegalArgumentException for stops that are not strictly
        // increasing, such as repeats made above; the catch then falls back to the first colour.
        try {
            return new RadialGradientPaint(
                    new Point2D.Float(cx, cy),
                    radius,
                    new Point2D.Float(cx, cy),
                    stops,
                    awtColors,
                    MultipleGradientPaint.CycleMethod.NO_CYCLE);
        } catch (IllegalArgumentException ignored) {
            return new java.awt.Color(awtColors[0].getRGB(), true);
        }
    }
}
