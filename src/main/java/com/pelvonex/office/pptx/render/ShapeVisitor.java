/*
 * Walks one slide's shape tree and turns each shape into drawing calls on a RenderTarget. The page
 * background is drawn first, then the non-placeholder shapes of the master and the layout, then
 * the slide's own shapes, so later calls paint over earlier ones. Before a shape is drawn, visit
 * merges placeholder inheritance, applies spAutoFit shrinking and any rotation or flip, then
 * dispatches on the shape kind. Group shapes push a child-to-parent mapping onto a stack, and
 * mapX, mapY, mapCx and mapCy fold that stack into every coordinate. Mutable state is shared
 * across calls: currentRels switches per part, fitCy and fitOffY are recomputed per shape, and
 * table styles load once. Some model objects are changed in place, such as style-ref fills on
 * shapes and table cell text colour, bold and insets.
 */
package com.pelvonex.office.pptx.render;

import com.pelvonex.office.pptx.model.ColorRef;
import com.pelvonex.office.pptx.model.CxnSp;
import com.pelvonex.office.pptx.model.GeomPath;
import com.pelvonex.office.pptx.model.GradientStop;
import com.pelvonex.office.pptx.model.GraphicFrame;
import com.pelvonex.office.pptx.model.GrpSp;
import com.pelvonex.office.pptx.model.LayoutPart;
import com.pelvonex.office.pptx.model.MasterPart;
import com.pelvonex.office.pptx.model.Paragraph;
import com.pelvonex.office.pptx.model.Pic;
import com.pelvonex.office.pptx.model.PresetGeometry;
import com.pelvonex.office.pptx.model.Run;
import com.pelvonex.office.pptx.model.Shape;
import com.pelvonex.office.pptx.model.SlidePart;
import com.pelvonex.office.pptx.model.Sp;
import com.pelvonex.office.pptx.model.Table;
import com.pelvonex.office.pptx.model.TableStyle;
import com.pelvonex.office.pptx.model.TblStyles;
import com.pelvonex.office.pptx.model.TextBody;
import com.pelvonex.office.pptx.model.Theme;
import com.pelvonex.office.pptx.model.ThemeFill;
import com.pelvonex.office.pptx.model.ThemeLine;
import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.pkg.RelMap;
import com.pelvonex.office.pptx.style.ColorResolver;
import com.pelvonex.office.pptx.style.PlaceholderInherit;
import com.pelvonex.office.pptx.style.StyleRefResolver;
import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 遍历 shape 树，把 DrawingML 语义翻译成 {@link RenderTarget} 的绘制指令。
 * <p>
 * 调用顺序 = 文档顺序，z-order 随之正确。具体怎么画由后端决定。</p>
 */
public final class ShapeVisitor {

    private final RenderTarget target;
    private final MediaResolver media;
    private final Theme theme;
    private final MasterPart master;
    private final LayoutPart layout;
    /**
     * May be null. Then relsOf returns null and the table style set is empty, so rIds resolve only
     * through the slide's rels and the MediaResolver.
     */
    private final PackageReader reader;
    /**
     * Page size in the same EMU space as shape offsets. beginPage and every full-page background
     * fill use it.
     */
    private final long pageW;
    private final long pageH;

    /**
     * One group level's child-to-parent mapping: subtract chOffX/chOffY, scale by sx/sy, add
     * offX/offY. Scale defaults to 1, so a level with zero child extent only translates.
     */
    private static final class XForm {
        long offX, offY, chOffX, chOffY;
        double sx = 1, sy = 1;
    }
    /**
     * push adds at the head, and ArrayDeque iterates from the head, so the mapping loops apply the
     * innermost group first and the outermost last.
     */
    private final Deque<XForm> stack = new ArrayDeque<>();

    // spAutoFit 收缩后的盒高与顶端；-1 表示未收缩。
    private long fitCy = -1, fitOffY;

    // 当前正在渲染的 part 的关系，用来解析媒体 rId（随 visitSlide 各 part 切换）。
    private RelMap currentRels;

    // 表格样式集合：首次用到时加载一次。
    private TblStyles tblStylesField;
    /**
     * Separate flag so the load is tried once even when it gives back nothing useful.
     */
    private boolean tblStylesLoaded;

    /**
     * Without a layout, layout backgrounds, layout shapes and layout placeholder inheritance are
     * skipped. Without a reader, the per-part rels and package table styles are unavailable.
     */
    public ShapeVisitor(RenderTarget target, MediaResolver media, Theme theme,
                        MasterPart master, long pageW, long pageH) {
        this(target, media, theme, master, null, null, pageW, pageH);
    }

    /**
     * Same as the full constructor with a null PackageReader.
     */
    public ShapeVisitor(RenderTarget target, MediaResolver media, Theme theme,
                        MasterPart master, LayoutPart layout, long pageW, long pageH) {
        this(target, media, theme, master, layout, null, pageW, pageH);
    }

    public ShapeVisitor(RenderTarget target, MediaResolver media, Theme theme,
                        MasterPart master, LayoutPart layout,
                        PackageReader reader, long pageW, long pageH) {
        this.target = target; this.media = media; this.theme = theme;
        this.master = master; this.layout = layout; this.reader = reader;
        this.pageW = pageW; this.pageH = pageH;
    }

    /** 表格样式集合（首次用到时加载一次）。 */
    private TblStyles tblStyles() {
        // Lazy. The first table on any slide pays for loading, and later calls reuse the cached
        // field.
        if (!tblStylesLoaded) {
            tblStylesLoaded = true;
            tblStylesField = reader == null ? new TblStyles() : TblStyles.load(reader);
        }
        return tblStylesField;
    }

    /** 渲染整页：背景 → 母版非占位 shape → 版式非占位 shape → 本页 shape。 */
    public void visitSlide(SlidePart slidePart) {
        // beginPage must come before every other target call, and endPage closes the page after
        // the last shape.
        target.beginPage(pageW, pageH);
        renderBackground(slidePart);
        // 各层 shape 的 rId 相对于该 part 自己的 rels，故每层先切 currentRels。
        if (master != null) { currentRels = relsOf(master.partPath); walkInherited(master.shapes, slidePart); }
        if (layout != null) { currentRels = relsOf(layout.partPath); walkInherited(layout.shapes, slidePart); }
        // Switch back to the slide's rels so the slide's own rIds are looked up first in
        // resolveTarget.
        currentRels = slidePart.rels();
        for (Shape s : slidePart.shapes) visit(s, slidePart);
        target.endPage();
    }

    /** 跳过占位，渲染余下继承来的非占位 shape。 */
    private void walkInherited(List<Shape> defs, SlidePart slidePart) {
        for (Shape s : defs) {
            // Placeholders on the master and layout are not drawn directly. They only feed
            // inheritance when a slide shape is resolved in visit.
            if (s.isPlaceholder()) continue;
            visit(s, slidePart);
        }
    }

    /** 渲染背景铺满页面：沿 slide→layout→master 取首个有 bg 的；bgPr 优先，否则 bgRef。 */
    private void renderBackground(SlidePart slidePart) {
        // The first non-null background wins: slide, then layout, then master. A layout background
        // hides the master's even when it is noFill.
        Element bg = slidePart.background;
        if (bg == null && layout != null) bg = layout.background;
        if (bg == null && master != null) bg = master.background;
        if (bg == null) return;
        Element bgPr = Dom.child(bg, "bgPr");
        Element bgRef = Dom.child(bg, "bgRef");
        // When both are present, bgPr is used and bgRef is ignored.
        if (bgPr != null) {
            renderBgPr(bgPr, slidePart);
        } else if (bgRef != null) {
            renderBgRef(bgRef);
        }
    }

