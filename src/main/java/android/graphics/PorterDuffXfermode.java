/*
 * Holds a Porter-Duff blend mode as an Xfermode.
 */
package android.graphics;

public class PorterDuffXfermode extends Xfermode {
    public final PorterDuff.Mode mode;
    public PorterDuffXfermode(PorterDuff.Mode mode) { this.mode = mode; }
}
