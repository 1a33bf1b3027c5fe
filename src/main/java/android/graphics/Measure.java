package android.graphics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Text measurement backed by a single FontRenderContext and cached FontMetrics.
 */
final class Measure {

    private Measure() {}

    /** Shared FRC (antialiased, fractional metrics). */
    public static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /** FontMetrics cache keyed per (size, family, style, subpixel, chosen font). */
    private static final Map<String, FontMetrics> FM = new HashMap<>();

    /** Chooses the font for the given text at the paint's size + typeface; flags text with CJK-range characters. */
    static Font font(Paint p, String s) {
        boolean cjk = false;
        if (s != null) for (int i = 0; i < s.length(); i++) {
            // Every char at or above U+2E80 sets the flag, whether or not it is CJK.
            if (s.charAt(i) >= 0x2E80) { cjk = true; break; }
        }
        Typeface tf = p.typeface != null ? p.typeface : Typeface.DEFAULT;
        return tf.awtFontForText(p.textSize, cjk);
    }

    /** FontMetrics cached per (size, family, style, subpixel, chosen font). */
    static FontMetrics metrics(Paint p, String s) {
        // The key holds the font chosen for the text, so Latin and CJK text of one paint keep
        // their own metrics. A null typeface gives family "" and style 0.
        Font font = font(p, s);
        String key = p.textSize + "|" + (p.typeface != null ? p.typeface.getFamily() : "") + "|" + (p.typeface != null ? p.typeface.getStyle() : 0) + "|" + (p.subpixel ? 1 : 0) + "|" + font.getName();
        FontMetrics fm = FM.get(key);
        if (fm == null) {
            // A 1×1 image exists only to obtain a Graphics that can create FontMetrics.
            fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
            FM.put(key, fm);
        }
        return fm;
    }

    /** Measures text width: string bounds when subpixel, else integer stringWidth; plus letter spacing. */
    static float textWidth(Paint p, String s) {
        if (s == null || s.isEmpty()) return 0f;
        FontMetrics fm = metrics(p, s);
        float w;
        if (p.subpixel) {
            // Subpixel width uses the font chosen for this exact text, not the cached metrics.
            w = (float) font(p, s).getStringBounds(s, FRC).getWidth();
        } else {
            w = fm.stringWidth(s);
        }
        // The spacing is a fraction of textSize per char: 0.1 × 20 px × 5 chars adds 10 px.
        if (p.letterSpacing != 0f) w += p.letterSpacing * p.textSize * s.length();
        return w;
    }

    static int textWidths(Paint p, String text, int start, int end, float[] widths) {
        // end is clipped to the text length and a negative span gives 0. The returned count can
        // exceed the number of widths written.
        int count = text == null ? 0 : Math.max(0, Math.min(end, text.length()) - start);
        for (int i = 0; i < count && i < widths.length; i++)
            widths[i] = textWidth(p, text.substring(start + i, start + i + 1));
        return count;
    }

    // Counts characters, from the front or the back, that fit within maxWidth.
    static int breakText(Paint p, String text, boolean measureForwards,
            float maxWidth, float[] measuredWidth) {
        if (text == null) return 0;
        int end = 0;
        float width = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            int idx = measureForwards ? i : len - 1 - i;
            float w = textWidth(p, text.substring(idx, idx + 1));
            // Chars are measured one by one with no kerning. Counting stops at the first char that
            // overflows, even if later chars are narrower.
            if (width + w > maxWidth) break;
            width += w;
            end++;
        }
        if (measuredWidth != null && measuredWidth.length > 0) measuredWidth[0] = width;
        return end;
    }

    /** Returns {left, top, right, bottom} bounds for the text — top is the negated ascent, bottom the descent. */
    static float[] textBounds(Paint p, String s) {
        FontMetrics fm = metrics(p, s);
        float w = textWidth(p, s);
        // top is negative, so the box lies above the baseline at the ascent and below it at the
        // descent; left is always 0.
        return new float[]{0, -fm.getAscent(), w, fm.getDescent()};
    }

    /** Font ascent in px (positive, as reported by FontMetrics). */
    static float ascent(Paint p, String s) {
        return metrics(p, s).getAscent();
    }

    /** Font descent in px (positive). */
    static float descent(Paint p, String s) {
        return metrics(p, s).getDescent();
    }
}
