/*
 * Parses one DrawingML color element into a record holding its source kind (sRGB, scheme, system
 * or preset), the source value and its modifier children. fromFill finds a solidFill child and
 * hands it to fromSolid. fromSolid and fromColorElement both fill the source fields and then call
 * parseOps, which appends each recognized modifier in XML order. parseOps also copies the latest
 * lumMod, lumOff, tint/shade and alpha into scalar fields. substitutePlaceholder builds a copy
 * that takes its source from another ColorRef and keeps this one's modifiers.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * PPTX 颜色解析：把 {@code <a:srgbClr>} / {@code <a:schemeClr>} / {@code <a:sysClr>} /
 * {@code <a:prstClr>} 连同其 lumMod / lumOff / tint / alpha 等修饰一并保留为一条颜色源。
 */
public final class ColorRef {

    /** 颜色源类别。 */
    public enum Kind { SRGB, SCHEME, SYS, PRST, INHERIT }

    /** 颜色修饰类型。 */
    public enum Op {
        LUM_MOD, LUM_OFF,
        SAT_MOD, SAT_OFF,
        HUE_MOD, HUE_OFF,
        RED_MOD, RED_OFF, GREEN_MOD, GREEN_OFF, BLUE_MOD, BLUE_OFF,
        TINT, SHADE, COMP, INV, GRAY, GAMMA, ALPHA, ALPHA_OFF, ALPHA_MOD
    }

    /**
     * Stays INHERIT when the input is null or holds none of the four recognized color elements;
     * isInherit tests exactly this.
     */
    public Kind kind = Kind.INHERIT;
    public String srgb;          // srgbClr 的 val 原值
    public String schemeName;    // dk1/tx1/lt1/bg1/dk2/tx2/lt2/bg2/accent1-6/hlink/folHlink
    public String sysName;       // windowText/window/menuText/menu/buttonFace/etc.
    public String prstName;      // red/blue/black/white etc.
    /** srgbClr 的值；schemeClr/sysClr 自带的 lastClr；prstClr 的预设表命中。 */
    public String rawRgb;

    /** 颜色元素子节点的修饰 ops，按 XML 顺序。 */
    public final List<OpVal> ops = new ArrayList<>();

    /** tint 时为 1 + val，shade 时为 val。 */
    public double tint = 1.0;
    /** alpha 通道；0..1。 */
    public double alpha = 1.0;
    /** 最近一次 lumMod / lumOff 的值。 */
    public double lumMod = 1.0;
    public double lumOff = 0.0;

    /**
     * Returns null, not an INHERIT instance, when the element is null or has no solidFill child.
     * Callers can therefore tell "no solid fill" apart from "solid fill with no recognized color".
     * Gradient and other fill kinds are not read here.
     */
    public static ColorRef fromFill(Element fillEl) {
        if (fillEl == null) return null;
        Element sf = Dom.child(fillEl, "solidFill");
        if (sf == null) return null;
        return fromSolid(sf);
    }

    public static ColorRef fromSolid(Element solidFillEl) {
        ColorRef c = new ColorRef();
        // A null solidFill yields an INHERIT instance rather than null, unlike fromFill.
        if (solidFillEl == null) return c;
        Element sRgb = Dom.child(solidFillEl, "srgbClr");
        Element sScheme = Dom.child(solidFillEl, "schemeClr");
        Element sSys = Dom.child(solidFillEl, "sysClr");
        Element sPrst = Dom.child(solidFillEl, "prstClr");
        // The checks run in the fixed order srgbClr, schemeClr, sysClr, prstClr, so if several are
        // present only the first one in that order is used.
        if (sRgb != null) {
            c.kind = Kind.SRGB;
            c.srgb = Dom.attr(sRgb, "val");
            c.rawRgb = c.srgb;
            parseOps(c, sRgb);
        } else if (sScheme != null) {
            c.kind = Kind.SCHEME;
            c.schemeName = Dom.attr(sScheme, "val");
            // For scheme and system colors, rawRgb is the optional lastClr attribute, so it may be
            // absent; the name is what identifies the color.
            c.rawRgb = Dom.attr(sScheme, "lastClr");
            parseOps(c, sScheme);
        } else if (sSys != null) {
            c.kind = Kind.SYS;
            c.sysName = Dom.attr(sSys, "val");
            c.rawRgb = Dom.attr(sSys, "lastClr");
            parseOps(c, sSys);
        } else if (sPrst != null) {
            c.kind = Kind.PRST;
            c.prstName = Dom.attr(sPrst, "val");
            // The lookup is case-insensitive, and a missing val becomes the empty key because a
            // Map.ofEntries map rejects a null key in get. The empty key and any name outside the
            // fourteen-entry PRESET table leave rawRgb null.
            c.rawRgb = PRESET.get(c.prstName == null ? "" : c.prstName.toLowerCase(Locale.ROOT));
            parseOps(c, sPrst);
        }
        return c;
    }