    /** `bgRef`：取其中的 schemeClr / srgbClr 解成纯色铺满页面。 */
    private void renderBgRef(Element bgRef) {
        // schemeClr is tried before srgbClr. For a scheme colour, lastClr is kept as rawRgb for
        // ColorResolver to use.
        Element sel = Dom.child(bgRef, "schemeClr");
        ColorRef cr = new ColorRef();
        if (sel != null) {
            cr.kind = ColorRef.Kind.SCHEME;
            cr.schemeName = Dom.attr(sel, "val");
            cr.rawRgb = Dom.attr(sel, "lastClr");
        } else {
            Element src = Dom.child(bgRef, "srgbClr");
            // Any other colour element inside bgRef gives no background at all, not a fallback.
            if (src == null) return;        // 其他颜色形式跳过
            cr.kind = ColorRef.Kind.SRGB;
            cr.srgb = Dom.attr(src, "val");
            cr.rawRgb = cr.srgb;
        }
        String hex = ColorResolver.resolve(cr, theme, master);
        // An unresolvable colour draws nothing, leaving the page as beginPage left it.
        if (hex != null) target.fillRect(0, 0, pageW, pageH, hex);
    }

    /**
     * Tried in this order: noFill, solidFill, gradFill, blipFill. The first one present decides,
     * and each branch returns.
     */
    private void renderBgPr(Element bgPr, SlidePart slidePart) {
        if (Dom.child(bgPr, "noFill") != null) return; // 显式透明
        Element solid = Dom.child(bgPr, "solidFill");
        if (solid != null) {
            String hex = ColorResolver.resolve(ColorRef.fromSolid(solid), theme, master);
            if (hex != null) target.fillRect(0, 0, pageW, pageH, hex);
            return;
        }
        // 渐变背景：按 lin 角度（缺省 90°）与 gsLst 色标铺满页面
        Element grad = Dom.child(bgPr, "gradFill");
        if (grad != null) {
            double angle = 90.0;
            Element lin = Dom.child(grad, "lin");
            // ang is in 60000ths of a degree, so the default 5400000 gives 90.0 and 2700000 gives
            // 45.0.
            if (lin != null) angle = Dom.longAttr(lin, "ang", 5400000L) / 60000.0;
            List<Float> positions = new ArrayList<>();
            List<String> colors = new ArrayList<>();
            Element gsLst = Dom.child(grad, "gsLst");
            if (gsLst != null) {
                for (Element gs : Dom.children(gsLst, "gs")) {
                    // pos is in thousandths of a percent, so 50000 becomes 0.5 on a 0 to 1 scale.
                    positions.add((float) (Dom.longAttr(gs, "pos", 0L) / 100000.0));
                    // Stops are added in document order, and positions and colors stay
                    // index-aligned for fillGradient.
                    colors.add(ColorResolver.resolve(ColorRef.fromSolid(gs), theme, master));
                }
            }
            // A gradient with no gs elements draws nothing.
            if (!colors.isEmpty()) target.fillGradient(0, 0, pageW, pageH, positions, colors, angle);
            return;
        }
        // 图片背景（`p:blipFill`）：铺满页面
        Element blipFill = Dom.child(bgPr, "blipFill");
        if (blipFill != null) {
            Element blip = Dom.child(blipFill, "blip");
            // The embed attribute lives in the relationships namespace. A missing blip gives a
            // null rid, which resolveTarget turns into null, so nothing is drawn.
            String rid = blip == null ? null
                    : Dom.attrNS(blip, "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed");
            String path = resolveTarget(rid, slidePart);
            if (path != null) target.fillImageFill(path, 0, 0, pageW, pageH);
        }
    }

    private RelMap relsOf(String partPath) {
        // Null when no reader was given, which makes resolveTarget skip the per-part lookup.
        return reader == null ? null : reader.relsOf(partPath);
    }

    /** 按 rId 解析媒体路径：本层（currentRels）→ slide → MediaResolver。 */
    private String resolveTarget(String rId, SlidePart slidePart) {
        // A null rId never reaches any lookup.
        if (rId == null) return null;
        if (currentRels != null) {
            RelMap.Ref r = currentRels.get(rId);
            // The current part's rels come first, so a master image rId is not confused with the
            // same rId on the slide.
            if (r != null) return r.target;
        }
        RelMap.Ref lr = slidePart.rels().get(rId);
        if (lr != null) return lr.target;
        // Last resort, only reached when neither rels map has the id.
        return media == null ? null : media.resolvePath(rId, slidePart);
    }

    /**
     * Drawing for one shape, wrapped in an optional rotate/flip transform that must always be
     * closed in the same call.
     */
    private void visit(Shape shape, SlidePart slidePart) {
        if (shape == null) return;
        // Reset before anything else so a previous shape's shrunken box cannot reach this one.
        // visitSp reads fitCy later.
        fitCy = -1;                              // 默认不收缩；下方按需计算
        // Geometry, fill and text may come from the matching layout or master placeholder. The
        // returned object replaces the parameter for everything below.
        shape = PlaceholderInherit.resolve(shape, layout, master);
        // Only these kinds take part in rotation and flip. Any other kind is dispatched without a
        // transform.
        boolean xform = shape.kind == Shape.Kind.SP || shape.kind == Shape.Kind.PIC
                || shape.kind == Shape.Kind.CXN
                || shape.kind == Shape.Kind.FRAME || shape.kind == Shape.Kind.GRP;
        // Box used for the transform, which starts as the shape's own offY and extCy.
        long areaY = shape.offY, areaH = shape.extCy;
        // spAutoFit 收缩后，旋转/翻转变换也用收缩后的盒。
        if (xform && shape.kind == Shape.Kind.SP) {
            applySpAutoFit(shape);
            // Only a positive fitCy means the box was shrunk. -1 leaves the original box.
            if (fitCy > 0) { areaY = fitOffY; areaH = fitCy; }
        }
        // No transform calls at all when rotation is 0 and neither flip is set.
        boolean doXf = xform && (shape.rotation != 0 || shape.flipH || shape.flipV);
        // The box is mapped through the group stack first. rotation is in 60000ths of a degree, so
        // 5400000 passes 90.0.
        if (doXf) target.beginTransform(mapX(shape.offX), mapY(areaY),
                mapCx(shape.extCx), mapCy(areaH),
                shape.rotation / 60000.0, shape.flipH, shape.flipV);
        // Called once per shape before its drawing calls, inside any transform.
        target.onShape(shape);
        switch (shape.kind) {
            case SP:    visitSp((Sp) shape, slidePart); break;
            case PIC:   visitPic((Pic) shape, slidePart); break;
            case GRP:   visitGroup((GrpSp) shape, slidePart); break;
            case FRAME: visitFrame((GraphicFrame) shape); break;
            case CXN:   visitCxn((CxnSp) shape); break;
            default: break;
        }
        // Paired with beginTransform under the same condition, so begin and end calls always
        // match.
        if (doXf) target.endTransform();
    }

