package android.graphics;

/** Base of the colour filters; {@link ColorMatrixColorFilter} is the one Canvas applies. */
public class ColorFilter {
}
