package android.graphics;

/** Base of the coverage filters; {@link BlurMaskFilter} is the one in use. */
public class MaskFilter {
}
