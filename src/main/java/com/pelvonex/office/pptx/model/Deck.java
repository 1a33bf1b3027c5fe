/*
 * Opens a PPTX package and builds the deck model. open reads presentation.xml for the slide size,
 * the embedded fonts and the slide order, then loads each slide through SlidePart.load. Layouts
 * and masters are parsed on first request and cached by part path. themeOf walks from slide to
 * layout to master to theme and falls back to a package-wide default theme. The Deck owns the
 * PackageReader: open closes it if parsing fails, otherwise the caller closes it through close.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.pkg.RelMap;
import com.pelvonex.office.pptx.xml.Dom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * 一份 PPTX 演示文稿在内存中的结构模型。
 * <p>
 * 持有 {@link PackageReader} 与加载的 slide；layout / master 按 part 路径懒加载并缓存。
 */
public final class Deck {

    private final PackageReader reader;
    /**
     * Sizes are in EMU. 12192000 by 6858000 is 13.333 by 7.5 inches at 914400 EMU per inch. These
     * values are kept when sldSz or its cx/cy are absent.
     */
    public long slideW = 12192000L; // 默认 16:9
    public long slideH = 6858000L;
    public final List<SlidePart> slides = new ArrayList<>();

    private final Map<String, LayoutPart> layouts = new HashMap<>();
    private final Map<String, MasterPart> masters = new HashMap<>();
    /** 演示文稿声明的嵌入字体（{@code key=typeface 小写}）。 */
    private final Map<String, EmbeddedFont> embeddedFonts = new HashMap<>();
    private Theme defaultTheme; // 母版无主题时使用，取包内第一份 ppt/theme/theme*.xml 兜底

    private Deck(PackageReader pr) { this.reader = pr; }

    public static Deck open(File file) throws IOException {
        PackageReader pr = new PackageReader(file);
        Deck d = new Deck(pr);
        try {
            Element root = Dom.parse(pr.text("ppt/presentation.xml")).getDocumentElement();
            // sldSz
            Element sldSz = Dom.child(root, "sldSz");
            if (sldSz != null) {
                d.slideW = Dom.longAttr(sldSz, "cx", d.slideW);
                d.slideH = Dom.longAttr(sldSz, "cy", d.slideH);
            }
            // 按 sldIdLst 顺序走
            RelMap presRels = pr.relsOf("ppt/presentation.xml");
            // Font paths are resolved through the same presentation relationships that give the
            // slide order.
            d.embeddedFonts.putAll(parseEmbeddedFonts(root, presRels));
            List<String> order = new ArrayList<>();
            Element sldIdLst = Dom.child(root, "sldIdLst");
            if (sldIdLst != null) {
                for (Element sid : Dom.children(sldIdLst, "sldId")) {
                    // Each sldId names its slide by relationship id. An id with no matching
                    // relationship is dropped, so slide numbers stay consecutive.
                    String rid = sid.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
                    RelMap.Ref ref = presRels.get(rid);
                    if (ref != null) order.add(ref.target);
                }
            }
            // Used only when sldIdLst is missing or yields no targets. It keeps the order
            // entries() returns, which may not follow the slide numbers.
            if (order.isEmpty()) {
                // 兜底：按包内条目顺序收集 ppt/slides/slideN.xml
                for (String e : pr.entries()) if (e.matches("ppt/slides/slide[0-9]+\\.xml")) order.add(e);
            }
            // Slide numbers start at 1 and follow load order, not the digits in the part name.
            int no = 1;
            for (String target : order) d.slides.add(SlidePart.load(pr, no++, target));
        } catch (IOException e) {
            pr.close();
            throw e;
        } catch (Exception e) {
            pr.close();
            throw new IOException("解析演示文稿失败：" + e.getMessage(), e);
        }
        return d;
    }

    public PackageReader reader() { return reader; }

