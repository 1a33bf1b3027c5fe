/*
 * Renders decks built by TestDeck through SlideRenderer.render at 96 dpi and checks the
 * slide-N.png images pixel by pixel. Positions are given in pixels and turned into EMU by xfrm,
 * most decks get a white master background so drawn pixels stand out, and checks read single
 * colours, with near() allowing per-channel drift, or count dark ink pixels to judge text layout,
 * weight and faces. Three font tests read DejaVu files from /usr/share/fonts/truetype/dejavu and
 * one test encodes a video with jcodec; the last checks the audit files written beside the images.
 */
package com.pelvonex.office.pptx.render.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvonex.office.pptx.TestDeck;
import com.pelvonex.office.pptx.model.Deck;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Decks rendered through the start at 96 dpi, where one pixel is 9525 EMU. */
class SlideRendererTest {
    @TempDir
    Path dir;

    /**
     * As the master background it makes untouched pixels read exactly 0xFFFFFF.
     */
    private static final String WHITE_BG = "<p:bg><p:bgPr><a:solidFill><a:srgbClr val=\"FFFFFF\"/></a:solidFill></p:bgPr></p:bg>";

    /** Box in pixels as an a:xfrm. */
    static String xfrm(int x, int y, int w, int h) {
        // xfrm(100, 100, 400, 200) gives offset 952500, 952500 and extent 3810000 by 1905000;
        // products stay within int for any point on the 960 by 540 slide.
        return "<a:xfrm><a:off x=\"" + x * 9525 + "\" y=\"" + y * 9525 + "\"/><a:ext cx=\"" + w * 9525 + "\" cy=\"" + h * 9525 + "\"/></a:xfrm>";
    }

    static String sp(String spPr, String txBody) {
        // Every shape built here is a text box with id 5 and name s; the second argument follows
        // spPr verbatim, so it may carry a p:style before the txBody.
        return "<p:sp><p:nvSpPr><p:cNvPr id=\"5\" name=\"s\"/><p:cNvSpPr txBox=\"1\"/><p:nvPr/></p:nvSpPr><p:spPr>" + spPr
                + "</p:spPr>" + txBody + "</p:sp>";
    }

    static String pic(String blip, String spPr) {
        // The rect geometry is appended after the caller's spPr content, so that content should be
        // the xfrm alone to keep schema order.
        return "<p:pic><p:nvPicPr><p:cNvPr id=\"6\" name=\"p\"/><p:cNvPicPr/><p:nvPr/></p:nvPicPr><p:blipFill>" + blip
                + "</p:blipFill><p:spPr>" + spPr + "<a:prstGeom prst=\"rect\"/></p:spPr></p:pic>";
    }

    /**
     * Each call overwrites deck.pptx in the test folder, and the deck is closed even when
     * rendering throws.
     */
    private File render(TestDeck b, File... fontDirs) throws IOException {
        File out = dir.resolve("out").toFile();
        Deck deck = Deck.open(b.write(dir.resolve("deck.pptx").toFile()));
        try {
            SlideRenderer.render(deck, out, 96, fontDirs);
        } finally {
            deck.close();
        }
        return out;
    }

    private static BufferedImage slide(File out, int n) throws IOException {
        return ImageIO.read(new File(out, "slide-" + n + ".png"));
    }