    /** spAutoFit：文本框只有空白文字时，把盒高缩到「最大字号 × 行距 × 段数 + 上下内距」，
     *  按 anchor（顶/中/底）定新顶端。结果写入 fitCy/fitOffY。 */
    private void applySpAutoFit(Shape shape) {
        // Works only when the body has autofit on, at least one run, and nothing but blank text.
        // Otherwise fitCy stays -1.
        TextBody tx = shape.txBody;
        if (tx == null || !tx.autoFitSp || !tx.hasAnyRun() || !tx.hasOnlyBlankText()) return;
        // Counts at least one line even with no paragraphs.
        int paras = Math.max(1, tx.paragraphs.size());
        double ls = 1.0;
        // Only the first paragraph's spacing is used, as a multiplier. A negative value means
        // unset and keeps 1.0.
        if (!tx.paragraphs.isEmpty() && tx.paragraphs.get(0).lineSpacingPct >= 0) {
            ls = tx.paragraphs.get(0).lineSpacingPct;
        }
        // Max run size in 1/100 pt, converted to EMU at 12700 per pt. For example, 2400 (24 pt)
        // gives 304800, times ls 1.0, times 2 paragraphs gives 609600.
        long lineH = Math.round(tx.maxRunSizeCentiPt() / 100.0
                * 12700.0 * ls) * paras;
        // Adding insets of 45720 top and bottom to that example gives 701040.
        long newCy = lineH + tx.tIns + tx.bIns;
        // Only shrinks. A result equal to or taller than the current box, or a non-positive one,
        // leaves the shape alone.
        if (newCy <= 0 || newCy >= shape.extCy) return;
        long delta = shape.extCy - newCy;
        long y = shape.offY;
        // Top anchor keeps offY. With extCy 1000000 and newCy 701040, delta is 298960, so ctr
        // moves the top down by 149480 and b moves it by 298960.
        if ("ctr".equals(tx.anchor)) y += delta / 2;
        else if ("b".equals(tx.anchor)) y += delta;
        fitCy = newCy;
        fitOffY = y;
    }

    /**
     * Draws one sp: outline, effects, fill and stroke, inner shadow and text, in stacking order.
     */
    private void visitSp(Sp sp, SlidePart slidePart) {
        // Fills in the theme fill and line before any fill or line field below is read. This
        // changes the Sp itself.
        applyStyleRef(sp);
        // Uses the shrunken box from applySpAutoFit when there is one, so fill, outline and text
        // all match the rotated box.
        long x = mapX(sp.offX), y = mapY(fitCy > 0 ? fitOffY : sp.offY);
        long w = mapCx(sp.extCx), h = mapCy(fitCy > 0 ? fitCy : sp.extCy);

        // 形状轮廓：自定义几何直接用，预设几何按绘制盒展开；都没有时退回矩形。
        GeomPath path = sp.customGeom ? sp.geomPath
                : PresetGeometry.build(sp.prstGeom, sp.adjMap, Math.max(1, w), Math.max(1, h));
        // Width and height are at least 1 so preset builders never see a zero box.
        if (path == null) path = PresetGeometry.build("rect", null, Math.max(1, w), Math.max(1, h)); // 最后兜底
        // Nothing is drawn when even the rect fallback fails, and no line settings are sent.
        if (path == null) return;

        // 虚线、线端、连接角
        target.setLineDash(sp.lineDash);
        target.setLineDashPattern(sp.lineDashPattern);
        target.setLineCap(sp.lineCap);
        target.setLineJoin(sp.lineJoin, sp.lineMiterLim);

        // 外阴影：按形状轮廓在偏移位置柔化渲染
        if (sp.outerColor != null) {
            // Drawn before the fill so the shadow lies underneath the shape.
            target.drawPathShadow(path, x, y, w, h, sp.outerBlurRadEmu, sp.outerDistEmu,
                    sp.outerDirDeg, ColorResolver.resolve(sp.outerColor, theme, master));
        }
        // 发光 glow：形状轮廓外的柔化晕
        if (sp.glowColor != null) {
            target.drawShapeGlow(path, x, y, w, h, sp.glowRadEmu,
                    ColorResolver.resolve(sp.glowColor, theme, master));
        }
        // softEdge 贯穿整次填充+描边+文字，结束处重置
        target.setSoftEdge(sp.softEdgeRadEmu);

        // 填充（纯色/渐变/图片/图案）与描边统一交给后端
        String fillKind = sp.fillKind;
        // The arc and line presets are open paths and are never filled, whatever fillKind says. A
        // missing kind also means no fill.
        if ("arc".equals(sp.prstGeom) || "line".equals(sp.prstGeom)) fillKind = "NONE"; // 开放路径不填充
        else if (fillKind == null) fillKind = "NONE";

        String solidColor = null;
        List<Float> gradPositions = new ArrayList<>();
        List<String> gradColors = new ArrayList<>();
        String blipFile = null;
        String patFg = null, patBg = null;
        switch (fillKind) {
            case "SOLID":
                // A fill colour with alpha 0 leaves solidColor null while fillKind stays SOLID.
                if (sp.fillColor != null && sp.fillColor.alpha > 0)
                    solidColor = ColorResolver.resolve(sp.fillColor, theme, master);
                break;
            case "GRAD": {
                // Sorted on a copy so the model's stop order is left as it is.
                List<GradientStop> stops = new ArrayList<>(sp.gradientStops);
                stops.sort((x1, x2) -> Double.compare(x1.position, x2.position));
                for (GradientStop st : stops) {
                    gradPositions.add((float) st.position);
                    gradColors.add(ColorResolver.resolve(st.color, theme, master));
                }
                break;
            }
            case "BLIP":
                // Resolved through the same per-part, slide, MediaResolver chain as other media.
                blipFile = resolveTarget(sp.blipFillRId, slidePart);
                break;
            case "PATTERN":
                patFg = sp.patternFg != null ? ColorResolver.resolve(sp.patternFg, theme, master) : null;
                patBg = sp.patternBg != null ? ColorResolver.resolve(sp.patternBg, theme, master) : null;
                break;
            default: break;
        }
        String lineColor = sp.lineColor != null ? ColorResolver.resolve(sp.lineColor, theme, master) : null;
        List<Float> lgPositions = new ArrayList<>();
        List<String> lgColors = new ArrayList<>();
        // A single stop does not make a gradient line. The lists then stay empty.
        if (sp.lineGradientStops.size() >= 2) {   // ≥2 个 stop 才是渐变线
            List<GradientStop> ls = new ArrayList<>(sp.lineGradientStops);
            ls.sort((x1, x2) -> Double.compare(x1.position, x2.position));
            for (GradientStop st : ls) {
                lgPositions.add((float) st.position);
                lgColors.add(ColorResolver.resolve(st.color, theme, master));
            }
        }
        // Sent for every shape, so an empty pair replaces whatever gradient line the previous
        // shape set.
        target.setLineGradient(lgPositions, lgColors, sp.lineGradAngleDeg); // 无渐变线时传空列表
        // path 渐变的焦点矩形
        target.setRadialFocus(sp.radialL, sp.radialT, sp.radialR, sp.radialB);
        // A line width of zero or less falls back to 12700 EMU, which is 1 pt.
        target.fillGeomPath(path, x, y, w, h, fillKind, solidColor,
                gradPositions, gradColors, sp.gradientAngleDeg, sp.gradientRadial,
                blipFile,
                sp.patternPrst, patFg, patBg,
                lineColor, sp.lineWidthEmu > 0 ? sp.lineWidthEmu : 12700);

        // 内阴影：在填充/线之上、文本之下
        if (sp.innerColor != null && sp.innerDistEmu > 0) {
            target.drawShapeInnerShadow(path, x, y, w, h, sp.innerDistEmu, sp.innerDirDeg,
                    sp.innerBlurEmu, ColorResolver.resolve(sp.innerColor, theme, master));
        }

        // 形状内文字（若有）
        if (sp.txBody != null && sp.txBody.hasText()) {
            target.drawText(sp.txBody, x, y, w, h);
        }
        target.setSoftEdge(0);   // 不把软边泄到后续元素
    }

