package com.pelvonex.office.pptx.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A built-in table style, keyed by its style id. An id the registry does not
 * know resolves to {@link #PLAIN}.
 */
public final class TableStyle {
    public final String id;
    /** The scheme color of the header fill ("accent1"), or null — plain/unknown
     *  styles have none. */
    public String headerFillScheme;
    /** Extra white fraction on the header fill: 0 = full scheme color. */
    public double headerWhiteMix = 0;
    public boolean headerWhiteText = true;
    public boolean headerBold = true;
    /** Per-state tint slots (white fraction an applied fill contributes).
     *  -1 = the state adds nothing. */
    public double wholeTblWhiteMix = -1;
    public double band1HWhiteMix = -1, band2HWhiteMix = -1;
    public double band1VWhiteMix = -1, band2VWhiteMix = -1;
    public double firstColWhiteMix = -1, lastColWhiteMix = -1, lastRowWhiteMix = -1;
    /** Line paint: scheme color, shade and width of the style's lines.
     *  null = the style declares no lines. */
    public String gridScheme;
    public double gridShade = 0.5;
    public long gridWidth = 12700;
    /** Only the table's outline paints, no interior lines. */
    public boolean outerOnly;

    private TableStyle(String id) { this.id = id; }

    /**
     * Must be declared before the static block below, which fills it, because static initializers
     * run in text order.
     */
    private static final Map<String, TableStyle> REGISTRY = new HashMap<>();

    public static final TableStyle NONE = new TableStyle("{2D5ABB26-0587-4C30-8999-92F81FD0307C}");
    public static final TableStyle GRID_ONLY = new TableStyle("{5940675A-B579-460E-94D1-54222C63F5DA}");
    static {
        // These two styles have no header fill, white header text or bold header, overriding the
        // field defaults.
        NONE.headerFillScheme = null; NONE.headerWhiteText = false; NONE.headerBold = false;
        REGISTRY.put(NONE.id, NONE);
        GRID_ONLY.headerFillScheme = null; GRID_ONLY.headerWhiteText = false; GRID_ONLY.headerBold = false;
        GRID_ONLY.gridScheme = "dk1"; GRID_ONLY.gridWidth = 12700;
        REGISTRY.put(GRID_ONLY.id, GRID_ONLY);

        TableStyle light1A1 = new TableStyle("{5C22544A-7EE6-4342-B048-85BDC9FD1C3A}");
        light1A1.headerFillScheme = "accent1"; light1A1.headerWhiteMix = 0;
        light1A1.wholeTblWhiteMix = 0.8; light1A1.band1HWhiteMix = 0.6;
        light1A1.firstColWhiteMix = 0; light1A1.lastColWhiteMix = 0; light1A1.lastRowWhiteMix = 0;
        light1A1.gridScheme = "lt1"; light1A1.gridShade = 1.0; light1A1.gridWidth = 12700;
        REGISTRY.put(light1A1.id, light1A1);

        TableStyle mLine1A1 = new TableStyle("{7FDD55F1-697D-4DB2-A762-B3E8A23CE0FF}");
        mLine1A1.headerFillScheme = "accent1";
        mLine1A1.gridScheme = "accent1"; mLine1A1.gridShade = 0.25; mLine1A1.outerOnly = true;
        REGISTRY.put(mLine1A1.id, mLine1A1);

        // Built last and never put in REGISTRY, so no key lookup finds it. It serves only as the
        // fallback.
        PLAIN = new TableStyle("");
    }
    /** The no-style sentinel — not a registry key. */
    public static final TableStyle PLAIN;

    public static TableStyle resolve(String styleId) {
        // Never returns null: a null, blank or unknown id gives PLAIN.
        if (styleId == null || styleId.trim().isEmpty()) return PLAIN;
        String key = styleId.trim().toUpperCase(Locale.ROOT);
        // Lookup ignores case, surrounding spaces and missing braces: " abc " becomes "{ABC}".
        if (!key.startsWith("{")) key = "{" + key + "}";
        TableStyle s = REGISTRY.get(key);
        return s == null ? PLAIN : s;
    }

    /**
     * Uses the same key rules as resolve. A blank id becomes "{}" and matches nothing.
     */
    public static boolean known(String styleId) {
        return styleId != null && REGISTRY.containsKey(normalize(styleId));
    }

    private static String normalize(String styleId) {
        String key = styleId.trim().toUpperCase(Locale.ROOT);
        return key.startsWith("{") ? key : "{" + key + "}";
    }

    public boolean hasHeaderFill() { return headerFillScheme != null; }
    /** Whether this style paints any line at all. */
    public boolean hasGrid() { return gridScheme != null; }
}