    private static int rgb(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * Compares blue, green and red in turn with up to 24 per channel: 0x1010F0 is near 0x0000FF,
     * 0x2000FF is not.
     */
    private static boolean near(int rgb, int want) {
        for (int s = 0; s < 24; s += 8)
            if (Math.abs(((rgb >> s) & 0xFF) - ((want >> s) & 0xFF)) > 24) return false;
        return true;
    }

    /**
     * Order {2, 1} puts the gradient slide in slide-1.png and the red one in slide-2.png, both at
     * the default 960 by 540. The angle-0 gradient runs left to right, so pixels 2 px in from each
     * edge stay near its blue and green stops.
     */
    @Test
    void slidesInOrderAtSlideSizeWithSolidAndGradientBackgrounds() throws IOException {
        TestDeck b = new TestDeck();
        b.slide("<p:bg><p:bgPr><a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill></p:bgPr></p:bg>" + TestDeck.tree(""));
        b.slide("<p:bg><p:bgPr><a:gradFill><a:gsLst><a:gs pos=\"0\"><a:srgbClr val=\"0000FF\"/></a:gs>"
                + "<a:gs pos=\"100000\"><a:srgbClr val=\"00FF00\"/></a:gs></a:gsLst><a:lin ang=\"0\"/></a:gradFill></p:bgPr></p:bg>"
                + TestDeck.tree(""));
        b.order = new int[]{2, 1};
        File out = render(b);
        BufferedImage first = slide(out, 1), second = slide(out, 2);
        assertEquals(960, first.getWidth());
        assertEquals(540, first.getHeight());
        assertTrue(near(rgb(first, 2, 270), 0x0000FF));
        assertTrue(near(rgb(first, 957, 270), 0x00FF00));
        assertEquals(0xFF0000, rgb(second, 480, 270));
    }

    /**
     * The ellipse fills 100..500 by 100..300, so (300, 200) is green and (105, 105), in the box
     * corner, is background. The 4 px outline (38100 EMU) crosses y 100 at the ellipse's top,
     * where a dash must leave both blue and other pixels along x 260..340.
     */
    @Test
    void presetShapeWithFillAndDashedOutline() throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        b.shapes(sp(xfrm(100, 100, 400, 200) + "<a:prstGeom prst=\"ellipse\"/><a:solidFill><a:srgbClr val=\"00FF00\"/></a:solidFill>"
                + "<a:ln w=\"38100\"><a:solidFill><a:srgbClr val=\"0000FF\"/></a:solidFill><a:prstDash val=\"dash\"/></a:ln>", ""));
        BufferedImage img = slide(render(b), 1);
        assertEquals(0x00FF00, rgb(img, 300, 200));
        assertEquals(0xFFFFFF, rgb(img, 105, 105), "outside the ellipse");
        // Along the top of the ellipse the dashed outline alternates blue and gap.
        int blue = 0, other = 0;
        for (int x = 260; x < 340; x++) {
            if (near(rgb(img, x, 100), 0x0000FF)) blue++; else other++;
        }
        assertTrue(blue > 10 && other > 10, "blue " + blue + " other " + other);
    }

