/*
 * Assembles a minimal PresentationML package in memory and zips it to a file. Public fields and
 * the chained slide(), shapes() and media() calls collect slide bodies, relationships, media and
 * overrides, and write() reads them all at once to build the XML parts. Every deck has one master,
 * one layout and one theme, and every slide links to that layout. write() returns the file, so it
 * can go straight into Deck.open.
 */
package com.pelvonex.office.pptx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small .pptx files for the tests: one master, layout and theme, any number of slides. */
public final class TestDeck {
    /**
     * Namespace declarations for the a, r and p prefixes, spliced into the root of every part
     * built here, including THEME.
     */
    public static final String NS = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
            + " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"";
    /**
     * rels() appends the short type to this prefix, so "slide" becomes the full slide relationship
     * type.
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

    /**
     * Slide size in EMU, written to sldSz: 10 in by 5.625 in, which at 96 dpi and 9525 EMU per
     * pixel is 960 by 540 pixels.
     */
    public long cx = 9144000, cy = 5143500;
    /** Extra children of p:presentation after sldSz, e.g. an embeddedFontLst. */
    public String presentationExtra = "";
    /** Extra presentation rels, "rId|type|target" as in slide(); rId1 and rId2.. are taken. */
    public String presentationRels = "";
    /**
     * Copied as is into the master's p:clrMap; each pair maps a slot to a theme colour, so tx1
     * resolves through dk1 by default.
     */
    public String clrMap = "bg1=\"lt1\" tx1=\"dk1\" bg2=\"lt2\" tx2=\"dk2\" accent1=\"accent1\" accent2=\"accent2\""
            + " accent3=\"accent3\" accent4=\"accent4\" accent5=\"accent5\" accent6=\"accent6\" hlink=\"hlink\" folHlink=\"folHlink\"";
    /**
     * Inserted at the start of the master's cSld, before its empty shape tree; empty means no
     * background element.
     */
    public String masterBg = "";
    /**
     * Appended after p:clrMap in the master; tests pass a whole p:txStyles element or leave it
     * empty.
     */
    public String masterTxStyles = "";
    public String layoutShapes = "";
    /**
     * Written verbatim as ppt/tableStyles.xml; null, the default, leaves the part out.
     */
    public String tableStyles;
    /** Slides in file order (slide1.xml, slide2.xml, ...): cSld inner XML and extra rels. */
    private final List<String[]> slides = new ArrayList<>();
    /** Presentation order as 1-based file numbers; empty keeps file order. */
    public int[] order = new int[0];
    /**
     * Keyed by zip path under ppt/media; insertion order is kept and a repeated name replaces the
     * earlier bytes.
     */
    private final Map<String, byte[]> media = new LinkedHashMap<>();

    /** Adds a slide; rels are "rId|type|target" with type the last part of the relationship URI. */
    public TestDeck slide(String cSldInner, String... rels) {
        // Rels are joined with newlines so write() can split them again; with none the second
        // entry is empty.
        slides.add(new String[]{cSldInner, String.join("\n", rels)});
        return this;
    }

    /** A slide whose shape tree holds these shapes. */
    public TestDeck shapes(String shapes, String... rels) {
        return slide(tree(shapes), rels);
    }

    /**
     * The group header takes id 1; callers give their shapes their own ids.
     */
    public static String tree(String shapes) {
        return "<p:spTree><p:nvGrpSpPr><p:cNvPr id=\"1\" name=\"\"/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr>"
                + "<p:grpSpPr/>" + shapes + "</p:spTree>";
    }

    public TestDeck media(String name, byte[] data) {
        media.put("ppt/media/" + name, data);
        return this;
    }

