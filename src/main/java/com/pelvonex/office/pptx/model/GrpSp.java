/*
 * Parses a group shape. The constructor reads the child offset and extent from the group's xfrm,
 * then turns each direct child element into a Shape. children returns that list, so tree walks
 * such as LayoutPart.indexPlaceholders descend into groups.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 组合形状 {@code <p:grpSp>}。
 * <p>
 * 包含一组子形状；变换作用于整组——子形状的最终坐标 = 组内坐标 → 组变换（off/ext/chOff/chExt） → 父组变换…。
 */
public final class GrpSp extends Shape {

    /** 子 shape 已就地解析为对象（XML 顺序）。 */
    public final List<Shape> groupChildren = new ArrayList<>();
    /** 组内 {@code chOff}/{@code chExt}，与外层 {@code off}/{@code ext} 一起做仿射变换。 */
    public long chOffX, chOffY, chExtCx, chExtCy;

    public GrpSp(Element el) {
        super(el);
        this.kind = Kind.GRP;
        Element grpSpPr = Dom.child(el, "grpSpPr");
        if (grpSpPr != null) {
            Element xfrm = Dom.descendant(grpSpPr, "xfrm");
            if (xfrm != null) {
                Element chOff = Dom.child(xfrm, "chOff");
                Element chExt = Dom.child(xfrm, "chExt");
                // A missing chOff or chExt leaves those fields at 0, so a zero child extent is
                // possible.
                if (chOff != null) {
                    chOffX = Dom.longAttr(chOff, "x", 0L);
                    chOffY = Dom.longAttr(chOff, "y", 0L);
                }
                if (chExt != null) {
                    chExtCx = Dom.longAttr(chExt, "cx", 0L);
                    chExtCy = Dom.longAttr(chExt, "cy", 0L);
                }
            }
        }
        // Non-shape children such as the group's property elements are also passed to Shape.parse.
        // Only results that are non-null and not UNKNOWN are kept, in XML order.
        for (Element child : Dom.childrenAll(el)) {
            Shape s = Shape.parse(child);
            if (s != null && s.kind != Kind.UNKNOWN) groupChildren.add(s);
        }
    }

    @Override
    public List<Shape> children() { return groupChildren; }
}
