/*
 * Base paint source with a CLAMP default tile mode; awtPaint yields null unless a subclass
 * overrides it.
 */
package android.graphics;

public class Shader {
    public TileMode tileMode = TileMode.CLAMP;

    public enum TileMode { CLAMP, REPEAT, MIRROR }

    public java.awt.Paint awtPaint(RectF bounds) {
        return null;
    }

    public void setLocalMatrix(Matrix matrix) {
    }
}
