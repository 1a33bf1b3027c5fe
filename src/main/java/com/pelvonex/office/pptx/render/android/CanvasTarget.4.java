package com.pelvonex.office.pptx.render.android;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.pelvonex.office.pptx.model.Paragraph;
import com.pelvonex.office.pptx.model.Run;
import com.pelvonex.office.pptx.render.RenderTarget;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RenderTarget implementation using Android text measurement.
 */
public final class CanvasTarget implements RenderTarget {

    private final int dpi;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 仅用于计算宽度比率,不参与绘制
    private final Paint ratioPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Typeface> faceMemo;
    private final FontRegistry fonts;

    /** 一段同属性文本。 */
    private static final class Seg {
        Run eff;
        String text;
    }

    /** 折行用的单个字符;brk 表示强制换行。 */
    private static final class Ch {
        Run eff;
        char ch;
        boolean brk;
    }

    /** 按西文字族给出的额外间距(em)。 */
    static private float latinGapEm(String latinFam) {
        if (latinFam == null) return 0f;
        String f = latinFam.toLowerCase().trim();
        if (f.startsWith("calibri")) return 0.2207f;
        if (f.startsWith("arial")) return 0.0327f;
        if (f.startsWith("times")) return 0.0425f;
        return 0f;
    }

    /** 段落中第一个显式指定、且不是主题占位(+xx)的西文字族。 */
    static private String paraLatinFamily(Paragraph p) {
        if (p == null || p.runs == null) return null;
        for (Run r : p.runs) {
            if (r.latinFont != null && r.latinExplicit && !r.latinFont.startsWith("+")) return r.latinFont;
        }
        return null;
    }

    /** 把各段文本按宽度折成若干行。 */
    private List<List<Ch>> wrap(List<Seg> segs, float maxW, float size) {
        List<Ch> chars = new ArrayList<>();
        for (Seg seg : segs) {
            for (char c : seg.text.toCharArray()) {
                Ch ch = new Ch();
                ch.eff = seg.eff;
                if (c != '\n' && c != '\u000b') {
                    ch.ch = c;
                } else {
                    ch.brk = true;
                    ch.ch = ' ';
                }
                chars.add(ch);
            }
        }
        // 连续 ASCII 字母数字组成一个不可拆单元,其余字符各自成单元
        List<List<Ch>> units = new ArrayList<>();
        List<Ch> word = null;
        for (Ch ch : chars) {
            if (ch.ch < 0x80 && Character.isLetterOrDigit(ch.ch)) {
                if (word == null) {
                    word = new ArrayList<>();
                    units.add(word);
                }
                word.add(ch);
                continue;
            }
            word = null;
            List<Ch> single = new ArrayList<>();
            single.add(ch);
            units.add(single);
        }
        List<List<Ch>> lines = new ArrayList<>();
        List<Ch> line = new ArrayList<>();
        for (List<Ch> unit : units) {
            Ch first = unit.get(0);
            if (first.brk) {
                lines.add(line);
                line = new ArrayList<>();
                continue;
            }
            boolean closing = isClosingPunct(first.ch);
            boolean afterOpening = !line.isEmpty() && isOpeningPunct(line.get(line.size() - 1).ch);
            float unitW = widthOf(unit, size);
            float lineW = line.isEmpty() ? 0f : widthOf(line, size);
            boolean canBreak = !closing && !afterOpening;
            boolean moved = false;
            // 溢出行尾的空白直接丢弃
            if (!line.isEmpty() && lineW + unitW > maxW && isBlankUnit(unit)) continue;
            if (!line.isEmpty() && lineW + unitW > maxW) {
                if (canBreak) {
                    lines.add(line);
                    line = new ArrayList<>();
                } else if (!(lineW + unitW - maxW <= size * 0.2f) && (!closing || unit.size() != 1 || !(lineW <= maxW)
                        || !(lineW + punctInkRight(first, size) <= maxW + 0.5f))) {
                    // 禁则:行首不放闭合标点、行尾不留开启标点,把相关字符一起带到下一行
                    int keep = line.size();
                    List<Ch> carry = new ArrayList<>(unit);
                    for (; keep > 0
                            && (isClosingPunct(carry.get(0).ch) || isOpeningPunct(line.get(keep - 1).ch)); keep--) {
                        carry.add(0, line.remove(keep - 1));
                    }
                    if (keep > 0) lines.add(new ArrayList<>(line.subList(0, keep)));
                    line = carry;
                    widthOf(line, size);
                    moved = true;
                }
            }
            if (!moved) line.addAll(unit);
        }
        if (!line.isEmpty()) lines.add(line);
        if (lines.isEmpty()) lines.add(new ArrayList<>());
        return lines;
    }

