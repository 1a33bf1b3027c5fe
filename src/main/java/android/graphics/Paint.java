/*
 * Holds mutable drawing state (color, alpha, stroke, text and effect settings) in package-private
 * fields that other classes in the package read directly. Text measurement is handed to Measure,
 * which reads this paint's text size, typeface, subpixel flag and letter spacing. effectiveColor
 * folds the paint alpha and a ColorMatrixColorFilter into the final ARGB value. Copies share the
 * shader, effects, filters and typeface objects rather than duplicating them.
 */
package android.graphics;

import java.awt.Shape;

/**
 * Paint state — color, stroke, style, text properties.
 */
public class Paint {
    public enum Style {
        FILL,
        STROKE,
        FILL_AND_STROKE
    }

    public enum Cap {
        BUTT,
        ROUND,
        SQUARE
    }

    public enum Join {
        MITER,
        ROUND,
        BEVEL
    }

    // Text alignment relative to origin.
    public enum Align {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Paint(int) reads only the anti-alias and filter-bitmap bits; the other bits have no effect
     * in this class.
     */
    public static final int ANTI_ALIAS_FLAG = 0x1;
    public static final int FILTER_BITMAP_FLAG = 0x2;
    public static final int DITHER_FLAG = 0x4;
    public static final int UNDERLINE_TEXT_FLAG = 0x8;
    public static final int STRIKE_THRU_TEXT_FLAG = 0x10;
    public static final int SUBPIXEL_TEXT_FLAG = 0x40;

    // Color and alpha; default opaque black.
    int color = Color.BLACK;
    /**
     * Kept apart from the color's own alpha byte; effectiveColor multiplies the two together.
     */
    int alpha = 255;

    // Style, stroke, cap, join.
    Style style = Style.FILL;
    float strokeWidth = 0f;
    float strokeMiter = 4f;
    Cap cap = Cap.BUTT;
    Join join = Join.MITER;

    // Text properties.
    Align align = Align.LEFT;
    float textSize = 12f;
    /**
     * setTypeface keeps this non-null, and Measure falls back to Typeface.DEFAULT if the field is
     * null anyway.
     */
    Typeface typeface = Typeface.DEFAULT;
    // Extra advance per character as a fraction of textSize.
    float letterSpacing = 0f;

    /**
     * A null shader, effect, filter or xfermode means that stage is absent.
     */
    Shader shader;
    PathEffect pathEffect;
    MaskFilter maskFilter;
    ColorFilter colorFilter;
    Xfermode xfermode;

    // Flags.
    boolean antiAlias = false;
    boolean filterBitmap = false;
    // Subpixel text measurement.
    boolean subpixel = false;
    boolean fakeBold = false;

    public Paint() {}

    public Paint(int flags) {
        antiAlias = (flags & ANTI_ALIAS_FLAG) != 0;
        filterBitmap = (flags & FILTER_BITMAP_FLAG) != 0;
    }

    /**
     * References are copied, so both paints share the same shader, filters, effects and typeface.
     */
    public Paint(Paint other) {
        this.color = other.color;
        this.alpha = other.alpha;
        this.style = other.style;
        this.strokeWidth = other.strokeWidth;
        this.strokeMiter = other.strokeMiter;
        this.cap = other.cap;
        this.join = other.join;
        this.align = other.align;
        this.textSize = other.textSize;
        this.typeface = other.typeface;
        this.letterSpacing = other.letterSpacing;
        this.shader = other.shader;
        this.pathEffect = other.pathEffect;
        this.maskFilter = other.maskFilter;
        this.colorFilter = other.colorFilter;
        this.xfermode = other.xfermode;
        this.antiAlias = other.antiAlias;
        this.filterBitmap = other.filterBitmap;
        this.subpixel = other.subpixel;
        this.fakeBold = other.fakeBold;
    }

    // Copy all properties from other paint.
    public void set(Paint other) {
        // Copies field by field through a fresh copy, with the same sharing of referenced objects
        // as the copy constructor.
        Paint copy = new Paint(other);
        this.color = copy.color;
        this.alpha = copy.alpha;
        this.style = copy.style;
        this.strokeWidth = copy.strokeWidth;
        this.strokeMiter = copy.strokeMiter;
        this.cap = copy.cap;
        this.join = copy.join;
        this.align = copy.align;
        this.textSize = copy.textSize;
        this.typeface = copy.typeface;
        this.letterSpacing = copy.letterSpacing;
        this.shader = copy.shader;
        this.pathEffect = copy.pathEffect;
        this.maskFilter = copy.maskFilter;
        this.colorFilter = copy.colorFilter;
        this.xfermode = copy.xfermode;
        this.antiAlias = copy.antiAlias;
        this.filterBitmap = copy.filterBitmap;
        this.subpixel = copy.subpixel;
        this.fakeBold = copy.fakeBold;
    }

    // Reset all to defaults.
    public void reset() {
        set(new Paint());
    }

    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }

    /**
     * Clamps to 0..255, so 300 becomes 255 and -5 becomes 0.
     */
    public void setAlpha(int alpha) { this.alpha = Math.max(0, Math.min(255, alpha)); }
    public int getAlpha() { return alpha; }

    public void setARGB(int a, int r, int g, int b) {
        // Writes only the color's alpha byte, not the alpha field, so both still apply in
        // effectiveColor.
        this.color = Color.argb(a, r, g, b);
    }

    public void setStyle(Style style) { this.style = style; }
    public Style getStyle() { return style; }

