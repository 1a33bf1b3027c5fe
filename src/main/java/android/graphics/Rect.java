/*
 * Stores four integer edges; width and height are plain differences, so reversed edges give
 * negative sizes, and nothing is clamped or normalised.
 */
package android.graphics;

/** Integer rectangle given by its edges. */
public class Rect {
    public int left, top, right, bottom;

    public Rect() { }

    public Rect(int left, int top, int right, int bottom) { set(left, top, right, bottom); }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int width() { return right - left; }
    public int height() { return bottom - top; }
}
