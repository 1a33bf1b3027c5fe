package com.pelvonex.office.pptx.render.android;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import com.pelvonex.office.pptx.model.MasterPart;
import com.pelvonex.office.pptx.model.Paragraph;
import com.pelvonex.office.pptx.model.Run;
import com.pelvonex.office.pptx.model.TextBody;
import com.pelvonex.office.pptx.model.Theme;
import com.pelvonex.office.pptx.render.RenderTarget;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android Canvas implementation of RenderTarget.
 */
public final class CanvasTarget implements RenderTarget {

    private final int dpi;
    private final Theme theme;
    private final MasterPart master;

    private float shadowDx, shadowDy, shadowBlurPx;
    private int shadowArgb = 0x80000000;
    private final Map<Integer, android.graphics.BlurMaskFilter> blurCache = new HashMap<>();

    /**
     * Draws the run one word at a time so each ASCII blank can get its own advance: thonEm(ch)
     * scaled by adj when positive, else the measured width. Returns the x where the run ends.
     */
    private float drawWpsDefaultRun(String s, float sx, float by, float tx, float ty, float adj) {
        float cx = sx;
        FontAudit.probeRun(textPaint, s);
        for (int i = 0; i < s.length(); ) {
            char ch = s.charAt(i);
            if (isBlankAscii(ch)) {
                float w = thonEm(ch);
                cx += w > 0 ? w * adj : textPaint.measureText(s, i, i + 1);
                i++; continue;
            }
            int j = i;
            while (j < s.length() && !isBlankAscii(s.charAt(j))) j++;
            String word = s.substring(i, j);
            // Words are drawn whole, so the width between letters is the paint's own, not a
            // per-char sum.
            canvas.drawText(word, cx + tx, by + ty, textPaint);
            cx += textPaint.measureText(word);
            i = j;
        }
        return cx;
    }

    private final Canvas canvas;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Map<String, Typeface> typefaceCache;
    private final Map<String, Typeface> faceMemo;
    private final FontRegistry fonts;

    private boolean inShadowPass = false;

    private static final class Seg { Run eff; String text; }
    private static final class Ch { Run eff; char ch; boolean brk; }
    private static final class Line {
        List<Ch> chars;
        Paragraph para;
        float fontSize, lineH, gapBefore, gapAfter, descentPx;
        boolean bulletPending;
        float marL, hangIndent;
        boolean firstOfPara;
        int autoNum = -1;
        float ascentPx, leadingPx;
        boolean fixedSpc;
        boolean blank, blankRun;
    }

    /** Picks the typeface for a run's text, memoized by script, fonts and style. */
    private Typeface faceOf(Run r, String text) {
        int style = (r.bold ? Typeface.BOLD : 0) | (r.italic ? Typeface.ITALIC : 0);
        boolean latin = isLatinDominant(text);
        // The key omits size and color: runs differing only in those share one typeface. A null
        // result is never memoized, so it is looked up again on every call.
        String memoKey = (latin ? "L|" : "C|") + (r.latinFont == null ? "" : r.latinFont) + "|"
                + (r.eaFont == null ? "" : r.eaFont) + "|" + style;
        Typeface hit = faceMemo.get(memoKey);
        if (hit != null) return hit;
        Typeface tf = null;
        if (latin && fonts != null) tf = fonts.resolveLatin(r.latinFont, style);
        if (tf == null) {
            String family = r.eaFont != null ? r.eaFont : r.latinFont;
            if (fonts != null) tf = fonts.resolve(family, style);
            if (tf == null) {
                // This cache is keyed by family and style only, so both scripts share its entries.
                String key = (family == null ? "" : family) + "|" + style;
                tf = typefaceCache.get(key);
                if (tf == null) {
                    try {
                        tf = Typeface.create(family, style);
                        typefaceCache.put(key, tf);
                    } catch (Exception ignored) { }
                }
            }
        }
        if (tf != null) faceMemo.put(memoKey, tf);
        return tf;
    }

    private float widthOf(List<Ch> chars, float fontPx) {
        float w = 0;
        int i = 0;
        while (i < chars.size()) {
            Run eff = chars.get(i).eff;
            StringBuilder sb = new StringBuilder();
            int j = i;
            while (j < chars.size() && sameFont(chars.get(j).eff, eff)) sb.append(chars.get(j++).ch);
            w += measureRun(sb.toString(), eff, fontPx);
            i = j;
        }
        return w;
    }