    /** 解析 {@code p:style} 主题引用（fillRef/lnRef）并入本形状：填充仅在 INHERIT 时替换，
     *  描边仅在未写线色且非无线时补上。无 fillRef 的非占位形状退回主题默认填充/描边。 */
    private void applyStyleRef(Sp sp) {
        // Both lookups take only the sp and the theme. A null result means no usable style
        // reference.
        ThemeFill fillC = StyleRefResolver.resolveFill(sp, theme);
        // Only an INHERIT fill is replaced. Any fill the shape states itself, including none, is
        // kept, and gradient stops are replaced whole.
        if (fillC != null && "INHERIT".equals(sp.fillKind)) {
            sp.fillKind = fillC.kind;
            sp.fillColor = fillC.solid;
            sp.gradientStops.clear();
            sp.gradientStops.addAll(fillC.stops);
            sp.gradientAngleDeg = fillC.angleDeg;
        }
        ThemeLine lineC = StyleRefResolver.resolveLine(sp, theme);
        // A line is supplied only when the shape has no colour and no explicit noFill. A negative
        // width marks it as unset.
        if (lineC != null && sp.lineColor == null && !sp.lineNoFill) {
            sp.lineColor = lineC.color;
            if (sp.lineWidthEmu < 0) sp.lineWidthEmu = lineC.widthEmu;
        }
        // Fallback for shapes with no fill reference: non-placeholders take the theme's default
        // shape fill and line. Placeholders keep their INHERIT values.
        if (fillC == null && !sp.isPlaceholder()) {
            if ("INHERIT".equals(sp.fillKind) && theme.defSpFill != null) {
                sp.fillKind = "SOLID"; sp.fillColor = theme.defSpFill;
            }
            if (sp.lineColor == null && !sp.lineNoFill && theme.defSpLine != null) {
                sp.lineColor = theme.defSpLine;
                // Width order: the shape's own, then the theme default when positive, then 12700
                // EMU.
                if (sp.lineWidthEmu < 0) sp.lineWidthEmu = theme.defSpLineW > 0 ? theme.defSpLineW : 12700;
            }
        }
    }

    /**
     * Draws a picture with optional clip, glow, soft edge, video poster, SVG replacement and
     * colour effects. Every effect it sets is cleared before it returns.
     */
    private void visitPic(Pic pic, SlidePart slidePart) {
        long x = mapX(pic.offX), y = mapY(pic.offY);
        long w = mapCx(pic.extCx), h = mapCy(pic.extCy);

        // 图片裁剪：custom path 优先，否则非矩形的预设几何；无几何 = 矩形
        GeomPath clip = null;
        // A custom geometry always clips. A preset clips only when it is not rect, and no geometry
        // means the full box.
        if (pic.customGeom) clip = pic.geomPath;
        else if (pic.prstGeom != null && !"rect".equals(pic.prstGeom)) {
            clip = PresetGeometry.build(pic.prstGeom, pic.adjMap, Math.max(1, w), Math.max(1, h));
        }
        // endClip is paired only with a beginClipPath that reported success.
        boolean clipped = clip != null && target.beginClipPath(clip, x, y, w, h);

        // 发光沿裁剪轮廓，无裁剪时沿矩形
        GeomPath glowP = clip != null ? clip : PresetGeometry.build("rect", null, Math.max(1, w), Math.max(1, h));
        if (pic.glowColor != null)
            target.drawShapeGlow(glowP, x, y, w, h, pic.glowRadEmu,
                    ColorResolver.resolve(pic.glowColor, theme, master));

        target.setSoftEdge(pic.softEdgeRadEmu);     // 软边贯穿视频/位图绘制
        // The outer finally runs even on the early return after a drawn video frame, so the clip
        // is closed and the soft edge reset.
        try {
        if (pic.hasVideo) {  // 视频：交给后端画帧
            String video = resolveTarget(pic.videoRId, slidePart);
            String poster = resolveTarget(pic.blipRId, slidePart);
            // The poster is the picture's blip. When the backend draws the frame, the image path
            // below is skipped.
            if (target.drawVideoFrame(video, poster, x, y, w, h, pic.alpha)) return;
            // 后端未画出时落到下方的图片路径
        }
        String file = resolveTarget(pic.blipRId, slidePart);
        // The SVG variant wins only when its rId resolves. Otherwise the blip path stays.
        if (pic.svgRId != null) {  // 有 SVG 版本时优先用它
            String sf = resolveTarget(pic.svgRId, slidePart);
            if (sf != null) file = sf;
        }
        // duotone：暗/浅两色着色；否则只调亮度/对比度。biLevel：亮度阈值二值化
        boolean duo = pic.duotoneDark != null && pic.duotoneLight != null;
        boolean bl = pic.biLevelThresh >= 0;
        // Duotone needs both colours. Brightness and contrast travel with it.
        if (duo) target.setImageDuotone(
                ColorResolver.resolve(pic.duotoneDark, theme, master),
                ColorResolver.resolve(pic.duotoneLight, theme, master),
                pic.lumBright, pic.lumContrast);
        else if (pic.lumBright != 0 || pic.lumContrast != 0)
            target.setImageDuotone(null, null, pic.lumBright, pic.lumContrast);  // 仅亮度/对比度
        // A threshold below zero means no bi-level conversion.
        if (bl) target.setImageBiLevel(pic.biLevelThresh);
        try {
        // All four crop values zero means the whole image fills the box. Any non-zero crop goes
        // through drawImageCropped.
        if (pic.cropL == 0 && pic.cropR == 0 && pic.cropT == 0 && pic.cropB == 0) {
            target.drawImage(file, x, y, w, h, pic.alpha); // 无裁剪：整图满布
        } else {
            target.drawImageCropped(file, x, y, w, h,
                    pic.cropL, pic.cropT, pic.cropR, pic.cropB, pic.alpha);
        }
        } finally {
            if (bl) target.clearImageBiLevel();
            // Cleared under the same conditions that set them, so the next picture starts without
            // colour effects.
            if (duo || pic.lumBright != 0 || pic.lumContrast != 0) target.clearImageDuotone();
        }
        } finally {
            if (clipped) target.endClip();
            target.setSoftEdge(0);
        }
    }

    /**
     * Maps the group's child coordinate space onto its box for the duration of its children.
     */
    private void visitGroup(GrpSp grp, SlidePart slidePart) {
        XForm f = new XForm();
        f.offX = grp.offX; f.offY = grp.offY;
        f.chOffX = grp.chOffX; f.chOffY = grp.chOffY;
        // Scale is the group extent over the child extent. With extCx 2000000 and chExtCx 1000000,
        // sx is 2.0, so a child at chOffX + 100 lands at offX + 200.
        f.sx = grp.chExtCx == 0 ? 1 : (double) grp.extCx / grp.chExtCx;
        f.sy = grp.chExtCy == 0 ? 1 : (double) grp.extCy / grp.chExtCy;
        // Pushed before the children and popped after them. The group's own offsets were already
        // mapped in visit with the outer stack only.
        stack.push(f);
        // The backend receives the group's unmapped offset and extent.
        target.beginGroup(grp.offX, grp.offY, grp.extCx, grp.extCy);
        for (Shape child : grp.children()) visit(child, slidePart);
        target.endGroup();
        stack.pop();
    }

    /** graphicFrame：当前只渲染表格；其他内容保持空白。 */
    private void visitFrame(GraphicFrame f) {
        // Frame box mapped through the group stack. Content other than a table draws nothing.
        long x = mapX(f.offX), y = mapY(f.offY);
        long w = mapCx(f.extCx), h = mapCy(f.extCy);
        if (f.isTable && f.table != null) visitTable(f.table, x, y, w, h);
    }

