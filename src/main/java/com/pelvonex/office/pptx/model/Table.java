package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** A {@code a:tbl} graphic frame, resolved into rows/cells with merge spans. */
public final class Table {
    /**
     * One a:tc. gridSpan and rowSpan hold the raw attributes, default 1. The grid rectangle and
     * visible are meaningful only after layout() has run.
     */
    public static final class Cell {
        public Element raw;
        public int gridSpan = 1, rowSpan = 1;
        public boolean hMerge, vMerge;       // continuation cells of a merge
        public TextBody tx;
        public ColorRef fill;
        public boolean explicitNoFill;       // a:tcPr has a:noFill — this cell paints NO fill
        public long marL, marR, marT, marB;  // cell margins, EMU
        public String anchor;                // a:tcPr/@anchor, or null
        public boolean anchorCtr;            // a:tcPr/@anchorCtr
        public Border lnL, lnR, lnT, lnB;    // explicit per-side cell borders, or null
        public boolean visible = true;
        // Resolved grid rectangle (filled in by layout()):
        public int startCol, endCol, startRow, endRow;

        public boolean isContinuation() { return hMerge || vMerge; }
    }

    /** One cell edge. */
    public static final class Border {
        public long width = 12700;           // 1 pt default
        public ColorRef color;               // null = no line
        public boolean none;                 // a:ln/a:noFill — explicitly invisible
        /** This side has something to paint — a visible line, not an invisible
         *  "none". */
        public boolean drawable() { return !none && color != null; }
    }
    public static final class Row {
        public final List<Cell> cells = new ArrayList<>();
        public long height;
    }

    public final List<Row> rows = new ArrayList<>();
    public final List<Long> gridCols = new ArrayList<>();  // column widths, EMU
    /**
     * These defaults hold only when a:tblPr is absent. Once a:tblPr exists, from() resets every
     * flag to false unless the attribute sets it.
     */
    public boolean firstRow = true, bandRow = true, firstCol, lastRow, lastCol, bandCol;
    /** a:tblPr/a:tableStyleId text, or null when the element is absent. */
    public String styleId;

    /** Build from an element containing a {@code a:tbl} (e.g. the graphicFrame). */
    public static Table from(Element container) {
        Table t = new Table();
        // Searches below the given element. A null input or no a:tbl yields a table with no rows,
        // and layout() is skipped.
        Element tbl = container == null ? null : Dom.descendant(container, "tbl");
        if (tbl == null) return t;

        Element tblPr = Dom.child(tbl, "tblPr");
        if (tblPr != null) {
            t.firstRow = Dom.boolAttr(tblPr, "firstRow", false);
            t.bandRow = Dom.boolAttr(tblPr, "bandRow", false);
            t.firstCol = Dom.boolAttr(tblPr, "firstCol", false);
            t.lastRow = Dom.boolAttr(tblPr, "lastRow", false);
            t.lastCol = Dom.boolAttr(tblPr, "lastCol", false);
            t.bandCol = Dom.boolAttr(tblPr, "bandCol", false);
            Element sid = Dom.child(tblPr, "tableStyleId");
            if (sid != null) t.styleId = sid.getTextContent();
        }

        // tblGrid: column widths.
        Element grid = Dom.child(tbl, "tblGrid");
        // Without a:tblGrid, gridCols stays empty, so layout() infers a column count while
        // columnCount() still returns 0.
        if (grid != null)
            for (Element gc : Dom.children(grid, "gridCol"))
                t.gridCols.add(Dom.longAttr(gc, "w", 0));

        // Rows + cells.
        for (Element tr : Dom.children(tbl, "tr")) {
            Row row = new Row();
            row.height = Dom.longAttr(tr, "h", 0);
            for (Element tc : Dom.children(tr, "tc")) {
                row.cells.add(parseCell(tc));
            }
            t.rows.add(row);
        }
        // Must run after every row is parsed, because merge resolution looks back at earlier rows
        // and needs the final row count.
        t.layout();
        return t;
    }