    /** Lays text out in top-to-bottom columns, first column rightmost; non-full-width chars are rotated. */
    private void drawVerticalText(TextBody tb, float bx, float by, float bw, float bh,
                                  float padT, float padB, float padL, float padR, String vert) {
        double scale = tb.textScale > 0 ? tb.textScale : 1.0;
        // Columns run down the box, so the lane length comes from the height minus the left and
        // right pads, and the column span from the width minus the top and bottom pads.
        float lane = Math.max(1f, bh - padL - padR);
        float colLen = Math.max(1f, bw - padT - padB);
        final class VCol { List<Ch> chars = new ArrayList<>(); float fs; double pct = 1.0; float after; String algn; }
        List<VCol> cols = new ArrayList<>();
        for (Paragraph p : tb.paragraphs) {
            List<Seg> segs = resolveSegs(p);
            float fontPx = (float) (segFontPx(segs, p) * scale);
            // Falls back to 18pt; at 96 dpi that is 24px.
            if (fontPx <= 0) fontPx = 18f * dpi / 72f;
            List<Ch> chars = new ArrayList<>();
            for (Seg s : segs) {
                if (s.eff == null || s.text == null) continue;
                for (int i = 0; i < s.text.length(); i++) {
                    Ch c = new Ch(); c.eff = s.eff; c.ch = s.text.charAt(i);
                    chars.add(c);
                }
            }
            if (chars.isEmpty()) continue;
            double pct = p.lineSpacingPct > 0 ? p.lineSpacingPct : 1.0;
            float after = p.spaceAfterPt > 0 ? spacePx(p.spaceAfterPt) : 0f;
            String algn = p.alignment != null ? p.alignment
                    : (tb.defaultAlign != null ? tb.defaultAlign : "l");
            VCol cur = new VCol(); cur.fs = fontPx; cur.pct = pct; cur.after = after; cur.algn = algn;
            float filled = 0;
            for (Ch c : chars) {
                float adv = advOf(c, fontPx);
                // A char wider than the lane still goes into an empty column, so every column
                // holds at least one char.
                if (c.brk || (!cur.chars.isEmpty() && filled + adv > lane)) {
                    cols.add(cur);
                    cur = new VCol(); cur.fs = fontPx; cur.pct = pct; cur.after = 0; cur.algn = algn;
                    filled = 0;
                    if (c.brk) continue;
                }
                cur.chars.add(c); filled += adv;
            }
            if (!cur.chars.isEmpty()) cols.add(cur);
        }
        if (cols.isEmpty()) return;

        int k = cols.size();
        float[] dx = new float[k];
        for (int i = 0; i < k - 1; i++) {
            VCol a = cols.get(i), b = cols.get(i + 1);
            // Column pitch is fs*(pct+0.5) plus space after. With fs 24 and pct 1.0 that is 36. If
            // the next column is 32px, it becomes (36+48)/2 = 42.
            dx[i] = a.fs * (float) (a.pct + 0.5) + a.after;
            if (Math.abs(a.fs - b.fs) > 0.01f) {
                dx[i] = (dx[i] + b.fs * 1.5f) / 2f;
            }
        }
        float total = 0;
        for (int i = 0; i < k - 1; i++) total += dx[i];
        // The last column counts only its font size, not a full pitch.
        total += cols.get(k - 1).fs;
        String anchor = tb.anchor == null ? "t" : tb.anchor;
        // "b" starts the block at the left pad, "ctr" centers it, and anything else ("t") puts the
        // last column at the right pad minus the total. Columns are then placed leftward from
        // there.
        float x0 = "b".equals(anchor) ? bx + padT
                : "ctr".equals(anchor) ? bx + padT + (colLen - total) / 2f
                : bx + bw - padB - total;
        float[] xs = new float[k];
        xs[k - 1] = x0;
        // Filled from the last column back, so column 0 ends up rightmost.
        for (int i = k - 2; i >= 0; i--) xs[i] = xs[i + 1] + dx[i];

        for (int i = 0; i < k; i++) {
            VCol col = cols.get(i);
            float colW = 0;
            for (Ch c : col.chars) colW += advOf(c, col.fs);
            float greed = (lane - colW)
                    * ("ctr".equals(col.algn) ? 0.5f : "r".equals(col.algn) ? 1f : 0f);
            // 0.86 of the font size stands in for the ascent, putting the first glyph's top near
            // the lane start.
            float baseline = by + (padL + greed) + col.fs * 0.86f;
            float x = xs[i];
            for (Ch c : col.chars) {
                float adv = advOf(c, col.fs);
                String s = String.valueOf(c.ch);
                if (isFullWidth(c.ch)) paintFrag(c.eff, s, x, baseline);
                else {
                    canvas.save();
                    // Rotating about the glyph origin turns a half-width char sideways while it
                    // keeps its slot in the column.
                    canvas.rotate(90, x, baseline);
                    paintFrag(c.eff, s, x, baseline);
                    canvas.restore();
                }
                baseline += adv;
            }
        }
    }