    /**
     * 连接线渲染为 xfrm 两端点之间（可带箭头的）线段：渐变线走渐变管线，
     * 否则有线色才画。
     */
    private void visitCxn(CxnSp cxn) {
        // The segment runs from the box's top-left corner to its bottom-right corner. Any flip
        // comes from the transform set in visit.
        long x1 = mapX(cxn.offX), y1 = mapY(cxn.offY);
        long x2 = mapX(cxn.offX + cxn.extCx), y2 = mapY(cxn.offY + cxn.extCy);
        // Width of zero or less falls back to 12700 EMU, which is 1 pt.
        long lw = cxn.lineWidthEmu > 0 ? cxn.lineWidthEmu : 12700;
        target.setLineDash(cxn.lineDash);
        target.setLineDashPattern(cxn.lineDashPattern);
        target.setLineCap(cxn.lineCap);
        target.setLineJoin(cxn.lineJoin, cxn.lineMiterLim);
        // Arrow sizes are set before either draw call, which takes only the end types.
        target.setArrowShape(cxn.headW, cxn.headL, cxn.tailW, cxn.tailL);
        // Two or more stops draw a gradient line. Otherwise a solid line is drawn only when a
        // colour exists, and nothing is drawn when neither is present.
        if (cxn.lineGradientStops.size() >= 2) {    // 渐变色连接线（同 Sp 描边）
            List<Float> pos = new ArrayList<>();
            List<String> col = new ArrayList<>();
            List<GradientStop> gs = new ArrayList<>(cxn.lineGradientStops);
            gs.sort((a, b) -> Double.compare(a.position, b.position));
            for (GradientStop st : gs) {
                pos.add((float) st.position);
                col.add(ColorResolver.resolve(st.color, theme, master));
            }
            target.drawGradientLineArrow(x1, y1, x2, y2, pos, col, cxn.lineGradAngleDeg,
                    lw, cxn.headEnd, cxn.tailEnd);
        } else if (cxn.lineColor != null) {
            target.drawLineArrow(x1, y1, x2, y2, ColorResolver.resolve(cxn.lineColor, theme, master), lw,
                    cxn.headEnd, cxn.tailEnd);
        }
    }

    /** 表格渲染：列宽按 {@code a:gridCol} 比例；行高按文字需要撑开，总高不足框高时等比拉伸；
     *  先按行合并同色底块铺底，再画边框与格内文字。 */
    private void visitTable(Table table, long fx, long fy, long fw, long fh) {
        // A table without rows or grid columns draws nothing.
        if (table.rows.isEmpty() || table.gridCols.isEmpty()) return;

        // Marking every cell body first means measuring and drawing both skip master text defaults
        // and use table cell rules.
        for (Table.Row row : table.rows) {
            for (Table.Cell cell : row.cells) {
                if (cell.tx != null) {
                    cell.tx.ignoreMasterTextDefaults = true;
                    cell.tx.tableCell = true;
                }
            }
        }

        int cols = table.columnCount();
        long gridTotal = 0;
        for (long w : table.gridCols) gridTotal += w;
        // Grid widths are scaled to the frame width. With grid 1000000 and 2000000 and fw 1500000,
        // sx is 0.5, giving edges at fx, fx + 500000 and fx + 1500000.
        double sx = gridTotal > 0 ? (double) fw / gridTotal : 1.0;
        long[] colX = new long[cols + 1];
        colX[0] = fx;
        long acc = 0;
        for (int c = 0; c < cols; c++) {
            acc += table.gridCols.get(c);
            // Each edge comes from the rounded running total, and the last one is pinned to fx +
            // fw so rounding never leaves a gap at the right.
            colX[c + 1] = (c == cols - 1) ? (fx + fw) : fx + Math.round(acc * sx);
        }
        long[] rowH = new long[table.rows.size()];
        for (int r = 0; r < rowH.length; r++) {
            rowH[r] = table.rows.get(r).height;
        }
        // 按文字需要的高度撑开行：跨行格按所跨行总高比较，差额记在起始行
        for (int r = 0; r < rowH.length; r++) {
            long grow = 0;
            for (Table.Cell cell : table.rows.get(r).cells) {
                if (!cell.visible || cell.tx == null || !cell.tx.hasText()) continue;
                // Column indices are clamped into range so a bad span cannot index past colX.
                int sc = Math.max(0, Math.min(cell.startCol, cols - 1));
                int ec = Math.max(sc, Math.min(cell.endCol, cols - 1));
                // Text width is the spanned column width minus left and right margins, never below
                // 1.
                long cellW = Math.max(1, colX[ec + 1] - colX[sc] - cell.marL - cell.marR);
                long need = cell.marT + needEmu(cell.tx, cellW) + cell.marB;
                int endRow = Math.max(r, Math.min(cell.endRow, rowH.length - 1));
                long span = 0;
                for (int rr = r; rr <= endRow; rr++) span += rowH[rr];
                // For a cell spanning two rows of 300000 each that needs 900000, the starting row
                // grows by 300000.
                if (need > span) grow = Math.max(grow, need - span);
            }
            rowH[r] += grow;
        }
        // 总高小于框高时等比拉伸到框高
        long rawH = 0;
        for (long r : rowH) rawH += r;
        // Only stretches. Content taller than the frame keeps its height and extends below it, and
        // rawH 800000 in fh 1000000 gives sy 1.25.
        double sy = rawH > 0 && rawH < fh ? (double) fh / rawH : 1.0;
        long[] rowY = new long[rowH.length + 1];
        rowY[0] = fy;
        long accH = 0;
        for (int r = 0; r < rowH.length; r++) {
            accH += rowH[r];
            // Positions come from the scaled running total, so rounding does not add up row by
            // row.
            rowY[r + 1] = fy + Math.round(accH * sy);
        }

        // A style found in the package's table styles drives fills, borders and text. When there
        // is none, the built-in TableStyle values below are used.
        TblStyles.Style tblStyle = tblStyles().resolve(table.styleId);
        TableStyle style = TableStyle.resolve(table.styleId);
        // Every built-in zone except the header is a tint of accent1.
        String accent = schemeColor("accent1");
        String headerFill = style.headerFillScheme == null ? null
                : tintMix(schemeColor(style.headerFillScheme), style.headerWhiteMix);
        // Index order matters: cellFill reads 0 header, 1 whole, 2 and 3 row bands, 4 and 5 column
        // bands, 6 first column, 7 last column, 8 last row.
        String[] bodyFill = {
            headerFill,                                                               // header
            tintMix(accent, style.wholeTblWhiteMix),                                  // whole
            tintMix(accent, style.band1HWhiteMix),                                    // band1H
            tintMix(accent, style.band2HWhiteMix),                                    // band2H
            tintMix(accent, style.band1VWhiteMix),                                    // band1V
            tintMix(accent, style.band2VWhiteMix),                                    // band2V
            tintMix(accent, style.firstColWhiteMix),                                  // first col
            tintMix(accent, style.lastColWhiteMix),                                   // last col
            tintMix(accent, style.lastRowWhiteMix),                                   // last row
        };
        // Grid line colour is the scheme colour darkened by gridShade, or null for no default
        // grid.
        String gridLine = style.gridScheme == null ? null
                : mixBlack(schemeColor(style.gridScheme), style.gridShade);

        // 第一遍：底色。同一行里横向相邻、同高同色的格合并成一次 fillRect。
        for (Table.Row row : table.rows) {
            String runColor = null;
            long runX = 0, runY = 0, runW = 0, runH = 0;
            for (Table.Cell cell : row.cells) {
                if (!cell.visible) continue;
                Rect rect = cellRect(cell, colX, rowY, cols, rowH.length);
                if (rect == null) continue;
                boolean first = table.firstRow && rect.r0 == 0;
                String fill = cellFill(cell, table, style, tblStyle, first, rect, rowH.length, cols, bodyFill);
                if (fill != null && runColor != null && runColor.equalsIgnoreCase(fill)
                        && rect.y == runY && rect.h == runH
                        && rect.x == runX + runW) {
                    runW += rect.w;
                } else {
                    // Flushes the previous run before starting a new one. A cell with no fill ends
                    // the run without starting another.
                    if (runColor != null) target.fillRect(runX, runY, runW, runH, runColor);
                    if (fill != null) { runColor = fill; runX = rect.x; runY = rect.y;
                                        runW = rect.w; runH = rect.h; }
                    else runColor = null;
                }
                // True only for a cell's own fill that is not nearly transparent.
                boolean customFill = !cell.explicitNoFill && cell.fill != null
                        && !nearlyTransparent(cell.fill);
                // Header cells, and with the built-in style also cells without their own fill, get
                // white text on a dark fill.
                if (fill != null && style.headerWhiteText
                        && (first || (tblStyle == null && !customFill))) {
                    whiteTextIfDark(cell.tx, fill);
                }
                // The built-in style's header row is bold unless a run states b itself.
                if (first && tblStyle == null && style.headerBold && style.hasHeaderFill() && cell.tx != null) {
                    for (Paragraph para : cell.tx.paragraphs)
                        for (Run run : para.runs) if (!run.boldExplicit) run.bold = true;
                }
            }
            // Flushes the last run of the row. Runs never cross rows.
            if (runColor != null) target.fillRect(runX, runY, runW, runH, runColor);
        }
        // 第二遍：边框 + 格内文字（画在底色之上）
        for (Table.Row row : table.rows) {
            for (Table.Cell cell : row.cells) {
                if (!cell.visible) continue;
                Rect rect = cellRect(cell, colX, rowY, cols, rowH.length);
                if (rect == null) continue;
                // Null with the built-in style. drawSide uses that to choose the default grid
                // path.
                List<TblStyles.Part> parts = tblStyle == null ? null
                        : styleParts(tblStyle, table, rect, rowH.length, cols);

                // 边框：单格线优先，其次样式部件，最后默认网格
                drawSide(cell.lnL, true, rect.x, rect.y, rect.y + rect.h, gridLine, style, rect.c0 == 0, parts,
                        "left", "insideV");
                drawSide(cell.lnR, true, rect.x + rect.w, rect.y, rect.y + rect.h, gridLine, style, rect.c1 == cols - 1,
                        parts, "right", "insideV");
                drawSide(cell.lnT, false, rect.y, rect.x, rect.x + rect.w, gridLine, style, rect.r0 == 0, parts,
                        "top", "insideH");
                drawSide(cell.lnB, false, rect.y + rect.h, rect.x, rect.x + rect.w, gridLine, style,
                        rect.r1 == rowH.length - 1, parts, "bottom", "insideH");

                // Runs before drawText so style colour and bold are in place when the text is
                // drawn.
                if (parts != null) applyStyleText(cell, parts);

                if (cell.tx != null && cell.tx.hasText()) {
                    long padL = cell.marL, padR = cell.marR, padT = cell.marT, padB = cell.marB;
                    // Cell margins are already removed from the box passed below, so the body's
                    // own insets are zeroed to avoid counting them twice.
                    cell.tx.lIns = cell.tx.rIns = cell.tx.tIns = cell.tx.bIns = 0;
                    if (cell.anchor != null) cell.tx.anchor = cell.anchor;
                    // 格边距已计入绘制区域，文本自身内距置 0
                    target.drawText(cell.tx, rect.x + padL, rect.y + padT,
                            Math.max(0, rect.w - padL - padR),
                            Math.max(0, rect.h - padT - padB));
                }
            }
        }
    }

