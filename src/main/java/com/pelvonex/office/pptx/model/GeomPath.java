package com.pelvonex.office.pptx.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义几何路径 {@code <a:custGeom>} &gt; {@code <a:pathLst>} &gt; {@code <a:path>}。
 * <p>
 * 命令：
 * <ul>
 *   <li>{@code moveTo}：{@code <a:pt x y>}（坐标单位 = path 自身 w/h）</li>
 *   <li>{@code lnTo}</li>
 *   <li>{@code cubicBezTo}：{@code <a:pt>}×3 = (c1, c2, end)</li>
 *   <li>{@code quadBezTo}：{@code <a:pt>}×2 = (c, end)</li>
 *   <li>{@code arcTo}：{@code wR hR stAng swAng}——在路径上画圆弧</li>
 *   <li>{@code close}：闭合当前子路径</li>
 * </ul>
 */
public final class GeomPath {

    /** 路径自身坐标系的宽高。 */
    public long pathW;
    /**
     * Points in ops are measured in this path-local space, not in slide EMU.
     */
    public long pathH;

    public static final class Op {
        public final String type;          // moveTo / lnTo / cubicBezTo / quadBezTo / arcTo / close
        /** 命令的坐标点组。 */
        public final List<long[]> pts = new ArrayList<>();
        public Op(String type) { this.type = type; }
    }

    /**
     * Kept in document order, which matters because each command continues from the end point of
     * the previous one.
     */
    public final List<Op> ops = new ArrayList<>();
}
