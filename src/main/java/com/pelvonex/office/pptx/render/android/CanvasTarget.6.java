package com.pelvonex.office.pptx.render.android;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.pelvonex.office.pptx.model.ColorRef;
import com.pelvonex.office.pptx.model.GradientStop;
import com.pelvonex.office.pptx.model.MasterPart;
import com.pelvonex.office.pptx.model.Run;
import com.pelvonex.office.pptx.model.Theme;
import com.pelvonex.office.pptx.render.RenderTarget;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders onto an Android Canvas. Every beginGroup and beginTransform does a canvas save, so each
 * must be paired with its end call, or later drawing inherits a stale matrix.
 */
public final class CanvasTarget implements RenderTarget {
    private final Canvas canvas;
    private final int dpi;
    private final Theme theme;
    private final MasterPart master;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean inShadowPass;
    private float shadowDx, shadowDy;

    // 阴影轮的文字颜色（ARGB）。
    private int shadowArgb = 0x80000000;
    // 阴影模糊半径（px），≥1 时才从 blurCache 取 BlurMaskFilter。
    private float shadowBlurPx;
    /**
     * Looked up by the blur radius truncated to an int. A missing entry yields null, which means
     * no blur.
     */
    private final Map<Integer, BlurMaskFilter> blurCache = new HashMap<>();

    private final FontRegistry fonts;

    /**
     * Box bounds in canvas pixels; paintFrag spans text gradients across them rather than across
     * each fragment.
     */
    private float boxX0, boxY0, boxW0, boxH0;

    // 当前变换的镜像状态与镜像中心（box 中心）。
    private boolean mirrorH, mirrorV;
    private float mirrorCx, mirrorCy;


    /**
     * Offsets and extents are not applied here. The save only gives endGroup a matching restore.
     */
    @Override public void beginGroup(long offX, long offY, long extCx, long extCy) {
        canvas.save();
    }

    @Override public void endGroup() {
        canvas.restore();
    }

    /**
     * 开变换：绕 box 中心旋转（角度），再按 flipH/flipV 绕同一中心镜像。
     */
    @Override public void beginTransform(long box_x, long box_y, long cx, long cy,
                                          double rotDeg, boolean flipH, boolean flipV) {
        canvas.save();
        // box 中心
        float box_cx = px(box_x) + px(cx) / 2f;
        float box_cy = px(box_y) + px(cy) / 2f;
        mirrorH = flipH; mirrorV = flipV; mirrorCx = box_cx; mirrorCy = box_cy;
        // Rotations under 0.01 degrees are skipped as no-ops.
        if (Math.abs(rotDeg) > 0.01) {
            canvas.rotate((float) rotDeg, box_cx, box_cy);
        }
        // Canvas calls pre-concatenate, so drawing is mirrored about the box centre first and then
        // rotated.
        if (flipH) canvas.scale(-1f, 1f, box_cx, box_cy);
        if (flipV) canvas.scale(1f, -1f, box_cx, box_cy);
    }

    @Override public void endTransform() { canvas.restore(); mirrorH = mirrorV = false; }