    /**
     * 文本在给定宽度下需要的高度（EMU）：先问后端实测，
     * 无结果时走 {@link #textNeedEmu} 估算。
     */
    private long needEmu(TextBody tx, long innerW) {
        // A positive measurement from the backend wins. Zero or less falls back to the estimate.
        long g = target.measureTextHeightEmu(tx, innerW);
        return g > 0 ? g : textNeedEmu(tx, innerW);
    }

    /** 段是否含 ASCII 字母或数字。 */
    private static boolean hasLatin(Paragraph p) {
        for (Run r : p.runs) {
            if (r.text == null) continue;
            for (int i = 0; i < r.text.length(); i++) {
                char c = r.text.charAt(i);
                // Only code points below 0x7F count, so accented Latin letters do not.
                if (c < 0x7F && Character.isLetterOrDigit(c)) return true;
            }
        }
        return false;
    }

    /** 段是否含 CJK（码位 ≥ 0x2E80）。 */
    private static boolean hasCjk(Paragraph p) {
        // Checks single chars, so any char at or above 0x2E80 counts.
        for (Run r : p.runs) {
            if (r.text == null) continue;
            for (int i = 0; i < r.text.length(); i++)
                if (r.text.charAt(i) >= 0x2E80) return true;
        }
        return false;
    }

    /** 文本高度估算（EMU）：逐段取最大字号（缺省 18pt），按行距与估算行数累加，加段前段后距。 */
    private static long textNeedEmu(TextBody tx, long innerW) {
        long h = 0;
        // Font scale from the body. Zero or less means unscaled.
        double ts = tx.textScale > 0 ? tx.textScale : 1.0;
        final double pt = 12700.0;
        long wrapW = Math.max(1, innerW);
        for (Paragraph p : tx.paragraphs) {
            long maxSz = 0;
            for (Run r : p.runs) if (r.sizeCentiPt > maxSz) maxSz = r.sizeCentiPt;
            // Size order: largest run size, then the paragraph default, then 1800 (18 pt).
            if (maxSz == 0 && p.defRPr != null) maxSz = p.defRPr.sizeCentiPt;
            if (maxSz == 0) maxSz = 1800;
            // 字号换算为 EMU（1/100pt = 127 EMU），乘字体缩放
            long avgW = Math.round(maxSz * 127 * ts);
            long lineH;
            if (p.lineSpacingPt > 0) {
                // Exact point spacing wins over percentage spacing.
                lineH = Math.round(p.lineSpacingPt * pt);
            } else if (p.lineSpacingPct > 0) {
                double sz = maxSz / 100.0;
                // 单倍行高：含 CJK 按 1.06em + 0.34em，否则 1.2em
                double single = hasCjk(p) ? Math.round(1.06 * sz) + Math.round(0.34 * sz)
                                          : Math.round(1.2 * sz);
                // For 18 pt Latin text, single = round(21.6) = 22, so spacing 1.0 gives 279400
                // EMU. With CJK, 19 + 6 = 25 gives 317500.
                lineH = Math.round(single * p.lineSpacingPct * pt);
            } else {
                // 无行距设置：纯 CJK 段 1.4em，其余 1.2em
                lineH = Math.round(avgW * (!hasLatin(p) && hasCjk(p) ? 1.4 : 1.2));
            }
            if (tx.lineSpcReduction > 0) {
                // The reduction is capped at 0.9, so a line keeps at least a tenth of its height.
                lineH = Math.round(lineH * (1.0 - Math.min(0.9, tx.lineSpcReduction)));
            }
            // Negative space before or after counts as zero.
            long spaceH = Math.round((Math.max(0, p.spaceBeforePt)
                    + Math.max(0, p.spaceAfterPt)) * pt);
            h += estimateLines(p, wrapW, avgW) * lineH + spaceH;
        }
        return h;
    }

