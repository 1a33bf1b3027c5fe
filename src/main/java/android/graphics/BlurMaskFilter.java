package android.graphics;

/**
 * Gaussian blur of a shape's coverage. Canvas blurs with the radius alone, so the style is kept
 * but not read.
 */
public class BlurMaskFilter extends MaskFilter {
    public enum Blur { NORMAL, SOLID, OUTER, INNER }

    public final float radius;
    public final Blur style;

    public BlurMaskFilter(float radius, Blur style) {
        this.radius = radius;
        this.style = style;
    }
}
