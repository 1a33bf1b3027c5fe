/*
 * Reads a connector shape. The Sp constructor handles the common shape data, then this constructor
 * sets the kind to CXN and copies the type, w and len attributes of the line's headEnd and tailEnd
 * as raw strings.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import org.w3c.dom.Element;

/**
 * 连接线 {@code <p:cxnSp>}——形状同 {@code <p:sp>}，多了头尾端点 head/tail。
 * <p>
 * 端点取自 {@code spPr/ln} 下的 {@code headEnd} / {@code tailEnd} 元素。
 */
public final class CxnSp extends Sp {

    public String headEnd;
    public String tailEnd;
    public String headW, headL, tailW, tailL;

    public CxnSp(Element el) {
        super(el);
        this.kind = Kind.CXN;
        Element spPr = Dom.child(el, "spPr");
        Element ln = spPr == null ? null : Dom.child(spPr, "ln");
        // Without spPr/ln, or without the matching end element, those fields stay null.
        if (ln != null) {
            Element h = Dom.child(ln, "headEnd");
            Element t = Dom.child(ln, "tailEnd");
            if (h != null) { headEnd = Dom.attr(h, "type"); headW = Dom.attr(h, "w"); headL = Dom.attr(h, "len"); }
            if (t != null) { tailEnd = Dom.attr(t, "type"); tailW = Dom.attr(t, "w"); tailL = Dom.attr(t, "len"); }
        }
    }
}
