package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import org.w3c.dom.Element;

/**
 * 图形框：表格 / 图表 / OLE。解析表格；图表只保留其 r:id。
 */
public final class GraphicFrame extends Shape {

    /** 表格（{@code table} 类型）；其他类型为 null。 */
    public Table table;
    /** 图表（{@code chart} 类型）在 {@code a:graphicData} 下 {@code chart} 元素的 {@code r:id}，需在 rels 中查 target。 */
    public String chartRId;
    /** 是否是表格。 */
    public boolean isTable;

    public GraphicFrame(Element el) {
        super(el);
        this.kind = Kind.FRAME;
        Element graphic = Dom.child(el, "graphic");
        // graphicData may sit at any depth under graphic, but chart must be its direct child.
        Element gd = graphic == null ? null : Dom.descendant(graphic, "graphicData");
        if (gd != null) {
            String uri = Dom.attr(gd, "uri");
            // The uri is matched by substring, and table is checked first. Any other type leaves
            // table and chartRId null and isTable false.
            if (uri != null && uri.contains("table")) {
                isTable = true;
                table = Table.from(graphic);
            } else if (uri != null && uri.contains("chart")) {
                Element ch = Dom.child(gd, "chart");
                if (ch != null) {
                    chartRId = Dom.attrNS(ch, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
                }
            }
        }
    }
}