    static private boolean isBlankUnit(List<Ch> unit) {
        if (unit.size() != 1) return false;
        char c = unit.get(0).ch;
        return c == ' ' || c == '\t' || c == '\u00a0' || c == '\u3000';
    }

    static private boolean isOpeningPunct(char c) {
        return "\uff08\u3010\u300a\u201c\u2018\u3014\uff3b\uff5b\u300c\u300e\u3008\u3014".indexOf(c) >= 0;
    }

    static private boolean isClosingPunct(char c) {
        return "\u3002\uff0c\u3001\uff1a\uff1b\uff01\uff1f\uff09\u3011\u300b\u201d\u2019\u2026\u2014\u00b7.,;:!?%)\u300d\u300f\u3009"
                .indexOf(c) >= 0;
    }

    /** 标点字形墨迹的右边界(px)。 */
    private float punctInkRight(Ch ch, float size) {
        float fp = runFontPx(ch.eff, size);
        Typeface tf = charFace(ch.eff, ch.ch);
        if (tf != null) textPaint.setTypeface(tf);
        textPaint.setTextSize(fp);
        textPaint.setLetterSpacing(0f);
        Rect bounds = new Rect();
        textPaint.getTextBounds(String.valueOf(ch.ch), 0, 1, bounds);
        return bounds.right;
    }

    static private boolean isWpsDefaultLatin(Run r) {
        String fam = latinFamOf(r);
        return FontRegistry.isCssGenericFamily(fam);
    }
    // ---- Calibri 逐字符宽度比率,按 CR_CHARS 的顺序 ----
    static final private String CR_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 .%-";
    static final private float[] CR_R = {
            0.867f, 0.815f, 0.751f, 0.852f, 0.732f, 0.751f, 0.811f, 0.863f, 0.907f, 0.638f,
            0.780f, 0.755f, 1.026f, 0.895f, 0.851f, 0.775f, 0.865f, 0.752f, 0.688f, 0.797f,
            0.889f, 0.850f, 0.943f, 0.778f, 0.730f, 0.766f, 0.861f, 0.944f, 0.846f, 0.944f,
            0.895f, 1.098f, 0.847f, 0.944f, 1.031f, 1.076f, 0.910f, 1.031f, 0.959f, 0.944f,
            0.948f, 0.944f, 0.944f, 1.048f, 0.782f, 1.206f, 0.944f, 0.904f, 0.990f, 0.866f,
            0.906f, 0.790f, 0.911f, 0.911f, 0.911f, 0.911f, 0.911f, 0.911f, 0.911f, 0.911f,
            0.911f, 0.911f, 0.814f, 0.909f, 0.820f, 0.920f,
    };
    // ---- Thon（WPS 默认西文字型）逐字符 advance em,从空格 (U+0020) 起 ----
    static final private float[] THON_EM = {
            0.332f, 0.3031f, 0.5f, 0.6664f, 0.6664f, 0.9055f, 0.727f, 0.3031f, 0.4469f,
            0.4469f, 0.5078f, 0.6664f, 0.3031f, 0.3789f, 0.3031f, 0.5383f, 0.6664f, 0.6664f,
            0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.3031f,
            0.3031f, 0.6664f, 0.6664f, 0.6664f, 0.5684f, 0.8711f, 0.727f, 0.6363f, 0.6516f,
            0.7008f, 0.5758f, 0.5531f, 0.6742f, 0.6895f, 0.2422f, 0.4922f, 0.6633f, 0.5836f,
            0.7883f, 0.7086f, 0.7348f, 0.5836f, 0.7348f, 0.6059f, 0.6059f, 0.6402f, 0.6664f,
            0.7270f, 0.9469f, 0.6098f, 0.6098f, 0.5758f, 0.4469f, 0.5383f, 0.4469f, 0.6664f,
            0.6664f, 0.5910f, 0.5531f, 0.6098f, 0.5453f, 0.6020f, 0.5758f, 0.3902f, 0.6098f,
            0.5836f, 0.2348f, 0.2766f, 0.5383f, 0.2348f, 0.8941f, 0.5836f, 0.6059f, 0.6020f,
            0.6020f, 0.3863f, 0.5094f, 0.4434f, 0.5836f, 0.5645f, 0.7805f, 0.5305f, 0.5719f,
            0.5531f, 0.4508f, 0.2461f, 0.4508f, 0.6664f,
    };

