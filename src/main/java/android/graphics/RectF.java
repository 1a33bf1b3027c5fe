package android.graphics;

/** Float rectangle given by its edges. */
public class RectF {
    public float left, top, right, bottom;

    public RectF() { }

    public RectF(float left, float top, float right, float bottom) { set(left, top, right, bottom); }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width() { return right - left; }
    public float height() { return bottom - top; }
    public float centerX() { return (left + right) / 2f; }
    public float centerY() { return (top + bottom) / 2f; }
    /** True when it has no area, including reversed edges. */
    public boolean isEmpty() { return left >= right || top >= bottom; }

    /** Moves every edge inwards by dx, dy; negative values grow the rectangle. */
    public void inset(float dx, float dy) {
        left += dx;
        top += dy;
        right -= dx;
        bottom -= dy;
    }
}
