/*
 * Reads ppt/tableStyles.xml from a package into a map of styles keyed by normalized id, each
 * holding up to nine parts whose fill, text color, boldness and per-side borders come from
 * parsePart. Only load fills the map; get and resolve then look styles up by id, with the file's
 * def attribute as the fallback for a null id. Ids pass through normalize both when stored and
 * when looked up, so letter case, surrounding spaces and missing braces do not matter.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The file's OWN {@code ppt/tableStyles.xml}, parsed into resolved style parts:
 * per part the fill, the borders, the text color and boldness the style declares.
 */
public final class TblStyles {

    /** One style part's resolved channels. Any field may be absent. */
    public static final class Part {
        public ColorRef fill;
        public ColorRef textColor;     // a:tcTxStyle solid fill when the style declares it
        /**
         * A Boolean rather than a boolean, so null means the style leaves boldness unset, which
         * differs from an explicit false.
         */
        public Boolean bold;
        /**
         * Keyed by the names in BORDER_NAMES; an entry may be an invisible border, and it still
         * makes the part count as non-empty in isEmpty.
         */
        public final Map<String, Table.Border> borders = new HashMap<>();
        public boolean isEmpty() {
            return fill == null && textColor == null && bold == null && borders.isEmpty();
        }
    }

    public static final class Style {
        public String id, name;
        public Part wholeTbl, firstRow, lastRow, firstCol, lastCol, band1H, band2H, band1V, band2V;
    }

    private static final String[] PART_NAMES = {
        "wholeTbl", "firstRow", "lastRow", "firstCol", "lastCol",
        "band1H", "band2H", "band1V", "band2V" };

    private static final String[] BORDER_NAMES = { "left", "right", "top", "bottom", "insideH", "insideV" };

    private final Map<String, Style> map = new HashMap<>();
    /**
     * Already normalized when set; null when the file has no non-blank def attribute.
     */
    private String defaultId;

    public boolean isEmpty() { return map.isEmpty(); }

    public Style get(String id) {
        if (id == null) return null;
        // Normalizing here matches the keys stored by load, so " abc" and "{ABC}" find the same
        // entry.
        return map.get(normalize(id));
    }

    /** The style the id names, or the file's default style when the id is null. */
    public Style resolve(String id) {
        // A non-null id that is not found gives null rather than the default; a null id with no
        // default also gives null.
        return id != null ? get(id) : get(defaultId);
    }
    public String defaultId() { return defaultId; }
    /**
     * A fresh list on each call, in HashMap order, so callers may change it without touching the
     * map.
     */
    public List<Style> all() { return new ArrayList<>(map.values()); }

    private static String normalize(String id) {
        String u = id.trim().toUpperCase(Locale.ROOT);
        return u.startsWith("{") ? u : "{" + u + "}";
    }

    public static TblStyles load(PackageReader reader) {
        TblStyles out = new TblStyles();
        if (reader == null) return out;
        String xml = null;
        // A missing or unreadable part gives the same empty result as a blank one.
        try { xml = reader.text("ppt/tableStyles.xml"); } catch (Exception ignored) {}
        if (xml == null || xml.trim().isEmpty()) return out;
        try {
            Element root = Dom.parse(xml).getDocumentElement();
            String def = Dom.attr(root, "def");
            if (def != null && !def.trim().isEmpty()) out.defaultId = normalize(def);
            for (Element ts : Dom.children(root, "tblStyle")) {
                Style style = new Style();
                // A later tblStyle with the same normalized id replaces the earlier one in the
                // map.
                style.id = normalize(Dom.attr(ts, "styleId"));
                style.name = Dom.attr(ts, "styleName");
                for (String part : PART_NAMES) {
                    Element p = Dom.child(ts, part);
                    if (p != null) {
                        Part parsed = parsePart(p);
                        // Parts that declare nothing stay null, so a null part means the style
                        // says nothing for that state.
                        if (!parsed.isEmpty()) {
                            switch (part) {
                                case "wholeTbl": style.wholeTbl = parsed; break;
                                case "firstRow": style.firstRow = parsed; break;
                                case "lastRow": style.lastRow = parsed; break;
                                case "firstCol": style.firstCol = parsed; break;
                                case "lastCol": style.lastCol = parsed; break;
                                case "band1H": style.band1H = parsed; break;
                                case "band2H": style.band2H = parsed; break;
                                case "band1V": style.band1V = parsed; break;
                                case "band2V": style.band2V = parsed; break;
                            }
                        }
                    }
                }
                // A style whose only parts are lastRow, lastCol, firstCol, band2H or band2V is not
                // kept.
                if (style.wholeTbl != null || style.firstRow != null
                        || style.band1H != null || style.band1V != null)
                    out.map.put(style.id, style);
            }
        } catch (Exception ignored) {
            // Any parse failure discards every style read so far, and the default id with them.
            return new TblStyles();  // lenient: an unreadable file yields no styles
        }
        return out;
    }

