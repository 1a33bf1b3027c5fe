package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/** A {@code p:txBody}: body properties, list styles, and paragraphs. */
public final class TextBody {
    public String anchor;          // t/ctr/b
    public String wrap;            // square/none
    public long lIns, rIns, tIns, bIns;
    public long rotation;          // 60000ths of a degree
    public boolean txBox;          // bodyPr carries spcCol or spcFirstLastPara
    public final List<Paragraph> paragraphs = new ArrayList<>();
    public Element rawBodyPr;
    public String defaultAlign;    // a:lvl1pPr/algn, the textbox default alignment
    public double textScale = 1;   // normAutofit fontScale, 1.0 = no reduction
    public double lineSpcReduction = 0; // normAutofit lnSpcReduction (fraction)
    public String vert;            // a:bodyPr/@vert: horz/eaVert/vert/vert270
    public boolean autoFitSp;      // a:bodyPr/a:spAutoFit — frame grows to text
    public boolean ignoreMasterTextDefaults;
    public boolean tableCell;      // text body of a table cell
    public final Map<Integer, Run> levelDefaults = new HashMap<>(); // lvlNpPr/defRPr by level

    public static TextBody from(Element txBody) {
        TextBody tb = new TextBody();
        // A null element yields a body with no paragraphs and every field at its default.
        if (txBody == null) return tb;
        Element bodyPr = Dom.child(txBody, "bodyPr");
        tb.rawBodyPr = bodyPr;
        if (bodyPr != null) {
            tb.anchor = Dom.attr(bodyPr, "anchor");
            tb.wrap = Dom.attr(bodyPr, "wrap");
            tb.lIns = Dom.longAttr(bodyPr, "lIns", 91440);   // DrawingML defaults: 0.1"/0.05"
            tb.rIns = Dom.longAttr(bodyPr, "rIns", 91440);
            tb.tIns = Dom.longAttr(bodyPr, "tIns", 45720);
            tb.bIns = Dom.longAttr(bodyPr, "bIns", 45720);
            tb.rotation = Dom.longAttr(bodyPr, "rot", 0);
            tb.vert = Dom.attr(bodyPr, "vert");
            tb.txBox = bodyPr.hasAttribute("spcCol") || bodyPr.hasAttribute("spcFirstLastPara");
        }
        if (bodyPr != null) {
            if (Dom.child(bodyPr, "spAutoFit") != null) tb.autoFitSp = true;
            Element af = Dom.child(bodyPr, "normAutofit");
            if (af != null) {
                String fs = Dom.attr(af, "fontScale");
                // Values are in 1/100000, so fontScale 62500 gives 0.625. Unparseable values keep
                // the defaults 1 and 0.
                if (fs != null) try { tb.textScale = Double.parseDouble(fs) / 100000; } catch (Exception ignored) {}
                String ls = Dom.attr(af, "lnSpcReduction");
                if (ls != null) try { tb.lineSpcReduction = Double.parseDouble(ls) / 100000; } catch (Exception ignored) {}
            }
        }
        Element lstStyle = Dom.child(txBody, "lstStyle");
        if (lstStyle != null) {
            // Direct lvlNpPr children: per-level default run properties; lvl1pPr/@algn
            // is the body's default alignment.
            for (Element lvl : Dom.childrenAll(lstStyle)) {
                // Elements without a local name match nothing. Only lvlNpPr names pass, so other
                // children are skipped.
                Matcher m = LVL.matcher(lvl.getLocalName() == null
                    ? "" : lvl.getLocalName());
                if (!m.matches()) continue;
                int lvlN = Integer.parseInt(m.group(1));
                Element defRPr = Dom.child(lvl, "defRPr");
                if (defRPr != null) {
                    Run dflt = new Run();
                    Run.applyRPr(dflt, defRPr);
                    // Stored zero-based: lvl1pPr goes under key 0.
                    tb.levelDefaults.put(lvlN - 1, dflt);
                }
                // Assigned even when algn is absent, so a lvl1pPr without algn leaves defaultAlign
                // null.
                if (lvlN == 1) tb.defaultAlign = Dom.attr(lvl, "algn");
            }
        }
        for (Element p : Dom.children(txBody, "p")) {
            Paragraph pa = Paragraph.from(p);
            // The level-1 alignment fills every paragraph that lacks its own, whatever that
            // paragraph's level.
            if (pa.alignment == null && tb.defaultAlign != null) pa.alignment = tb.defaultAlign;
            tb.paragraphs.add(pa);
        }
        return tb;
    }

    /** Has any non-empty run text (for placeholder prompts / fit checks). */
    public boolean hasText() {
        for (Paragraph p : paragraphs)
            for (Run r : p.runs) if (!r.text.isEmpty()) return true;
        return false;
    }

    /** True iff EVERY run's text is null or whitespace — an empty `a:t` or a single space counts as blank. */
    public boolean hasOnlyBlankText() {
        for (Paragraph p : paragraphs)
            for (Run r : p.runs)
                if (r.text != null && !r.text.trim().isEmpty()) return false;
        return true;
    }

    /** A text body with at least one run, REGARDLESS of whether that run's text is blank. */
    public boolean hasAnyRun() {
        for (Paragraph p : paragraphs)
            if (!p.runs.isEmpty()) return true;
        return false;
    }

    /** The largest font size (centi-pt) carried by any run or paragraph default; 1800 when none is set. */
    public int maxRunSizeCentiPt() {
        int max = 0;
        for (Paragraph p : paragraphs) {
            for (Run r : p.runs) if (r.sizeCentiPt > max) max = r.sizeCentiPt;
            if (p.defRPr != null && p.defRPr.sizeCentiPt > max) max = p.defRPr.sizeCentiPt;
        }
        // The 1800 centi-pt (18 pt) fallback applies when neither runs nor paragraph defaults set
        // a positive size.
        return max > 0 ? max : 1800;
    }

    /**
     * Any digit run matches, such as lvl12pPr, and the number is used as the level.
     */
    private static final Pattern LVL = Pattern.compile("lvl(\\d+)pPr");
}
