package android.graphics;

/**
 * Used to modulate and/or add a color with the drawn color.
 */
public class LightingColorFilter extends ColorFilter {

    public final int mul;
    public final int add;

    /**
     * Both colors are stored as given, and neither value is checked.
     */
    public LightingColorFilter(int mul, int add) {
        this.mul = mul;
        this.add = add;
    }
}
