package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Base class for slide shapes. Geometry is in EMU; fill/line styles hold unresolved color references. */
public abstract class Shape {

    public enum Kind {SP, PIC, GRP, FRAME, CXN, UNKNOWN}

    public Kind kind = Kind.UNKNOWN;
    public String id;
    /** cNvPr name. */
    public String name;
    public String phType;   // title, body, dt, sldNum, ftr, ...
    public String phIdx;
    public String phSz;

    // Box and transform from a:xfrm (EMU).
    public long offX, offY, extCx, extCy;
    public long rotation;
    public boolean flipH, flipV;

    public TextBody txBody;
    public Element raw;   // original shape element

    // Fill. Supported kinds are SOLID, GRAD, BLIP, PATTERN, NONE, and INHERIT.
    public String fillKind = "INHERIT";
    public ColorRef fillColor;
    public final List<GradientStop> gradientStops = new ArrayList<>();
    public double gradientAngleDeg = 90;
    public boolean gradientRadial;
    // Gradient fill rectangle from a:fillToRect, as fractions. Defaults cover the whole shape.
    public double radialL = 0.0, radialT = 0.0, radialR = 1.0, radialB = 1.0;
    public String blipFillRId;
    // a:pattFill preset and colors.
    public String patternPrst;
    public ColorRef patternFg, patternBg;

    // Line
    public ColorRef lineColor;
    public long lineWidthEmu = -1;   // -1 means unspecified
    public boolean lineNoFill;
    public String lineDash;   // a:prstDash@val
    /** a:custDash dash/space pairs as fractions of the line width (value / 100000). */
    public double[] lineDashPattern;
    /** a:ln/a:gradFill color stops; the most opaque stop is also used as lineColor. */
    public final List<GradientStop> lineGradientStops = new ArrayList<>();
    /** a:ln/a:gradFill lin@ang in degrees. */
    public double lineGradAngleDeg = 90;
    public String lineCap;   // rnd, sq, flat
    public String lineJoin;  // rnd, bevel, miter

    // Miter limit from ECMA-376 a:miter@lim; missing values default to 400000/100000=4.0.
    public double lineMiterLim = 4;

    // Effects from a:effectLst.
    public ColorRef outerColor;
    public long outerBlurRadEmu, outerDistEmu;
    public double outerDirDeg = 90;
    public String outerAlign;   // a:outerShdw/@algn
    /** a:effectLst/a:softEdge@rad; a positive value means feathered edges. */
    public long softEdgeRadEmu;
    public ColorRef glowColor;
    public long glowRadEmu;
    /** a:effectLst inner shadow. */
    public ColorRef innerColor;
    public long innerDistEmu, innerBlurEmu;
    public double innerDirDeg = 225;

    /** p:style colors: the fillRef color and the fontRef color. */
    public ColorRef styleFill;
    public ColorRef styleFont;
    /** p:style references: idx and color of fillRef/lnRef/effectRef/fontRef; -1 when absent. */
    public int fillRefIdx = -1;
    public ColorRef fillRefClr;
    public int lnRefIdx = -1;
    public ColorRef lnRefClr;
    public int effectRefIdx = -1;
    public ColorRef effectRefClr;
    public int fontRefIdx = -1;

    /** txBody/lstStyle/lvl1pPr/defRPr, the shape's default run properties. */
    public Run defRun;

    /** cNvSpPr@txBox flag. */
    public boolean isTextBox;

    /**
     * init runs inside the super constructor, before any subclass field initializers or
     * constructor body, so it must not read or write subclass fields. Subclasses set kind after
     * this returns.
     */
    protected Shape(Element el) {
        this.raw = el;
        init(el);
    }

    public static Shape parse(Element el) {
        if (el == null) return null;
        // A DOM built without namespace awareness gives null local names. These map to "", so such
        // elements become Unknown.
        return switch (el.getLocalName() == null ? "" : el.getLocalName()) {
            case "sp" -> new Sp(el);
            case "pic" -> new Pic(el);
            case "grpSp" -> new GrpSp(el);
            case "graphicFrame" -> new GraphicFrame(el);
            case "cxnSp" -> new CxnSp(el);
            default -> new Unknown(el);
        };
    }