    static private boolean isCalibri(String fam) {
        return fam != null && fam.toLowerCase().trim().startsWith("calibri");
    }

    static private boolean hasCjkIdeograph(String s) {
        if (s == null) return false;
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            if ((c >= 0x3400 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)) return true;
        }
        return false;
    }
    static private float latinAdvScale(String latinFam) {
        if (latinFam == null) return 1f;
        String f = latinFam.toLowerCase().trim();
        if (f.startsWith("calibri")) return 0.856f;
        return 1f;
    }

    /** 整段西文的宽度缩放:Calibri 按逐字比率,通用无衬线按 Thon em 与实测宽之比,其它 1。 */
    private float latinAdvScale(String latinFam, String s, Run run, float fontPx) {
        if (isCalibri(latinFam)) return calibriAdvScale(latinFam, s, run, fontPx);
        if (!FontRegistry.isCssGenericFamily(latinFam)) return 1f;
        if (s == null || s.isEmpty()) return 1f;
        Typeface tf = faceOf(run, s);
        ratioPaint.setTypeface(tf != null ? tf : Typeface.SANS_SERIF);
        ratioPaint.setTextSize(fontPx);
        ratioPaint.setLetterSpacing(0f);
        double sumAdv = 0.0, sumTh = 0.0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            float e = thonEm(ch);
            if (e < 0f || isFullWidth(ch)) continue;
            float adv = ratioPaint.measureText(String.valueOf(ch));
            if (adv <= 0f) continue;
            sumAdv += adv; sumTh += e * fontPx;
        }
        if (sumAdv <= 0.0 || sumTh <= 0.0) return 1f;
        return (float) (sumTh / sumAdv);
    }

    static private float latRatio(String latinFam, char c, boolean bold, float fontPx, float thonPx) {
        if (isCalibri(latinFam)) return calibriRatio(c, bold);
        if (!FontRegistry.isCssGenericFamily(latinFam)) return 1f;
        // generic 无衬线:按 Thon em 计
        float tic = thonEm(c); if (tic < 0 || thonPx <= 0) return 1f;
        return (tic * fontPx) / thonPx;
    }
    static private float calibriRatio(char c, boolean bold) {
        // Calibri Bold 个别字母单独取值
        if (bold && c == 'A') return 0.839f;
        if (bold && c == 'B') return 0.776f;
        if (bold && c == 'C') return 0.733f;
        if (bold && c == 'X') return 0.856f;
        int i = CR_CHARS.indexOf(c);
        if (i < 0) return 0.856f; // 表外字符兜底
        return CR_R[i];
    }
    /** 整段 Calibri 文本的平均宽度比率(按各字实测宽加权)。 */
    private float calibriAdvScale(String latinFam, String s, Run run, float fontPx) {
        if (!isCalibri(latinFam)) return 1f;
        if (s == null || s.isEmpty()) return 0.856f;
        Typeface tf = faceOf(run, s);
        ratioPaint.setTypeface(tf != null ? tf : Typeface.SANS_SERIF);
        ratioPaint.setTextSize(fontPx);
        ratioPaint.setLetterSpacing(0f);
        boolean b = run != null && run.bold;
        double sumAdv = 0.0, sumTh = 0.0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (isFullWidth(ch)) continue;   // 全角不参与比率
            float adv = ratioPaint.measureText(String.valueOf(ch));
            if (adv <= 0) continue;
            sumAdv += adv; sumTh += adv * calibriRatio(ch, b);
        }
        if (sumAdv <= 0.0) return 0.856f;
        return (float) (sumTh / sumAdv);
    }

    /** 按字型宽:Calibri 字享 ratio 逐字调整,其它 1.0f。 */
    private float charAdvScale(Run run, char ch) {
        String fam = latinFamOf(run);
        if (!isCalibri(fam)) return 1f;
        if (isFullWidth(ch)) return 1f;   // 全角字符不走 calibriRatio
        return calibriRatio(ch, run != null && run.bold);
    }

    static private String latinFamOf(Run r) {
        if (r == null) return null;
        if (r.latinFont != null && !r.latinFont.isEmpty()) return r.latinFont;
        return r.eaFont;
    }

    /** 单个字符的 advance(px),另加 spc。 */
    private float advChar(char c, Run run, float size, float spc) {
        float fp = runFontPx(run, size);
        // 全角字符按 1em 计
        if (isFullWidth(c)) return fp + spc;
        // WPS 默认西文:按 Thon 逐字 advance
        if (isWpsDefaultLatin(run)) { float e = thonEm(c); if (e >= 0f) return e * fp + spc; }
        Typeface tf = charFace(run, c); if (tf != null) textPaint.setTypeface(tf);
        textPaint.setTextSize(fp); textPaint.setLetterSpacing(0f);
        return textPaint.measureText(String.valueOf(c)) * charAdvScale(run, c) + spc;
    }

    /** 一段文本的宽度(px),含每字的 spc。 */
    private float measureRun(String s, Run run, float size) {
        float spc = spcPx(run);
        float fp = runFontPx(run, size);
        String fam = latinFamOf(run);
        // 无全角、以西文为主:整串一次测量
        if (!hasFullWidth(s) && isLatinDominant(s)) {
            Typeface tf = faceOf(run, s); if (tf != null) textPaint.setTypeface(tf);
            textPaint.setTextSize(fp); textPaint.setLetterSpacing(0f);
            float scale = latinAdvScale(fam, s, run, fp);
            return textPaint.measureText(s) * scale + spc * s.length();
        }
        float w = 0f;
        int i = 0;
        boolean cjk = hasCjkIdeograph(s);
        while (i < s.length()) {
            char c = s.charAt(i);
            // 全角字符,以及含汉字文本中的引号/省略号/破折号,按 1em 计
            if (isFullWidth(c) || (cjk && isCjkPunct1em(c))) {
                w += fp + spc;
                i++;
                continue;
            }
            float blank = wpsBlankEm(run, c);
            if (blank > 0f) {
                w += blank * fp + spc;
                i++;
                continue;
            }
            // 同一字型的连续字符一起测量
            Typeface tf = charFace(run, c);
            int end = faceRunEnd(s, i, run, tf);
            if (tf != null) textPaint.setTypeface(tf);
            textPaint.setTextSize(fp); textPaint.setLetterSpacing(0f);
            String part = s.substring(i, end);
            w += textPaint.measureText(part) * latinAdvScale(fam, part, run, fp) + spc * (end - i);
            i = end;
        }
        return w;
    }

    /** 从 start 起、使用同一字型的连续非全角字符的结束位置(至少前进一个字符)。 */
    private int faceRunEnd(String s, int start, Run run, Typeface tf) {
        int end;
        for (end = start; end < s.length(); end++) {
            char c = s.charAt(end);
            if (isFullWidth(c) || isCjkPunct1em(c) || charFace(run, c) != tf) break;
        }
        return end > start ? end : start + 1;
    }

    /** 非空白字符中 ASCII 占比 ≥80%,且至少含一个 ASCII 字母或数字。 */
    static private boolean isLatinDominant(String s) {
        if (s == null || s.isEmpty()) return false;
        int ascii = 0, other = 0, alnum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\u00a0') continue;
            if (c < 0x80) {
                ascii++;
                if (Character.isLetterOrDigit(c)) alnum++;
            } else {
                other++;
            }
        }
        if (alnum == 0) return false;
        return (float) ascii / (ascii + other) >= 0.8f;
    }

    /** run 的字族未在 FontRegistry 注册时,ASCII 改用西文字型。 */
    private boolean asciiUsesLatinFace(Run run) {
        if (run == null || fonts == null) return false;
        String fam = run.eaFont != null ? run.eaFont : run.latinFont;
        if (fam == null || fam.isEmpty()) return false;
        return !fonts.hasFamily(fam);
    }

    private Typeface latinFaceFor(Run run) {
        return latinFaceFor(run, true);
    }

    private Typeface latinFaceFor(Run run, boolean forInk) {
        int style = (run.bold ? 1 : 0) | (run.italic ? 2 : 0);
        String key = "AF|" + (forInk ? "1|" : "0|") + (run.latinFont == null ? "" : run.latinFont) + "|"
                + (run.eaFont == null ? "" : run.eaFont) + "|" + style;
        Typeface cached = faceMemo.get(key);
        if (cached != null) return cached;
        Typeface tf = fonts == null ? null : fonts.resolveLatin(run.latinFont, style, forInk);
        if (tf != null) faceMemo.put(key, tf);
        return tf;
    }

    /** 单个字符所用字型。 */
    private Typeface charFace(Run run, char c) {
        if (run != null && c > 0 && c < 0x80 && !isFullWidth(c) && asciiUsesLatinFace(run)) {
            Typeface tf = latinFaceFor(run, !isBlankAscii(c));
            if (tf != null) return tf;
        }
        return faceOf(run, "");
    }

    static private boolean isBlankAscii(char c) {
        return c == ' ' || c == '\t' || c == '\u00a0';
    }

    static private boolean hasBlankAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isBlankAscii(s.charAt(i))) return true;
        }
        return false;
    }

    /** WPS 默认西文下空白字符的 Thon em 宽,其它情况 -1。 */
    static private float wpsBlankEm(Run run, char c) {
        if (run == null || !isWpsDefaultLatin(run)) return -1f;
        if (!isBlankAscii(c)) return -1f;
        return thonEm(c);
    }

    /** ASCII 可见字符的 Thon em 宽,其它返回 -1。 */
    static private float thonEm(char c) { int i = c - 32; return (i >= 0 && i < THON_EM.length) ? THON_EM[i] : -1f; }

    /** 间距 (pt) → px,负值按 0。 */
    private float spacePx(double ptSpc) { return ptSpc < 0 ? 0f : px(Math.round(ptSpc * 12700f)); }

    // ---- 内部辅助 ----

    private float measure(String s, float size) {
        textPaint.setTextSize(size);
        textPaint.setLetterSpacing(0f);   // paint 不挂 letter-spacing
        return textPaint.measureText(s);
    }

    /** spc (pt) → em，夹紧到 ±0.4em。 */
    private float spcEm(Run r) {
        if (r == null || r.spcCentiPt == 0 || r.sizeCentiPt <= 0) return 0f;
        float spcPt = r.spcCentiPt / 100f;
        float em = spcPt / (r.sizeCentiPt / 100f);
        return Math.max(-0.4f, Math.min(0.4f, em));
    }

    /** spc (pt) → px。 */
    private float spcPx(Run r) {
        if (r == null || r.spcCentiPt == 0) return 0f;
        return (r.spcCentiPt / 100f) * dpi / 72f;
    }

    private float runFontPx(Run r, float fallback) {
        return (r != null && r.sizeCentiPt > 0) ? (r.sizeCentiPt / 100f) * dpi / 72f : fallback;
    }

    private static boolean hasFullWidth(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isFullWidth(s.charAt(i))) return true;
        }
        return false;
    }

    // 全角（按 1em 计宽）字符范围。
    private static boolean isFullWidth(char c) {
        return (c >= 0x2E80 && c <= 0x9FFF)     // CJK Ext A + Unified + 部首等
            || (c >= 0xA960 && c <= 0xA97F)     // Hangul Jamo Ext-A
            || (c >= 0x3000 && c <= 0x303F)     // CJK 标点/空格
            || (c >= 0xFE30 && c <= 0xFE4F)     // CJK 兼容形式
            || (c >= 0xF900 && c <= 0xFAFF)     // CJK 兼容汉字
            || (c >= 0xFF00 && c <= 0xFFEF)     // 半角/全角形
            || (c >= 0x20000 && c <= 0x3FFFF);  // CJK Ext B-F + CJK Compat Supplement
    }

    /** 与汉字同排时按 1em 计宽的引号、省略号和破折号。 */
    private static boolean isCjkPunct1em(char c) {
        return c == '\u2018' || c == '\u2019' || c == '\u201c' || c == '\u201d' || c == '\u201e' || c == '\u201f'
                || c == '\u2026' || c == '\u2014';
    }
}
