/*
 * Turns theme XML text into lookup tables: the twelve clrScheme slots to hex, major and minor
 * typefaces per latin/ea/cs slot and per script, the objectDefaults shape look, and the fmtScheme
 * fill and line lists. parse fills a fresh Theme in that order inside one try, so a failure
 * partway through keeps the sections read before it. After parsing, color, resolveFontRef and
 * scriptFont answer queries from the public maps and fields, and resolveFontRef falls back to
 * scriptFont for east-Asian references.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 主题（theme*.xml）：配色表 + 字体表 + 默认形状外观。
 * 配色表把 clrScheme 的逻辑名（dk1/lt1/accent1/...）映射到实色 hex。
 * 解析容错：任何节缺失都安全返回空映射。
 */
public final class Theme {

    /** 逻辑名 -> 实色 "RRGGBB"（无 #） */
    public final Map<String, String> colors = new HashMap<>();

    public String majorLatin;
    public String majorEa;
    public String majorCs;
    public String minorLatin;
    public String minorEa;
    public String minorCs;

    /** a:font script → 实字体名（a:majorFont/a:minorFont 下的 a:font），如 Jpan=游ゴシック */
    public final Map<String, String> majorScripts = new HashMap<>();
    public final Map<String, String> minorScripts = new HashMap<>();

    /** 主题 objectDefaults/spDef 的默认形状外观 */
    public ColorRef defSpFill;                       // 默认填充色
    public ColorRef defSpLine;                       // 默认线色
    public long defSpLineW;                          // 默认线宽 EMU

    public final List<ThemeFill> fillStyles = new ArrayList<>();  // fmtScheme/fillStyleLst
    public final List<ThemeLine> lnStyles = new ArrayList<>();    // fmtScheme/lnStyleLst

    public static Theme parse(String themeXml) {
        Theme t = new Theme();
        if (themeXml == null) return t;
        try {
            Document doc = Dom.parse(themeXml);
            Element root = doc.getDocumentElement(); // a:theme
            Element scheme = Dom.descendant(root, "clrScheme");
            if (scheme != null) {
                // Only these twelve slots are looked up. Any other child of clrScheme is ignored,
                // and a missing slot leaves no key, so color returns null for it.
                String[] names = {
                        "dk1", "lt1", "dk2", "lt2",
                        "accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
                        "hlink", "folHlink"
                };
                for (String n : names) {
                    Element slot = Dom.child(scheme, n);
                    if (slot == null) continue;
                    // 子节点可能是 a:srgbClr/@val 或 a:sysClr/@lastClr
                    Element srgb = Dom.child(slot, "srgbClr");
                    Element sys = Dom.child(slot, "sysClr");
                    String hex = null;
                    // srgbClr wins when both children are present, sysClr contributes its lastClr
                    // attribute, and a slot with neither is skipped.
                    if (srgb != null) hex = Dom.attr(srgb, "val");
                    else if (sys != null) hex = Dom.attr(sys, "lastClr");
                    if (hex != null) t.colors.put(n, normalize(hex));
                }
            }
            Element fontScheme = Dom.descendant(root, "fontScheme");
            if (fontScheme != null) {
                Element major = Dom.descendant(fontScheme, "majorFont");
                Element minor = Dom.descendant(fontScheme, "minorFont");
                t.majorLatin = typeface(major, "latin");
                t.majorEa = typeface(major, "ea");
                t.majorCs = typeface(major, "cs");
                t.minorLatin = typeface(minor, "latin");
                t.minorEa = typeface(minor, "ea");
                t.minorCs = typeface(minor, "cs");
                readScripts(major, t.majorScripts);
                readScripts(minor, t.minorScripts);
            }

            // objectDefaults/spDef 默认形状外观 + fmtScheme 样式列表
            Element objDef = Dom.descendant(root, "objectDefaults");
            if (objDef != null) {
                Element spDef = Dom.child(objDef, "spDef");
                if (spDef != null) {
                    Element spPr = Dom.child(spDef, "spPr");
                    if (spPr != null) {
                        Element defFill = Dom.child(spPr, "solidFill");
                        if (defFill != null) t.defSpFill = ColorRef.fromSolid(defFill);
                        Element defLn = Dom.child(spPr, "ln");
                        if (defLn != null) {
                            // When spDef has no ln, defSpLineW stays 0 and defSpLine stays null. A
                            // width is still read from an ln that has no solidFill.
                            t.defSpLineW = Dom.longAttr(defLn, "w", 0);
                            Element lnFill = Dom.child(defLn, "solidFill");
                            if (lnFill != null) t.defSpLine = ColorRef.fromSolid(lnFill);
                        }
                    }
                }
            }
            Element fmt = Dom.descendant(root, "fmtScheme");
            if (fmt != null) {
                Element fillLst = Dom.child(fmt, "fillStyleLst");
                if (fillLst != null) {
                    // Every child is appended, including an unrecognised kind that comes back as
                    // NONE, so list index i still matches the i-th child of fillStyleLst.
                    for (Element fe : Dom.childrenAll(fillLst)) t.fillStyles.add(parseFillEntry(fe));
                }
                Element lnLst = Dom.child(fmt, "lnStyleLst");
                if (lnLst != null) {
                    for (Element le : Dom.childrenAll(lnLst)) t.lnStyles.add(parseLineEntry(le));
                }
            }
        } catch (Exception ignored) {
            // 容错：返回已解析到的部分
        }
        return t;
    }