    private void init(Element el) {
        // nvPr placeholder and cNvPr id/name.
        Element nv = null;
        // The first of these names present wins. Each shape kind has one matching nv element.
        for (String n : new String[]{"nvSpPr", "nvPicPr", "nvGrpSpPr", "nvGraphicFramePr", "nvCxnSpPr"}) {
            nv = Dom.child(el, n);
            if (nv != null) break;
        }
        if (nv != null) {
            Element cNv = Dom.child(nv, "cNvPr");
            if (cNv != null) {
                id = Dom.attr(cNv, "id");
                name = Dom.attr(cNv, "name");
            }
            // cNvSpPr@txBox="1" marks a text box.
            Element cNvSp = Dom.child(nv, "cNvSpPr");
            String tb = Dom.attr(cNvSp, "txBox");
            // txBox accepts both "1" and "true". Without cNvSpPr, isTextBox stays false.
            if (cNvSp != null) isTextBox = "1".equals(tb) || "true".equals(tb);
            Element nvPr = Dom.child(nv, "nvPr");
            Element ph = nvPr == null ? null : Dom.child(nvPr, "ph");
            if (ph != null) {
                phType = Dom.attr(ph, "type");
                if (phType == null) phType = "body";   // type defaults to body.
                phIdx = Dom.attr(ph, "idx");
                phSz = Dom.attr(ph, "sz");
            }
        }
        // spPr/grpSpPr transform, fill, line, and effects.
        Element spPr = Dom.child(el, "spPr");
        Element grpSpPr = Dom.child(el, "grpSpPr");
        // spPr takes precedence over grpSpPr when both are present.
        Element pr = spPr != null ? spPr : grpSpPr;
        if (pr != null) {
            parseXfrm(pr);
            parseFill(pr);
            parseLine(pr);
            parseEffect(pr);
        }
        // No size from spPr: look for an xfrm on the element itself, as on graphicFrame.
        if (extCx == 0 && extCy == 0 && Dom.child(el, "xfrm") != null) parseXfrm(el);
        // p:style references.
        Element st = Dom.child(el, "style");
        if (st != null) {
            Element fr = Dom.child(st, "fillRef");
            if (fr != null) {
                // A ref element without idx gets 0. -1 remains only when the element is absent.
                fillRefIdx = Dom.intAttr(fr, "idx", 0);
                fillRefClr = ColorRef.fromSolid(fr);
                // styleFill refers to the same object as fillRefClr.
                styleFill = fillRefClr;
            }
            Element lr = Dom.child(st, "lnRef");
            if (lr != null) {
                lnRefIdx = Dom.intAttr(lr, "idx", 0);
                lnRefClr = ColorRef.fromSolid(lr);
            }
            Element er = Dom.child(st, "effectRef");
            if (er != null) {
                effectRefIdx = Dom.intAttr(er, "idx", 0);
                effectRefClr = ColorRef.fromSolid(er);
            }
            Element fo = Dom.child(st, "fontRef");
            if (fo != null) {
                fontRefIdx = Dom.intAttr(fo, "idx", 0);
                styleFont = ColorRef.fromSolid(fo);
            }
        }
        // txBody and list-style defRPr.
        Element tx = Dom.child(el, "txBody");
        if (tx != null) {
            txBody = TextBody.from(tx);
            Element lst = Dom.child(tx, "lstStyle");
            // Only the level-1 defRPr is read; other list levels are ignored.
            Element lvl1 = lst == null ? null : Dom.child(lst, "lvl1pPr");
            Element defRPr = lvl1 == null ? null : Dom.child(lvl1, "defRPr");
            if (defRPr != null) {
                defRun = new Run();
                Run.applyRPr(defRun, defRPr);
            }
        }
    }

    /** Parse the shapes of a p:spTree or group, skipping the group's own property elements. */
    public static List<Shape> parseTree(Element spTree) {
        List<Shape> out = new ArrayList<>();
        if (spTree == null) return out;
        for (Element c : treeChildren(spTree)) {
            Shape s = parse(c);
            if (s != null) out.add(s);
        }
        return out;
    }