    /** 小写罗马数字；超出 1-3999 时退回十进制。 */
    private static String romanSeq(int n) {
        // Zero, negatives and values above 3999 fall back to decimal. For example, 1994 gives
        // "mcmxciv".
        if (n <= 0 || n > 3999) return Integer.toString(n);
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] s = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { sb.append(s[i]); n -= v[i]; }
        return sb.toString();
    }

    /** 中文数词 0-99：1→一，10→十，15→十五，20→二十；更大时退回十进制 */
    private static String chineseNum(int n) {
        String d = "零一二三四五六七八九";
        if (n < 10) return String.valueOf(d.charAt(n));
        if (n < 20) return "十" + (n % 10 == 0 ? "" : String.valueOf(d.charAt(n % 10)));
        // For example, 47 gives the tens digit, then 十, then the units digit. Multiples of ten
        // drop the units character.
        if (n < 100) return d.charAt(n / 10) + "十" + (n % 10 == 0 ? "" : String.valueOf(d.charAt(n % 10)));
        return Integer.toString(n);
    }

    /**
     * 是否为符号字体族（Wingdings/Webdings/Symbol/Dingbats/MT Extra）。
     */
    private static boolean isSymbolFamily(String latin) {
        if (latin == null) return false;
        String lf = latin.toLowerCase(Locale.ROOT);
        return lf.contains("wingdings") || lf.contains("webdings")
                || lf.contains("symbol") || lf.contains("dingbats")
                || lf.contains("mt extra");
    }

    /**
     * 把符号字体（或 U+F000-U+F0FF 私用区）里的项目符号映射为普通 Unicode 字符；
     * 无对应映射时原样返回。
     */
    private static String symbolBullet(String label, String latin) {
        if (label == null || label.isEmpty()) return label;
        char c = label.charAt(0);
        // A private-use character is shifted down by 0xF000 to its symbol-font code, so 0xF0A7 is
        // looked up as 0xA7. Only the first character is examined, and a match replaces the whole
        // label.
        int pua = c >= 0xF000 && c <= 0xF0FF ? c - 0xF000 : c;
        boolean inPua = c >= 0xF000 && c <= 0xF0FF;
        if (!inPua && !isSymbolFamily(latin)) return label;
        String font = latin == null ? "" : latin.toLowerCase(Locale.ROOT);
        // Private-use characters use the Wingdings table whatever the font name says.
        boolean wing = font.contains("wingdings") || font.contains("webdings") || inPua;
        if (!wing) {
            if (font.contains("symbol")) {
                switch (pua) {
                    case 0xB7: return "•";   // Symbol 中点 → 实心圆点
                    case 0xA7: return "§";
                }
            }
            return label;
        }
        switch (pua) {
            case 0x4E: case 0x6E: return "■";   // Wingdings N/n → 黑方块
            case 0x4C: case 0x6C: return "●";   // Wingdings L/l → 实心圆
            case 0x76: case 0x56: return "❖";   // Wingdings v/V → 菱形
            case 0xA7:            return "▪";
            case 0xD8:            return "➢";
            case 0x9F:            return "•";
            default:              return label;
        }
    }

    /** 同格式可比 run；所有渲染字段都比 */
    private boolean sameFont(Run a, Run b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.sizeCentiPt != b.sizeCentiPt || a.bold != b.bold || a.italic != b.italic
                || a.baseline != b.baseline || a.spcCentiPt != b.spcCentiPt) return false;
        if (!eq(a.latinFont, b.latinFont) || !eq(a.eaFont, b.eaFont)
                || !eq(a.underline, b.underline) || !eq(a.strike, b.strike)) return false;
        if (!sameColor(a.color, b.color)) return false;
        if (!sameGradient(a, b)) return false;
        if (a.hasShadow != b.hasShadow) return false;
        // Shadow parameters matter only when both runs draw a shadow.
        if (a.hasShadow) {
            if (a.shadowDistEmu != b.shadowDistEmu || a.shadowDirDeg != b.shadowDirDeg
                    || a.shadowBlurEmu != b.shadowBlurEmu || !sameColor(a.shadowColor, b.shadowColor)) return false;
        }
        return true;
    }

    private static boolean sameColor(ColorRef a, ColorRef b) {
        if (a == b) return true;
        if (a == null || b == null || a.kind != b.kind) return false;
        if (!(eq(a.srgb, b.srgb) && eq(a.schemeName, b.schemeName) && eq(a.sysName, b.sysName)
            && eq(a.prstName, b.prstName))) return false;
        // Colour operations are compared in order, so the same ops in a different order count as
        // different.
        int n = a.ops.size();
        if (n != b.ops.size()) return false;
        for (int i = 0; i < n; i++) {
            ColorRef.OpVal oa = a.ops.get(i), ob = b.ops.get(i);
            if (oa.op != ob.op || oa.v != ob.v) return false;
        }
        return true;
    }

    private static boolean sameGradient(Run a, Run b) {
        int n = a.gradientStops.size();
        if (n != b.gradientStops.size()) return false;
        // With no stops, the gradient angle is ignored.
        if (n == 0) return true;
        if (a.gradientAngleDeg != b.gradientAngleDeg) return false;
        for (int i = 0; i < n; i++) {
            GradientStop sa = a.gradientStops.get(i), sb = b.gradientStops.get(i);
            if (sa.position != sb.position || !sameColor(sa.color, sb.color)) return false;
        }
        return true;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 逐字绘制：Calibri 族按 glyphSqueeze 横向压缩，其它字体按 latRatio；
     * 前进宽度 = 字宽 × latRatio + 字距。返回末尾 x。
     */
    private float drawCalibriRun(Run r, String t, float x, float baseline,
                                  float shDx, float shDy, float spcPx) {
        FontAudit.probeRun(textPaint, t);
        int n = t.length();
        float[] w = new float[n];
        textPaint.getTextWidths(t, w);
        boolean boldRun = r != null && r.bold;
        String fam = latinFamOf(r);
        float sz0 = runFontPx(r, 18f * dpi / 72f);
        for (int i = 0; i < n; i++) {
            char ch = t.charAt(i);
            float ratio = latRatio(fam, ch, boldRun, sz0, w[i]);
            // Calibri takes its drawing scale from glyphSqueeze, but the advance below still uses
            // ratio.
            float cSq = isCalibri(fam) ? glyphSqueeze(ch, boldRun) : ratio;
            if (cSq == 1f) {
                canvas.drawText(t, i, i+1, x + shDx, baseline + shDy, textPaint);
            } else {
                canvas.save();
                canvas.scale(cSq, 1f, x + shDx, baseline + shDy);
                canvas.drawText(t, i, i+1, x + shDx, baseline + shDy, textPaint);
                canvas.restore();
            }
            // For example, width 10, ratio 0.9 and spacing 2 advance x by 11.
            x += w[i] * ratio + spcPx;
        }
        return x;
    }

    /**
     * Arial 系字体族（Arial/Helvetica/ArialMT/Liberation Sans）。
     */
    private static boolean isArialLike(String fam) {
        if (fam == null) return false;
        String f = fam.toLowerCase().trim();
        return f.startsWith("arial") || f.startsWith("helvetica") || f.startsWith("arialmt")
                || f.startsWith("liberation sans");
    }

    /**
     * 需按 latinInkSqueeze 压缩的字逐个缩放绘制，其余连续段整段绘制以保留字偶距；
     * 返回 x 加整段测量宽度。
     */
    private float drawLatinInkRun(Run r, String t, float x, float baseline,
                                  float shDx, float shDy) {
        FontAudit.probeRun(textPaint, t);
        boolean bold = r != null && r.bold;
        int n = t.length();
        // The returned end x is the unsqueezed width, so squeezed glyphs keep their full slot.
        float total = textPaint.measureText(t);
        // 压缩字：各自绕起点横向缩放
        for (int i = 0; i < n; i++) {
            float sq = latinInkSqueeze(t.charAt(i), bold);
            if (sq != 1f) {
                // The prefix width places the glyph where it would sit in the whole-string layout.
                float cx0 = x + textPaint.measureText(t, 0, i);
                canvas.save();
                canvas.scale(sq, 1f, cx0 + shDx, baseline + shDy);
                canvas.drawText(t, i, i + 1, cx0 + shDx, baseline + shDy, textPaint);
                canvas.restore();
            }
        }
        // 未压缩的连续段整段绘制
        int i = 0;
        while (i < n) {
            while (i < n && latinInkSqueeze(t.charAt(i), bold) != 1f) i++;
            int j = i;
            while (j < n && latinInkSqueeze(t.charAt(j), bold) == 1f) j++;
            if (j > i) {
                float cx0 = x + textPaint.measureText(t, 0, i);
                canvas.drawText(t, i, j, cx0 + shDx, baseline + shDy, textPaint);
            }
            i = j;
        }
        return x + total;
    }

    /** 绘制一段同格式文本，返回末尾 x */
    private float paintFrag(Run r, String text, float x, float baseline) {
        Typeface tf = faceOf(r, text);
        textPaint.setTypeface(tf);
        // Centipoints to pixels: 1800 at 96 dpi gives 18 × 96 / 72 = 24 px. Zero or negative sizes
        // default to 18 pt.
        textPaint.setTextSize(r.sizeCentiPt > 0 ? r.sizeCentiPt / 100f * dpi / 72f : 18f * dpi / 72f);
        textPaint.setLetterSpacing(spcEm(r));
        float shDx = 0, shDy = 0;
        // Paint 跨游程复用：先清掉上一个阴影游程残留的模糊
        if (!inShadowPass) textPaint.setMaskFilter(null);
        // Together with the clear above, the mask filter survives only for shadowed runs in the
        // shadow pass.
        if (inShadowPass && r.hasShadow) {
            prepareShadow(r);
            shDx = shadowDx; shDy = shadowDy;
        } else if (inShadowPass) textPaint.setMaskFilter(null);
        // gradFill：沿 stop 线性渐变
        if (!r.gradientStops.isEmpty()) {
            List<Integer> cs = new ArrayList<>(); List<Float> ps = new ArrayList<>();
            for (GradientStop s : r.gradientStops) {
                String hx = ColorResolver.resolve(s.color, theme, master);
                // Stops whose colour does not resolve are dropped, and their positions with them,
                // so colours and positions stay paired.
                if (hx != null) { cs.add(color(hx)); ps.add((float) s.position); }
            }
            // LinearGradient needs at least two colours. With fewer, the run falls back to its
            // solid colour.
            if (cs.size() >= 2) {
                int[] ci = new int[cs.size()];
                float[] pi = new float[ps.size()];
                for (int i = 0; i < ci.length; i++) { ci[i] = cs.get(i); pi[i] = ps.get(i); }
                // 角度接近 0° 或 180° 时沿 box 横向渐变，否则纵向
                boolean horiz = Math.abs(r.gradientAngleDeg) < 45 || Math.abs(r.gradientAngleDeg - 180) < 45;
                LinearGradient g = horiz
                    ? new LinearGradient(boxX0, 0, boxX0 + boxW0, 0, ci, pi, Shader.TileMode.CLAMP)
                    : new LinearGradient(0, boxY0, 0, boxY0 + boxH0, ci, pi, Shader.TileMode.CLAMP);
                textPaint.setShader(g);
            } else { textPaint.setShader(null); textPaint.setColor(color(ColorResolver.resolve(r.color, theme, master))); }
        } else {
            textPaint.setShader(null);
            String hex2 = ColorResolver.resolve(r.color, theme, master);
            textPaint.setColor(color(hex2));
        }
        // 阴影轮：纯阴影色覆盖任何渐变，并按模糊半径挂 mask filter
        if (inShadowPass && r.hasShadow) {
            textPaint.setShader(null);
            textPaint.setColor(shadowArgb);
            // For example, a 3.7 px radius uses the cache entry for 3. Radii below 1 get no blur.
            textPaint.setMaskFilter(shadowBlurPx >= 1f ? blurCache.get((int) shadowBlurPx) : null);
        }
        float spcPx = spcPx(r);
        float szPx = runFontPx(r, 18f * dpi / 72f);
        applySynthBold(r, szPx, tf);
        String fam = latinFamOf(r);
        float advSc = latinAdvScale(fam, text, r, szPx);
        // 无字距且无全角字符：整段绘制
        if (spcPx == 0 && !hasFullWidth(text)) {
            if (advSc == 1f) {
                if (isWpsDefaultLatin(r) && hasBlankAscii(text))
                    return drawWpsDefaultRun(text, x, baseline, shDx, shDy, szPx);
                // 大字号 Arial 系且未装该字体：逐字压缩绘制
                if (szPx >= 40f && fonts != null && isArialLike(fam) && !fonts.hasFamily(fam))
                    return drawLatinInkRun(r, text, x, baseline, shDx, shDy);
                FontAudit.probeRun(textPaint, text);
                canvas.drawText(text, x + shDx, baseline + shDy, textPaint);
                float adv = textPaint.measureText(text);
                return x + adv;
            } else {
                return drawCalibriRun(r, text, x, baseline, shDx, shDy, 0f);
            }
        }
        // 逐段绘制：半角按字体分段，全角字符按 1em 宽逐字绘制
        boolean anyCjkChar = hasCjkIdeograph(text);
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // Full-width characters always take the one-em path. CJK punctuation takes it only
            // when the text also contains an ideograph.
            if (!isFullWidth(ch) && !(anyCjkChar && isCjkPunct1em(ch))) {
                Typeface ft = charFace(r, ch);
                float cadEm = wpsBlankEm(r, ch);
                // The blank is advanced without drawing. For example, 0.25 em at 40 px moves x by
                // 10 plus spacing.
                if (cadEm > 0f) { x += cadEm * szPx + spcPx; i++; continue; }
                int e = faceRunEnd(text, i, r, ft);
                if (ft != null) textPaint.setTypeface(ft);
                else if (tf != null) textPaint.setTypeface(tf);
                textPaint.setTextSize(szPx);
                // Letter spacing is reset because spacing is added to x by hand here; leaving it
                // set would apply it twice.
                textPaint.setLetterSpacing(0f);
                applySynthBold(r, szPx, ft);
                String frag = text.substring(i, e);
                FontAudit.probeRun(textPaint, frag);
                float cadS = latinAdvScale(fam, frag, r, szPx);
                if (spcPx == 0) {
                    if (cadS == 1f) {
                        canvas.drawText(frag, x + shDx, baseline + shDy, textPaint);
                        x += textPaint.measureText(frag);
                    } else {
                        canvas.save();
                        canvas.scale(cadS, 1f, x + shDx, baseline + shDy);
                        canvas.drawText(frag, x + shDx, baseline + shDy, textPaint);
                        canvas.restore();
                        x += textPaint.measureText(frag) * cadS;
                    }
                } else x = drawCalibriRun(r, frag, x, baseline, shDx, shDy, spcPx);
                i = e;
                continue;
            }
            Typeface ft = charFace(r, ch);
            if (ft != null) textPaint.setTypeface(ft);
            else if (tf != null) textPaint.setTypeface(tf);
            textPaint.setTextSize(szPx);
            textPaint.setLetterSpacing(0f);
            applySynthBold(r, szPx, ft);
            if (isCjkPunct1em(ch)) {
                // 1em 标点在格内居中
                float w = textPaint.measureText(text, i, i + 1);
                // The glyph is centred in its cell. For example, a 12 px glyph in a 32 px cell
                // starts 10 px in.
                canvas.drawText(text, i, i + 1, x + (szPx - w) / 2f + shDx, baseline + shDy, textPaint);
            } else {
                canvas.drawText(text, i, i + 1, x + shDx, baseline + shDy, textPaint);
            }
            FontAudit.probe(textPaint, text.substring(i, i + 1));
            // Full-width cells advance exactly one em plus spacing, whatever the glyph's measured
            // width.
            x += szPx + spcPx;
            i++;
        }
        return x;
    }

}