    private static Part parsePart(Element p) {
        Part part = new Part();
        Element txStyle = Dom.child(p, "tcTxStyle");
        if (txStyle != null) {
            String boldText = Dom.attr(txStyle, "b");
            // In attribute form, only "0", "off" or "false" mean not bold, and "def" leaves bold
            // unset. Any other non-empty value means bold.
            if (boldText != null && !boldText.isEmpty() && !"def".equals(boldText)) {
                part.bold = !("0".equals(boldText) || "off".equalsIgnoreCase(boldText)
                    || "false".equalsIgnoreCase(boldText));
            } else {
                Element b = Dom.child(txStyle, "b");
                // In the element form a missing val counts as bold; only val="0" turns bold off.
                if (b != null) part.bold = !"0".equals(Dom.attr(b, "val"));
            }
            part.textColor = textColorOf(txStyle);
        }
        Element cell = Dom.child(p, "tcStyle");
        if (cell != null) {
            Element fill = Dom.child(cell, "fill");
            if (fill != null) part.fill = ColorRef.fromFill(fill);
            Element borders = Dom.child(cell, "tcBdr");
            if (borders != null) {
                for (String side : BORDER_NAMES) {
                    Element ln = Dom.child(borders, side);
                    if (ln == null) continue;
                    Element line = Dom.child(ln, "ln");
                    // A side may wrap its line in a:ln or carry the fill on the side element
                    // itself.
                    Element lnStyle = line != null ? line : ln;
                    Table.Border border = new Table.Border();
                    if (Dom.child(lnStyle, "noFill") != null) {
                        border.none = true;     // a:lnB/a:ln/a:noFill — style-given invisibility
                    } else {
                        border.color = ColorRef.fromFill(lnStyle);
                        if (border.color == null) border.none = true;   // style paints no solid
                    }
                    // The width is read even for an invisible border; a zero or negative w becomes
                    // 3175 EMU, a quarter point.
                    border.width = Dom.longAttr(lnStyle, "w", 12700);
                    if (border.width <= 0) border.width = 3175;
                    part.borders.put(side, border);
                }
            }
        }
        return part;
    }

    /** A part's text color: its solidFill (or a color directly under
     *  tcTxStyle), else the color in <a:fontRef>, else null. */
    private static ColorRef textColorOf(Element tcTxStyle) {
        Element solid = Dom.child(tcTxStyle, "solidFill");
        // Without a solidFill child, a color element placed directly under tcTxStyle is tried.
        ColorRef c = solid != null ? ColorRef.fromSolid(solid) : ColorRef.fromSolid(tcTxStyle);
        if (declared(c)) return c;
        Element fontRef = Dom.child(tcTxStyle, "fontRef");
        if (fontRef != null) {
            ColorRef fr = ColorRef.fromSolid(fontRef);
            if (declared(fr)) return fr;
        }
        return null;
    }

    private static boolean declared(ColorRef c) {
        // INHERIT or a null kind counts as undeclared, so textColorOf moves on to fontRef and
        // finally returns null.
        return c != null && c.kind != null && c.kind != ColorRef.Kind.INHERIT;
    }
}
