package android.graphics;

/**
 * A color filter applying a {@link ColorMatrix} (e.g. desaturate, recolor, swap channels).
 *
 * <p>Applies the 4×5 matrix to the source pixel: out = M × [r, g, b, a, 1].</p>
 */
public class ColorMatrixColorFilter extends ColorFilter {

    public final float[] m; // length 20, row-major; elements 15..19 = alpha row

    // Build from a ColorMatrix (defensive copy of its values).
    public ColorMatrixColorFilter(ColorMatrix colorMatrix) { this.m = colorMatrix.a.clone(); }

    // Build from a raw matrix (copied; no exception when too short).
    public ColorMatrixColorFilter(float[] src) {
        this.m = new float[20];
        // A shorter src leaves the remaining entries zero. For example, 15 values give an all-zero
        // alpha row, so apply() returns alpha 0.
        System.arraycopy(src, 0, m, 0, Math.min(20, src.length));
    }

    /** Apply M × [r, g, b, a, 1] to an ARGB color, clamping each channel to 0..255. */
    public int apply(int argb) {
        // Alpha enters the sums in the same 0..255 units as the color channels, so the translate
        // terms are in 0..255 units too.
        final int a = (argb >>> 24) & 0xFF;
        final int r = (argb >> 16) & 0xFF;
        final int g = (argb >> 8)  & 0xFF;
        final int b = argb & 0xFF;
        final float nr = m[0] * r + m[1] * g + m[2]  * b + m[3]  * a + m[4];
        final float ng = m[5] * r + m[6] * g + m[7]  * b + m[8]  * a + m[9];
        final float nb = m[10]* r + m[11]* g + m[12] * b + m[13] * a + m[14];
        final float na = m[15]* r + m[16]* g + m[17] * b + m[18] * a + m[19];
        return Color.argb(clamp(na), clamp(nr), clamp(ng), clamp(nb));
    }

    private static int clamp(float v) {
        // Math.round rounds half up: 254.5 → 255, 255.6 → 256 → 255, and -0.4 → 0.
        final int i = Math.round(v);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }
}