    private float advOf(Ch c, float fontPx) {
        // Space and NBSP get a fixed half em, e.g. 12px at 24px.
        if (c.ch == ' ' || c.ch == '\u00a0') return fontPx * 0.5f;
        return measure(String.valueOf(c.ch), fontPx) * charAdvScale(c.eff, c.ch);
    }

    private float runPx(Run r) {
        // sizeCentiPt is hundredths of a point: 1800 gives 18pt, which is 24px at 96 dpi. A null
        // run or a size of 0 or less gives 18pt.
        float pt = (r != null && r.sizeCentiPt > 0) ? r.sizeCentiPt / 100f : 18f;
        return pt * dpi / 72f;
    }

    private void drawLine(Line ln, float plL, float baseline, float bw) {
        // An empty line is skipped unless it carries a number bullet.
        if (ln.chars.isEmpty() && ln.autoNum <= 0) return;
        float hang = ln.firstOfPara ? ln.hangIndent : 0;
        float left = plL + ln.marL;
        float avail = Math.max(0, bw - ln.marL);
        float vw = widthOf(ln.chars, ln.fontSize);
        float x = left + hang;
        String algn = ln.para.alignment;
        // Offsets are clamped at 0, so an overflowing line stays left-aligned.
        if ("ctr".equals(algn)) x += Math.max(0, (avail - vw) / 2f);
        else if ("r".equals(algn)) x += Math.max(0, avail - vw);

        if (ln.bulletPending) {
            boolean smart = ln.para.marL != 0 || ln.para.indent != 0;
            float tx = left + hang;
            float after = ln.autoNum > 0 ? drawAutoBullet(ln, tx, baseline)
                                         : drawBullet(ln, tx, baseline);
            // With a margin or indent the text starts at the left margin. Otherwise it follows the
            // bullet glyph and its gap.
            x = smart ? left : after;
        }
        if (lineHasShadow(ln)) {
            // Shadow pass first, so the real text lands on top of it.
            inShadowPass = true;
            drawFragments(ln, x, baseline);
            inShadowPass = false;
            // Clears the shadow blur so the normal pass is drawn sharp.
            textPaint.setMaskFilter(null);
        }
        drawFragments(ln, x, baseline);
    }

    private boolean lineHasShadow(Line ln) {
        for (Ch c : ln.chars) if (c.eff != null && c.eff.hasShadow) return true;
        return false;
    }

    private void drawFragments(Line ln, float x, float baseline) {
        Run cur = null;
        StringBuilder frag = new StringBuilder();
        for (Ch c : ln.chars) {
            if (cur != null && !sameFont(cur, c.eff)) {
                float fx = x;
                x = paintFrag(cur, frag.toString(), x, baseline);
                // Decoration is skipped in the shadow pass so lines aren't drawn twice or in the
                // shadow color.
                if (!inShadowPass) drawRunDecor(cur, fx, x, baseline);
                frag.setLength(0);
            }
            cur = c.eff; frag.append(c.ch);
        }
        if (frag.length() > 0 && cur != null) {
            float fx = x;
            x = paintFrag(cur, frag.toString(), x, baseline);
            if (!inShadowPass) drawRunDecor(cur, fx, x, baseline);
        }
    }