    @Test
    void doubleCornerPresetsShapeTheirOwnCorners() throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        String[] prst = {"round2SameRect", "round2DiagRect", "snip2SameRect", "snipRoundRect"};
        StringBuilder shapes = new StringBuilder();
        for (int i = 0; i < prst.length; i++)
            shapes.append(sp(xfrm(100 + i * 200, 100, 150, 100) + "<a:prstGeom prst=\"" + prst[i] + "\"/>"
                    + "<a:solidFill><a:srgbClr val=\"0000FF\"/></a:solidFill>", ""));
        BufferedImage img = slide(render(b.shapes(shapes.toString())), 1);
        // Corners top-left, top-right, bottom-right, bottom-left: 1 where the corner is cut away.
        String[] want = {"1100", "1010", "1100", "1100"};
        for (int i = 0; i < prst.length; i++) {
            int x0 = 101 + i * 200, x1 = 248 + i * 200;
            String got = "" + cut(img, x0, 101) + cut(img, x1, 101) + cut(img, x1, 198) + cut(img, x0, 198);
            assertEquals(want[i], got, prst[i]);
        }
    }

    /**
     * Only exact white counts, so an antialiased edge pixel reads as filled.
     */
    private static int cut(BufferedImage img, int x, int y) {
        return rgb(img, x, y) == 0xFFFFFF ? 1 : 0;
    }

    @Test
    void radialFocusFromFillToRectInsetsAndPresetColours() throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        b.shapes(sp(xfrm(100, 100, 200, 100) + "<a:prstGeom prst=\"rect\"/><a:gradFill><a:gsLst><a:gs pos=\"0\"><a:srgbClr val=\"FF0000\"/>"
                + "</a:gs><a:gs pos=\"100000\"><a:srgbClr val=\"0000FF\"/></a:gs></a:gsLst><a:path path=\"circle\">"
                + "<a:fillToRect l=\"100000\" t=\"100000\" r=\"0\" b=\"0\"/></a:path></a:gradFill>", "")
                + sp(xfrm(400, 100, 50, 50) + "<a:prstGeom prst=\"rect\"/><a:solidFill><a:prstClr val=\"green\"/></a:solidFill>", ""));
        BufferedImage img = slide(render(b), 1);
        // The focus sits in the bottom-right corner, so red is there and blue at the top left.
        assertTrue(near(rgb(img, 298, 198), 0xFF0000), Integer.toHexString(rgb(img, 298, 198)));
        assertTrue(near(rgb(img, 101, 101), 0x0000FF), Integer.toHexString(rgb(img, 101, 101)));
        // The preset green must resolve to 0x008000, not 0x00FF00.
        assertEquals(0x008000, rgb(img, 425, 125));
    }

    /**
     * A zero-height box draws a horizontal line from x 100 to 500 at y 200, 4 px wide. The pixel 5
     * px below the line must be white, but at x 484, near the tail end, the large triangle head
     * reaches that row.
     */
    @Test
    void connectorWithArrowHead() throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        b.shapes("<p:cxnSp><p:nvCxnSpPr><p:cNvPr id=\"3\" name=\"c\"/><p:cNvCxnSpPr/><p:nvPr/></p:nvCxnSpPr><p:spPr>"
                + xfrm(100, 200, 400, 0) + "<a:prstGeom prst=\"straightConnector1\"/><a:ln w=\"38100\"><a:solidFill>"
                + "<a:srgbClr val=\"FF0000\"/></a:solidFill><a:tailEnd type=\"triangle\" w=\"lg\" len=\"lg\"/></a:ln></p:spPr></p:cxnSp>");
        BufferedImage img = slide(render(b), 1);
        assertTrue(near(rgb(img, 300, 200), 0xFF0000));
        assertEquals(0xFFFFFF, rgb(img, 300, 205), "the line itself is 4 px wide");
        assertTrue(near(rgb(img, 484, 205), 0xFF0000), "the head is wider than the line at its end");
    }

    /**
     * The red rect spans 100..300 by 100..200; the shadow is shifted 20 px (190500 EMU) to the
     * right with a 4 px blur, so x 310 shows only shadow, a grey within tolerance of 0xBFBFBF,
     * while x 60 stays white.
     */
    @Test
    void outerShadowFallsOutsideTheShape() throws IOException {
        BufferedImage img = slide(render(effectRect("FF0000",
                "<a:outerShdw blurRad=\"38100\" dist=\"190500\" dir=\"0\"><a:srgbClr val=\"000000\"/></a:outerShdw>")), 1);
        assertEquals(0xFF0000, rgb(img, 200, 150));
        int shadow = rgb(img, 310, 150);
        assertTrue(shadow != 0xFFFFFF && near(shadow, 0xBFBFBF), Integer.toHexString(shadow));
        assertEquals(0xFFFFFF, rgb(img, 60, 150), "nothing on the far side");
    }

    /**
     * Ink is any pixel whose blue byte is at most 128; none may fall outside columns 100..400, and
     * each ink row after an ink-free row starts a new line. With marL 285750 EMU and the same
     * negative indent, the bullet is sought in x 100..125, y 100..130.
     */
    @Test
    void textBoxParagraphsWrapInsideTheBoxWithBullet() throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        String run = "<a:r><a:rPr sz=\"2000\"><a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill></a:rPr><a:t>";
        b.shapes(sp(xfrm(100, 100, 300, 300) + "<a:prstGeom prst=\"rect\"/><a:noFill/>",
                "<p:txBody><a:bodyPr lIns=\"0\" tIns=\"0\" rIns=\"0\" bIns=\"0\" wrap=\"square\"/><a:lstStyle/>"
                + "<a:p><a:pPr marL=\"285750\" indent=\"-285750\"><a:buFont typeface=\"Arial\"/><a:buChar char=\"•\"/></a:pPr>"
                + run + "Lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod</a:t></a:r></a:p>"
                + "<a:p>" + run + "Second</a:t></a:r></a:p></p:txBody>"));
        BufferedImage img = slide(render(b), 1);
        int[] rows = new int[540];
        int inkOutside = 0;
        for (int y = 0; y < 540; y++)
            for (int x = 0; x < 960; x++) {
                if ((rgb(img, x, y) & 0xFF) > 128) continue;
                if (x < 100 || x >= 400) inkOutside++;
                else rows[y]++;
            }
        assertEquals(0, inkOutside);
        int lines = 0;
        for (int y = 1; y < 540; y++) if (rows[y] > 0 && rows[y - 1] == 0) lines++;
        assertTrue(lines >= 4, "two wrapped paragraphs give at least four lines, got " + lines);
        // The bullet sits left of the 30 px text margin on the first line only.
        int bullet = 0;
        for (int y = 100; y < 130; y++) for (int x = 100; x < 125; x++) if ((rgb(img, x, y) & 0xFF) < 128) bullet++;
        assertTrue(bullet > 0);
    }

    /**
     * The first box spans y 100..300 with a 96 px top inset and bottom anchoring, so its text must
     * land in rows 250..300. In the vertical second box, x 400..800, 20 pt is about 27 px per
     * character, so the first paragraph's 13 characters need two columns in 200 px, and spcAft of
     * 36 pt is 48 px.
     */
    @Test
    void bottomAnchorIgnoresTopInsetAndVerticalSpaceAfterFollowsTheParagraph() throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        String run = "<a:r><a:rPr sz=\"2000\"><a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill></a:rPr><a:t>";
        b.shapes(sp(xfrm(100, 100, 200, 200) + "<a:prstGeom prst=\"rect\"/><a:noFill/>",
                "<p:txBody><a:bodyPr anchor=\"b\" tIns=\"914400\" bIns=\"0\"/><a:lstStyle/><a:p>" + run + "Bottom</a:t></a:r></a:p></p:txBody>")
                + sp(xfrm(400, 20, 400, 200) + "<a:prstGeom prst=\"rect\"/><a:noFill/>",
                "<p:txBody><a:bodyPr vert=\"eaVert\" lIns=\"0\" tIns=\"0\" rIns=\"0\" bIns=\"0\"/><a:lstStyle/>"
                + "<a:p><a:pPr><a:spcAft><a:spcPts val=\"3600\"/></a:spcAft></a:pPr>" + run + "一二三四五六七八九十一二三</a:t></a:r></a:p>"
                + "<a:p>" + run + "甲乙丙</a:t></a:r></a:p></p:txBody>"));
        BufferedImage img = slide(render(b), 1);
        assertEquals(0, ink(img, 300, 540)[0], "nothing below the box");
        assertTrue(ink(img, 250, 300)[0] > 0);
        // Three columns, rightmost first: the paragraph's two columns sit close, and the space
        // after opens before the next paragraph's column.
        java.util.List<int[]> cols = new java.util.ArrayList<>();
        // Scanning left to right makes cols[0] the second paragraph's column and cols[1], cols[2]
        // the first paragraph's; a new column starts only after at least one empty pixel column.
        for (int x = 400; x < 800; x++) {
            boolean dark = false;
            for (int y = 20; y < 250 && !dark; y++) dark = (rgb(img, x, y) & 0xFF) < 128;
            if (dark && (cols.isEmpty() || cols.get(cols.size() - 1)[1] < x - 1)) cols.add(new int[]{x, x});
            else if (dark) cols.get(cols.size() - 1)[1] = x;
        }
        assertEquals(3, cols.size());
        int gapBefore = cols.get(1)[0] - cols.get(0)[1], gapInside = cols.get(2)[0] - cols.get(1)[1];
        assertTrue(gapBefore > gapInside + 30, gapBefore + " vs " + gapInside);
    }

    /**
     * The 20 by 10 image is red on the left half and blue on the right; srcRect l of 50000 crops
     * half the width from the left, so the stretched rest is blue at x 110 and 290 alike.
     */
    @Test
    void pngPictureWithCrop() throws IOException {
        BufferedImage half = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 10; y++) for (int x = 0; x < 20; x++) half.setRGB(x, y, x < 10 ? 0xFFFF0000 : 0xFF0000FF);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        ImageIO.write(half, "png", png);
        TestDeck b = new TestDeck();
        b.media("image1.png", png.toByteArray());
        b.shapes(pic("<a:blip r:embed=\"rId2\"/><a:srcRect l=\"50000\"/><a:stretch/>", xfrm(100, 100, 200, 100)),
                "rId2|image|../media/image1.png");
        BufferedImage img = slide(render(b), 1);
        assertEquals(0x0000FF, rgb(img, 110, 150));
        assertEquals(0x0000FF, rgb(img, 290, 150));
    }

    /**
     * The blip points at a red PNG while its extension points at a green SVG through rId3, so a
     * green centre shows the SVG is drawn instead.
     */
    @Test
    void svgPicture() throws IOException {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 10 10\"><rect width=\"10\" height=\"10\" fill=\"#00ff00\"/></svg>";
        TestDeck b = new TestDeck();
        b.media("image1.png", TestDeck.png(4, 4, 0xFFFF0000));
        b.media("image2.svg", svg.getBytes(StandardCharsets.UTF_8));
        b.shapes(pic("<a:blip r:embed=\"rId2\"><a:extLst><a:ext uri=\"{96DAC541-7B7A-43D3-8B79-37D633B846F1}\">"
                + "<asvg:svgBlip xmlns:asvg=\"http://schemas.microsoft.com/office/drawing/2016/SVG/main\" r:embed=\"rId3\"/>"
                + "</a:ext></a:extLst></a:blip><a:stretch/>", xfrm(100, 100, 100, 100)),
                "rId2|image|../media/image1.png", "rId3|image|../media/image2.svg");
        BufferedImage img = slide(render(b), 1);
        assertEquals(0x00FF00, rgb(img, 150, 150));
    }

    /**
     * 200 px tall, with two 100 px rows and two 200 px columns from x 100; the header cell spans
     * both columns, 0x4F81BD is the theme's accent1, and x 300 is the column boundary.
     */
    @Test
    void tableWithHeaderStyleAndMergedCell() throws IOException {
        String cell = "<a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:endParaRPr/></a:p></a:txBody><a:tcPr/></a:tc>";
        BufferedImage img = slide(render(builtInStyleTable(1905000,
                "<a:tr h=\"952500\">" + cell.replace("<a:tc>", "<a:tc gridSpan=\"2\">") + cell.replace("<a:tc>", "<a:tc hMerge=\"1\">") + "</a:tr>"
                + "<a:tr h=\"952500\">" + cell + cell + "</a:tr>")), 1);
        // The header spans both columns in accent1 with no grid line where the columns meet.
        assertEquals(0x4F81BD, rgb(img, 150, 150));
        assertEquals(0x4F81BD, rgb(img, 300, 150));
        assertEquals(0x4F81BD, rgb(img, 450, 150));
        // Body cells are the light tint, split by a white grid line.
        assertTrue(near(rgb(img, 200, 250), 0xDCE6F2), Integer.toHexString(rgb(img, 200, 250)));
        assertTrue(near(rgb(img, 300, 250), 0xFFFFFF));
    }

    /**
     * Removing the " B" marker leaves an rPr with no bold setting in the first cell, x 100..300;
     * the second, 200 px right, gets b="0". A red byte above 0xC0 marks white text, since
     * accent1's red byte is 0x4F.
     */
    @Test
    void builtInHeaderRowIsBoldUnlessTheRunSaysOtherwise() throws IOException {
        String cell = "<a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr B/><a:t>MMMM</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc>";
        BufferedImage img = slide(render(builtInStyleTable(952500,
                "<a:tr h=\"952500\">" + cell.replace(" B", "") + cell.replace(" B", " b=\"0\"") + "</a:tr>")), 1);
        // White text on the accent1 header: the plain run is drawn bold, the run with b="0" is not.
        int plain = 0, notBold = 0;
        for (int y = 105; y < 195; y++)
            for (int x = 105; x < 295; x++) {
                if ((rgb(img, x, y) >> 16) > 0xC0) plain++;
                if ((rgb(img, x + 200, y) >> 16) > 0xC0) notBold++;
            }
        assertTrue(plain > notBold * 1.15, plain + " vs " + notBold);
    }

    /** A deck with one two-column table at (100, 100) px, 400 px wide, under the built-in accent1 style with firstRow. */
    private static TestDeck builtInStyleTable(long cy, String rows) {
        // Offset 952500 EMU is 100 px and width 3810000 is 400 px, split into two 1905000 EMU
        // columns; firstRow turns on the style's header row.
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        return b.shapes("<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id=\"4\" name=\"t\"/><p:cNvGraphicFramePr/><p:nvPr/>"
                + "</p:nvGraphicFramePr><p:xfrm><a:off x=\"952500\" y=\"952500\"/><a:ext cx=\"3810000\" cy=\"" + cy + "\"/></p:xfrm>"
                + "<a:graphic><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/table\"><a:tbl>"
                + "<a:tblPr firstRow=\"1\"><a:tableStyleId>{5C22544A-7EE6-4342-B048-85BDC9FD1C3A}</a:tableStyleId></a:tblPr>"
                + "<a:tblGrid><a:gridCol w=\"1905000\"/><a:gridCol w=\"1905000\"/></a:tblGrid>"
                + rows + "</a:tbl></a:graphicData></a:graphic></p:graphicFrame>");
    }

    /** A deck with one 200 x 100 px rect at (100, 100) in this fill colour, with this effect. */
    private static TestDeck effectRect(String fill, String effect) {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        return b.shapes(sp(xfrm(100, 100, 200, 100) + "<a:prstGeom prst=\"rect\"/><a:solidFill><a:srgbClr val=\"" + fill
                + "\"/></a:solidFill><a:effectLst>" + effect + "</a:effectLst>", ""));
    }

    /** A text box at (100, y) with one paragraph of one run; rPr attributes and children as given. */
    static String textBox(int y, String rPrAttrs, String rPrInner, String text) {
        // The box is 700 by 60 px with no insets or wrapping; sz 2400 is 24 pt, 32 px at 96 dpi,
        // and an empty rPrAttrs leaves only a trailing space.
        return sp(xfrm(100, y, 700, 60) + "<a:prstGeom prst=\"rect\"/><a:noFill/>",
                "<p:txBody><a:bodyPr lIns=\"0\" tIns=\"0\" rIns=\"0\" bIns=\"0\" wrap=\"none\"/><a:lstStyle/><a:p><a:r><a:rPr sz=\"2400\" "
                + rPrAttrs + ">" + rPrInner + "</a:rPr><a:t>" + text + "</a:t></a:r></a:p></p:txBody>");
    }

    /** Ink (dark pixels) in rows y0..y1: its count, leftmost and rightmost column. */
    private static int[] ink(BufferedImage img, int y0, int y1) {
        // Counts pixels with a blue byte under 128 in rows y0 up to but not including y1; with no
        // ink the result stays {0, Integer.MAX_VALUE, -1}.
        int[] r = {0, Integer.MAX_VALUE, -1};
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((rgb(img, x, y) & 0xFF) < 128) { r[0]++; r[1] = Math.min(r[1], x); r[2] = Math.max(r[2], x); }
        return r;
    }

    /** A deck embedding this machine's DejaVu Sans Mono (regular only) as "Deja Embedded". */
    private static TestDeck embeddedMono(String shapes) throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        // rId20 sits above the rIds taken by the master and slides, and media/font1.fntdata
        // resolves from ppt/ to the media entry added below.
        b.presentationExtra = "<p:embeddedFontLst><p:embeddedFont><p:font typeface=\"Deja Embedded\"/>"
                + "<p:regular r:id=\"rId20\"/></p:embeddedFont></p:embeddedFontLst>";
        b.presentationRels = "rId20|font|media/font1.fntdata";
        b.media("font1.fntdata", Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf")));
        return b.shapes(shapes);
    }

    /**
     * java.io.tmpdir is pointed at a missing folder only for the render and restored in finally,
     * since system properties are shared by the whole JVM.
     */
    @Test
    void embeddedFontIsDrawnWithItsOwnFace() throws IOException {
        String mono = "<a:latin typeface=\"Deja Embedded\"/>";
        TestDeck b = embeddedMono(textBox(100, "", mono, "iiiiiiii") + textBox(200, "", mono, "MMMMMMMM"));
        String tmp = System.getProperty("java.io.tmpdir");
        // A font cache folder that does not exist yet, as on a fresh machine.
        System.setProperty("java.io.tmpdir", dir.resolve("fresh-tmp").toString());
        BufferedImage img;
        try {
            img = slide(render(b), 1);
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertMonospaced(img);
    }

    /** Eight i's at y 100 span about as far as eight M's at y 200 (a proportional face gives a third). */
    private static void assertMonospaced(BufferedImage img) {
        int[] narrow = ink(img, 100, 160), wide = ink(img, 200, 260);
        // Near 1 for a monospaced face; anything above 0.85 passes.
        float ratio = (narrow[2] - narrow[1]) / (float) (wide[2] - wide[1]);
        assertTrue(ratio > 0.85f, "ratio " + ratio);
    }

    @Test
    void familyFromTheSecondFaceOfACollectionInAFontFolder() throws IOException {
        // A TTC of DejaVu Sans and then DejaVu Sans Mono: each table offset moves by its face's start.
        byte[][] fonts = {Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")),
                Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf"))};
        // The 20-byte header holds the collection tag, version, face count 2 and two face offsets;
        // 8 spare bytes cover up to 3 bytes of padding before the second face.
        java.nio.ByteBuffer ttc = java.nio.ByteBuffer.allocate(20 + fonts[0].length + fonts[1].length + 8);
        ttc.putInt(0x74746366).putInt(0x00010000).putInt(2);
        // The second face starts at the next multiple of 4: a 1001-byte first face gives (20 +
        // 1001 + 3) & ~3 = 1024.
        int base0 = 20, base1 = (base0 + fonts[0].length + 3) & ~3;
        ttc.putInt(base0).putInt(base1);
        for (int f = 0; f < 2; f++) {
            java.nio.ByteBuffer face = java.nio.ByteBuffer.wrap(fonts[f]);
            int base = f == 0 ? base0 : base1;
            // Each 16-byte table record from offset 12 keeps its offset at +8, shifted by the
            // face's base to count from the collection's start; wrap shares fonts[f], so the put
            // below copies the patched bytes.
            for (int t = 0; t < face.getShort(4); t++) face.putInt(12 + 16 * t + 8, face.getInt(12 + 16 * t + 8) + base);
            ttc.position(base);
            ttc.put(fonts[f]);
        }
        File fontDir = Files.createDirectories(dir.resolve("fonts")).toFile();
        Files.write(fontDir.toPath().resolve("pair.ttc"), ttc.array());
        String mono = "<a:latin typeface=\"DejaVu Sans Mono\"/>";
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        BufferedImage img = slide(render(b.shapes(textBox(100, "", mono, "iiiiiiii") + textBox(200, "", mono, "MMMMMMMM")), fontDir), 1);
        assertMonospaced(img);
    }

    @Test
    void boldRunInAFaceWithoutBoldIsEmboldened() throws IOException {
        String mono = "<a:latin typeface=\"Deja Embedded\"/>";
        TestDeck b = embeddedMono(textBox(100, "", mono, "MMMMMMMM") + textBox(200, "b=\"1\"", mono, "MMMMMMMM"));
        BufferedImage img = slide(render(b), 1);
        int regular = ink(img, 100, 160)[0], bold = ink(img, 200, 260)[0];
        assertTrue(bold > regular * 1.15, "regular " + regular + " bold " + bold);
    }

    /**
     * Swapping in a title ph and setting no alignment or colour on the run leaves centring and
     * black text to the master's titleStyle.
     */
    @Test
    void titlePlaceholderTakesMasterAlignment() throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        b.masterTxStyles = "<p:txStyles><p:titleStyle><a:lvl1pPr algn=\"ctr\"><a:defRPr sz=\"2400\">"
                + "<a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill></a:defRPr></a:lvl1pPr></p:titleStyle></p:txStyles>";
        b.shapes(textBox(100, "", "", "Title").replace("<p:nvPr/>", "<p:nvPr><p:ph type=\"title\"/></p:nvPr>"));
        int[] r = ink(slide(render(b), 1), 100, 160);
        // The box spans x 100..800, so centred ink sits around 450.
        assertTrue(Math.abs((r[1] + r[2]) / 2 - 450) < 10, r[1] + ".." + r[2]);
    }

    /**
     * The run has no fill; the fontRef colour lt1 is white in the theme, and on the black fill
     * only it can give pure 0xFFFFFF pixels.
     */
    @Test
    void shapeStyleFontColourColoursPlainRuns() throws IOException {
        TestDeck b = new TestDeck();
        b.masterBg = WHITE_BG;
        b.shapes(sp(xfrm(100, 100, 400, 100) + "<a:prstGeom prst=\"rect\"/><a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill>",
                "<p:style><a:fontRef idx=\"minor\"><a:schemeClr val=\"lt1\"/></a:fontRef></p:style>"
                + "<p:txBody><a:bodyPr anchor=\"ctr\"/><a:lstStyle/><a:p><a:r><a:rPr sz=\"2400\"/><a:t>White</a:t></a:r></a:p></p:txBody>"));
        BufferedImage img = slide(render(b), 1);
        int white = 0;
        for (int y = 100; y < 200; y++) for (int x = 100; x < 500; x++) if (rgb(img, x, y) == 0xFFFFFF) white++;
        assertTrue(white > 50, "white pixels " + white);
    }

    /**
     * Three 64 by 48 blue frames at 25 fps make the movie, and the 10 by 10 red poster is
     * stretched over 200 by 150 px; the frame's centre must be mostly blue with a red byte under
     * 80.
     */
    @Test
    void videoFrameIsDrawnWhenThePosterIsTooSmall() throws IOException {
        BufferedImage blue = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) blue.setRGB(x, y, 0x0000FF);
        File movie = dir.resolve("movie.mp4").toFile();
        org.jcodec.api.awt.AWTSequenceEncoder enc = org.jcodec.api.awt.AWTSequenceEncoder.createSequenceEncoder(movie, 25);
        for (int i = 0; i < 3; i++) enc.encodeImage(blue);
        enc.finish();
        TestDeck b = new TestDeck();
        b.media("poster.png", TestDeck.png(10, 10, 0xFFFF0000));
        b.media("movie.mp4", Files.readAllBytes(movie.toPath()));
        b.shapes(pic("<a:blip r:embed=\"rId2\"/><a:stretch/>", xfrm(100, 100, 200, 150))
                .replace("<p:nvPr/>", "<p:nvPr><a:videoFile r:link=\"rId3\"/></p:nvPr>"),
                "rId2|image|../media/poster.png", "rId3|video|../media/movie.mp4");
        int c = rgb(slide(render(b), 1), 200, 175);
        // The poster covers less than a quarter of the frame, so the movie's blue frame is drawn.
        assertTrue((c & 0xFF) > 180 && (c >> 16) < 80, Integer.toHexString(c));
    }

    /**
     * The white rect starts at x 100, so x 96 lies in the 20 px magenta glow at 60% alpha over
     * white: green must drop while red and blue stay 20 above it.
     */
    @Test
    void glowKeepsItsColour() throws IOException {
        int c = rgb(slide(render(effectRect("FFFFFF",
                "<a:glow rad=\"190500\"><a:srgbClr val=\"FF00FF\"><a:alpha val=\"60000\"/></a:srgbClr></a:glow>")), 1), 96, 150);
        int r = c >> 16, g = (c >> 8) & 0xFF, bl = c & 0xFF;
        assertTrue(g < 235 && r > g + 20 && bl > g + 20, Integer.toHexString(c));
    }

    /**
     * The second picture points at ../media/missing.png, which the deck never stores, so the media
     * audit must report two references and one missing for the single page.
     */
    @Test
    void auditFilesAreWritten() throws IOException {
        TestDeck b = new TestDeck();
        b.media("image1.png", TestDeck.png(4, 4, 0xFFFF0000));
        b.shapes(pic("<a:blip r:embed=\"rId2\"/><a:stretch/>", xfrm(10, 10, 50, 50))
                + pic("<a:blip r:embed=\"rId3\"/><a:stretch/>", xfrm(100, 10, 50, 50)),
                "rId2|image|../media/image1.png", "rId3|image|../media/missing.png");
        File out = render(b);
        String media = Files.readString(new File(out, "media_audit.txt").toPath());
        assertTrue(media.startsWith("# media_audit pages=1 refs=2 "), media);
        assertTrue(media.contains("missing=1"), media);
        assertTrue(Files.readString(new File(out, "layout_audit.txt").toPath()).startsWith("# layout_audit pages=1 "));
        assertTrue(new File(out, "font_audit.txt").isFile());
    }
}