    public void setStrokeWidth(float width) { this.strokeWidth = width; }
    public float getStrokeWidth() { return strokeWidth; }

    public void setStrokeMiter(float miter) { this.strokeMiter = miter; }
    public float getStrokeMiter() { return strokeMiter; }

    public void setStrokeCap(Cap cap) { this.cap = cap; }
    public Cap getStrokeCap() { return cap; }

    public void setStrokeJoin(Join join) { this.join = join; }
    public Join getStrokeJoin() { return join; }

    public void setAntiAlias(boolean aa) { this.antiAlias = aa; }
    public boolean isAntiAlias() { return antiAlias; }

    public void setFilterBitmap(boolean filter) { this.filterBitmap = filter; }

    public void setDither(boolean dither) { /* no-op */ }

    public void setSubpixelText(boolean s) { this.subpixel = s; }

    public void setFakeBoldText(boolean b) { this.fakeBold = b; }

    public void setShader(Shader shader) { this.shader = shader; }
    public Shader getShader() { return shader; }

    public void setPathEffect(PathEffect effect) { this.pathEffect = effect; }
    public PathEffect getPathEffect() { return pathEffect; }

    public void setMaskFilter(MaskFilter filter) { this.maskFilter = filter; }
    public MaskFilter getMaskFilter() { return maskFilter; }

    public void setColorFilter(ColorFilter filter) { this.colorFilter = filter; }
    public ColorFilter getColorFilter() { return colorFilter; }

    public void setXfermode(Xfermode xfermode) { this.xfermode = xfermode; }
    public Xfermode getXfermode() { return xfermode; }

    public void setTextSize(float textSize) { this.textSize = textSize; }
    public float getTextSize() { return textSize; }

    // setTypeface(null) → Typeface.DEFAULT.
    public void setTypeface(Typeface typeface) { this.typeface = typeface != null ? typeface : Typeface.DEFAULT; }
    public Typeface getTypeface() { return typeface; }

    public void setTextAlign(Align align) { this.align = align; }
    public Align getTextAlign() { return align; }

    /**
     * Measure adds letterSpacing × textSize for each character: 0.1 at size 20 over 5 characters
     * adds 10 px.
     */
    public void setLetterSpacing(float spacing) { this.letterSpacing = spacing; }
    public float getLetterSpacing() { return letterSpacing; }

    // Font metrics as fixed ratios of textSize: ascent = -textSize×0.85, descent = textSize×0.25.
    public float ascent() { return -textSize * 0.85f; }
    public float descent() { return textSize * 0.25f; }
    /**
     * These fixed ratios can differ from the font metrics that getTextBounds gets from Measure.
     */
    public float getFontSpacing() { return textSize * 1.2f; }

    /**
     * Null text is measured as empty and gives 0.
     */
    public float measureText(String text) { return Measure.textWidth(this, text != null ? text : ""); }

    public float measureText(String text, int start, int end) {
        // Null text becomes "", so any range other than 0..0 on null throws from substring.
        return measureText((text != null ? text : "").substring(start, end));
    }

    public float measureText(char[] text, int start, int count) {
        return measureText(new String(text, start, count));
    }

    public void getTextBounds(String text, int start, int end, Rect bounds) {
        String s = (text != null ? text : "").substring(start, end);
        float[] lrtb = Measure.textBounds(this, s);
        // Left is always 0 and top is the rounded negated ascent, whatever start is.
        bounds.set(Math.round(lrtb[0]), Math.round(lrtb[1]), Math.round(lrtb[2]), Math.round(lrtb[3]));
    }

    // Per-character widths.
    public int getTextWidths(String text, float[] widths) {
        // Null text gives count 0; otherwise the full length is returned even when widths is
        // shorter and only its first slots are filled.
        return Measure.textWidths(this, text, 0, text != null ? text.length() : 0, widths);
    }
    public int getTextWidths(String text, int start, int end, float[] widths) {
        return Measure.textWidths(this, text, start, end, widths);
    }

    public void getTextPath(String text, int start, int end, float x, float y, Path path) {
        String s = (text != null ? text : "").substring(start, end);
        // The font is picked from the whole text, so one CJK character anywhere selects the CJK
        // font even for a Latin substring; the outline's baseline starts at (x, y) and is appended
        // to the path without joining.
        Shape outline = Measure.font(this, text).createGlyphVector(Measure.FRC, s).getOutline(x, y);
        path.p.append(outline, false);
    }

    public int breakText(String text, boolean measureForwards, float maxWidth, float[] measuredWidth) {
        return Measure.breakText(this, text, measureForwards, maxWidth, measuredWidth);
    }
    public int breakText(char[] text, int index, int count, float maxWidth, float[] measuredWidth) {
        // This overload always measures from the front.
        return Measure.breakText(this, new String(text, index, count), true, maxWidth, measuredWidth);
    }

    // Effective ARGB after applying paint alpha + color matrix filter.
    public int effectiveColor() {
        // Integer math: color alpha 128 with paint alpha 128 gives 128 × 128 / 255 = 64.
        int a = Color.alpha(color) * alpha / 255;
        // Replaces the alpha byte with the combined value and keeps RGB.
        int rgb = (color & 0x00FFFFFF) | (a << 24);
        // Only a ColorMatrixColorFilter changes the color here; any other ColorFilter leaves it as
        // is, and apply clamps each channel to 0..255.
        if (colorFilter instanceof ColorMatrixColorFilter) rgb = ((ColorMatrixColorFilter) colorFilter).apply(rgb);
        return rgb;
    }
}