    /** 按字宽贪心填满行宽估计行数：CJK 按整 em，其余按半 em。 */
    private static int estimateLines(Paragraph p, long innerW, long avgW) {
        int lines = 1;
        long x = 0;
        for (Run r : p.runs) {
            if (r.text == null) continue;
            for (char c : r.text.toCharArray()) {
                // Breaks at any char, not at words. With avgW 228600, Latin chars take 114300, so
                // a width of 1000000 holds 8 per line.
                long w = c < 0x2E80 ? Math.max(1, avgW / 2) : avgW;
                // A char wider than the whole line still goes on an empty line instead of looping.
                if (x + w > innerW && x > 0) { lines++; x = 0; }
                x += w;
            }
        }
        return Math.max(1, lines);
    }

    /** 格的整体矩形：合并格覆盖 start→end 区间，越界夹取。 */
    private static final class Rect { long x, y, w, h; int c0, c1, r0, r1; }

    /**
     * Start and end indices are clamped to the grid, and end is never below start.
     */
    private static Rect cellRect(Table.Cell cell, long[] colX, long[] rowY, int cols, int rows) {
        int c0 = Math.max(0, Math.min(cell.startCol, cols - 1));
        int c1 = Math.max(c0, Math.min(cell.endCol, cols - 1));
        int r0 = Math.max(0, Math.min(cell.startRow, rows - 1));
        int r1 = Math.max(r0, Math.min(cell.endRow, rows - 1));
        long x = colX[c0];
        long y = rowY[r0];
        long w = colX[c1 + 1] - x;
        long h = rowY[r1 + 1] - y;
        // Zero or negative size, for example from rounding a tiny row, gives null, and both passes
        // skip the cell.
        if (w <= 0 || h <= 0) return null;
        Rect rect = new Rect();
        rect.x = x; rect.y = y;
        rect.w = w; rect.h = h;
        rect.c0 = c0; rect.c1 = c1;
        rect.r0 = r0; rect.r1 = r1;
        return rect;
    }

    /** 解一格的填充色（hex）：显式无填充 → null；单格填充；表格样式部件；否则内置样式的各区底色。 */
    private String cellFill(Table.Cell cell, Table table, TableStyle style, TblStyles.Style tblStyle,
                            boolean first, Rect rect, int rowCount, int cols, String[] bodyFill) {
        // Order: explicit no fill, the cell's own fill, package style parts, then the built-in
        // zones.
        if (cell.explicitNoFill) return null;
        // A nearly transparent own fill returns null and does not fall back to the style.
        if (cell.fill != null) return nearlyTransparent(cell.fill) ? null :
                ColorResolver.resolve(cell.fill, theme, master);
        // With a package style, the first part whose fill resolves wins. If none resolves, the
        // cell has no fill and the built-in zones are not tried.
        if (tblStyle != null) {
            for (TblStyles.Part part : styleParts(tblStyle, table, rect, rowCount, cols)) {
                if (part.fill == null) continue;
                String hex = ColorResolver.resolveTableFill(part.fill, theme, master);
                if (hex != null) return hex;
            }
            return null;
        }
        // Built-in priority: header, first column, last row, last column, column bands, row bands,
        // then the whole-table tint.
        if (first && bodyFill[0] != null) return bodyFill[0];
        if (table.firstCol && rect.c0 == 0 && bodyFill[6] != null) return bodyFill[6];
        if (table.lastRow && rect.r1 == rowCount - 1 && bodyFill[8] != null) return bodyFill[8];
        if (table.lastCol && rect.c1 == cols - 1 && bodyFill[7] != null) return bodyFill[7];
        if (table.bandCol) {
            // The first column is left out of banding when it is styled. With firstCol and c0 = 3,
            // the band is 2, so band1V is used.
            int band = rect.c0 - (table.firstCol ? 1 : 0);
            if (band >= 0) {
                String fill = band % 2 == 0 ? bodyFill[4] : bodyFill[5];
                if (fill != null) return fill;
            }
        }
        if (table.bandRow) {
            // Same band offset for rows. Row 1 under a header row is band 0 and takes band1H.
            int band = rect.r0 - (table.firstRow ? 1 : 0);
            if (band >= 0) {
                String fill = band % 2 == 0 ? bodyFill[2] : bodyFill[3];
                if (fill != null) return fill;
            }
        }
        return bodyFill[1];
    }

    /** 格命中的样式部件，按优先级排列：首行/首列/末行/末列 → 列带 → 行带 → 整表。 */
    private static List<TblStyles.Part> styleParts(TblStyles.Style tblStyle, Table table,
                                                   Rect rect, int rowCount, int cols) {
        // Fill, border and text lookups all take the first matching entry, so list order is
        // priority order.
        List<TblStyles.Part> parts = new ArrayList<>(4);
        if (table.firstRow && rect.r0 == 0 && tblStyle.firstRow != null) parts.add(tblStyle.firstRow);
        if (table.firstCol && rect.c0 == 0 && tblStyle.firstCol != null) parts.add(tblStyle.firstCol);
        if (table.lastRow && rect.r1 == rowCount - 1 && tblStyle.lastRow != null) parts.add(tblStyle.lastRow);
        if (table.lastCol && rect.c1 == cols - 1 && tblStyle.lastCol != null) parts.add(tblStyle.lastCol);
        if (table.bandCol) {
            int band = rect.c0 - (table.firstCol ? 1 : 0);
            TblStyles.Part p = band < 0 ? null : (band % 2 == 0 ? tblStyle.band1V : tblStyle.band2V);
            if (p != null) parts.add(p);
        }
        if (table.bandRow) {
            int band = rect.r0 - (table.firstRow ? 1 : 0);
            TblStyles.Part p = band < 0 ? null : (band % 2 == 0 ? tblStyle.band1H : tblStyle.band2H);
            if (p != null) parts.add(p);
        }
        // Whole-table is added last, so it only supplies what no more specific part defines.
        if (tblStyle.wholeTbl != null) parts.add(tblStyle.wholeTbl);
        return parts;
    }

    /** 样式文本：继承色取首个带字色的部件，非显式 bold 按首个带 bold 的部件加粗。
     *  显式色/显式 bold 不动。 */
    private void applyStyleText(Table.Cell cell, List<TblStyles.Part> parts) {
        // Changes the cell's runs and paragraph defaults in place, and only where the colour is
        // unset or bold is not stated.
        if (cell.tx == null) return;
        TblStyles.Part colorPart = null, boldPart = null;
        for (TblStyles.Part part : parts) {
            if (colorPart == null && part.textColor != null) colorPart = part;
            if (boldPart == null && part.bold != null) boldPart = part;
        }
        // Only the first part that mentions bold counts. If it says false, nothing is made bold
        // even when a later part says true.
        boolean bold = boldPart != null && Boolean.TRUE.equals(boldPart.bold);
        for (Paragraph para : cell.tx.paragraphs) {
            if (colorPart != null) {
                if (para.defRPr != null && isInheritTextColor(para.defRPr.color))
                    para.defRPr.color = copyColor(colorPart.textColor);
                for (Run run : para.runs)
                    if (isInheritTextColor(run.color)) run.color = copyColor(colorPart.textColor);
            }
            if (bold) {
                for (Run run : para.runs)
                    if (!run.bold && !run.boldExplicit) run.bold = true;
            }
        }
    }

    /** 字色是否为继承（未设置）。 */
    private boolean isInheritTextColor(ColorRef c) {
        // Only a null colour counts as inherited.
        return c == null;
    }

    /** 复制一份 ColorRef，避免多处共享同一实例。 */
    private static ColorRef copyColor(ColorRef c) {
        ColorRef copy = new ColorRef();
        copy.kind = c.kind; copy.srgb = c.srgb; copy.schemeName = c.schemeName;
        copy.rawRgb = c.rawRgb; copy.sysName = c.sysName; copy.prstName = c.prstName;
        // The op entries are added to the copy's own list, while the entries themselves are
        // shared.
        copy.ops.addAll(c.ops); copy.alpha = c.alpha; copy.tint = c.tint;
        copy.lumMod = c.lumMod; copy.lumOff = c.lumOff;
        return copy;
    }

