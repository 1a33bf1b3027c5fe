/*
 * Builds a Paragraph from an a:p element in one pass. Properties under a:pPr are converted to
 * ratios, points and EMU. Then each a:r, a:fld and a:br child becomes a Run in document order, and
 * other children are skipped. A null element yields an empty paragraph with level 0 and every
 * spacing unset.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** 一个段落（{@code a:p}）：段落属性与游程。未设置的间距为 -1。 */
public final class Paragraph {
    public final List<Run> runs = new ArrayList<>();
    /** a:pPr/a:defRPr；没有则 null。 */
    public Run defRPr;
    public String alignment;       // l/ctr/r/just
    /** 缩进层，从 0 起（a:pPr@lvl）。 */
    public int level;
    public long marL;              // EMU
    public long indent;            // EMU，负值 = 悬挂缩进
    /** 行距倍数（1.0 = 单倍）；-1 未设置。 */
    public double lineSpacingPct = -1;
    /** 固定行距 pt；-1 未设置。 */
    public double lineSpacingPt = -1;
    public double spaceBeforePt = -1;
    public double spaceAfterPt = -1;
    public String buChar;
    public String buFont;
    public ColorRef buColor;
    /** a:buAutoNum@type，如 arabicPeriod。 */
    public String buAutoNum;

    /** a:r、a:fld 各成一个游程；a:br 成为只含 '\n' 的游程，供折行断开。 */
    public static Paragraph from(Element p) {
        Paragraph pa = new Paragraph();
        if (p == null) return pa;
        Element pPr = Dom.child(p, "pPr");
        if (pPr != null) {
            pa.alignment = Dom.attr(pPr, "algn");
            pa.level = Dom.intAttr(pPr, "lvl", 0);
            pa.marL = Dom.longAttr(pPr, "marL", 0);
            pa.indent = Dom.longAttr(pPr, "indent", 0);
            Element lnSpc = Dom.child(pPr, "lnSpc");
            Element pct = Dom.child(lnSpc, "spcPct");
            Element pts = Dom.child(lnSpc, "spcPts");
            // spcPct is in thousandths of a percent, so val 150000 becomes 1.5; a spcPct without
            // val counts as 1.0.
            if (pct != null) pa.lineSpacingPct = Dom.doubleAttr(pct, "val", 100000) / 100000.0;
            // spcPts is in hundredths of a point, so val 1200 gives 12.0 pt; if both spcPct and
            // spcPts are present, both fields are set.
            if (pts != null) pa.lineSpacingPt = Dom.doubleAttr(pts, "val", 0) / 100.0;
            // Dom.child accepts null, so a missing spcBef just leaves spaceBeforePt at -1; spcAft
            // below works the same way.
            Element bef = Dom.child(Dom.child(pPr, "spcBef"), "spcPts");
            if (bef != null) pa.spaceBeforePt = Dom.doubleAttr(bef, "val", 0) / 100.0;
            Element aft = Dom.child(Dom.child(pPr, "spcAft"), "spcPts");
            if (aft != null) pa.spaceAfterPt = Dom.doubleAttr(aft, "val", 0) / 100.0;
            Element bu = Dom.child(pPr, "buChar");
            if (bu != null) pa.buChar = Dom.attr(bu, "char");
            Element auto = Dom.child(pPr, "buAutoNum");
            if (auto != null) pa.buAutoNum = Dom.attr(auto, "type");
            Element buFont = Dom.child(pPr, "buFont");
            if (buFont != null) pa.buFont = Dom.attr(buFont, "typeface");
            Element buClr = Dom.child(pPr, "buClr");
            if (buClr != null) pa.buColor = ColorRef.fromSolid(buClr);
            Element def = Dom.child(pPr, "defRPr");
            if (def != null) {
                // defRPr starts from a blank Run, so only the attributes written in a:defRPr are
                // set.
                pa.defRPr = new Run();
                Run.applyRPr(pa.defRPr, def);
            }
        }
        for (Element c : Dom.childrenAll(p)) {
            String name = c.getLocalName();
            // Children such as a:endParaRPr are skipped here.
            if (!"r".equals(name) && !"br".equals(name) && !"fld".equals(name)) continue;
            Run r = new Run();
            // A run without a:rPr keeps Run's defaults, because applyRPr ignores a null element.
            Run.applyRPr(r, Dom.child(c, "rPr"));
            if ("br".equals(name)) {
                r.text = "\n";
            } else {
                Element t = Dom.child(c, "t");
                // A run or field without a:t gets empty text rather than null.
                r.text = t == null ? "" : t.getTextContent();
            }
            pa.runs.add(r);
        }
        return pa;
    }
}
