package android.graphics;

/**
 * Android's 4×5 color matrix (20 floats, row-major), used with {@link ColorMatrixColorFilter}.
 *
 * <p>Rows are R, G, B, A; column 4 of each row is the translate term.</p>
 */
public class ColorMatrix {

    /** The 4×5 transformation — elements 0‥19, row-major (row 3 = {@code a[15..19]} is alpha). */
    public final float[] a = new float[20];
    // Default constructor sets identity (saturation = 1.0).
    public ColorMatrix() { setSaturation(1f); }
    // Construct from an array; at most 20 elements are copied.
    public ColorMatrix(float[] src) { System.arraycopy(src, 0, a, 0, Math.min(20, src.length)); }
    // Reset to the identity matrix.
    public void reset() { setSaturation(1f); }
    // Replace contents with another ColorMatrix.
    public void set(ColorMatrix m) { System.arraycopy(m.a, 0, a, 0, 20); }
    // Set contents from a raw array; at most 20 elements are copied.
    public void set(float[] src) { System.arraycopy(src, 0, a, 0, Math.min(20, src.length)); }

    /** Luminance weights for red, green and blue used by {@link #setSaturation}. */
    private static final float LUMA_R = 0.213f;
    private static final float LUMA_G = 0.715f;
    private static final float LUMA_B = 0.072f;

    /** Set saturation (1 identity, 0 grayscale). */
    public void setSaturation(float s) {
        // Each color row becomes s·identity + (1−s)·[0.213 0.715 0.072]. The weights sum to 1, so
        // white stays white at any s. At s = 0 every row equals the weights, which gives gray.
        final float sr = (1f - s) * LUMA_R, sg = (1f - s) * LUMA_G, sb = (1f - s) * LUMA_B;
        // This also clears the translate column and the alpha row. Only a[18] is set back, so
        // alpha passes through unchanged.
        for (int i = 0; i < 20; i++) a[i] = 0f;
        if (s == 1f) {          // exact identity
            a[0] = 1f; a[6] = 1f; a[12] = 1f; a[18] = 1f;
            return;
        }
        a[0] = sr + s;  a[1] = sg;       a[2] = sb;
        a[5] = sr;      a[6] = sg + s;   a[7] = sb;
        a[10] = sr;     a[11] = sg;      a[12] = sb + s;
        a[18] = 1f;
    }

    /** Set per-channel scale (sR, sG, sB, sA); other entries zero. */
    public void setScale(float rScale, float gScale, float bScale, float aScale) {
        // reset() runs first so the off-diagonal and translate entries are zero before the
        // diagonal is overwritten.
        reset();
        a[0] = rScale;
        a[6] = gScale;
        a[12] = bScale;
        a[18] = aScale;
    }

    /** Post-concatenate another matrix: {@code M = other × M} (apply other after this). */
    public void postConcat(ColorMatrix other) {
        // The result goes to a temporary because every entry reads the old a. This also keeps
        // other == this correct.
        float[] r = new float[20];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) sum += other.a[i * 5 + k] * a[k * 5 + j];
                // In the translate column, this matrix's implicit fifth row [0 0 0 0 1] adds
                // other's translate once. This matrix's own translate is mixed through other's 4×4
                // part.
                if (j == 4) sum += other.a[i * 5 + 4];
                r[i * 5 + j] = sum;
            }
        }
        System.arraycopy(r, 0, a, 0, 20);
    }

    /** Pre-concatenate: {@code M = M × other} (apply other before this). */
    public void preConcat(ColorMatrix other) {
        float[] r = new float[20];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) sum += a[i * 5 + k] * other.a[k * 5 + j];
                // Here the matrix's own translate is added once, and other's translate is mixed
                // through this 4×4 part.
                if (j == 4) sum += a[i * 5 + 4];
                r[i * 5 + j] = sum;
            }
        }
        System.arraycopy(r, 0, a, 0, 20);
    }
}
