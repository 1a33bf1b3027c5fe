/*
 * Loads one slide layout part. The constructor parses cSld/spTree into shapes, keeps the bg
 * element, indexes placeholders across the whole tree including group children, and reads the
 * slideMaster relationship target. Deck.layout creates and caches these instances. Any exception
 * stops loading silently and keeps whatever was filled so far.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.pkg.RelMap;
import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * 一份版式（{@code ppt/slideLayouts/slideLayoutN.xml}）。
 * <p>
 * 提供：本层形状、背景、占位索引与母版关联 rels target。
 */
public final class LayoutPart {
    public final String partPath;
    /** 这层关联的母版 part 路径。 */
    public String masterPath;
    /** 该版式上的形状。 */
    public final List<Shape> shapes = new ArrayList<>();
    /** 该版式 {@code <p:bg>} 元素；没有则为 null。 */
    public Element background;
    /** 该版式上占位（按 phType|idx 定位）。 */
    public final Map<String, Shape> placeholders = new HashMap<>();

    /**
     * 加载版式 part；不持有 reader。
     */
    LayoutPart(PackageReader reader, String partPath) {
        this.partPath = partPath;
        String xml = reader.text(partPath);
        // A part with no text yields an empty layout whose masterPath is null.
        if (xml == null) return;
        try {
            Element root = Dom.parse(xml).getDocumentElement();
            Element csld = Dom.child(root, "cSld");
            Element spTree = csld == null ? null : Dom.child(csld, "spTree");
            shapes.addAll(Shape.parseTree(spTree));
            Element bg = csld == null ? null : Dom.child(csld, "bg");
            if (bg != null) background = bg;
            indexPlaceholders(shapes);
            // The master relationship is read last, so any earlier failure leaves masterPath null
            // and Deck.themeOf falls back to the default theme.
            RelMap rels = reader.relsOf(partPath);
            for (RelMap.Ref r : rels.all()) {
                // With several slideMaster relationships, the last one in rels.all() order wins.
                if (MASTER_TYPE.equals(r.type)) masterPath = r.target;
            }
        } catch (Exception ignored) {
            // 版式解析失败时保留已解析的部分
        }
    }

    private void indexPlaceholders(List<Shape> tree) {
        for (Shape s : tree) {
            // In this depth-first walk, a later placeholder with the same key replaces an earlier
            // one.
            if (s.isPlaceholder()) placeholders.put(phKey(s.phType, s.phIdx), s);
            indexPlaceholders(s.children());
        }
    }

    /**
     * A missing type defaults to body and a missing idx to 0. For example, (null, "2") gives
     * "body|2" and ("title", null) gives "title|0".
     */
    public static String phKey(String type, String idx) {
        return (type == null ? "body" : type) + "|" + (idx == null ? "0" : idx);
    }

    /** 在本层占位表中查找匹配 type+idx 的占位；找不到时退化为同 type、idx 为 0 的占位。 */
    public Shape findPlaceholder(String type, String idx) {
        // For example, a request for body with idx 3 falls back to "body|0" when the layout only
        // has a body placeholder with idx 0 or no idx.
        Shape s = placeholders.get(phKey(type, idx));
        if (s != null) return s;
        return placeholders.get(phKey(type, "0"));
    }

    private static final String MASTER_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster";
}