    private static List<Element> treeChildren(Element e) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (!(n instanceof Element)) continue;
            String l = n.getLocalName();
            // Every other child element becomes a shape, and unrecognized names become Unknown.
            if ("nvGrpSpPr".equals(l) || "grpSpPr".equals(l)) continue;
            out.add((Element) n);
        }
        return out;
    }

    private void parseXfrm(Element parent) {
        // Takes the first xfrm at any depth under parent. That can be the a:xfrm in spPr or
        // p:xfrm, or a deeper xfrm when the parent has none of its own.
        Element x = Dom.descendant(parent, "xfrm");   // searched at any depth
        if (x == null) return;
        // rot is kept in raw 60000ths of a degree, so 5400000 means 90°.
        rotation = Dom.longAttr(x, "rot", 0);
        flipH = Dom.boolAttr(x, "flipH", false);
        flipV = Dom.boolAttr(x, "flipV", false);
        Element off = Dom.child(x, "off");
        Element ext = Dom.child(x, "ext");
        if (off != null) {
            offX = Dom.longAttr(off, "x", 0);
            offY = Dom.longAttr(off, "y", 0);
        }
        if (ext != null) {
            extCx = Dom.longAttr(ext, "cx", 0);
            extCy = Dom.longAttr(ext, "cy", 0);
        }
    }

    /**
     * Fill types are tried in a fixed order, and the first one present wins: noFill, solid, grad,
     * blip, patt. With none of them, fillKind stays INHERIT.
     */
    private void parseFill(Element spPr) {
        if (Dom.child(spPr, "noFill") != null) {
            fillKind = "NONE";
            return;
        }
        Element sf = Dom.child(spPr, "solidFill");
        if (sf != null) {
            fillKind = "SOLID";
            fillColor = ColorRef.fromSolid(sf);
            return;
        }
        Element gf = Dom.child(spPr, "gradFill");
        if (gf != null) {
            fillKind = "GRAD";
            Element lin = Dom.child(gf, "lin");
            // ang is in 60000ths of a degree: 5400000 / 60000 = 90. If there is neither lin nor
            // path, the angle stays 90.
            if (lin != null) gradientAngleDeg = Dom.longAttr(lin, "ang", 5400000) / 60000.0;
            else if (Dom.child(gf, "path") != null) {
                gradientRadial = true;
                // Without fillToRect the defaults stay.
                Element rect = Dom.child(Dom.child(gf, "path"), "fillToRect");
                if (rect != null) {
                    // Values are insets in 1/100000 of the shape size: 50000 → 0.5. r and b are
                    // measured from the right and bottom edges and kept as edge positions.
                    radialL = Dom.longAttr(rect, "l", 0) / 100000.0;
                    radialT = Dom.longAttr(rect, "t", 0) / 100000.0;
                    radialR = 1 - Dom.longAttr(rect, "r", 0) / 100000.0;
                    radialB = 1 - Dom.longAttr(rect, "b", 0) / 100000.0;
                }
            }
            Element gsLst = Dom.child(gf, "gsLst");
            if (gsLst != null) {
                for (Element gs : Dom.children(gsLst, "gs")) {
                    // pos 50000 → 0.5. Stops keep document order.
                    long pos = Dom.longAttr(gs, "pos", 0);
                    gradientStops.add(new GradientStop(pos / 100000.0, ColorRef.fromSolid(gs)));
                }
            }
            return;
        }
        Element bf = Dom.child(spPr, "blipFill");
        if (bf != null) {
            fillKind = "BLIP";
            Element blip = Dom.child(bf, "blip");
            if (blip != null) {
                // r:embed is a relationship id, not a path. It is resolved against this part's
                // relationships.
                blipFillRId = Dom.attrNS(blip,
                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed");
            }
            return;
        }
        Element pf = Dom.child(spPr, "pattFill");
        if (pf != null) {
            fillKind = "PATTERN";
            patternPrst = Dom.attr(pf, "prst");
            Element fg = Dom.child(pf, "fgClr"), bg = Dom.child(pf, "bgClr");
            patternFg = fg != null ? ColorRef.fromSolid(fg) : null;
            patternBg = bg != null ? ColorRef.fromSolid(bg) : null;
        }
    }

    private void parseLine(Element spPr) {
        Element ln = Dom.child(spPr, "ln");
        if (ln == null) return;
        // A missing w keeps -1, meaning unspecified.
        lineWidthEmu = Dom.longAttr(ln, "w", -1);
        String cap = Dom.attr(ln, "cap");
        if (cap != null && !"".equals(cap)) lineCap = cap;
        // Line join: a:round, a:bevel or a:miter map to rnd, bevel, or miter.
        if (Dom.child(ln, "round") != null) lineJoin = "rnd";
        else if (Dom.child(ln, "bevel") != null) lineJoin = "bevel";
        else {
            Element mt = Dom.child(ln, "miter");
            if (mt != null) {
                lineJoin = "miter";
                long lim = Dom.longAttr(mt, "lim", 400000);   // default 400000/100000=4.0.
                // A zero or negative lim keeps the default of 4.
                if (lim > 0) lineMiterLim = lim / 100000.0;
            }
        }
        Element pd = Dom.child(ln, "prstDash");
        if (pd != null) lineDash = Dom.attr(pd, "val");
        // custDash is a sequence of a:ds elements with d/sp attributes in thousandths of a percent.
        Element cd = Dom.child(ln, "custDash");
        if (cd != null) {
            List<Element> ds = Dom.children(cd, "ds");
            if (!ds.isEmpty()) {
                // Two entries per ds, dash then space. d=300000 sp=100000 gives 3.0, 1.0, a dash
                // three widths long followed by a gap of one width.
                double[] pat = new double[ds.size() * 2];
                for (int i = 0; i < ds.size(); i++) {
                    pat[i * 2] = Dom.longAttr(ds.get(i), "d", 0) / 100000.0;
                    pat[i * 2 + 1] = Dom.longAttr(ds.get(i), "sp", 0) / 100000.0;
                }
                lineDashPattern = pat;
            }
        }
        // Width, cap, join and dash were already read, so a noFill line keeps them.
        if (Dom.child(ln, "noFill") != null) {
            lineColor = null;
            lineNoFill = true;
            return;
        }
        Element gLn = Dom.child(ln, "gradFill");
        if (gLn != null) {
            // Keep lin@ang and the gsLst stops; the most opaque stop becomes lineColor.
            Element lin = Dom.child(gLn, "lin");
            if (lin != null) lineGradAngleDeg = Dom.longAttr(lin, "ang", 5400000) / 60000.0;
            Element gsLst = Dom.child(gLn, "gsLst");
            if (gsLst != null) for (Element gs : Dom.children(gsLst, "gs"))
                lineGradientStops.add(new GradientStop(Dom.longAttr(gs, "pos", 0) / 100000.0, ColorRef.fromSolid(gs)));
            if (!lineGradientStops.isEmpty()) {
                // Pick the stop with the highest alpha; no line color if it is fully transparent.
                GradientStop best = null;
                // The comparison is strict, so among stops with equal alpha the first in document
                // order wins. A stop with no color counts as alpha 0.
                for (GradientStop g : lineGradientStops)
                    if (best == null || (g.color == null ? 0 : g.color.alpha)
                            > (best.color == null ? 0 : best.color.alpha)) best = g;
                lineColor = best != null && best.color != null && best.color.alpha > 0 ? best.color : null;
            }
            return;
        }
        // Otherwise the line color comes from its fill element.
        lineColor = ColorRef.fromFill(ln);
    }

    private void parseEffect(Element spPr) {
        Element ef = Dom.child(spPr, "effectLst");
        if (ef == null) return;
        Element os = Dom.child(ef, "outerShdw");
        if (os != null) {
            outerBlurRadEmu = Dom.longAttr(os, "blurRad", 0);
            outerDistEmu = Dom.longAttr(os, "dist", 0);
            // dir 5400000 / 60000 = 90°.
            outerDirDeg = Dom.longAttr(os, "dir", 5400000) / 60000.0;   // degrees
            outerAlign = Dom.attr(os, "algn");
            outerColor = ColorRef.fromSolid(os);
        }
        // a:innerShdw distance, blur, direction and color.
        Element is = Dom.child(ef, "innerShdw");
        if (is != null) {
            innerDistEmu = Dom.longAttr(is, "dist", 0);
            innerBlurEmu = Dom.longAttr(is, "blurRad", 0);
            // The default 13500000 / 60000 = 225°.
            innerDirDeg = Dom.longAttr(is, "dir", 13500000) / 60000.0;   // 225=offset up-left.
            innerColor = ColorRef.fromSolid(is);
        }
        Element se = Dom.child(ef, "softEdge");
        if (se != null) softEdgeRadEmu = Dom.longAttr(se, "rad", 0);
        Element gl = Dom.child(ef, "glow");
        if (gl != null) {
            glowRadEmu = Dom.longAttr(gl, "rad", 0);
            glowColor = ColorRef.fromSolid(gl);
        }
    }

    /**
     * Returns a new list on each call, so changing it does not change the shape.
     */
    public List<Shape> children() {
        return new ArrayList<>();
    }

    public boolean isPlaceholder() {
        // Any ph element sets phType, since a missing type becomes "body". So this is true
        // whenever a ph exists.
        return phType != null || phIdx != null;
    }

    /** Fallback for unsupported shape elements. */
    static final class Unknown extends Shape {
        Unknown(Element el) {
            super(el);
            kind = Kind.UNKNOWN;
        }
    }
}