    private void prepareShadow(Run r) {
        double rad = Math.toRadians(r.shadowDirDeg);
        float dist = px(r.shadowDistEmu);
        // Direction is in degrees with y pointing down. At 45° and 10px: dx = dy ≈ 7.07.
        shadowDx = (float) (Math.cos(rad) * dist);
        shadowDy = (float) (Math.sin(rad) * dist);
        shadowBlurPx = Math.max(0f, px(r.shadowBlurEmu));
        String hex = r.shadowColor == null ? "000000"
                : ColorResolver.resolve(r.shadowColor, theme, master);
        // Alpha is clamped to 0..255. A null shadow color means opaque black.
        int a = (int) Math.max(0, Math.min(255, Math.round(
                (r.shadowColor == null ? 1.0 : r.shadowColor.alpha) * 255)));
        shadowArgb = (a << 24) | (color(hex) & 0xFFFFFF);
        BlurMaskFilter mf = null;
        // Filters are cached by the integer blur radius: 3.2 and 3.8 share the filter built for
        // whichever came first. Below 1px no blur is set.
        int key = (int) shadowBlurPx;
        if (shadowBlurPx >= 1f) {
            mf = blurCache.get(key);
            if (mf == null) {
                mf = new android.graphics.BlurMaskFilter(shadowBlurPx,
                        android.graphics.BlurMaskFilter.Blur.NORMAL);
                blurCache.put(key, mf);
            }
        }
        textPaint.setMaskFilter(mf);
        // Shader is cleared so the shadow is one solid color.
        textPaint.setShader(null);
        textPaint.setColor(shadowArgb);
    }

    private void drawRunDecor(Run r, float x0, float x1, float baseline) {
        if (r == null || x1 <= x0) return;
        String ul = r.underline, st = r.strike;
        boolean hasUl = ul != null && !"none".equals(ul);
        boolean hasSt = st != null && !"noStrike".equals(st) && !"none".equals(st);
        if (!hasUl && !hasSt) return;
        float fontPx = runFontPx(r, 18f * dpi / 72f);
        decorPaint.setStyle(android.graphics.Paint.Style.FILL);
        decorPaint.setShader(null); decorPaint.setPathEffect(null);
        // Copies the color set by the last paintFrag, so this must run after that fragment is
        // painted.
        decorPaint.setColor(textPaint.getColor()); decorPaint.setAlpha(textPaint.getAlpha());
        // Bar thickness is 5% of the font, at least 1px: 24px gives 1.2px.
        float t = Math.max(1f, fontPx * 0.05f);
        if (hasUl) {
            float y = baseline + fontPx * 0.33f + t;
            canvas.drawRect(x0, y - t, x1, y, decorPaint);
            // The second bar of a double line sits just above the first.
            if ("dbl".equals(ul)) canvas.drawRect(x0, y - t * 2.7f, x1, y - t * 1.7f, decorPaint);
        }
        if (hasSt) {
            float y = baseline - fontPx * 0.27f;
            canvas.drawRect(x0, y - t, x1, y, decorPaint);
            if ("dblStrike".equals(st)) canvas.drawRect(x0, y - t * 2.7f, x1, y - t * 1.7f, decorPaint);
        }
    }

    private float drawBullet(Line ln, float plL, float baseline) {
        Paragraph p = ln.para;
        String bul = p.buChar == null ? "\u2022" : p.buChar;
        String bufont = theme == null ? p.buFont : theme.resolveFontRef(p.buFont);
        // An empty theme lookup falls back to the raw bullet font name.
        if (bufont == null || bufont.isEmpty()) bufont = p.buFont;
        String glyph = symbolBullet(bul, bufont);
        String col = p.buColor != null ? ColorResolver.resolve(p.buColor, theme, master) : null;
        if (col == null && !ln.chars.isEmpty())
            col = ln.chars.get(0).eff.color == null ? null
                    : ColorResolver.resolve(ln.chars.get(0).eff.color, theme, master);
        textPaint.setTextSize(ln.fontSize); textPaint.setLetterSpacing(0f);
        textPaint.setShader(null);
        textPaint.setColor(col != null ? color(col) : Color.BLACK);
        Typeface tf = null;
        String fname = bufont;
        // Symbol families are replaced by the first run's font when picking the typeface. The
        // glyph was already mapped through symbolBullet.
        if (fname == null || isSymbolFamily(fname))
            fname = ln.chars.isEmpty() ? null :
                    (ln.chars.get(0).eff.eaFont != null ? ln.chars.get(0).eff.eaFont
                            : ln.chars.get(0).eff.latinFont);
        if (fname != null && fonts != null) tf = fonts.resolve(fname, Typeface.NORMAL);
        if (tf == null && fname != null) tf = Typeface.create(fname, Typeface.NORMAL);
        if (tf != null) textPaint.setTypeface(tf);
        applySynthBold(null, ln.fontSize, null);
        canvas.drawText(glyph, plL, baseline, textPaint);
        // The returned x leaves a gap of 0.35 em after the glyph.
        return plL + textPaint.measureText(glyph) + ln.fontSize * 0.35f;
    }