    /**
     * 画格的一条边：单格线优先；否则取命中部件里首个对应位置（外沿 left/right/top/bottom，
     * 内沿 insideV/insideH）的线。有样式部件却无此线时不画；无样式时按内置样式的网格线画。
     */
    private void drawSide(Table.Border ownBorder, boolean vertical, long pos, long a, long b,
                          String gridLine, TableStyle style, boolean outer,
                          List<TblStyles.Part> parts, String outerKey, String innerKey) {
        // Outer edges look up left/right/top/bottom, and inner edges look up insideV/insideH.
        String borderKey = outer ? outerKey : innerKey;
        Table.Border border = ownBorder;
        if (border == null && parts != null) {
            for (TblStyles.Part part : parts) {
                Table.Border pb = part.borders.get(borderKey);
                if (pb != null) { border = pb; break; }
            }
        }
        if (border != null) {
            // A border the cell or style defines but marks as not drawable suppresses the line
            // entirely, with no fallback to the grid.
            if (!border.drawable()) return;
            String color = ColorResolver.resolve(border.color, theme, master);
            if (color == null) return;
            // Width is at least 9525 EMU (0.75 pt), so thin borders stay visible.
            line(vertical, pos, a, b, color, Math.max(9525, border.width));
            return;
        }
        // With a package style, a missing border means no line, not the built-in grid.
        if (parts != null) return;   // 样式部件未定义此线：不画默认网格
        if (gridLine == null) return;
        // Built-in styles marked outer-only skip inner edges.
        if (style.outerOnly && !outer) return;
        line(vertical, pos, a, b, gridLine, style.gridWidth);
    }

    private void line(boolean vertical, long pos, long a, long b, String color, long width) {
        // For vertical lines pos is x and a to b runs down. For horizontal lines pos is y and a to
        // b runs across.
        if (vertical) target.drawLine(pos, a, pos, b, color, width);
        else target.drawLine(a, pos, b, pos, color, width);
    }

    // hex 颜色的相对亮度，0~1；解析失败返回 0.5。
    private static double luminance(String hex) {
        try {
            // Expects six hex digits with no prefix. Any parse failure, including null, returns
            // 0.5, which whiteTextIfDark treats as dark.
            int r = Integer.parseInt(hex.substring(0, 2), 16);
            int g = Integer.parseInt(hex.substring(2, 4), 16);
            int b = Integer.parseInt(hex.substring(4, 6), 16);
            // Weighted with the Rec. 709 coefficients. For example, 000080 gives 128 × 0.0722 /
            // 255, about 0.036.
            return (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
        } catch (Exception e) {
            return 0.5;
        }
    }

    /** 构造指向主题色槽的 ColorRef。 */
    private ColorRef schemeRef(String schemeName) {
        ColorRef ref = new ColorRef();
        ref.kind = ColorRef.Kind.SCHEME;
        ref.schemeName = schemeName;
        return ref;
    }

    /** 底色较暗时把未设色的文字改成白色；亮底不动。 */
    private void whiteTextIfDark(TextBody tx, String bgHex) {
        // Background luminance below 0.62 counts as dark.
        if (tx == null || luminance(bgHex) >= 0.62) return;
        // One white instance is shared by every paragraph default and run it is assigned to in
        // this body.
        ColorRef white = new ColorRef();
        white.kind = ColorRef.Kind.SRGB;
        white.srgb = "FFFFFF";
        white.rawRgb = "FFFFFF";
        for (Paragraph p : tx.paragraphs) {
            if (p.defRPr != null && p.defRPr.color == null) p.defRPr.color = white;
            for (Run r : p.runs) if (r.color == null) r.color = white;
        }
    }

    /** 主题色槽 → hex。 */
    private String schemeColor(String schemeName) {
        return ColorResolver.resolve(schemeRef(schemeName), theme, master);
    }

    /** 颜色是否近乎透明（含 alpha 修饰后的最小 alpha < 0.05）；null 视为透明。 */
    private static boolean nearlyTransparent(ColorRef c) {
        if (c == null) return true;
        double a = c.alpha;
        // The lowest of the base alpha and any ALPHA ops is compared with 0.05.
        for (ColorRef.OpVal ov : c.ops) {
            if (ov.op == ColorRef.Op.ALPHA) a = Math.min(a, ov.v);
        }
        return a < 0.05;
    }

    private static String tintMix(String hex, double whiteMix) {
        // A negative mix marks the zone as having no fill, and a missing base colour gives no fill
        // either.
        return hex == null || whiteMix < 0 ? null : ColorResolver.tintTowardWhite(hex, whiteMix);
    }

    /** 按比例 t 向白色混合。 */
    private static String mixWhite(String hex, double t) {
        try {
            int r = Integer.parseInt(hex.substring(0, 2), 16);
            int g = Integer.parseInt(hex.substring(2, 4), 16);
            int b = Integer.parseInt(hex.substring(4, 6), 16);
            // Each channel moves the fraction t toward 255. 000000 with t 0.5 gives 808080, in
            // lowercase.
            r = (int) Math.round(r + (255 - r) * t);
            g = (int) Math.round(g + (255 - g) * t);
            b = (int) Math.round(b + (255 - b) * t);
            return String.format("%02x%02x%02x", r, g, b);
        } catch (Exception e) {
            // Unparseable input is returned unchanged.
            return hex;
        }
    }

    /** 各分量乘以 shade（夹到 0~1）压暗。 */
    private static String mixBlack(String hex, double shade) {
        if (hex == null) return null;
        // Shade is clamped to 0 to 1. ff8000 with shade 0.5 gives 804000.
        double k = Math.max(0, Math.min(1, shade));
        try {
            int r = Integer.parseInt(hex.substring(0, 2), 16);
            int g = Integer.parseInt(hex.substring(2, 4), 16);
            int b = Integer.parseInt(hex.substring(4, 6), 16);
            r = (int) Math.round(r * k);
            g = (int) Math.round(g * k);
            b = (int) Math.round(b * k);
            return String.format("%02x%02x%02x", r, g, b);
        } catch (Exception e) {
            return hex;
        }
    }

    // ---- grpSp 坐标变换：逐层 x = offX + (x − chOffX) × sx ----

    private double mapXd(double rx) {
        double x = rx;
        // Innermost group first. Child x 10 in a group with offX 100, chOffX 0, sx 2 gives 120,
        // and an outer group with offX 1000, chOffX 50, sx 1 then gives 1070.
        for (XForm f : stack) x = f.offX + (x - f.chOffX) * f.sx;
        return x;
    }

    private double mapYd(double ry) {
        double y = ry;
        for (XForm f : stack) y = f.offY + (y - f.chOffY) * f.sy;
        return y;
    }

    /**
     * Rounded once after the whole chain, so per-level rounding does not add up.
     */
    private long mapX(long rx) { return Math.round(mapXd(rx)); }

    private long mapY(long ry) { return Math.round(mapYd(ry)); }

    private long mapCx(long s) {
        double v = s;
        // Extents only scale. Offsets do not apply to a size.
        for (XForm f : stack) v *= f.sx;
        return Math.round(v);
    }

    private long mapCy(long s) {
        double v = s;
        for (XForm f : stack) v *= f.sy;
        return Math.round(v);
    }

    /** 统计整棵树 shape 总数（含 group 子）。 */
    public static int countShapes(List<Shape> shapes) {
        // Every node counts, including each group itself and all of its descendants, through
        // recursion on children().
        int n = 0;
        for (Shape s : shapes) {
            n++;
            n += countShapes(s.children());
        }
        return n;
    }
}