    /** 把 fillStyleLst 的一条填充（solidFill/gradFill/blipFill/pattFill）降级成最小填充 */
    private static ThemeFill parseFillEntry(Element fe) {
        ThemeFill f = new ThemeFill();
        if (fe == null) return f;
        String ln = fe.getLocalName();
        if ("solidFill".equals(ln)) {
            f.kind = "SOLID";
            f.solid = ColorRef.fromSolid(fe);
        } else if ("gradFill".equals(ln)) {
            f.kind = "GRAD";
            Element lin = Dom.child(fe, "lin");
            // Only a linear gradient sets an angle. ang is in 60000ths of a degree, so 5400000
            // gives 90.0; without lin, the ThemeFill default of 90 stays.
            if (lin != null) f.angleDeg = Dom.longAttr(lin, "ang", 5400000) / 60000.0;
            Element gsLst = Dom.child(fe, "gsLst");
            if (gsLst != null) {
                for (Element gs : Dom.children(gsLst, "gs")) {
                    // Stop position is in 100000ths, so pos 50000 becomes 0.5. Each gs element
                    // also supplies its own color through ColorRef.fromSolid.
                    f.stops.add(new GradientStop(Dom.longAttr(gs, "pos", 0) / 100000.0, ColorRef.fromSolid(gs)));
                }
            }
        } else if ("blipFill".equals(ln)) {
            f.kind = "BLIP";
        } else if ("pattFill".equals(ln)) {
            f.kind = "PATTERN";
        }
        return f;
    }

    private static ThemeLine parseLineEntry(Element le) {
        ThemeLine l = new ThemeLine();
        if (le == null) return l;
        // 12700 EMU is one point and is used as the width when w is absent. The color comes from
        // ColorRef.fromFill applied to the whole entry element.
        l.widthEmu = Dom.longAttr(le, "w", 12700);
        l.color = ColorRef.fromFill(le);
        return l;
    }

    /** 读 majorFont/minorFont 下各 a:font 的 script→typeface（跳过空值） */
    private static void readScripts(Element fontContainer, Map<String, String> out) {
        if (fontContainer == null) return;
        for (Element el : Dom.childrenAll(fontContainer)) {
            // 节点可能是 a:font，本地名 "font"
            if (!"font".equals(el.getLocalName())) continue;
            String script = Dom.attr(el, "script");
            String tf = Dom.attr(el, "typeface");
            // Entries with a missing script or an empty typeface are dropped, and a repeated
            // script keeps the last typeface.
            if (script != null && tf != null && !tf.isEmpty()) out.put(script, tf);
        }
    }

    /**
     * 解析主题字体主题槽位引用（c:txPr/a:latin 等用 +mn-lt/+mj-lt/+mn-ea/+mj-ea 等占位符）。
     * 非 "+" 开头的具体字体名原样返回不查表；无法解析返回 null。
     */
    public String resolveFontRef(String ref) {
        if (ref == null) return null;
        if (!ref.startsWith("+")) return ref; // 具体字体名原样返回不查表
        // The lower-cased copy is used only for matching, so the prefix and suffix tests ignore
        // case. Example: +MN-LT selects the minor set and returns minorLatin, or null if it is
        // empty.
        String r = ref.toLowerCase(Locale.ROOT);
        boolean major;
        if (r.startsWith("+mj")) major = true;
        else if (r.startsWith("+mn")) major = false;
        else return null;
        // The suffix is tested after the prefix, so anything after +mj or +mn that ends in lt, ea
        // or cs is accepted. Example: +mn-xx returns null.
        if (r.endsWith("lt")) return nonEmpty(major ? majorLatin : minorLatin);
        if (r.endsWith("ea")) {
            String ea = nonEmpty(major ? majorEa : minorEa);
            if (ea != null) return ea;
            // Example: +mj-ea with an empty majorEa tries the major Hans, Hant, Jpan and Hang
            // entries in that order and returns the first non-empty one.
            return scriptFont(major, "Hans", "Hant", "Jpan", "Hang"); // 退而取东亚 script 字体
        }
        if (r.endsWith("cs")) return nonEmpty(major ? majorCs : minorCs);
        return null;
    }

    /** 主题 majorFont/minorFont 下按 script 取字体名（例 minor Jpan=游ゴシック）。均无命中返回 null。 */
    public String scriptFont(boolean major, String... scripts) {
        Map<String, String> m = major ? majorScripts : minorScripts;
        for (String s : scripts) {
            String tf = m.get(s);
            if (tf != null && !tf.isEmpty()) return tf;
        }
        return null;
    }

    private static String nonEmpty(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    private static String typeface(Element fontContainer, String slot) {
        if (fontContainer == null) return null;
        Element e = Dom.child(fontContainer, slot);
        return e == null ? null : Dom.attr(e, "typeface");
    }

    private static String normalize(String hex) {
        if (hex == null) return null;
        hex = hex.trim();
        // 8 位 ARGB -> 6 位
        if (hex.length() == 8) return hex.substring(2);
        return hex;
    }

    /** 取逻辑颜色名（如 dk1、accent1）的实色 hex（"RRGGBB"）；未知返回 null */
    public String color(String name) {
        return colors.get(name);
    }
}
