/*
 * Holds one run's character formatting. applyRPr layers a property element onto an existing Run
 * and changes only the fields whose attributes or child elements are present. Calling it first
 * with inherited defRPr elements and then with the run's own rPr therefore leaves the most
 * specific values in place.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** 一个文本游程（{@code a:r}），字段取自 {@code a:rPr}；未设置的保持默认，由上层样式补齐。 */
public final class Run {
    public String text = "";
    /** 字号，百分之一磅（1800 = 18pt）；0 = 未设置。 */
    public int sizeCentiPt;
    public boolean bold;
    /** rPr 上写了 b 属性（无论真假）。 */
    public boolean boldExplicit;
    public boolean italic;
    public String underline;   // sng/dbl/none...
    public String strike;      // sngStrike/dblStrike/noStrike
    /** 上下标偏移，千分之一百分比（30000 = 上标 30%）。 */
    public int baseline;
    /** 字距，百分之一磅。 */
    public int spcCentiPt;
    public ColorRef color;
    public String latinFont;
    /** latinFont 由本 rPr 的 a:latin 直接给出。 */
    public boolean latinExplicit;
    public String eaFont;
    public String csFont;
    /** a:rPr/a:gradFill 文字渐变。 */
    public final List<GradientStop> gradientStops = new ArrayList<>();
    public double gradientAngleDeg = 90;
    /** a:rPr/a:effectLst/a:outerShdw 文字阴影。 */
    public boolean hasShadow;
    public ColorRef shadowColor;
    public long shadowDistEmu, shadowBlurEmu;
    public double shadowDirDeg;

    /** 把 a:rPr / a:defRPr 上写明的属性叠到 r 上；null 元素不改动。 */
    public static void applyRPr(Run r, Element rPr) {
        if (r == null || rPr == null) return;
        // With a non-numeric sz, intAttr falls back to the current size, so the run keeps it.
        if (rPr.hasAttribute("sz")) r.sizeCentiPt = Dom.intAttr(rPr, "sz", r.sizeCentiPt);
        if (rPr.hasAttribute("b")) {
            // "1" or "true" sets bold; any other value, including one boolAttr cannot read, clears
            // it. boldExplicit still records that b was written.
            r.bold = Dom.boolAttr(rPr, "b", false);
            r.boldExplicit = true;
        }
        // An unreadable i clears italic, as with b.
        if (rPr.hasAttribute("i")) r.italic = Dom.boolAttr(rPr, "i", false);
        if (rPr.hasAttribute("u")) r.underline = Dom.attr(rPr, "u");
        if (rPr.hasAttribute("strike")) r.strike = Dom.attr(rPr, "strike");
        // Unlike sz, an unreadable baseline or spc resets to 0 instead of keeping the earlier
        // value.
        if (rPr.hasAttribute("baseline")) r.baseline = Dom.intAttr(rPr, "baseline", 0);
        if (rPr.hasAttribute("spc")) r.spcCentiPt = Dom.intAttr(rPr, "spc", 0);
        Element sf = Dom.child(rPr, "solidFill");
        // A solidFill replaces any inherited colour but leaves gradient stops set earlier in
        // place.
        if (sf != null) r.color = ColorRef.fromSolid(sf);
        Element gf = Dom.child(rPr, "gradFill");
        if (gf != null) {
            // Stops are cleared first, so a gradFill replaces inherited stops instead of extending
            // them; pos 50000 becomes 0.5.
            r.gradientStops.clear();
            Element gsLst = Dom.child(gf, "gsLst");
            for (Element gs : Dom.children(gsLst, "gs"))
                r.gradientStops.add(new GradientStop(Dom.longAttr(gs, "pos", 0) / 100000.0, ColorRef.fromSolid(gs)));
            Element lin = Dom.child(gf, "lin");
            // ang is in 60000ths of a degree: 5400000 gives 90°, which is also the value used when
            // lin has no ang. Without lin the angle stays as it was.
            if (lin != null) r.gradientAngleDeg = Dom.longAttr(lin, "ang", 5400000) / 60000.0;
        }
        Element latin = Dom.child(rPr, "latin");
        // A latin element without typeface leaves the inherited font and latinExplicit untouched;
        // ea and cs follow the same rule.
        if (latin != null && Dom.attr(latin, "typeface") != null) {
            r.latinFont = Dom.attr(latin, "typeface");
            r.latinExplicit = true;
        }
        Element ea = Dom.child(rPr, "ea");
        if (ea != null && Dom.attr(ea, "typeface") != null) r.eaFont = Dom.attr(ea, "typeface");
        Element cs = Dom.child(rPr, "cs");
        if (cs != null && Dom.attr(cs, "typeface") != null) r.csFont = Dom.attr(cs, "typeface");
        Element os = Dom.child(Dom.child(rPr, "effectLst"), "outerShdw");
        if (os != null) {
            // Each outerShdw overwrites every shadow field, with missing attributes becoming 0
            // rather than inherited values; dir 2700000 gives 45°.
            r.hasShadow = true;
            r.shadowBlurEmu = Dom.longAttr(os, "blurRad", 0);
            r.shadowDistEmu = Dom.longAttr(os, "dist", 0);
            r.shadowDirDeg = Dom.longAttr(os, "dir", 0) / 60000.0;
            r.shadowColor = ColorRef.fromSolid(os);
        }
    }
}