    /** 按字体族名取演示文稿声明的嵌入字体；无则 {@code null}。 */
    public EmbeddedFont embeddedFont(String typeface) {
        // Lowercasing matches the keys written by parseEmbeddedFonts, so "Arial" and "ARIAL" find
        // the same entry.
        return typeface == null ? null : embeddedFonts.get(typeface.toLowerCase(Locale.ROOT));
    }

    /** 全部嵌入字体（{@code key=typeface 小写}）。 */
    public Map<String, EmbeddedFont> embeddedFontMap() { return embeddedFonts; }

    /** 解析 {@code <p:embeddedFontLst>}。 */
    private static Map<String, EmbeddedFont> parseEmbeddedFonts(Element presRoot, RelMap presRels) {
        Map<String, EmbeddedFont> out = new HashMap<>();
        Element lst = Dom.child(presRoot, "embeddedFontLst");
        if (lst == null) return out;
        for (Element ef : Dom.children(lst, "embeddedFont")) {
            Element fontEl = Dom.child(ef, "font");
            String tf = fontEl == null ? null : Dom.attr(fontEl, "typeface");
            // Entries without a font typeface are skipped. A later entry with the same lowercased
            // name replaces an earlier one.
            if (tf == null) continue;
            EmbeddedFont f = new EmbeddedFont(tf);
            f.regularPath = relTarget(ef, "regular", presRels);
            f.boldPath = relTarget(ef, "bold", presRels);
            f.italicPath = relTarget(ef, "italic", presRels);
            f.boldItalicPath = relTarget(ef, "boldItalic", presRels);
            out.put(tf.toLowerCase(Locale.ROOT), f);
        }
        return out;
    }

    /** 取 embeddedFont 下某字形节点 r:id 解析出的 part 路径；缺失返回 null。 */
    private static String relTarget(Element ef, String localName, RelMap rels) {
        Element e = Dom.child(ef, localName);
        if (e == null) return null;
        String rid = e.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
        RelMap.Ref r = rels.get(rid);
        // A style element with no resolvable relationship leaves that path null; pathFor then
        // falls back to regularPath.
        return r == null ? null : r.target;
    }

    public LayoutPart layout(String partPath) {
        if (partPath == null) return null;
        LayoutPart p = layouts.get(partPath);
        // A cache miss constructs the part, which reads it from the package. A layout whose
        // parsing failed is still cached, so each path is parsed at most once per Deck.
        if (p == null) { p = new LayoutPart(reader, partPath); layouts.put(partPath, p); }
        return p;
    }

    public MasterPart master(String partPath) {
        if (partPath == null) return null;
        MasterPart m = masters.get(partPath);
        if (m == null) { m = new MasterPart(reader, partPath); masters.put(partPath, m); }
        return m;
    }

    /**
     * 根据幻灯→版式→母版→主题一路解析，得到用于渲染的 {@link Theme}。
     * <p>
     * 没命中时用包内第一份 {@code ppt/theme/theme*.xml} 作为默认；包内也没有则返回 null。
     */
    public Theme themeOf(SlidePart slide) {
        // A null slide.layoutPath makes layout return null and goes straight to the default theme.
        LayoutPart lp = layout(slide.layoutPath);
        if (lp != null) {
            MasterPart mp = master(lp.masterPath);
            if (mp != null) {
                Theme t = mp.theme(reader);
                if (t != null) return t;
            }
        }
        // The fallback is cached once found. If no entry matches, the scan repeats on every later
        // call and null is returned.
        if (defaultTheme == null) {
            for (String e : reader.entries()) {
                // Picks the first matching name in entries() order, which need not be theme1.xml.
                if (e.startsWith("ppt/theme/theme") && e.endsWith(".xml")) {
                    defaultTheme = Theme.parse(reader.text(e));
                    break;
                }
            }
        }
        return defaultTheme;
    }

    public int size() { return slides.size(); }

    public void close() throws IOException { reader.close(); }
}