    /**
     * The LinkedHashMap keeps zip entries in the order they are put, content types first and media
     * last. The content types declare only defaults for the xml and rels extensions.
     */
    public File write(File file) throws IOException {
        Map<String, String> parts = new LinkedHashMap<>();
        parts.put("[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/></Types>");
        parts.put("_rels/.rels", rels("rId1|officeDocument|ppt/presentation.xml"));
        StringBuilder ids = new StringBuilder();
        List<String> presRels = new ArrayList<>();
        presRels.add("rId1|slideMaster|slideMasters/slideMaster1.xml");
        // rId1 is the master, so slide file i gets rId(i+1): three slides take rId2, rId3 and
        // rId4.
        for (int i = 1; i <= slides.size(); i++) presRels.add("rId" + (i + 1) + "|slide|slides/slide" + i + ".xml");
        presRels.add(presentationRels);
        int[] seq = order.length > 0 ? order : java.util.stream.IntStream.rangeClosed(1, slides.size()).toArray();
        // Each id is 255 plus the file number and each r:id the file number plus one, so order {2,
        // 1} writes id 257 with rId3 for slide2.xml, then id 256 with rId2.
        for (int n : seq) ids.append("<p:sldId id=\"").append(255 + n).append("\" r:id=\"rId").append(n + 1).append("\"/>");
        parts.put("ppt/presentation.xml", "<p:presentation " + NS + "><p:sldMasterIdLst><p:sldMasterId id=\"2147483648\" r:id=\"rId1\"/>"
                + "</p:sldMasterIdLst><p:sldIdLst>" + ids + "</p:sldIdLst><p:sldSz cx=\"" + cx + "\" cy=\"" + cy + "\"/>"
                + presentationExtra + "</p:presentation>");
        parts.put("ppt/_rels/presentation.xml.rels", rels(presRels.toArray(new String[0])));
        if (tableStyles != null) parts.put("ppt/tableStyles.xml", tableStyles);
        for (int i = 1; i <= slides.size(); i++) {
            String[] s = slides.get(i - 1);
            parts.put("ppt/slides/slide" + i + ".xml", "<p:sld " + NS + "><p:cSld>" + s[0] + "</p:cSld></p:sld>");
            // Each slide's rId1 is the layout, so extra slide rels start at rId2; trim drops the
            // trailing newline left when a slide has no rels, so split yields the layout alone.
            parts.put("ppt/slides/_rels/slide" + i + ".xml.rels",
                    rels(("rId1|slideLayout|../slideLayouts/slideLayout1.xml\n" + s[1]).trim().split("\n")));
        }
        parts.put("ppt/slideLayouts/slideLayout1.xml", "<p:sldLayout " + NS + "><p:cSld>" + tree(layoutShapes)
                + "</p:cSld></p:sldLayout>");
        parts.put("ppt/slideLayouts/_rels/slideLayout1.xml.rels", rels("rId1|slideMaster|../slideMasters/slideMaster1.xml"));
        // The master's cSld holds masterBg and an empty shape tree; masterTxStyles follows clrMap,
        // and the master's rels give rId1 to the layout and rId2 to the theme.
        parts.put("ppt/slideMasters/slideMaster1.xml", "<p:sldMaster " + NS + "><p:cSld>" + masterBg + tree("")
                + "</p:cSld><p:clrMap " + clrMap + "/>" + masterTxStyles + "</p:sldMaster>");
        parts.put("ppt/slideMasters/_rels/slideMaster1.xml.rels", rels("rId1|slideLayout|../slideLayouts/slideLayout1.xml",
                "rId2|theme|../theme/theme1.xml"));
        parts.put("ppt/theme/theme1.xml", THEME);
        // Closing the stream writes the zip's central directory, which the file needs to open as a
        // zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> e : parts.entrySet()) put(zip, e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> e : media.entrySet()) put(zip, e.getKey(), e.getValue());
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * "rId2|image|../media/image1.png" yields Id rId2, Type the prefix plus image and Target
     * ../media/image1.png; empty entries are skipped and values go into the attributes as is.
     */
    private static String rels(String... rels) {
        StringBuilder sb = new StringBuilder("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
        for (String r : rels) {
            if (r.isEmpty()) continue;
            String[] f = r.split("\\|");
            sb.append("<Relationship Id=\"").append(f[0]).append("\" Type=\"").append(REL).append(f[1])
                    .append("\" Target=\"").append(f[2]).append("\"/>");
        }
        return sb.append("</Relationships>").toString();
    }

    /** A PNG of one colour, w x h. */
    public static byte[] png(int w, int h, int argb) throws IOException {
        // TYPE_INT_ARGB keeps the alpha byte of argb, and every pixel is set before ImageIO
        // encodes the PNG.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Accent1 (4F81BD), accent2 (C0504D), lt1 (FFFFFF) and the minor face DejaVu Sans are what the
     * deck and rendering checks rely on; the three lines are 9525, 25400 and 38100 EMU.
     */
    public static final String THEME = "<a:theme " + NS + " name=\"T\"><a:themeElements><a:clrScheme name=\"C\">"
            + "<a:dk1><a:srgbClr val=\"000000\"/></a:dk1><a:lt1><a:srgbClr val=\"FFFFFF\"/></a:lt1>"
            + "<a:dk2><a:srgbClr val=\"1F497D\"/></a:dk2><a:lt2><a:srgbClr val=\"EEECE1\"/></a:lt2>"
            + "<a:accent1><a:srgbClr val=\"4F81BD\"/></a:accent1><a:accent2><a:srgbClr val=\"C0504D\"/></a:accent2>"
            + "<a:accent3><a:srgbClr val=\"9BBB59\"/></a:accent3><a:accent4><a:srgbClr val=\"8064A2\"/></a:accent4>"
            + "<a:accent5><a:srgbClr val=\"4BACC6\"/></a:accent5><a:accent6><a:srgbClr val=\"F79646\"/></a:accent6>"
            + "<a:hlink><a:srgbClr val=\"0000FF\"/></a:hlink><a:folHlink><a:srgbClr val=\"800080\"/></a:folHlink></a:clrScheme>"
            + "<a:fontScheme name=\"F\"><a:majorFont><a:latin typeface=\"DejaVu Serif\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:majorFont>"
            + "<a:minorFont><a:latin typeface=\"DejaVu Sans\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:minorFont></a:fontScheme>"
            + "<a:fmtScheme name=\"S\"><a:fillStyleLst><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>"
            + "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill></a:fillStyleLst>"
            + "<a:lnStyleLst><a:ln w=\"9525\"><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill></a:ln>"
            + "<a:ln w=\"25400\"><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill></a:ln>"
            + "<a:ln w=\"38100\"><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill></a:ln></a:lnStyleLst>"
            + "</a:fmtScheme></a:themeElements></a:theme>";
}
