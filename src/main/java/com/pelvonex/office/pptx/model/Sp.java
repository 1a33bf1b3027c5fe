package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/** p:sp shape such as autoshape, text box, and placeholder; a custGeom path is stored in {@code geomPath}. */
public class Sp extends Shape {

    /**
     * The Shape constructor has already parsed the common properties. adj and adjMap are
     * initialized after super() returns and before this body runs, so the values put into them
     * here are kept.
     */
    public Sp(Element el) {
        super(el);
        kind = Kind.SP;
        // a:prstGeom/@prst is the preset shape name; a:custGeom is a free path.
        Element spPr = Dom.child(el, "spPr");
        if (spPr != null) {
            Element prst = Dom.child(spPr, "prstGeom");
            Element cust = Dom.child(spPr, "custGeom");
            if (prst != null) {
                prstGeom = Dom.attr(prst, "prst");
                // avLst adjustments: gd fmla="val N" maps to adjMap[name]=N.
                Element av = Dom.child(prst, "avLst");
                if (av != null) for (Element g : Dom.children(av, "gd")) {
                    String gn = Dom.attr(g, "name");
                    String f = Dom.attr(g, "fmla");
                    // Only "val N" formulas are read. Other formulas and unparsable numbers are
                    // skipped without error.
                    if (gn != null && f != null && f.startsWith("val "))
                        try {
                            adjMap.put(gn, Double.parseDouble(f.substring(4).trim()));
                        } catch (Exception ignored) {
                        }
                    // Only the exact name "adj" is used here, so adj1 and adj2 appear only in
                    // adjMap. adjMap holds the raw value while adj is a fraction: "val 25000"
                    // gives 25000 and 0.25.
                    if ("adj".equals(gn)) {
                        if (f != null && f.startsWith("val "))
                            try {
                                adj = Double.parseDouble(f.substring(4).trim()) / 100000.0;
                            } catch (Exception ignored) {
                            }
                    }
                }
            }
            // prstGeom and custGeom are read independently, so both can be set.
            if (cust != null) {
                customGeom = true;
                geomPath = parsePath(cust);
            }
        }
    }

    /** The preset's "adj" value as a fraction (value / 100000), default 0.16667. */
    public double adj = 0.16667;
    /** All a:gd name→value entries of a:prstGeom/a:avLst with a "val N" formula. */
    public final Map<String, Double> adjMap = new HashMap<>();

    public String prstGeom;   // ellipse/rightArrow/... preset shape names
    public boolean customGeom;  // custGeom; the path is stored in geomPath
    public GeomPath geomPath;

    /** Parse the first a:custGeom/a:pathLst/a:path; null if absent or without commands. */
    public static GeomPath parsePath(Element src) {
        Element pathLst = Dom.child(src, "pathLst");
        Element path = pathLst == null ? null : Dom.child(pathLst, "path");
        if (path == null) return null;
        GeomPath gp = new GeomPath();
        // w and h define the path's coordinate space; they are 0 when absent.
        gp.pathW = Dom.longAttr(path, "w", 0);
        gp.pathH = Dom.longAttr(path, "h", 0);
        // Each child element becomes one op named by its local name, holding only the coordinates
        // of its pt children.
        for (Element c : Dom.childrenAll(path)) {
            String cmd = c.getLocalName();
            if (cmd == null) continue;
            GeomPath.Op op = new GeomPath.Op(cmd);
            for (Element pt : Dom.children(c, "pt"))
                op.pts.add(new long[]{Dom.longAttr(pt, "x", 0), Dom.longAttr(pt, "y", 0)});
            gp.ops.add(op);
        }
        // Only the first path is read. A path with no command elements gives null, just like a
        // missing one.
        return gp.ops.isEmpty() ? null : gp;
    }

}