    /** 直接给定单个颜色元素（如 {@code <a:lnRef>} 的子节点），按 srgb/scheme/sys/prst 类型填充。 */
    public static ColorRef fromColorElement(Element colorEl) {
        ColorRef c = new ColorRef();
        if (colorEl == null) return c;
        // Dispatch is on the local name, so the namespace prefix does not matter. A null local
        // name or an unrecognized element returns an INHERIT instance without reading modifiers.
        String tn = colorEl.getLocalName();
        if (tn == null) return c;
        switch (tn) {
            case "srgbClr": c.kind = Kind.SRGB; c.srgb = Dom.attr(colorEl, "val"); c.rawRgb = c.srgb; break;
            case "schemeClr": c.kind = Kind.SCHEME; c.schemeName = Dom.attr(colorEl, "val"); c.rawRgb = Dom.attr(colorEl, "lastClr"); break;
            case "sysClr": c.kind = Kind.SYS; c.sysName = Dom.attr(colorEl, "val"); c.rawRgb = Dom.attr(colorEl, "lastClr"); break;
            case "prstClr": c.kind = Kind.PRST; c.prstName = Dom.attr(colorEl, "val"); c.rawRgb = PRESET.get(c.prstName == null ? "" : c.prstName.toLowerCase(Locale.ROOT)); break;
            default: return c;
        }
        parseOps(c, colorEl);
        return c;
    }

    /**
     * Unrecognized children are skipped. Every recognized child is appended to ops, but only five
     * kinds also update a scalar field, and a later occurrence of the same kind overwrites an
     * earlier one.
     */
    private static void parseOps(ColorRef c, Element parent) {
        for (Element ch : Dom.childrenAll(parent)) {
            String tn = ch.getLocalName();
            if (tn == null) continue;
            Op op = opOf(tn);
            if (op == null) continue;
            // val 以 1/100000 为单位，缺省按 100000（即 1.0）
            double v = Dom.doubleAttr(ch, "val", 100000.0) / 100000.0;
            c.ops.add(new OpVal(op, v));
            switch (op) {
                case LUM_MOD: c.lumMod = v; break;
                case LUM_OFF: c.lumOff = v; break;
                // tint and shade share one field. A tint val of 40000 gives 0.4 and stores 1.4,
                // while a shade val of 60000 stores 0.6. Whichever comes last in the XML wins; the
                // two are not combined.
                case TINT: c.tint = 1.0 + v; break;
                case SHADE: c.tint = v; break;
                case ALPHA: c.alpha = v; break;
                default: break;
            }
        }
    }

    /**
     * Returns null for names it does not know, which parseOps treats as "skip this child".
     */
    private static Op opOf(String tn) {
        switch (tn) {
            case "lumMod": return Op.LUM_MOD; case "lumOff": return Op.LUM_OFF;
            case "satMod": return Op.SAT_MOD; case "satOff": return Op.SAT_OFF;
            case "hueMod": return Op.HUE_MOD; case "hueOff": return Op.HUE_OFF;
            case "redMod": return Op.RED_MOD; case "redOff": return Op.RED_OFF;
            case "greenMod": return Op.GREEN_MOD; case "greenOff": return Op.GREEN_OFF;
            case "blueMod": return Op.BLUE_MOD; case "blueOff": return Op.BLUE_OFF;
            case "tint": return Op.TINT; case "shade": return Op.SHADE;
            case "comp": return Op.COMP; case "inv": return Op.INV; case "gray": return Op.GRAY;
            case "gamma": return Op.GAMMA; case "alpha": return Op.ALPHA;
            case "alphaOff": return Op.ALPHA_OFF; case "alphaMod": return Op.ALPHA_MOD;
            default: return null;
        }
    }

    public boolean isInherit() { return kind == Kind.INHERIT; }

    /** 用给定颜色源替换本颜色的来源，保留本颜色的修饰。返回新的副本，不改原对象。 */
    public ColorRef substitutePlaceholder(ColorRef placeholder) {
        // Source fields come from placeholder and stay at INHERIT when it is null; placeholder's
        // own modifiers are dropped. Example: this is a schemeClr with lumMod 0.75 and placeholder
        // is srgbClr 4472C4; the result is SRGB with rawRgb 4472C4 and lumMod 0.75. The ops list
        // is new, but its OpVal entries are shared, and their fields are final.
        ColorRef out = new ColorRef();
        if (placeholder != null) {
            out.kind = placeholder.kind;
            out.srgb = placeholder.srgb;
            out.schemeName = placeholder.schemeName;
            out.sysName = placeholder.sysName;
            out.prstName = placeholder.prstName;
            out.rawRgb = placeholder.rawRgb;
        }
        out.ops.addAll(ops);
        out.tint = tint;
        out.alpha = alpha;
        out.lumMod = lumMod;
        out.lumOff = lumOff;
        return out;
    }

    /**
     * Keys are lowercase because both lookups lowercase the prstClr name first.
     */
    private static final Map<String, String> PRESET = Map.ofEntries(
        Map.entry("black", "000000"), Map.entry("white", "FFFFFF"),
        Map.entry("red", "FF0000"), Map.entry("darkred", "8B0000"),
        Map.entry("green", "008000"), Map.entry("blue", "0000FF"),
        Map.entry("yellow", "FFFF00"), Map.entry("magenta", "FF00FF"),
        Map.entry("cyan", "00FFFF"), Map.entry("gray", "808080"),
        Map.entry("lightgray", "D3D3D3"), Map.entry("darkgray", "A9A9A9"),
        Map.entry("orange", "FFA500"), Map.entry("purple", "800080")
    );

    /** 一条修饰，带浮点系数。 */
    public static final class OpVal {
        public final Op op;
        /**
         * Already scaled, so val 50000 is stored as 0.5.
         */
        public final double v;
        public OpVal(Op op, double v) { this.op = op; this.v = v; }
    }
}
