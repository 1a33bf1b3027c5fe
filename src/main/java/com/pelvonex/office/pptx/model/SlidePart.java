/*
 * Builds the model of one slide from a package: load reads the slide text, parses it, turns the
 * cSld shape tree into Shape objects and keeps the slide's bg element. It then scans the slide's
 * relationships for the layout target and video links, and scans the raw XML text for video
 * markers and typeface names. The reader is kept so that rels() can look relationships up later,
 * and tableCount walks the parsed shapes.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.pkg.RelMap;
import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A slide part: shape tree, layout link, and relationship map. */
public final class SlidePart {

    public int number;
    public String partPath;
    public final List<Shape> shapes = new ArrayList<>();
    public String layoutPath;
    public boolean hasVideo;
    /** p:cSld/p:bg/p:bgPr element, if any. */
    public Element backgroundFill;
    /** p:cSld/p:bg element, if any. */
    public Element background;
    /** Parsed slide document. */
    public Document document;
    /** Typeface names found in the slide XML; theme font references (+...) are skipped. */
    public final List<String> fonts = new ArrayList<>();

    private final PackageReader reader;

    SlidePart(PackageReader reader, int number, String partPath) {
        this.reader = reader;
        this.number = number;
        this.partPath = partPath;
    }

    /**
     * Always returns a part; when there is no text for the path, the part has no document and no
     * shapes. Any exception after parsing starts is swallowed, so fields set before it are kept.
     */
    static SlidePart load(PackageReader pr, int number, String path) {
        SlidePart sp = new SlidePart(pr, number, path);
        String xml = pr.text(path);
        if (xml == null) return sp;
        try {
            sp.document = Dom.parse(xml);
            Element cSld = Dom.child(sp.document.getDocumentElement(), "cSld");
            Element spTree = cSld == null ? null : Dom.child(cSld, "spTree");
            sp.shapes.addAll(Shape.parseTree(spTree));
            // p:cSld/p:bg is the slide's own background.
            Element bg = cSld == null ? null : Dom.child(cSld, "bg");
            if (bg != null) {
                sp.background = bg;
                sp.backgroundFill = Dom.child(bg, "bgPr");
            }
            // If several layout relationships exist, the last one read sets layoutPath.
            for (RelMap.Ref r : pr.relsOf(path).all()) {
                if (LAYOUT_TYPE.equals(r.type)) sp.layoutPath = r.target;
                if (VIDEO_TYPE.equals(r.type)) sp.hasVideo = true;
            }
            // Marks the slide as having video from the raw text even when no video relationship is
            // present.
            if (xml.contains("videoFile") || xml.contains("p14:media")) sp.hasVideo = true;
            collectFonts(xml, sp.fonts);
        } catch (Exception ignored) {
            // A damaged slide keeps whatever was parsed so far.
        }
        return sp;
    }

    public RelMap rels() {
        return reader.relsOf(partPath);
    }

    public PackageReader reader() {
        return reader;
    }

    private static final String VIDEO_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/video";
    private static final String LAYOUT_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout";

    /** Collect typeface="…" attributes from the raw text; theme font references such as +mj-lt are skipped. */
    private static void collectFonts(String xml, List<String> into) {
        String key = "typeface=\"";
        int from = 0;
        while (true) {
            int i = xml.indexOf(key, from);
            if (i < 0) break;
            int j = xml.indexOf('"', i + key.length());
            // A missing closing quote makes indexOf return -1, which ends the scan. Example:
            // typeface="Arial" adds Arial once, and typeface="+mn-lt" is skipped.
            if (j < i) break;
            String f = xml.substring(i + key.length(), j).trim();
            from = j + 1;
            if (!f.isEmpty() && !f.startsWith("+") && !into.contains(f)) into.add(f);
        }
    }

    /** Number of top-level shapes. */
    public int shapeCount() {
        return shapes.size();
    }

    public int tableCount() {
        int n = 0;
        for (Shape s : shapes) n += countTables(s);
        return n;
    }

    private int countTables(Shape s) {
        // A table frame counts as one, then children() is walked recursively so that tables nested
        // inside shapes with children are counted too.
        int n = s instanceof GraphicFrame g && g.isTable ? 1 : 0;
        for (Shape c : s.children()) n += countTables(c);
        return n;
    }

    /**
     * Null becomes an empty string, and Locale.ROOT keeps case folding independent of the default
     * locale.
     */
    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
