/*
 * Loads one master part in its constructor: the shape tree, the background element, a placeholder
 * index, the colour map, three text styles and the path of the theme relationship. Parsing stops
 * at the first failure and keeps whatever was already filled, so later fields may stay at their
 * empty defaults. The theme is parsed only on the first theme(reader) call that finds its XML and
 * is then cached, so later calls ignore their reader argument.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.pkg.RelMap;
import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * 一份母版（{@code ppt/slideMasters/slideMasterN.xml}）。
 * <p>
 * 同 {@link LayoutPart}：形状、背景、占位索引；另有颜色映射 clrMap、主题关联与 p:txStyles。
 */
public final class MasterPart {
    public final String partPath;
    public final List<Shape> shapes = new ArrayList<>();
    /** 母版 {@code <p:bg>} 元素；没有则为 null。 */
    public Element background;
    public final Map<String, Shape> placeholders = new HashMap<>();
    /** p:clrMap：逻辑色名（bg1/tx1/...）→ 主题色槽（lt1/dk1/...）。 */
    public final Map<String, String> clrMap = new HashMap<>();
    /** p:txStyles 的标题 / 正文 / 其他文本样式；缺失时为空样式。 */
    public TextStyle titleStyle = TextStyle.parse(null);
    public TextStyle bodyStyle = TextStyle.parse(null);
    public TextStyle otherStyle = TextStyle.parse(null);

    private String themePath;
    private Theme theme;

    MasterPart(PackageReader reader, String partPath) {
        // Like LayoutPart: a missing part or a parse error leaves what was read so far.
        this.partPath = partPath;
        String xml = reader.text(partPath);
        // A missing part leaves an empty master: no shapes, no placeholders, empty text styles and
        // no theme path.
        if (xml == null) return;
        try {
            Element root = Dom.parse(xml).getDocumentElement();
            Element csld = Dom.child(root, "cSld");
            shapes.addAll(Shape.parseTree(Dom.child(csld, "spTree")));
            background = Dom.child(csld, "bg");
            // Runs after the shape tree is parsed; the recursion also indexes placeholders inside
            // group children.
            indexPlaceholders(shapes);
            Element map = Dom.child(root, "clrMap");
            NamedNodeMap attrs = map == null ? null : map.getAttributes();
            // Only attributes without a namespace are kept; in a namespace-aware DOM, xmlns
            // declarations carry a namespace URI, so they never become colour entries.
            for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (a.getNamespaceURI() == null) clrMap.put(a.getName(), a.getValue());
            }
            // When txStyles is absent, tx is null and Dom.child returns null, so each style is
            // parsed from null and stays empty.
            Element tx = Dom.child(root, "txStyles");
            titleStyle = TextStyle.parse(Dom.child(tx, "titleStyle"));
            bodyStyle = TextStyle.parse(Dom.child(tx, "bodyStyle"));
            otherStyle = TextStyle.parse(Dom.child(tx, "otherStyle"));
            for (RelMap.Ref r : reader.relsOf(partPath).all()) {
                // If several relationships have the theme type, the last one listed wins.
                if (THEME_TYPE.equals(r.type)) themePath = r.target;
            }
        } catch (Exception ignored) {
            // 母版解析失败时保留已解析的部分
        }
    }

    private void indexPlaceholders(List<Shape> tree) {
        for (Shape s : tree) {
            // A shape whose type/idx key is already present replaces the earlier one, so the last
            // in tree order, descendants included, is kept.
            if (s.isPlaceholder()) placeholders.put(LayoutPart.phKey(s.phType, s.phIdx), s);
            indexPlaceholders(s.children());
        }
    }

    /** 同 {@link LayoutPart#findPlaceholder}。 */
    public Shape findPlaceholder(String type, String idx) {
        Shape s = placeholders.get(LayoutPart.phKey(type, idx));
        // Falls back to the same type with idx "0", so a placeholder index the master lacks still
        // finds the master's entry for that type.
        return s != null ? s : placeholders.get(LayoutPart.phKey(type, "0"));
    }

    /** 母版关联的主题，首次调用时解析并缓存；没有主题关系时返回 null。 */
    public Theme theme(PackageReader reader) {
        // A theme path whose part cannot be read leaves theme null, and the lookup is tried again
        // on the next call.
        if (theme == null && themePath != null && reader.text(themePath) != null) {
            theme = Theme.parse(reader.text(themePath));
        }
        return theme;
    }

    private static final String THEME_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
}
