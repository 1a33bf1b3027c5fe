/*
 * Opens decks built by TestDeck through Deck.open and checks the parsed model: slide order and
 * size, the slide to layout to master to theme links, embedded font lookup, colour resolution
 * through the master's clrMap, the extents of merged table cells, and the error for a zip with no
 * presentation part. Each test closes its deck in a finally block.
 */
package com.pelvonex.office.pptx.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvonex.office.pptx.TestDeck;
import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.style.ColorResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeckTest {
    /**
     * JUnit gives each test a fresh folder for its written deck.
     */
    @TempDir
    Path dir;

    /**
     * Order {2, 1} makes slide2.xml, holding the shape named second, the first list entry, with
     * number 1 as its position in the presentation. The embedded font is found from a lower-case
     * name, so the lookup is expected to ignore case.
     */
    @Test
    void opensSlidesInListOrderWithSizeLinksAndThemeColours() throws IOException {
        TestDeck b = new TestDeck();
        b.cx = 6096000;
        b.cy = 3429000;
        // tx1 is mapped to the theme's accent2 slot, so the colour must come through clrMap.
        b.clrMap = b.clrMap.replace("tx1=\"dk1\"", "tx1=\"accent2\"");
        b.presentationExtra = "<p:embeddedFontLst><p:embeddedFont><p:font typeface=\"Brand Sans\"/>"
                + "<p:regular r:id=\"rId9\"/></p:embeddedFont></p:embeddedFontLst>";
        b.shapes("<p:sp><p:nvSpPr><p:cNvPr id=\"2\" name=\"first\"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr/></p:sp>");
        b.shapes("<p:sp><p:nvSpPr><p:cNvPr id=\"2\" name=\"second\"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr/></p:sp>");
        b.order = new int[]{2, 1};
        Deck deck = Deck.open(b.write(dir.resolve("d.pptx").toFile()));
        try {
            assertEquals(6096000, deck.slideW);
            assertEquals(3429000, deck.slideH);
            assertEquals(2, deck.size());
            assertEquals("ppt/slides/slide2.xml", deck.slides.get(0).partPath);
            assertEquals("second", deck.slides.get(0).shapes.get(0).name);
            assertEquals(1, deck.slides.get(0).number);
            assertEquals("Brand Sans", deck.embeddedFont("brand sans").typeface);

            SlidePart s = deck.slides.get(0);
            assertEquals("ppt/slideLayouts/slideLayout1.xml", s.layoutPath);
            LayoutPart layout = deck.layout(s.layoutPath);
            assertEquals("ppt/slideMasters/slideMaster1.xml", layout.masterPath);
            MasterPart master = deck.master(layout.masterPath);
            Theme theme = deck.themeOf(s);
            // +mn-lt is the theme's minor Latin face, which TestDeck.THEME sets to DejaVu Sans.
            assertEquals("DejaVu Sans", theme.resolveFontRef("+mn-lt"));
            ColorRef tx1 = new ColorRef();
            tx1.kind = ColorRef.Kind.SCHEME;
            tx1.schemeName = "tx1";
            // tx1 goes through clrMap to accent2, set to C0504D in the theme, and the resolver
            // returns it as lower-case hex.
            assertEquals("c0504d", ColorResolver.resolve(tx1, theme, master));
        } finally {
            deck.close();
        }
    }

    /**
     * Three 100-wide columns. Row 0: a cell spanning two columns and two rows, its horizontal
     * continuation, a plain cell. Row 1: the span's vertical continuation, a cell continued both
     * ways, a plain cell. The both-ways cell sits in column 1, so row 1's last cell still starts
     * at column 2; indices are 0-based, so the span ends at row 1 and the plain top-right cell at
     * row 0.
     */
    @Test
    void cellMergedBothWaysTakesNoColumn() throws IOException {
        String tc = "<a:tc><a:txBody><a:bodyPr/><a:p/></a:txBody><a:tcPr/></a:tc>";
        TestDeck b = new TestDeck();
        b.shapes("<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id=\"4\" name=\"t\"/><p:cNvGraphicFramePr/><p:nvPr/></p:nvGraphicFramePr>"
                + "<p:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"300\" cy=\"200\"/></p:xfrm><a:graphic><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/table\"><a:tbl>"
                + "<a:tblGrid><a:gridCol w=\"100\"/><a:gridCol w=\"100\"/><a:gridCol w=\"100\"/></a:tblGrid>"
                + "<a:tr h=\"100\">" + tc.replace("<a:tc>", "<a:tc gridSpan=\"2\" rowSpan=\"2\">")
                + tc.replace("<a:tc>", "<a:tc hMerge=\"1\">") + tc + "</a:tr><a:tr h=\"100\">"
                + tc.replace("<a:tc>", "<a:tc gridSpan=\"2\" vMerge=\"1\">") + tc.replace("<a:tc>", "<a:tc hMerge=\"1\" vMerge=\"1\">")
                + tc + "</a:tr></a:tbl></a:graphicData></a:graphic></p:graphicFrame>");
        Deck deck = Deck.open(b.write(dir.resolve("t.pptx").toFile()));
        try {
            Table t = ((GraphicFrame) deck.slides.get(0).shapes.get(0)).table;
            Table.Cell last = t.rows.get(1).cells.get(2);
            assertTrue(last.visible);
            assertEquals(2, last.startCol);
            assertEquals(1, t.rows.get(0).cells.get(0).endRow);
            assertEquals(0, t.rows.get(0).cells.get(2).endRow);
        } finally {
            deck.close();
        }
    }

    /**
     * A zip holding only a word-processing part: Deck.open must fail with exactly the message
     * PackageReader gives for the same file, and that message names ppt/presentation.xml.
     */
    @Test
    void refusesZipWithoutPresentationWithReadersMessage() throws IOException {
        File f = dir.resolve("old.pptx").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write("<w:document/>".getBytes());
            zip.closeEntry();
        }
        IOException e = assertThrows(IOException.class, () -> Deck.open(f));
        IOException direct = assertThrows(IOException.class, () -> new PackageReader(f));
        assertEquals(direct.getMessage(), e.getMessage());
        assertTrue(e.getMessage().contains("ppt/presentation.xml"));
    }
}