    /**
     * Resolve merges into explicit grid rectangles, then mark continuation cells
     * invisible so that paint walks only anchor cells.
     */
    private void layout() {
        int cols = gridCols.size();
        if (cols == 0) {
            // no tblGrid: infer the column count from the widest row, at most
            // as many columns as the table has cells
            int total = 0;
            for (Row r : rows) total += r.cells.size();
            // Each cell counts at least one column. Example: rows [gridSpan 3] and [1, 1] give m =
            // 3 and total = 3, so cols = 3. A lone cell with gridSpan 5 gives cols = 1.
            long m = 1;
            for (Row r : rows) {
                long n = 0;
                for (Cell c : r.cells) n += Math.max(1, c.gridSpan);
                m = Math.max(m, n);
            }
            cols = (int) Math.min(m, Math.max(1, total));
        }
        int rowCount = rows.size();
        Cell[][] occ = new Cell[rowCount][cols];
        for (int r = 0; r < rowCount; r++) {
            int ci = 0;
            for (Cell c : rows.get(r).cells) {
                // Spans are clamped to 1..cols, so a zero, negative or oversized gridSpan cannot
                // run past the grid.
                int span = Math.max(1, Math.min(c.gridSpan, cols));
                c.startRow = c.endRow = r;
                // A horizontal continuation, also one that is merged vertically too, takes no
                // column of its own, because the anchor's gridSpan already covers it. So ci does
                // not advance, and the cell is hidden at once.
                if (c.hMerge) {
                    c.startCol = c.endCol = ci;
                    c.visible = false;
                    continue;
                }
                c.startCol = ci;
                c.endCol = ci + span - 1;
                // ci stops at cols, so surplus cells start at cols and are hidden further down.
                ci = Math.min(ci + span, cols);
                if (!c.isContinuation()) {
                    // rowSpan is read from the element and clamped to the rows that exist.
                    // Example: r = 3, rowCount = 5, rs = 4 gives endRow = 3 + 2 - 1 = 4.
                    int rs = Dom.intAttr(c.raw, "rowSpan", 1);
                    if (rs > 1) c.endRow = r + Math.min(rs, rowCount - r) - 1;
                }
            }
        }
        // Occupancy.
        for (int r = 0; r < rowCount; r++)
            for (Cell c : rows.get(r).cells) {
                // vMerge cells are still visible here and fill occ. Only pure hMerge cells and
                // cells past the grid are skipped.
                if (!c.visible || c.startCol >= cols) continue;
                for (int x = c.startCol; x <= Math.min(c.endCol, cols - 1); x++) occ[r][x] = c;
            }
        // Expand vMerge continuations into their anchor above, and horizontally. One that is also
        // an hMerge holds no column; the cell that carries its row's gridSpan extends the anchor.
        for (int r = 1; r < rowCount; r++)
            for (Cell c : rows.get(r).cells) {
                if (!c.vMerge || c.hMerge) continue;
                for (int x = Math.max(0, c.startCol); x <= Math.min(c.endCol, cols - 1); x++) {
                    Cell anchor = null;
                    // Walks up past continuation cells to the nearest real cell in this column. If
                    // there is none, the continuation extends nothing.
                    for (int rr = r - 1; rr >= 0; rr--)
                        if (occ[rr][x] != null && !occ[rr][x].vMerge && !occ[rr][x].hMerge) {
                            anchor = occ[rr][x];
                            break;
                        }
                    if (anchor != null) {
                        anchor.endRow = Math.max(anchor.endRow, r);
                        // Only grows, never shrinks, since several continuation rows and columns
                        // can reach the same anchor.
                        anchor.endCol = Math.max(anchor.endCol, Math.min(c.endCol, cols - 1));
                    }
                }
            }
        // Hide cells beyond the grid and continuation cells from paint.
        for (Row row : rows)
            for (Cell c : row.cells)
                if (c.startCol >= cols) c.visible = false;
        for (Row row : rows)
            for (Cell c : row.cells) if (c.isContinuation()) c.visible = false;
        // Clamp spans to the grid.
        for (Row row : rows)
            for (Cell c : row.cells) {
                // A cell that starts past the grid can end with endCol < startCol here. Such cells
                // are already invisible.
                c.endCol = Math.min(c.endCol, cols - 1);
                c.endRow = Math.min(c.endRow, rowCount - 1);
            }
    }

    /** One cell side: the resolved width/color, or null when the file does not
     *  declare that side. */
    private static Border parseBorder(Element tcPr, String side) {
        Element ln = Dom.child(tcPr, side);
        if (ln == null) return null;
        Border b = new Border();
        if (Dom.child(ln, "noFill") != null) {
            b.none = true;              // a:lnR/a:noFill — explicitly no border
            return b;
        }
        b.color = ColorRef.fromFill(ln);
        if (b.color == null) {          // no usable color: treat as no line
            b.none = true;
            return b;
        }
        // Width is read only for a line with a usable color. 12700 EMU is 1 pt, and the 3175 EMU
        // fallback is 0.25 pt.
        b.width = Dom.longAttr(ln, "w", 12700);
        if (b.width <= 0) b.width = 3175;   // non-positive width: use a thin line
        return b;
    }

    private static Cell parseCell(Element tc) {
        Cell c = new Cell();
        c.raw = tc;
        c.gridSpan = Dom.intAttr(tc, "gridSpan", 1);
        c.rowSpan = Dom.intAttr(tc, "rowSpan", 1);
        Element tcPr = Dom.child(tc, "tcPr");
        // The flag may come from an attribute on a:tc or a child of a:tcPr.
        c.hMerge = Dom.boolAttr(tc, "hMerge", false) || Dom.child(tcPr, "hMerge") != null;
        c.vMerge = Dom.boolAttr(tc, "vMerge", false) || Dom.child(tcPr, "vMerge") != null;
        if (tcPr != null) {
            // The defaults 91440/45720 EMU (0.1"/0.05") apply only when a:tcPr exists. Without
            // a:tcPr, all four margins stay 0.
            c.marL = Dom.longAttr(tcPr, "marL", 91440);
            c.marR = Dom.longAttr(tcPr, "marR", 91440);
            c.marT = Dom.longAttr(tcPr, "marT", 45720);
            c.marB = Dom.longAttr(tcPr, "marB", 45720);
            c.fill = ColorRef.fromFill(tcPr);
            c.explicitNoFill = Dom.child(tcPr, "noFill") != null;
            String a = Dom.attr(tcPr, "anchor");
            if (a != null && !a.isEmpty()) c.anchor = a;
            String ctr = Dom.attr(tcPr, "anchorCtr");
            // Only "1" or "true" (any case) turn it on. An absent attribute or any other value
            // means false.
            c.anchorCtr = "1".equals(ctr) || "true".equalsIgnoreCase(ctr);
            c.lnL = parseBorder(tcPr, "lnL");
            c.lnR = parseBorder(tcPr, "lnR");
            c.lnT = parseBorder(tcPr, "lnT");
            c.lnB = parseBorder(tcPr, "lnB");
        }
        Element txBody = Dom.child(tc, "txBody");
        if (txBody != null) c.tx = TextBody.from(txBody);
        return c;
    }

    /**
     * Counts a:gridCol entries only, so it is 0 when layout() inferred the grid.
     */
    public int columnCount() { return gridCols.size(); }
}