    private float drawAutoBullet(Line ln, float plL, float baseline) {
        Paragraph p = ln.para;
        String txt = autoNumText(p.buAutoNum, ln.autoNum);
        String bufont = theme == null ? p.buFont : theme.resolveFontRef(p.buFont);
        if (bufont == null || bufont.isEmpty()) bufont = p.buFont;
        String col = p.buColor != null ? ColorResolver.resolve(p.buColor, theme, master) : null;
        if (col == null && !ln.chars.isEmpty())
            col = ln.chars.get(0).eff.color == null ? null
                    : ColorResolver.resolve(ln.chars.get(0).eff.color, theme, master);
        textPaint.setTextSize(ln.fontSize); textPaint.setLetterSpacing(0f);
        textPaint.setShader(null);
        textPaint.setColor(col != null ? color(col) : Color.BLACK);
        Typeface tf = null;
        // The number is bold when the line's first char is bold.
        boolean bold = !ln.chars.isEmpty() && ln.chars.get(0).eff.bold;
        if (bufont != null && fonts != null)
            tf = fonts.resolve(isSymbolFamily(bufont) ? null : bufont,
                    bold ? Typeface.BOLD : Typeface.NORMAL);
        if (tf == null && fonts != null) tf = fonts.resolve(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        if (tf != null) textPaint.setTypeface(tf);
        applySynthBold(ln.chars.isEmpty() ? null : ln.chars.get(0).eff, ln.fontSize, tf);
        canvas.drawText(txt, plL, baseline, textPaint);
        return plL + textPaint.measureText(txt) + ln.fontSize * 0.35f;
    }

    private static String autoNumText(String scheme, int n) {
        // A number of 0 or less gives an empty label.
        if (n <= 0) return "";
        String s = scheme == null ? "arabicPeriod" : scheme;
        String core;
        if (s.startsWith("arabic")) {
            core = Integer.toString(n);
            // ParenBoth is checked before ParenR. Any other arabic suffix gives the bare number.
            if (s.endsWith("ParenBoth")) core = "(" + core + ")";
            else if (s.endsWith("ParenR")) core = core + ")";
            else if (s.endsWith("Period")) core = core + ".";
            return core;
        }
        if (s.startsWith("alphaLc") || s.startsWith("alphaUc")) {
            boolean upper = s.startsWith("alphaUc");
            String a = alphaSeq(n, upper);
            if (s.endsWith("ParenBoth")) return "(" + a + ")";
            if (s.endsWith("ParenR")) return a + ")";
            if (s.endsWith("Period")) return a + ".";
            return a;
        }
        if (s.startsWith("romanLc") || s.startsWith("romanUc")) {
            boolean upper = s.startsWith("romanUc");
            String r = romanSeq(n);
            if (upper) r = r.toUpperCase(java.util.Locale.ROOT);
            if (s.endsWith("ParenBoth")) return "(" + r + ")";
            if (s.endsWith("ParenR")) return r + ")";
            if (s.endsWith("Period")) return r + ".";
            return r;
        }
        if (s.startsWith("chinese") || s.startsWith("ideograph") || s.startsWith("taiwanese")
                || s.startsWith("japanese") || s.startsWith("korean")) {
            String cn = "甲乙丙丁戊己庚辛壬癸";
            String zo = "子丑寅卯辰巳午未申酉";
            // Numbers 1..10 take one char from the ten-char list. Higher numbers fall back to
            // chineseNum.
            if ("ideographTraditional".equals(s)) return n <= 10 ? cn.substring(n - 1, n) : chineseNum(n);
            if ("ideographZodiac".equals(s)) return n <= 10 ? zo.substring(n - 1, n) : chineseNum(n);
            return chineseNum(n);
        }
        // Unknown schemes fall back to plain arabic.
        return Integer.toString(n);
    }

    private static String alphaSeq(int n, boolean upper) {
        StringBuilder sb = new StringBuilder();
        int v = n;
        // Letters count from one rather than zero: 1→a, 26→z, 27→aa, 28→ab.
        while (v > 0) { v -= 1; sb.insert(0, (char) ('a' + v % 26)); v /= 26; }
        String s = sb.toString();
        return upper ? s.toUpperCase(java.util.Locale.ROOT) : s;
    }

}
