/*
 * Turns a preset shape name, optional integer adjust values and a box size into a GeomPath made of
 * moveTo, lnTo, cubicBezTo and close operations, with every point rounded to whole units. build
 * lowercases the name, creates a fresh Builder for the call and dispatches to one Builder method,
 * which appends one or more subpaths to that Builder's single path; names it does not handle yield
 * null. supports answers from a lowercase name table that has to list the same names that build's
 * switch accepts. Adjust values are scaled by 100000 for ratios or by 60000 for angles, and many
 * lengths are a ratio of the shorter side, clamped so opposite parts cannot cross. Every curve,
 * including ellipses, comes from one arc routine that splits a sweep into cubic pieces of at most
 * 90 degrees and continues from the current point.
 */
package com.pelvonex.office.pptx.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 预设几何的路径构建器。常用集合（矩形/椭圆/三角/平行四边形/梯形/五六边形/
 * 常用星形/常用箭头/圆环/弧/饼/弦/月亮/心形/云/闪电/立方体/圆柱/斜角等）
 * 直接按调整值公式生成坐标路径；不支持的预设名返回 {@code null}。
 */
public final class PresetGeometry {

  /**
   * Holds only static entry points, so no instance is ever created.
   */
  private PresetGeometry() {
  }

  /**
   * 是否支持该预设图形的精确路径。仅查表，不构建几何。
   *
   * @param preset 预设图形名
   * @return 真表示渲染器可输出该形状的精确路径
   */
  public static boolean supports(final String preset) {
    // HANDLERS keys are stored lowercased, and the argument is folded the same way build folds it.
    return preset != null && HANDLERS.containsKey(preset.toLowerCase(Locale.ROOT));
  }

  /**
   * 按预设名与调整值构建路径。
   *
   * @param preset     OOXML 预设名（如 roundRect/wedgeRectCallout）
   * @param adj        调整值（key 如 adj/adj1，值为整数单位）
   * @param w          框宽
   * @param h          框高
   * @return 路径；无精确轮廓返回 null
   */
  public static GeomPath build(
      final String preset, final Map<String, Double> adj, final long w, final long h) {
    // A null name gives null here, just as supports gives false for null, so the two answers stay
    // consistent.
    if (preset == null) {
      return null;
    }
    // Sizes are clamped to at least 1, which keeps ss at 1 or more, so divisions such as inner /
    // (ss / 2) in star never divide by zero. A null adjust map becomes an empty map, so every
    // lookup falls back to its default. The Builder only reads the map.
    final Builder b = new Builder(Math.max(1, w), Math.max(1, h),
        adj == null ? new HashMap<>() : adj);
    // Folding with Locale.ROOT makes "RoundRect" and "roundRect" pick the same case and matches
    // how the HANDLERS keys are stored.
    switch (preset.toLowerCase(Locale.ROOT)) {
      case "rect":
        b.rect();
        break;
      case "roundrect":
        b.roundRect();
        break;
      case "ellipse":
      case "oval":
        b.ellipse();
        break;
      case "line":
        b.line();
        break;
      case "triangle":
        b.triangle();
        break;
      case "rttriangle":
        b.rtTriangle();
        break;
      case "parallelogram":
        b.parallelogram();
        break;
      case "trapezoid":
        b.trapezoid();
        break;
      case "diamond":
        b.diamond();
        break;
      case "pentagon":
        // A rotation of 0 puts the first vertex at top centre, because regular starts at -90
        // degrees.
        b.regular(5, 0);
        break;
      case "hexagon":
        b.hexagon();
        break;
      case "heptagon":
        b.regular(7, 0);
        break;
      case "octagon":
        // The 22.5-degree offset is half of the 45-degree step, so the two top vertices sit level
        // and the octagon gets a flat top edge.
        b.regular(8, 22.5);
        break;
      case "decagon":
        b.regular(10, 0);
        break;
      case "dodecagon":
        b.regular(12, 0);
        break;
      case "star4":
        b.star(4);
        break;
      case "star5":
        b.star(5);
        break;
      case "star6":
        b.star(6);
        break;
      case "star7":
        b.star(7);
        break;
      case "star8":
        b.star(8);
        break;
      case "star10":
        b.star(10);
        break;
      case "star12":
        b.star(12);
        break;
      case "star16":
        b.star(16);
        break;
      case "star24":
        b.star(24);
        break;
      case "star32":
        b.star(32);
        break;
      case "rightarrow":
        // The pair is the unit direction of the tip. Exactly one component is non-zero, and arrow
        // tests dx first, then dy.
        b.arrow(1, 0);
        break;
      case "leftarrow":
        b.arrow(-1, 0);
        break;
      case "uparrow":
        b.arrow(0, -1);
        break;
      case "downarrow":
        b.arrow(0, 1);
        break;
      case "leftrightarrow":
        b.leftRightArrow();
        break;
      case "updownarrow":
        b.upDownArrow();
        break;
      case "chevron":
        b.chevron();
        break;
      case "notchedrightarrow":
        b.notchedRightArrow();
        break;
      case "bentarrow":
        b.bentArrow();
        break;
      case "donut":
        b.donut();
        break;
      case "blockarc":
        b.blockArc();
        break;
      case "arc":
        b.arcShape();
        break;
      case "pie":
        b.pie();
        break;
      case "chord":
        b.chord();
        break;
      case "moon":
        b.moon();
        break;
      case "heart":
        b.heart();
        break;
      case "teardrop":
        b.teardrop();
        break;
      case "cloud":
        b.cloud();
        break;
      case "cloudcallout":
        b.cloudCallout();
        break;
      case "sun":
        b.sun();
        break;
      case "lightningbolt":
        b.lightningBolt();
        break;
      case "cube":
        b.cube();
        break;
      case "can":
        b.can();
        break;
      case "bevel":
        b.bevel();
        break;
      case "plaque":
        b.plaque();
        break;
      case "frame":
        b.frame();
        break;
      case "halfframe":
        b.halfFrame();
        break;
      case "cornertabs":
        b.cornerTabs();
        break;
      case "foldedcorner":
        b.foldedCorner();
        break;
      case "snip1rect":
        b.snip1Rect();
        break;
      case "snip2samerect":
        b.snip2SameRect();
        break;
      case "snip2diagrect":
        b.snip2DiagRect();
        break;
      case "sniproundrect":
        b.snipRoundRect();
        break;
      case "round1rect":
        b.round1Rect();
        break;
      case "round2samerect":
        b.round2SameRect();
        break;
      case "round2diagrect":
        b.round2DiagRect();
        break;
      case "leftbrace":
        b.brace(true);
        break;
      case "rightbrace":
        b.brace(false);
        break;
      case "leftbracket":
        b.bracket(true);
        break;
      case "rightbracket":
        b.bracket(false);
        break;
      case "diagstripe":
        b.diagStripe();
        break;
      case "plus":
        b.plus();
        break;
      case "mathplus":
        b.mathPlus();
        break;
      case "mathminus":
        b.mathMinus();
        break;
      case "mathmultiply":
        b.mathMultiply();
        break;
      case "mathdivide":
        b.mathDivide();
        break;
      case "mathequal":
        b.mathEqual();
        break;
      case "mathnotequal":
        b.mathNotEqual();
        break;
      case "funnel":
        b.funnel();
        break;
      case "gear6":
        b.gear(6);
        break;
      case "gear9":
        b.gear(9);
        break;
      case "ribbon":
        b.ribbon(false);
        break;
      case "ribbon2":
        b.ribbon(true);
        break;
      case "flowchartprocess":
      case "flowchartpredefinedprocess":
      case "flowchartinternalstorage":
      case "flowchartmanualinput":
      case "flowchartmanualoperation":
      case "flowchartterminator":
      case "flowchartdocument":
      case "flowchartdata":
      case "flowchartmultidocument":
      case "flowchartdelay":
      case "flowchartdisplay":
      case "flowchartmagneticdisk":
      case "flowchartmagneticdrum":
      case "flowchartmagnetictape":
      case "flowchartoffpageconnector":
      case "flowchartpunchedcard":
      case "flowchartpunchedtape":
      case "flowchartsummingjunction":
      case "flowchartsort":
      case "flowchartmerge":
      case "flowchartor":
      case "flowchartcollate":
      case "flowchartconnector":
      case "flowchartonlinestorage":
      case "flowchartofflinestorage":
      case "flowchartdecision":
        // The lowercased name is passed on because flowChart switches on the same lowercase
        // literals.
        b.flowChart(preset.toLowerCase(Locale.ROOT));
        break;
      case "wedgerectcallout":
        b.wedgeRectCallout(false);
        break;
      case "wedgeroundrectcallout":
        b.wedgeRectCallout(true);
        break;
      case "wedgeellipsecallout":
        b.wedgeEllipseCallout();
        break;
      default:
        // Unknown names return before result(), so no empty path is ever handed back for them.
        return null;
    }
    // result() also gives null if the chosen method appended no operation.
    return b.result();
  }

  /** 渲染器实际支持的预设名集合（小写）。须与 {@link #build} 的 case 字面量同步。 */
  private static final Map<String, Boolean> HANDLERS = new HashMap<>();

  static {
    // The literals are in camelCase for readability and are folded at insertion. Any case added to
    // build's switch has to be added here too, or supports will report false for a shape that
    // build can draw.
    for (String p : new String[] {"rect", "roundRect", "ellipse", "oval", "line",
        "triangle", "rtTriangle", "parallelogram", "trapezoid", "diamond", "pentagon",
        "hexagon", "heptagon", "octagon", "decagon", "dodecagon", "star4", "star5",
        "star6", "star7", "star8", "star10", "star12", "star16", "star24", "star32",
        "rightArrow", "leftArrow", "upArrow", "downArrow", "leftRightArrow",
        "upDownArrow", "chevron", "notchedRightArrow", "bentArrow", "donut",
        "blockArc", "arc", "pie", "chord", "moon", "heart", "teardrop", "cloud",
        "cloudCallout", "sun", "lightningBolt", "cube", "can", "bevel", "plaque",
        "frame", "halfFrame", "cornerTabs", "foldedCorner", "snip1Rect",
        "snip2SameRect", "snip2DiagRect", "snipRoundRect", "round1Rect",
        "round2SameRect", "round2DiagRect", "leftBrace", "rightBrace", "leftBracket",
        "rightBracket", "diagStripe", "plus", "mathPlus", "mathMinus", "mathMultiply",
        "mathDivide", "mathEqual", "mathNotEqual", "funnel", "gear6", "gear9",
        "ribbon", "ribbon2", "wedgeRectCallout", "wedgeRoundRectCallout",
        "wedgeEllipseCallout", "flowChartProcess", "flowChartPredefinedProcess",
        "flowChartInternalStorage", "flowChartManualInput", "flowChartManualOperation",
        "flowChartTerminator", "flowChartDocument", "flowChartData", "flowChartMultidocument",
        "flowChartDelay", "flowChartDisplay", "flowChartMagneticDisk", "flowChartMagneticDrum",
        "flowChartMagneticTape", "flowChartOffpageConnector", "flowChartPunchedCard",
        "flowChartPunchedTape", "flowChartSummingJunction", "flowChartSort", "flowChartMerge",
        "flowChartOr", "flowChartCollate", "flowChartConnector", "flowChartOnlineStorage",
        "flowChartOfflineStorage", "flowChartDecision"}) {
      // Every value is TRUE, so the map works as a name set; a repeated name would just overwrite
      // its own entry.
      HANDLERS.put(p.toLowerCase(Locale.ROOT), Boolean.TRUE);
    }
  }

  /** 路径构建辅助类。 */
  private static final class Builder {

    /**
     * When the Builder comes from build, both sides are at least 1.
     */
    final long w;
    final long h;
    /** 短边 min(w,h)，按短边缩放的公式以它为基准。 */
    final double ss;
    final Map<String, Double> adj;
    /**
     * The one output shared by every helper. Each helper appends to its ops list, and subpaths
     * from several helper calls pile up in call order.
     */
    final GeomPath path = new GeomPath();

    /**
     * 创建路径构建上下文，设置基准边与调整值表。
     */
    Builder(final long w, final long h, final Map<String, Double> adj) {
      this.w = w;
      this.h = h;
      this.ss = Math.min(w, h);
      // The path records the box as its coordinate space, so points are in the same units as w and
      // h.
      this.path.pathW = w;
      this.path.pathH = h;
      this.adj = adj;
    }

    /**
     * 取最终路径；无任何操作时返回 null。
     *
     * @return 路径；无精确轮廓时为 null
     */
    GeomPath result() {
      // An empty ops list maps to null, which lets callers tell "no outline" apart from an empty
      // shape.
      return path.ops.isEmpty() ? null : path;
    }

    // ----- 调整值 -----

    /**
     * 取调整值并按 1/100000 比例折合为 0~1 的百分比。
     *
     * @param name 调整值 key（如 adj1）
     * @param def  缺省时使用的比例
     * @return 折合后的比例
     */
    private double adjustValue(final String name, final double def) {
      // Ratios use 100000 units: 16667 becomes 0.16667 and 50000 becomes 0.5. A key that is
      // present but mapped to null also falls back to def.
      final Double v = adj.get(name);
      // 未指定调整值时使用缺省比例。
      return v == null ? def : v / 100000.0;
    }

    /**
     * 取角度调整值并按 1/60000 度折合为度。
     *
     * @param name 调整值 key（如 adj1）
     * @param defDeg 缺省角度
     * @return 折合后的角度
     */
    private double deg(final String name, final double defDeg) {
      // Angles use 60000 units per degree: 5400000 becomes 90 and 16200000 becomes 270.
      final Double v = adj.get(name);
      // 角度调整值按 60000 分度。
      return v == null ? defDeg : v / 60000.0;
    }

    /** 第一个调整值（候选 key：adj1 → adj → 缺省，值折合为比例）。 */
    private double adj1(final double def) {
      // When both keys are present, "adj1" wins over "adj"; "adj" serves shapes that carry a
      // single unnamed value.
      if (adj.containsKey("adj1")) {
        return adjustValue("adj1", def);
      }
      if (adj.containsKey("adj")) {
        return adjustValue("adj", def);
      }
      return def;
    }

    /** 第二个调整值。 */
    private double adj2(final double def) {
      // Unlike adj1, there is no fallback key for the second value.
      return adj.containsKey("adj2") ? adjustValue("adj2", def) : def;
    }

    /** 第三个调整值。 */
    private double adj3(final double def) {
      return adj.containsKey("adj3") ? adjustValue("adj3", def) : def;
    }

    // ----- 路径操作 -----

    /**
     * 追加 moveTo（子路径起点）。
     *
     * @param x x 坐标
     * @param y y 坐标
     */
    private void move(final double x, final double y) {
      addOp("moveTo", x, y);
    }

    /**
     * 追加 lnTo（直线段）。
     *
     * @param x x 坐标
     * @param y y 坐标
     */
    private void lineTo(final double x, final double y) {
      addOp("lnTo", x, y);
    }

    /**
     * 三次贝塞尔拆 3 个 pt：c1、c2、终点。
     *
     * @param c1x 第一控制点 x
     * @param c1y 第一控制点 y
     * @param c2x 第二控制点 x
     * @param c2y 第二控制点 y
     * @param ex 终点 x
     * @param ey 终点 y
     */
    private void cubicTo(
        final double c1x, final double c1y, final double c2x, final double c2y,
        final double ex, final double ey) {
      // The op carries three points in the order first control, second control, end; its start is
      // the end point of the previous operation.
      final GeomPath.Op op = new GeomPath.Op("cubicBezTo");
      op.pts.add(point(c1x, c1y));
      op.pts.add(point(c2x, c2y));
      op.pts.add(point(ex, ey));
      path.ops.add(op);
    }

    /**
     * 追加 close（闭合子路径）。
     */
    private void close() {
      // A close carries no point. arc treats a trailing close as "no current point" and starts its
      // next arc with a moveTo.
      path.ops.add(new GeomPath.Op("close"));
    }

    /**
     * thickStroke + close：把折线按指定线宽展开为闭合多边形。
     */
    private void thickStroke(final List<double[]> pts, final double lw) {
      // Fewer than two points give no direction, so nothing is appended.
      final int n = pts.size();
      if (n < 2) {
        return;
      }
      final List<double[]> left = new ArrayList<>();
      final List<double[]> right = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        // Neighbour indexes are clamped, so the first and last points use a one-sided difference
        // and inner points use the central difference across their two neighbours.
        final double[] prev = pts.get(Math.max(0, i - 1));
        final double[] next = pts.get(Math.min(n - 1, i + 1));
        final double dx = next[0] - prev[0];
        final double dy = next[1] - prev[1];
        double len = Math.hypot(dx, dy);
        // Coincident neighbours would divide by zero; with len set to 1 the offset becomes 0 and
        // both sides collapse onto the point.
        if (len < 1e-6) {
          len = 1;
        }
        // (nx, ny) is the direction vector rotated a quarter turn and scaled to half the width.
        // Example: from (0,0) to (10,0) with lw 2 this gives (0, 1), so the sides pass through
        // (0,1) and (0,-1).
        final double nx = -dy / len * lw / 2;
        final double ny = dx / len * lw / 2;
        left.add(new double[] {pts.get(i)[0] + nx, pts.get(i)[1] + ny});
        right.add(new double[] {pts.get(i)[0] - nx, pts.get(i)[1] - ny});
      }
      // One side runs forward and the other backward, so the closing segment joins the start cap
      // and the outline forms a single ribbon of width lw.
      move(left.get(0)[0], left.get(0)[1]);
      for (int i = 1; i < n; i++) {
        lineTo(left.get(i)[0], left.get(i)[1]);
      }
      for (int i = n - 1; i >= 0; i--) {
        lineTo(right.get(i)[0], right.get(i)[1]);
      }
      close();
    }

    /**
     * 向路径追加一条操作。
     *
     * @param type 操作类型
     * @param x x 坐标
     * @param y y 坐标
     */
    private void addOp(final String type, final double x, final double y) {
      // Each move or line operation carries exactly one point, rounded by point.
      final GeomPath.Op op = new GeomPath.Op(type);
      op.pts.add(point(x, y));
      path.ops.add(op);
    }

    /**
     * 构造 {x, y} 的四舍五入坐标数组。
     *
     * @param x x 坐标
     * @param y y 坐标
     * @return {x, y}
     */
    private long[] point(final double x, final double y) {
      // Math.round rounds halves up: 12.5 becomes 13 and -0.5 becomes 0. Sub-unit detail is lost,
      // which is why the box is kept at least 1 by 1.
      return new long[] {Math.round(x), Math.round(y)};
    }

    /**
     * 主顶点多边形：首点 moveTo + 余点 lnTo + close。
     *
     * @param v 顶点
     */
    private void poly(final double[][] v) {
      // v needs at least one vertex. The first vertex starts a new subpath, and the closing edge
      // back to it is left to close.
      move(v[0][0], v[0][1]);
      for (int i = 1; i < v.length; i++) {
        lineTo(v[i][0], v[i][1]);
      }
      close();
    }

    /**
     * 构建矩形路径（以左上角为起点顺/逆时针逐角连线）。
     */
    private void rectPoly(final double x0, final double y0, final double x1,
        final double y1, final boolean cw) {
      // The cw order runs top-left, top-right, bottom-right; the other order runs through
      // bottom-left first. frame uses it to wind an inner rectangle against the outer one.
      if (cw) {
        poly(new double[][] {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}});
      } else {
        poly(new double[][] {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}});
      }
    }

    /**
     * 用贝塞尔曲线逼近的椭圆段。
     *
     * @param cx 圆心 x
     * @param cy 圆心 y
     * @param rx x 方向半径
     * @param ry y 方向半径
     * @param startDeg 起始角（度）
     * @param endDeg 终止角（度，可小于起始角）
     */
    private void arc(final double cx, final double cy, final double rx,
        final double ry, final double startDeg, final double endDeg) {
      // 把任意扫掠角拆成 ≤90° 的小段，再用标准 kappa 控制点逼近椭圆弧。
      final double total = endDeg - startDeg;
      // The sweep is cut into equal pieces of at most 90 degrees, which keeps the cubic error
      // small. Example: 360 gives 4 steps of 90, 258 gives 3 steps of 86, and a sweep of 0 still
      // emits one zero-length cubic.
      final int n = Math.max(1, (int) Math.ceil(Math.abs(total) / 90.0));
      final double step = total / n;
      // The control-arm factor for one piece is 4/3·tan(step/4); a 90-degree step gives about
      // 0.5523, the same constant roundRectPoly uses. A negative step makes k negative, which
      // flips the arms for sweeps that run backward.
      final double k = 4.0 / 3 * Math.tan(Math.toRadians(step) / 4.0);
      double a = startDeg;
      for (int i = 0; i < n; i++) {
        final double a0 = Math.toRadians(a);
        final double a1 = Math.toRadians(a + step);
        // Angle 0 points along +x and, with y growing downward, 90 points down, so rising angles
        // turn clockwise on screen.
        final double sx = cx + rx * Math.cos(a0);
        final double sy = cy + ry * Math.sin(a0);
        final double ex = cx + rx * Math.cos(a1);
        final double ey = cy + ry * Math.sin(a1);
        final double t0x = -rx * Math.sin(a0);
        final double t0y = ry * Math.cos(a0);
        final double t1x = -rx * Math.sin(a1);
        final double t1y = ry * Math.cos(a1);
        // 仅首段且当前位置不衔接补 moveTo，后续段直接 cubicTo。
        if (i == 0 && (path.ops.isEmpty()
            || (!"cubicBezTo".equals(path.ops.get(path.ops.size() - 1).type)
                && !"lnTo".equals(path.ops.get(path.ops.size() - 1).type)
                && !"moveTo".equals(path.ops.get(path.ops.size() - 1).type)))) {
          // Only the first piece may emit moveTo, and only when the path is empty or ends in
          // close. After moveTo, lnTo or cubicBezTo the arc is joined to the current point, so
          // callers must already be at the arc's start, or a straight jump is drawn.
          move(sx, sy);
        }
        // The two control points lie along the tangents at each end, scaled by k.
        cubicTo(sx + k * t0x, sy + k * t0y, ex - k * t1x, ey - k * t1y, ex, ey);
        a += step;
      }
    }

    /**
     * 闭合椭圆（无 close 动作，由调用方封口）。
     *
     * @param x0 框左 x
     * @param y0 框上 y
     * @param x1 框右 x
     * @param y1 框下 y
     * @param cw 是否顺时针
     */
    private void oval(final double x0, final double y0, final double x1, final double y1, final boolean cw) {
      // The centre and radii come from the bounding box, so an oval always touches all four box
      // edges.
      final double cx = (x0 + x1) / 2;
      final double cy = (y0 + y1) / 2;
      final double rx = (x1 - x0) / 2;
      final double ry = (y1 - y0) / 2;
      final double start = cw ? 0 : 0;
      final double sweep = cw ? 360 : -360;
      // 顺时针/逆时针只由圆弧方向表达。
      move(cx + rx, cy);
      // The arc starts at angle 0, the point just moved to. Because the last op is that moveTo,
      // arc adds none of its own, and a sweep of -360 traces the same ellipse the other way round.
      arc(cx, cy, rx, ry, start, sweep);
    }

    // ----- 基础图形 -----

    /**
     * 矩形。
     */
    void rect() {
      // A plain box, drawn clockwise from the origin.
      rectPoly(0, 0, w, h, true);
    }

    /**
     * 圆角矩形 adj1 默认 16667（1/6 短边）。
     */
    void roundRect() {
      // Example w 600, h 300: ss is 300 and the default radius is 300 × 0.16667 ≈ 50. An adj of
      // 100000 would ask for 300 but is capped at 150, which gives fully round ends.
      final double r = Math.min(ss * adj1(0.16667), Math.min(w, h) / 2);
      roundRectPoly(0, 0, w, h, r, r, r, r, true);
    }

    /**
     * 各角独立半径的圆角多边形。
     *
     * @param x0 框左 x
     * @param y0 框上 y
     * @param x1 框右 x
     * @param y1 框下 y
     * @param tl 左上半径
     * @param tr 右上半径
     * @param br 右下半径
     * @param bl 左下半径
     * @param cw 是否顺时针
     */
    private void roundRectPoly(final double x0, final double y0, final double x1,
        final double y1, final double tl, final double tr, final double br,
        final double bl, final boolean cw) {
      // 用接近四分之一圆的贝塞尔控制点构造圆角：每个角先缩进，再用三次曲线抬起。
      final double K = 1 - 0.5523;
      // Starts just after the top-left corner and visits the top-right, bottom-right, bottom-left
      // and top-left corners in turn, ending where it began. A radius of 0 leaves that corner
      // square.
      move(x0 + tl, y0);
      if (tr > 0) {
        lineTo(x1 - tr, y0);
        // The arms reach 0.5523 r from the tangent points toward the corner. Example r 100: (x1 -
        // 100, y0) bends through (x1 - 44.77, y0) and (x1, y0 + 44.77) to (x1, y0 + 100).
        cubicTo(x1 - tr * K, y0, x1, y0 + tr * K, x1, y0 + tr);
      } else {
        lineTo(x1, y0);
      }
      if (br > 0) {
        lineTo(x1, y1 - br);
        cubicTo(x1, y1 - br * K, x1 - br * K, y1, x1 - br, y1);
      } else {
        lineTo(x1, y1);
      }
      if (bl > 0) {
        lineTo(x0 + bl, y1);
        cubicTo(x0 + bl * K, y1, x0, y1 - bl * K, x0, y1 - bl);
      } else {
        lineTo(x0, y1);
      }
      if (tl > 0) {
        lineTo(x0, y0 + tl);
        cubicTo(x0, y0 + tl * K, x0 + tl * K, y0, x0 + tl, y0);
      } else {
        lineTo(x0, y0);
      }
      close();
    }

    /**
     * 椭圆。
     */
    void ellipse() {
      oval(0, 0, w, h, true);
    }

    /**
     * 对角线。
     */
    void line() {
      // An open diagonal with no close, so it has length but encloses no area.
      move(0, 0);
      lineTo(w, h);
    }

    /** 等腰三角形。 */
    void triangle() {
      // The apex sits at top centre and the base runs along the bottom edge.
      poly(new double[][] {{w / 2.0, 0}, {w, h}, {0, h}});
    }

    /**
     * 直角三角形。
     */
    void rtTriangle() {
      // The right angle sits at the bottom-left corner.
      poly(new double[][] {{0, 0}, {0, h}, {w, h}});
    }

    /** 平行四边形 adj 为内偏移（默认 25000）。 */
    void parallelogram() {
      // adj 是上边向右偏移的比例，下边保持左下角不动；最终形成斜四边形。
      final double off = Math.max(0, Math.min(ss * adj1(0.25), w));
      // Example w 400, h 200: off is 50, giving (50,0), (400,0), (350,200), (0,200). Clamping to
      // 0..w stops the top edge running past the box.
      poly(new double[][] {{off, 0}, {w, 0}, {w - off, h}, {0, h}});
    }

    /**
     * 梯形 adj 为上边内缩。
     */
    void trapezoid() {
      // The cap of w / 2 keeps the top edge from inverting; at the cap the shape is a triangle.
      final double off = Math.min(ss * adj1(0.25), w / 2);
      poly(new double[][] {{off, 0}, {w - off, 0}, {w, h}, {0, h}});
    }

    /**
     * 菱形。
     */
    void diamond() {
      // Edge midpoints joined clockwise from the top.
      poly(new double[][] {{w / 2.0, 0}, {w, h / 2.0}, {w / 2.0, h}, {0, h / 2.0}});
    }

    /**
     * 正 n 边形 rotDeg 为顶点起始偏角（度）。
     *
     * @param n      边数
     * @param rotDeg 顶点起始偏角（度）
     */
    void regular(final int n, final double rotDeg) {
      final double cx = w / 2.0, cy = h / 2.0;
      final double rx = w / 2.0, ry = h / 2.0;
      final double[][] v = new double[n][2];
      for (int i = 0; i < n; i++) {
        // Vertices sit on the ellipse inscribed in the box, starting from straight up (-90
        // degrees) and stepping clockwise, so a wide box stretches the polygon sideways.
        final double a = Math.toRadians(-90 + rotDeg + i * 360.0 / n);
        v[i][0] = cx + rx * Math.cos(a);
        v[i][1] = cy + ry * Math.sin(a);
      }
      poly(v);
    }

    /** 六边形 adj 为左右内缩。 */
    void hexagon() {
      // The cap of w / 2 lets the top and bottom edges shrink to a point but never cross.
      final double off = Math.min(ss * adj1(0.25), w / 2);
      poly(new double[][] {{off, 0}, {w - off, 0}, {w, h / 2.0}, {w - off, h}, {off, h}, {0, h / 2.0}});
    }

    // ----- 星形（adj 默认 19098，内半径比例）-----

    /**
     * 星形（adj 为内半径比例，默认 19098/100000）。
     *
     * @param n 角数
     */
    void star(final int n) {
      // The ratio is clamped to 0.05..0.6 before scaling, so an extreme adj cannot make a
      // spike-less or needle star.
      final double inner = Math.max(0.05, Math.min(0.6, adj1(0.19098))) * ss;
      final double cx = w / 2.0, cy = h / 2.0;
      final double ox = w / 2.0, oy = h / 2.0;
      // The inner radii scale the outer radii by inner / (ss / 2). Example w 600, h 300 with the
      // default: the ratio is 0.38196, so ix is about 114.6 and iy about 57.3.
      final double ix = ox * (inner / (ss / 2.0));
      final double iy = oy * (inner / (ss / 2.0));
      final int total = n * 2;
      final double[][] v = new double[total][2];
      for (int i = 0; i < total; i++) {
        final double a = Math.toRadians(-90 + i * 360.0 / total);
        // Even indexes are tips and odd ones valleys, so the 2n vertices alternate and the first
        // tip points straight up.
        final double rx = (i % 2 == 0) ? ox : ix;
        final double ry = (i % 2 == 0) ? oy : iy;
        v[i][0] = cx + rx * Math.cos(a);
        v[i][1] = cy + ry * Math.sin(a);
      }
      poly(v);
    }

    // ----- 箭头（dx/dy 为尖端方向）-----

    /**
     * 各方向箭头统一几何。
     *
     * @param dx x 方向（+1 右 / -1 左 / 0）
     * @param dy y 方向（+1 下 / -1 上 / 0）
     */
    void arrow(final int dx, final int dy) {
      // The shaft width cannot exceed the short side, and the head length cannot exceed the box
      // along the pointing axis, so body is never negative.
      final double shaft = Math.min(ss * adj1(0.5), Math.min(w, h));
      final double head = Math.min(ss * adj2(0.5), dx != 0 ? w : h);
      final double s = shaft / 2;
      // Example w 400, h 200, defaults: the shaft is 100 (s 50), the head is 100 and the body 300,
      // giving (0,50), (300,50), (300,0), (400,100), (300,200), (300,150), (0,150).
      if (dx > 0) {
        final double body = w - head;
        poly(new double[][] {
            {0, h / 2.0 - s}, {body, h / 2.0 - s}, {body, 0}, {w, h / 2.0},
            {body, h}, {body, h / 2.0 + s}, {0, h / 2.0 + s}});
      } else if (dx < 0) {
        // For a left arrow the head occupies x 0..head, so the head base sits at x = head.
        final double body = head;
        poly(new double[][] {
            {w, h / 2.0 - s}, {body, h / 2.0 - s}, {body, 0}, {0, h / 2.0},
            {body, h}, {body, h / 2.0 + s}, {w, h / 2.0 + s}});
      } else if (dy > 0) {
        final double body = h - head;
        poly(new double[][] {
            {w / 2.0 - s, 0}, {w / 2.0 - s, body}, {0, body}, {w / 2.0, h},
            {w, body}, {w / 2.0 + s, body}, {w / 2.0 + s, 0}});
      } else {
        final double body = head;
        poly(new double[][] {
            {w / 2.0 - s, h}, {w / 2.0 - s, body}, {0, body}, {w / 2.0, 0},
            {w, body}, {w / 2.0 + s, body}, {w / 2.0 + s, h}});
      }
    }

    /**
     * 双向箭头。
     */
    void leftRightArrow() {
      final double shaft = Math.min(ss * adj1(0.5), h);
      // The head length is capped at w / 2, so the two heads can meet in the middle but never
      // overlap.
      final double head = Math.min(ss * adj2(0.5), w / 2);
      final double s = shaft / 2;
      poly(new double[][] {
          {0, h / 2.0}, {head, 0}, {head, h / 2.0 - s}, {w - head, h / 2.0 - s},
          {w - head, 0}, {w, h / 2.0}, {w - head, h}, {w - head, h / 2.0 + s},
          {head, h / 2.0 + s}, {head, h}});
    }

    /**
     * 上下箭头。
     */
    void upDownArrow() {
      final double shaft = Math.min(ss * adj1(0.5), w);
      // The vertical twin of leftRightArrow, with heads capped at h / 2.
      final double head = Math.min(ss * adj2(0.5), h / 2);
      final double s = shaft / 2;
      poly(new double[][] {
          {w / 2.0, 0}, {w, head}, {w / 2.0 + s, head}, {w / 2.0 + s, h - head},
          {w, h - head}, {w / 2.0, h}, {0, h - head}, {w / 2.0 - s, h - head},
          {w / 2.0 - s, head}, {0, head}});
    }

    /** 燕尾右箭头 adj 为箭头开口深度。 */
    void chevron() {
      final double off = Math.min(ss * adj1(0.5), w / 2);
      // The same depth is used for the tip and for the tail notch at (off, h/2), so the outline
      // keeps an even thickness.
      poly(new double[][] {{0, 0}, {w - off, 0}, {w, h / 2.0}, {w - off, h}, {0, h}, {off, h / 2.0}});
    }

    /**
     * 带缺口右箭头。
     */
    void notchedRightArrow() {
      final double shaft = Math.min(ss * adj1(0.5), h);
      final double head = Math.min(ss * adj2(0.5), w);
      // The notch is capped at the head length; the last vertex (notch, h/2) cuts a V into the
      // tail.
      final double notch = Math.min(ss * adj3(0.25), head);
      final double s = shaft / 2;
      final double body = w - head;
      poly(new double[][] {
          {0, h / 2.0 - s}, {body, h / 2.0 - s}, {body, 0}, {w, h / 2.0},
          {body, h}, {body, h / 2.0 + s}, {0, h / 2.0 + s}, {notch, h / 2.0}});
    }

    /**
     * 弯头右转箭头。
     */
    void bentArrow() {
      // 弯头箭头由纵向立柱、横向梁和箭头组成，用多边形而非真实圆角。
      final double t = Math.min(ss * adj1(0.25), Math.min(w, h) / 2);
      // Example w = h = 400 with the default: t is 100, headW 180 and hLen 160, so the vertices
      // run (0,400), (0,300), (220,300), (220,160), (180,160), (220,0), (400,160), (400,300),
      // (300,300), (300,400).
      final double headW = Math.min(t * 1.8, w / 2);
      final double hLen = Math.min(ss * 0.4, Math.min(w, h) / 2);
      move(0, h);
      lineTo(0, h - t);
      lineTo(w - headW, h - t);
      lineTo(w - headW, hLen);
      lineTo(w - headW - (headW - t) / 2, hLen);
      lineTo(w - headW, 0);
      lineTo(w, hLen);
      lineTo(w, h - t);
      lineTo(w - t, h - t);
      lineTo(w - t, h);
      close();
    }

    // ----- 圆环/弧/饼/弦/月牙/心/泪滴 -----

    /**
     * 圆环 adj1 为环厚度比例。
     */
    void donut() {
      // The thickness is capped at half the short side, so the inner box never turns inside out.
      final double t = Math.min(ss * adj1(0.25), Math.min(w, h) / 2);
      oval(0, 0, w, h, true);
      // The inner oval is inset by t on every side and wound the opposite way, so it leaves a hole
      // under either nonzero or even-odd filling.
      oval(t, t, w - t, h - t, false);
    }

    /** 空心圆弧（块弧）。 */
    void blockArc() {
      // adj1 = 起始角、adj2 = 结束角、adj3 = 厚度；外弧、连线、内弧反向拼成扇环。
      final double startDeg = deg("adj1", 180);
      final double endDeg = deg("adj2", 0);
      final double thickness = Math.min(ss * adj3(0.25), Math.min(w, h) / 2);
      final double cx = w / 2.0, cy = h / 2.0;
      final double rx = w / 2.0, ry = h / 2.0;
      // When the end is not above the start, 360 is added to the end. Example defaults 180 to 0:
      // the end becomes 360, a 180-degree sweep through 270, which is straight up. Equal angles
      // give a full ring.
      final double normalizedEnd = startDeg < endDeg ? endDeg : endDeg + 360;
      arc(cx, cy, rx, ry, startDeg, normalizedEnd);
      // Joins the outer arc's end to the same angle on the inner ellipse, whose radii are both
      // reduced by thickness.
      lineTo(cx + (rx - thickness) * Math.cos(Math.toRadians(normalizedEnd)),
          cy + (ry - thickness) * Math.sin(Math.toRadians(normalizedEnd)));
      // Running from the end angle back to the start retraces the inner edge backward, and close
      // then joins it to the outer start.
      arc(cx, cy, rx - thickness, ry - thickness, normalizedEnd, startDeg);
      close();
    }

    /**
     * 弧（起止角均明示，缺省 270→0）。
     */
    void arcShape() {
      final double startDeg = deg("adj1", 270);
      final double endDeg = deg("adj2", 0);
      // Defaults 270 to 0: the end becomes 360, a quarter from the top to the right side. There is
      // no close, so the arc stays open.
      final double sweep = endDeg <= startDeg ? endDeg + 360 : endDeg;
      arc(w / 2.0, h / 2.0, w / 2.0, h / 2.0, startDeg, sweep);
    }

    /** 饼形。 */
    void pie() {
      // 饼形是“圆心 -> 起点 -> 圆弧 -> close”三段操作拼出来的扇形区域。
      final double startDeg = deg("adj1", 0);
      final double endDeg = deg("adj2", 270);
      // Defaults 0 to 270: the end is already larger, so the wedge sweeps three quarters clockwise
      // from the right side through the bottom and left sides up to the top.
      final double sweep = endDeg <= startDeg ? endDeg + 360 : endDeg;
      final double cx = w / 2.0, cy = h / 2.0;
      final double rx = w / 2.0, ry = h / 2.0;
      // Starting at the centre makes the close edge return to the centre and bound the wedge.
      move(cx, cy);
      lineTo(cx + rx * Math.cos(Math.toRadians(startDeg)), cy + ry * Math.sin(Math.toRadians(startDeg)));
      arc(cx, cy, rx, ry, startDeg, sweep);
      close();
    }

    /** 弦形（弧段与直线封口）。 */
    void chord() {
      // chord 是弧段自闭合轮廓，弧线与封口直线共同封成弦形。
      final double startDeg = deg("adj1", 45);
      final double endDeg = deg("adj2", 315);
      final double sweep = endDeg <= startDeg ? endDeg + 360 : endDeg;
      final double cx = w / 2.0, cy = h / 2.0;
      final double rx = w / 2.0, ry = h / 2.0;
      // This moveTo is at the arc's start angle, so arc adds none. Close then draws the straight
      // chord between the end and start points; with the defaults 45 and 315 that chord is on the
      // right side.
      move(cx + rx * Math.cos(Math.toRadians(startDeg)), cy + ry * Math.sin(Math.toRadians(startDeg)));
      arc(cx, cy, rx, ry, startDeg, sweep);
      close();
    }

    /**
     * 月牙 adj1：凹陷深度（默认 50000）。
     */
    void moon() {
      // 首段是左半椭圆，接一段三次曲线回到底部形成内侧凹陷。
      final double depth = w / 2.0 * adj1(0.5); // 默认 50000
      final double cx = w / 2.0, cy = h / 2.0;
      final double rx = w / 2.0, ry = h / 2.0;
      move(cx, cy + ry);
      // From 90 (bottom) to 270 (top) through 180 traces the left half of the ellipse.
      arc(cx, cy, rx, ry, 90, 270);
      // 凹陷弧：控制点缩到内侧
      cubicTo(cx - depth * 1.8, cy - ry * 0.45, cx - depth * 1.8, cy + ry * 0.45, cx, cy + ry);
      close();
    }

    private double halfWidth() {
      return w / 2.0;
    }

    /**
     * 心形（六段三次曲线）。
     */
    void heart() {
      // 心形由左右对称的三次曲线拼成轮廓。
      move(w / 2.0, h);
      // The six curves mirror each other about x = w/2: the outline starts at the bottom point,
      // rises up the left lobe, dips to (w/2, 0.16h) and comes down the right lobe.
      cubicTo(w * 0.28, h * 0.78, 0, h * 0.62, 0, h * 0.36);
      cubicTo(0, h * 0.14, w * 0.18, 0, w * 0.35, 0);
      cubicTo(w * 0.44, 0, w * 0.5, h * 0.08, w / 2.0, h * 0.16);
      cubicTo(w * 0.5, h * 0.08, w * 0.56, 0, w * 0.65, 0);
      cubicTo(w * 0.82, 0, w, h * 0.14, w, h * 0.36);
      cubicTo(w, h * 0.62, w * 0.72, h * 0.78, w / 2.0, h);
      close();
    }

    /** 泪滴形（右上角尖点 + 左下圆弧）。 */
    void teardrop() {
      // 水滴形由右上角顶点和圆底弧组成。
      final double r = ss / 2;
      // The round part is a circle of diameter ss in the bottom-left corner of the box.
      final double cx = r, cy = h - r;
      final double right = w;
      final double topY = 0;
      final double startDeg = -62;
      final double endDeg = 196;
      // The arc from -62 to 196 degrees (258 degrees, 3 pieces) runs clockwise through the right,
      // bottom and left sides. The straight lines to and from the top-right corner form the point.
      move(right, topY);
      lineTo(cx + r * Math.cos(Math.toRadians(startDeg)), cy + r * Math.sin(Math.toRadians(startDeg)));
      arc(cx, cy, r, r, startDeg, endDeg);
      lineTo(right, topY);
      close();
    }

    /** 云形：多个圆的并集轮廓。 */
    void cloud() {
      unionCloud(0, 0, w, h);
    }

    /**
     * 云形轮廓：取多个圆的实际并集。
     *
     * <p>从中心逐角度做射线求交，取所有圆的最远交点作为外轮廓半径。</p>
     *
     * @param x0 框左 x
     * @param y0 框上 y
     * @param x1 框右 x
     * @param y1 框下 y
     */
    private void unionCloud(
        final double x0, final double y0, final double x1, final double y1) {
      final double fw = x1 - x0;
      final double fh = y1 - y0;
      // This local short side shadows the field, so the circle sizes follow the given frame rather
      // than the whole box.
      final double ss = Math.min(fw, fh);
      // Each row gives a circle centre as fractions of the frame's width and height, plus a radius
      // as a fraction of the frame's short side.
      final double[][] shapes = {
          {0.20, 0.52, 0.22}, {0.34, 0.30, 0.24}, {0.55, 0.24, 0.26},
          {0.74, 0.34, 0.24}, {0.85, 0.55, 0.20}, {0.70, 0.72, 0.22},
          {0.48, 0.76, 0.24}, {0.28, 0.70, 0.22}
      };
      final double cx = x0 + fw * 0.5;
      final double cy = y0 + fh * 0.5;
      // 120 rays spaced 3 degrees apart; more samples give a smoother outline with more lnTo
      // operations.
      final int samples = 120;
      final double[][] outline = new double[samples][2];
      for (int i = 0; i < samples; i++) {
        final double angle = Math.toRadians(360.0 * i / samples);
        final double ux = Math.cos(angle);
        final double uy = Math.sin(angle);
        double radius = 0;
        for (double[] item : shapes) {
          final double ox = x0 + fw * item[0];
          final double oy = y0 + fh * item[1];
          final double r = ss * item[2];
          // With m = centre − circle centre and a unit ray u, the hits solve t² + 2(m·u)t + (|m|²
          // − r²) = 0, so the roots are −bHalf ± √(bHalf² − c).
          final double mx = cx - ox;
          final double my = cy - oy;
          final double bHalf = mx * ux + my * uy;
          final double c = mx * mx + my * my - r * r;
          final double disc = bHalf * bHalf - c;
          // A non-positive discriminant means the ray misses the circle or only grazes it, so that
          // circle adds nothing on this ray.
          if (disc <= 0) {
            continue;
          }
          final double sqrt = Math.sqrt(disc);
          final double t1 = -bHalf + sqrt;
          final double t2 = -bHalf - sqrt;
          // Keeping the largest root across all circles takes the farthest exit along the ray,
          // which gives the outer boundary of the union in that direction.
          radius = Math.max(radius, t1);
          radius = Math.max(radius, t2);
        }
        if (radius <= 0) {
          // If no circle is hit, a radius of 0.30 of the short side keeps the outline point from
          // collapsing onto the centre.
          radius = ss * 0.30;
        }
        outline[i][0] = cx + ux * radius;
        outline[i][1] = cy + uy * radius;
      }
      poly(outline);
    }

    /**
     * 云形轮廓的另一种画法：沿相邻圆连线方向在每个圆上画 120° 外凸弧。
     *
     * @param x0 框左 x
     * @param y0 框上 y
     * @param x1 框右 x
     * @param y1 框下 y
     */
    private void bestCloud(final double x0, final double y0, final double x1, final double y1) {
      final double fw = x1 - x0;
      final double fh = y1 - y0;
      final double[][] shapes = {
          {0.18, 0.48, 0.16},
          {0.30, 0.24, 0.19},
          {0.50, 0.16, 0.21},
          {0.70, 0.22, 0.19},
          {0.84, 0.40, 0.16},
          {0.80, 0.62, 0.16},
          {0.62, 0.74, 0.18},
          {0.42, 0.80, 0.19},
          {0.24, 0.70, 0.17}
      };
      final double[][] s = new double[shapes.length][3];
      for (int i = 0; i < shapes.length; i++) {
        s[i][0] = x0 + fw * shapes[i][0];
        s[i][1] = y0 + fh * shapes[i][1];
        s[i][2] = Math.min(fw, fh) * shapes[i][2];
      }
      move(s[0][0], s[0][1] - s[0][2]);
      for (int i = 0; i < s.length; i++) {
        final int j = (i + 1) % s.length;
        final double cx0 = s[i][0];
        final double cy0 = s[i][1];
        final double r0 = s[i][2];
        final double cx1 = s[j][0];
        final double cy1 = s[j][1];
        final double r1 = s[j][2];
        // 以连线朝向为基线，外凸角 120°，保证整体呈云团而非多边形。
        final double baseAngle = Math.atan2(cy1 - cy0, cx1 - cx0);
        final double sweep = Math.toDegrees(baseAngle) - 60;
        arc(cx0, cy0, r0, r0, sweep, sweep + 120);
      }
      close();
    }

    /**
     * 云形标注：按 43200 网格的一串椭圆弧拼出云体，再沿指向方向画三个递增的气泡。
     */
    void cloudCallout() {
      // The tail offset is relative to the box centre and is read through adjustValue directly, so
      // only "adj1" and "adj2" count here, without the "adj" fallback.
      final double adjX = w * adjustValue("adj1", -0.20833);
      final double adjY = h * adjustValue("adj2", 0.62500);
      // The cloud table is written on a 43200 × 43200 grid, so each axis is scaled separately to
      // the box.
      final double sx = w / 43200.0;
      final double sy = h / 43200.0;
      double lx0 = 3900 * sx;
      double ly0 = 14370 * sy;
      move(lx0, ly0);
      final double[][] cloudPts = {{6753, 9190, -11429249, 7426832}, {5333, 7267, -8646143, 5396714},
        {4365, 5945, -8748475, 5983381}, {4857, 6595, -7859164, 7034504}, {5333, 7273, -4722533, 6541615},
        {6775, 9220, -2776035, 7816140}, {5785, 7867, 37501, 6842000}, {6752, 9215, 1347096, 6910353},
        {7720, 10543, 3974558, 4542661}, {4360, 5918, -16496525, 8804134}, {4345, 5945, -14809710, 9151131}};
      for (double[] c : cloudPts) {
        final double rx = c[0] * sx;
        final double ry = c[1] * sy;
        final double stDeg = c[2] / 60000.0;
        final double swDeg = c[3] / 60000.0;
        // Each row gives x and y radii in grid units, plus a start angle and a sweep in 60000ths
        // of a degree. The centre is worked back from the pen point, so every arc begins exactly
        // where the previous one ended.
        final double cxp = lx0 - rx * Math.cos(Math.toRadians(stDeg));
        final double cyp = ly0 - ry * Math.sin(Math.toRadians(stDeg));
        arc(cxp, cyp, rx, ry, stDeg, stDeg + swDeg);
        final double endT = Math.toRadians(stDeg + swDeg);
        // The arc's end point becomes the pen point for the next row.
        lx0 = cxp + rx * Math.cos(endT);
        ly0 = cyp + ry * Math.sin(endT);
      }
      close();
      final double cx = w / 2.0;
      final double cy = h / 2.0;
      final double ss = Math.min(w, h);
      final double ex = cx + adjX;
      final double ey = cy + adjY;
      // The unit direction points from the tail point back toward the centre. When both offsets
      // are 0, atan2 gives 0 and the bubbles run in the −x direction.
      final double ang = Math.atan2(adjY, adjX);
      final double dirX = -Math.cos(ang);
      final double dirY = -Math.sin(ang);
      // Radii and gaps are in 21600ths of the short side. Example ss = 216: the radii are 6, 12
      // and 18 and the gap is 4, so the bubble centres sit 0, 22 and 56 units from the tail point.
      final double d1 = ss * 1800 / 21600;
      final double d2 = ss * 1200 / 21600;
      final double d3 = ss * 600 / 21600;
      final double dx = ss * 400 / 21600;
      // The smallest bubble sits on the tail point, and each larger one is spaced by both radii
      // plus the gap, so neighbouring bubbles never touch.
      bubble(ex, ey, d3);
      double len = d3 + d2 + dx;
      bubble(ex + len * dirX, ey + len * dirY, d2);
      len = len + d2 + d1 + dx;
      bubble(ex + len * dirX, ey + len * dirY, d1);
    }

    private void bubble(final double ecx, final double ecy, final double r) {
      // Radii of half a unit or less would round to a dot and are skipped.
      if (r <= 0.5) {
        return;
      }
      oval(ecx - r, ecy - r, ecx + r, ecy + r, true);
    }

    /**
     * 太阳。
     */
    void sun() {
      // 太阳由中心圆盘和八条锥形射线组成，先画圆再画射线。
      final double core = ss * 0.2;
      // The disc radius is 0.2 of the short side, centred in the box.
      oval(w / 2.0 - core, h / 2.0 - core, w / 2.0 + core, h / 2.0 + core, true);
      final int rays = 8;
      // The rays reach half the short side, so on the short axis their tips touch the box edge.
      final double rayLen = Math.min(w, h) / 2.0;
      for (int i = 0; i < rays; i++) {
        final double a = Math.toRadians(i * 360.0 / rays);
        final double half = Math.toRadians(9);
        final double cx = w / 2.0, cy = h / 2.0;
        // Each of the eight rays is a thin wedge that leaves the disc edge 9 degrees either side
        // of its angle (45 degrees apart) and closes to a point at rayLen.
        poly(new double[][] {
            {cx + core * Math.cos(a - half), cy + core * Math.sin(a - half)},
            {cx + (core + rayLen) / 2 * Math.cos(a), cy + (core + rayLen) / 2 * Math.sin(a)},
            {cx + rayLen * Math.cos(a), cy + rayLen * Math.sin(a)},
            {cx + (core + rayLen) / 2 * Math.cos(a), cy + (core + rayLen) / 2 * Math.sin(a)},
            {cx + core * Math.cos(a + half), cy + core * Math.sin(a + half)}});
      }
    }

    /** 闪电。 */
    void lightningBolt() {
      // 闪电用固定非凸多边形表现 Z 字形转折。
      poly(new double[][] {{0.32 * w, 0}, {1.00 * w, 0}, {0.58 * w, 0.42 * h}, {0.78 * w, 0.42 * h},
          {0.18 * w, h}, {0.44 * w, 0.52 * h}, {0.24 * w, 0.52 * h}, {0.0 * w, 0.18 * h}});
    }

    /** 立方体（正面矩形 + 顶部斜面 + 侧面）。 */
    void cube() {
      // 立方体由正面矩形加两个斜面封闭，adj 决定斜面宽度。
      final double depth = Math.min(ss * adj1(0.25), Math.min(w, h) / 2);
      // The front face sits in the lower-left, shifted down and in by depth.
      poly(new double[][] {{0, depth}, {w - depth, depth}, {w - depth, h}, {0, h}});
      // The top face slants back from the front face's top edge to the top edge of the box.
      poly(new double[][] {{0, depth}, {depth, 0}, {w, 0}, {w - depth, depth}});
      // The right face connects the front face's right edge to the right edge of the box. The
      // three faces share edges but are separate subpaths.
      poly(new double[][] {{w - depth, depth}, {w, 0}, {w, h - depth}, {w - depth, h}});
    }

    /** 圆柱；adj 为椭圆端高度占比。 */
    void can() {
      // 圆柱是侧壁（含底弧）+ 顶椭圆两段路径。
      final double rh = Math.min(h * adj1(0.25) / 2, h / 2.0);
      oval(0, 0, w, rh * 2, true);
      poly(new double[][] {{0, rh}, {0, h - rh}, {0, h - rh}});
      // 侧身：矩形 + 底弧
      path.ops.clear();
      move(0, rh);
      lineTo(0, h - rh);
      // Sweeping from 180 down to 0 passes through 90, the bottom, so this is the front half of
      // the lower ellipse.
      arc(w / 2.0, h - rh, w / 2.0, rh, 180, 0);
      lineTo(w, rh);
      // Sweeping 0 to -180 passes through -90, the top, closing the wall along the back half of
      // the top ellipse; the full top ellipse follows as its own subpath.
      arc(w / 2.0, rh, w / 2.0, rh, 0, -180);
      close();
      // 再画顶面
      oval(0, 0, w, rh * 2, true);
    }

    /** 斜角。 */
    void bevel() {
      // Eight vertices cut each corner at 45 degrees by off, capped at half the short side.
      final double off = Math.min(ss * adj1(0.25), Math.min(w, h) / 2);
      poly(new double[][] {{off, 0}, {w - off, 0}, {w, off}, {w, h - off}, {w - off, h}, {off, h}, {0, h - off}, {0, off}});
    }

    /** 铭牌。 */
    void plaque() {
      // 铭牌沿用圆角矩形路线，半径比圆角矩形略大。
      final double r = Math.min(ss * adj1(0.16667) * 1.16, Math.min(w, h) / 2);
      // Example ss 300: 300 × 0.16667 × 1.16 ≈ 58, versus 50 for roundRect.
      roundRectPoly(0, 0, w, h, r, r, r, r, true);
    }

    /** 边框框。 */
    void frame() {
      // The default thickness is 0.125 of the short side, capped so the inner rectangle never
      // inverts.
      final double thick = Math.min(ss * adj1(0.125), Math.min(w, h) / 2);
      rectPoly(0, 0, w, h, true);
      // Drawn the other way round from the outer rectangle, so the inside is a hole.
      rectPoly(thick, thick, w - thick, h - thick, false);
    }

    /** 半框。 */
    void halfFrame() {
      final double thick = Math.min(ss * adj1(0.125), Math.min(w, h) / 2);
      // A top bar plus two legs, as one closed outline: inner corners at (thick, thick) and (w -
      // thick, thick), legs open at the bottom.
      poly(new double[][] {{0, 0}, {w, 0}, {w, h}, {w - thick, h}, {w - thick, thick}, {thick, thick}, {thick, h}, {0, h}});
    }

    /** 四角标签。 */
    void cornerTabs() {
      // Four separate squares of side len, one in each corner, each wound clockwise.
      final double len = Math.min(ss * adj1(0.16667), Math.min(w, h) / 2);
      rectPoly(0, 0, len, len, true);
      rectPoly(w - len, 0, w, len, true);
      rectPoly(w - len, h - len, w, h, true);
      rectPoly(0, h - len, len, h, true);
    }

    /** 折角。 */
    void foldedCorner() {
      // off may reach the full short side here, not half of it, since only one corner is cut.
      final double off = Math.min(ss * adj1(0.16667), Math.min(w, h));
      poly(new double[][] {{0, 0}, {w - off, 0}, {w, off}, {w, h}, {0, h}});
      // The triangle fills the cut corner to show the fold, sharing the diagonal edge with the
      // body.
      poly(new double[][] {{w - off, 0}, {w - off, off}, {w, off}});
    }

    /** 单剪角矩形。 */
    void snip1Rect() {
      // Only the top-right corner is cut, so the cap is the full short side.
      final double s = Math.min(ss * adj1(0.16667), Math.min(w, h));
      poly(new double[][] {{0, 0}, {w - s, 0}, {w, s}, {w, h}, {0, h}});
    }

    /**
     * 剪同侧角矩形。
     */
    void snip2SameRect() {
      // Both top corners are cut, so the cap is half the short side and the top edge keeps a
      // length of at least w - ss.
      final double s = Math.min(ss * adj1(0.16667), Math.min(w, h) / 2);
      poly(new double[][] {{s, 0}, {w - s, 0}, {w, s}, {w, h}, {0, h}, {0, s}});
    }

    /**
     * 剪对角矩形。
     */
    void snip2DiagRect() {
      final double s = Math.min(ss * adj1(0.16667), Math.min(w, h) / 2);
      // Cuts the top-right and bottom-left corners.
      poly(new double[][] {{0, 0}, {w - s, 0}, {w, s}, {w, h}, {s, h}, {0, h - s}});
    }

    /**
     * 圆剪矩形。
     */
    void snipRoundRect() {
      final double r = Math.min(ss * adj1(0.16667), Math.min(w, h) / 2);
      final double s = Math.min(ss * adj2(0.16667), Math.min(w, h) / 2);
      // The top-left corner is rounded by adj1 and the top-right corner snipped by adj2.
      move(r, 0);
      lineTo(w - s, 0);
      lineTo(w, s);
      lineTo(w, h);
      lineTo(0, h);
      lineTo(0, r);
      // A quarter-circle approximation from (0, r) to (r, 0) using the 0.5523 arm.
      cubicTo(0, r * (1 - 0.5523), r * (1 - 0.5523), 0, r, 0);
      close();
    }

    /** 单圆角矩形。 */
    void round1Rect() {
      final double r = Math.min(ss * adj1(0.16667), Math.min(w, h) / 2);
      // Only the top-right radius is non-zero.
      roundRectPoly(0, 0, w, h, 0, r, 0, 0, true);
    }

    /** 同侧圆角矩形。 */
    void round2SameRect() {
      final double r = Math.min(ss * adj1(0.16667), Math.min(w, h) / 2);
      // Top-left and top-right are rounded, and the bottom corners stay square.
      roundRectPoly(0, 0, w, h, r, r, 0, 0, true);
    }

    /** 对角圆角矩形。 */
    void round2DiagRect() {
      final double r = Math.min(ss * adj1(0.16667), Math.min(w, h) / 2);
      // Top-left and bottom-right are rounded.
      roundRectPoly(0, 0, w, h, r, 0, r, 0, true);
    }

    /** 大括号 left=true 为左大括号。 */
    void brace(final boolean left) {
      // The line width is 0.1 of the short side, but never below 1.
      final double stroke = Math.max(1, ss * 0.1);
      // side is where the middle tip points and open is where the two ends point; a left brace has
      // its tip at x 0 and its ends at x w.
      final double side = left ? 0 : w;
      final double open = left ? w : 0;
      final double mid = w * 0.55;
      // 沿四段三次曲线采样出中心线，再按线宽展开为粗线轮廓，保持括号空心。
      final List<double[]> centerline = new ArrayList<>();
      // Four cubic control quads: top arm down to 0.30h, into the middle tip at 0.50h, back out,
      // and down to the bottom arm. Consecutive curves share an end point.
      final double[][][] curves = {
          {{open, 0}, {mid, 0}, {mid, h * 0.12}, {mid, h * 0.30}},
          {{mid, h * 0.30}, {mid, h * 0.42}, {w * 0.30, h * 0.50}, {side, h * 0.50}},
          {{side, h * 0.50}, {w * 0.30, h * 0.50}, {mid, h * 0.58}, {mid, h * 0.70}},
          {{mid, h * 0.70}, {mid, h * 0.88}, {mid, h}, {open, h}}
      };
      for (double[][] curve : curves) {
        // Sampling t at 0, 1/12 … 1 gives 13 points per curve, so 52 in all; the repeated joint
        // points make each joint's offset come from its outer neighbours.
        for (int i = 0; i <= 12; i++) {
          final double t = i / 12.0;
          final double mt = 1 - t;
          final double x = mt * mt * mt * curve[0][0]
              + 3 * mt * mt * t * curve[1][0]
              + 3 * mt * t * t * curve[2][0]
              + t * t * t * curve[3][0];
          final double y = mt * mt * mt * curve[0][1]
              + 3 * mt * mt * t * curve[1][1]
              + 3 * mt * t * t * curve[2][1]
              + t * t * t * curve[3][1];
          centerline.add(new double[]{x, y});
        }
      }
      // Widening the centre line into a ribbon keeps the brace hollow. The offset uses no mitre,
      // so the band is slightly thinner where it bends sharply.
      thickStroke(centerline, stroke);
    }

    /** 中括号 left=true 为左括号。 */
    void bracket(final boolean left) {
      // A fixed stroke of 0.08 of the short side, at least 1, ignoring adjust values.
      final double stroke = Math.max(1, ss * 0.08);
      if (left) {
        // A left bracket is a C shape opening to the right, traced as one closed outline with
        // stroke-thick bars.
        poly(new double[][] {{0, 0}, {w, 0}, {w, stroke}, {stroke, stroke},
            {stroke, h - stroke}, {w, h - stroke}, {w, h}, {0, h}});
      } else {
        poly(new double[][] {{0, 0}, {w, 0}, {w, h}, {0, h}, {0, h - stroke},
            {w - stroke, h - stroke}, {w - stroke, stroke}, {0, stroke}});
      }
    }

    /** 对角条纹。 */
    void diagStripe() {
      // The top edge starts at off, and the bottom edge ends at w - off, making a slanted band
      // from the bottom-left corner.
      final double off = Math.min(ss * adj1(0.5), Math.min(w, h));
      poly(new double[][] {{0, h}, {off, 0}, {w, 0}, {w - off, h}});
    }

    /** 加号。 */
    void plus() {
      // s is the arm thickness, capped at the short side. The cross is centred by (w - s)/2 and (h
      // - s)/2, with 12 vertices.
      final double s = Math.min(ss * adj1(0.25), Math.min(w, h));
      final double x0 = (w - s) / 2, y0 = (h - s) / 2;
      poly(new double[][] {{x0, 0}, {x0 + s, 0}, {x0 + s, y0}, {w, y0}, {w, y0 + s}, {x0 + s, y0 + s},
          {x0 + s, h}, {x0, h}, {x0, y0 + s}, {0, y0 + s}, {0, y0}, {x0, y0}});
    }

    /** 数学加号。 */
    void mathPlus() {
      // Same cross as plus, with a different default thickness.
      final double s = Math.min(ss * adj1(0.23580), Math.min(w, h));
      final double x0 = (w - s) / 2, y0 = (h - s) / 2;
      poly(new double[][] {{x0, 0}, {x0 + s, 0}, {x0 + s, y0}, {w, y0}, {w, y0 + s}, {x0 + s, y0 + s},
          {x0 + s, h}, {x0, h}, {x0, y0 + s}, {0, y0 + s}, {0, y0}, {x0, y0}});
    }

    /** 数学减号。 */
    void mathMinus() {
      // A centred horizontal bar whose thickness is capped at h.
      final double s = Math.min(ss * adj1(0.23958), h);
      final double y0 = (h - s) / 2;
      poly(new double[][] {{0, y0}, {w, y0}, {w, y0 + s}, {0, y0 + s}});
    }

    /** 数学乘号。 */
    void mathMultiply() {
      // Arm thickness is capped at a third of the short side, so the two bands keep a visible gap
      // at their ends.
      final double s = Math.min(ss * adj1(0.20), ss / 3);
      // One band from the top-left corner to the bottom-right; the next line mirrors it across the
      // vertical axis. They overlap in the middle as separate subpaths.
      poly(new double[][] {{0, 0}, {s, 0}, {w, h - s}, {w, h}, {w - s, h}, {0, s}});
      poly(new double[][] {{w, 0}, {w, s}, {s, h}, {0, h}, {0, h - s}, {w - s, 0}});
    }

    /** 数学除号。 */
    void mathDivide() {
      // Since 0.1·ss is always less than ss/6, the dot radius is 0.1 of the short side with a
      // floor of 2. Example ss 300: r 30 and a bar 36 thick.
      final double r = Math.max(2, Math.min(ss * 0.1, Math.min(w, h) / 6.0));
      final double barH = Math.min(ss * 0.12, Math.min(w, h) / 5.0);
      final double midY = h / 2.0;
      oval(w / 2.0 - r, h * 0.2 - r, w / 2.0 + r, h * 0.2 + r, true);
      oval(w / 2.0 - r, h * 0.8 - r, w / 2.0 + r, h * 0.8 + r, true);
      poly(new double[][] {{0, midY - barH / 2}, {w, midY - barH / 2}, {w, midY + barH / 2}, {0, midY + barH / 2}});
    }

    /** 数学等号。 */
    void mathEqual() {
      // The bar thickness and the half-gap both come from the same adj1. Example w = h = 300: bar
      // 54 and half-gap 40.5, so the bars span y 55.5–109.5 and 190.5–244.5.
      final double barH = Math.min(ss * adj1(0.18), h / 3.0);
      final double gap = Math.min(ss * adj1(0.18) * 0.75, h / 4.0);
      final double midY = h / 2.0;
      poly(new double[][] {{0, midY - gap - barH}, {w, midY - gap - barH}, {w, midY - gap}, {0, midY - gap}});
      poly(new double[][] {{0, midY + gap}, {w, midY + gap}, {w, midY + gap + barH}, {0, midY + gap + barH}});
    }

    /** 数学不等号；按等号追加斜杠实现。 */
    void mathNotEqual() {
      mathEqual();
      // The slash is a parallelogram from x 0.62w at the top to 0.38w at the bottom, with width
      // capped at w/6.
      final double slash = Math.min(ss * 0.08, w / 6.0);
      poly(new double[][] {{w * 0.62 - slash, 0}, {w * 0.62, 0}, {w * 0.38, h}, {w * 0.38 - slash, h}});
    }

    /** 漏斗。 */
    void funnel() {
      // 上沿为半椭圆，经两侧斜线收到底部小弧形颈口，再挖出内侧椭圆开口。
      final double outerRx = w / 2.0;
      // The rim ellipse sits at the top of the box with a vertical radius of 0.27h.
      final double outerRy = h * 0.27;
      final double cx = w / 2.0;
      final double cy = outerRy;
      final double halfNeck = Math.max(Math.min(ss * adj1(0.25) * 0.5, outerRx), 0.0);
      // The neck ellipse is at most 0.055h tall. Example w = h = 400: halfNeck 50, neckY 22,
      // innerRy 27.
      final double neckY = Math.min(halfNeck, h * 0.055);
      final double innerRy = outerRy * (0.1 + 0.3 * adj2(0.5));
      move(cx - outerRx, cy);
      // From 180 to 360 through 270 traces the top half of the rim and ends at its right point.
      arc(cx, cy, outerRx, outerRy, 180, 360);
      lineTo(cx + halfNeck, h - neckY);
      // From 0 to 180 through 90 rounds the bottom of the neck from right to left.
      arc(cx, h - neckY, halfNeck, neckY, 0, 180);
      lineTo(cx - halfNeck, h - neckY);
      lineTo(cx - outerRx, cy);
      close();
      // The inner opening is inset by innerRy on both axes and wound the other way. With the
      // example numbers it spans x 27–373 and y 27–189.
      oval(cx - (outerRx - innerRy), cy - (outerRy - innerRy),
          cx + (outerRx - innerRy), cy + (outerRy - innerRy), false);
    }

    /** 齿轮 teeth 齿数。 */
    void gear(final int teeth) {
      // 齿轮由两种半径交替生成顶点；齿根半径由 adj1 控制。
      final double cx = w / 2.0, cy = h / 2.0;
      // The base circle uses half the short side on both axes, so the gear stays circular in a
      // non-square box.
      final double ox = Math.min(w, h) / 2.0;
      final double factor = adj1(0.2);
      final double base = 0.55;
      // Tooth-edge vertices use radius ox·(adj1 + 0.55); with the default 0.2 and ox 200 that is
      // 150.
      final double toothRatio = ox * factor + ox * base;
      final double rxOut = toothRatio;
      final double ryOut = toothRatio;
      // Four vertices per tooth.
      final double[][] v = new double[teeth * 2 * 2][2];
      for (int i = 0; i < teeth; i++) {
        final double centerA = i * 360.0 / teeth;
        final double step = 360.0 / teeth;
        // Within each tooth step the vertices sit at 12%, 28%, 72% and 88%. The outer two use
        // toothRatio and the middle two use ox.
        final double a0 = Math.toRadians(centerA + step * 0.12);
        final double a1 = Math.toRadians(centerA + step * 0.28);
        final double a2 = Math.toRadians(centerA + step * 0.72);
        final double a3 = Math.toRadians(centerA + step * 0.88);
        v[i * 4][0] = cx + rxOut * Math.cos(a0);
        v[i * 4][1] = cy + ryOut * Math.sin(a0);
        v[i * 4 + 1][0] = cx + ox * Math.cos(a1);
        v[i * 4 + 1][1] = cy + ox * Math.sin(a1);
        v[i * 4 + 2][0] = cx + ox * Math.cos(a2);
        v[i * 4 + 2][1] = cy + ox * Math.sin(a2);
        v[i * 4 + 3][0] = cx + rxOut * Math.cos(a3);
        v[i * 4 + 3][1] = cy + ryOut * Math.sin(a3);
      }
      poly(v);
    }

    /** 丝带 twoSided=true 为双面丝带。 */
    void ribbon(final boolean twoSided) {
      // 丝带是中央主体矩形 + 两侧压痕三角形。
      final double head = Math.min(ss * 0.25, h / 3.0);
      // The band spans 0.35h to 0.65h across the full width.
      final double y0 = h * 0.35, y1 = h * 0.65;
      // Example w 600, h 300: head 75, cut 67.5, y0 105, y1 195.
      final double cut = Math.min(head * 0.9, w / 6.0);
      poly(new double[][] {{0, y0}, {w, y0}, {w, y1}, {0, y1}});
      // The notch triangles are separate subpaths on top of the band, with points reaching in by
      // cut at mid-height.
      poly(new double[][] {{0, y0}, {cut, (y0 + y1) / 2}, {0, y1}});
      poly(new double[][] {{w, y0}, {w - cut, (y0 + y1) / 2}, {w, y1}});
    }

    /** 流程图。 */
    void flowChart(final String name) {
      // 未列出的流程图名称按矩形处理。
      switch (name) {
        case "flowchartprocess":
          rect();
          break;
        case "flowchartdecision":
          diamond();
          break;
        // A rectangle with two thin vertical strips between 0.6·inset and inset on each side.
        case "flowchartpredefinedprocess": {
          final double inset = Math.min(ss * 0.125, w / 4.0);
          rect();
          poly(new double[][] {{inset, 0}, {inset, h}, {inset * 0.6, h}, {inset * 0.6, 0}});
          poly(new double[][] {{w - inset, 0}, {w - inset, h}, {w - inset * 0.6, h},
              {w - inset * 0.6, 0}});
          break;
        }
        // A left strip plus a top strip, both 0.4·inset thick, marking inner rules.
        case "flowchartinternalstorage": {
          final double inset = Math.min(ss * 0.125, w / 4.0);
          rect();
          poly(new double[][] {{inset, inset}, {inset, h}, {inset * 0.6, h}, {inset * 0.6, inset}});
          poly(new double[][] {{inset, inset}, {w, inset}, {w, inset * 0.6}, {inset, inset * 0.6}});
          break;
        }
        case "flowchartmanualinput": {
          // This works out to min(ss/6, 0.3h): the left end of the top edge drops by cut, giving a
          // slanted top.
          final double cut = h * Math.min(ss * 0.16667 / h, 0.3);
          poly(new double[][] {{0, cut}, {w, 0}, {w, h}, {0, h}});
          break;
        }
        case "flowchartmanualoperation": {
          // The top is inset by top on each side and the bottom spans the full width.
          final double top = Math.min(ss * 0.16667, w / 2);
          poly(new double[][] {{top, 0}, {w - top, 0}, {w, h}, {0, h}});
          break;
        }
        case "flowchartterminator": {
          // A radius of h/2 turns the short ends into half-round caps.
          final double r = Math.min(ss * 0.25, h / 2);
          roundRectPoly(0, 0, w, h, r, r, r, r, true);
          break;
        }
        case "flowchartdocument": {
          final double baseY = h * 0.78;
          move(0, 0);
          lineTo(w, 0);
          lineTo(w, baseY);
          // The bottom edge is one cubic from (w, 0.78h) back to (0, 0.78h); its controls pull it
          // down near the right and up near the left, making a wave.
          cubicTo(w * 0.70, h, w * 0.30, h * 0.62, 0, baseY);
          close();
          break;
        }
        case "flowchartdata":
          // Reuses parallelogram, so this flowchart shape does react to adj1.
          parallelogram();
          break;
        case "flowchartmultidocument": {
          // Since 0.08·ss is under ss/4, off is 0.08 of the short side. Example w = h = 300: three
          // 228 × 228 sheets at offsets 48, 24 and 0, drawn back to front.
          final double off = Math.min(ss * 0.08, Math.min(w, h) / 4);
          for (int i = 2; i >= 0; i--) {
            poly(new double[][] {
                {i * off, i * off + h - off * 3},
                {i * off + w - off * 3, i * off + h - off * 3},
                {i * off + w - off * 3, i * off},
                {i * off, i * off}
            });
          }
          break;
        }
        case "flowchartdelay": {
          final double r = Math.min(ss * 0.35, w / 2);
          move(0, 0);
          lineTo(w - r, 0);
          // From -90 (top) to 90 (bottom) through 0 rounds the right end.
          arc(w - r, h / 2.0, r, h / 2.0, -90, 90);
          lineTo(0, h);
          close();
          break;
        }
        case "flowchartdisplay": {
          final double inset = Math.min(ss * 0.16667, w / 3);
          move(inset, 0);
          lineTo(w - inset, 0);
          arc(w - inset, h / 2.0, inset, h / 2.0, -90, 90);
          lineTo(inset, h);
          // From 90 to 270 rounds the left end. With the right arc this makes both ends rounded.
          arc(inset, h / 2.0, inset, h / 2.0, 90, 270);
          close();
          break;
        }
        case "flowchartmagneticdisk": {
          final double rh = h * 0.22;
          // Same build as can, with the end height fixed at 0.22h and no adjust value.
          oval(0, 0, w, rh * 2, true);
          poly(new double[][] {{0, rh}, {0, h - rh}, {0, h - rh}});
          path.ops.clear();
          move(0, rh);
          lineTo(0, h - rh);
          arc(w / 2.0, h - rh, w / 2.0, rh, 180, 0);
          lineTo(w, rh);
          arc(w / 2.0, rh, w / 2.0, rh, 0, -180);
          close();
          oval(0, 0, w, rh * 2, true);
          break;
        }
        case "flowchartmagneticdrum":
          // A pentagon pointing right from x 0.72w.
          poly(new double[][] {{0, 0}, {w * 0.72, 0}, {w, h / 2.0}, {w * 0.72, h}, {0, h}});
          // After close, arc starts a new open subpath with its own moveTo, tracing the drum's
          // right half-ellipse.
          arc(w * 0.72, h / 2.0, w * 0.28, h / 2.0, -90, 90);
          break;
        case "flowchartmagnetictape": {
          final double off = Math.min(ss * 0.16667, w / 4);
          // Both arcs use a vertical radius of h/2 - off, so the rounded ends stop off short of
          // the top and bottom edges.
          move(0, off);
          lineTo(w - off, off);
          arc(w - off, h / 2.0, off, h / 2.0 - off, -90, 90);
          lineTo(0, h - off);
          arc(0, h / 2.0, off, h / 2.0 - off, 90, 270);
          close();
          break;
        }
        case "flowchartoffpageconnector": {
          // The side edges stop at 0.7h and meet at a point at bottom centre.
          final double bend = h * 0.7;
          poly(new double[][] {{0, 0}, {w, 0}, {w, bend}, {w / 2.0, h}, {0, bend}});
          break;
        }
        case "flowchartpunchedcard": {
          final double cut = Math.min(ss * 0.16667, w / 4);
          // Cuts the bottom-right corner.
          poly(new double[][] {{0, 0}, {w, 0}, {w, h - cut}, {w - cut, h}, {0, h}});
          break;
        }
        case "flowchartpunchedtape": {
          final double wave = Math.min(ss * 0.16667, h / 4);
          // The top and bottom edges both slope down toward the right by wave.
          poly(new double[][] {{0, wave}, {w, 0}, {w, h}, {0, h - wave}});
          break;
        }
        case "flowchartsummingjunction": {
          final double cx = w / 2.0, cy = h / 2.0;
          poly(new double[][] {{cx, 0}, {w, cy}, {cx, h}, {0, cy}});
          // The second diamond spans 0.2 to 1.8 of the half sizes, which is the outer diamond
          // scaled by 0.8 about the centre.
          poly(new double[][] {{cx, cy * 0.2}, {cx * 1.8, cy}, {cx, cy * 1.8}, {cx * 0.2, cy}});
          break;
        }
        case "flowchartsort": {
          final double cx = w / 2.0, cy = h / 2.0;
          poly(new double[][] {{cx, 0}, {w, cy}, {cx, h}, {0, cy}});
          lineTo(cx, h * 0.5);
          close();
          break;
        }
        case "flowchartmerge":
          // The top edge dips to a notch at (w/2, 0.55h).
          poly(new double[][] {{0, 0}, {w / 2.0, h * 0.55}, {w, 0}, {w, h}, {0, h}});
          break;
        case "flowchartor":
          oval(0, 0, w, h, true);
          break;
        case "flowchartcollate":
          // The vertex order makes the edges cross, giving two triangles meeting at the centre.
          poly(new double[][] {{0, 0}, {w, h}, {0, h}, {w, 0}});
          break;
        case "flowchartconnector": {
          // A circle of diameter equal to the short side, centred.
          final double r = Math.min(w, h) / 2.0;
          oval(w / 2.0 - r, h / 2.0 - r, w / 2.0 + r, h / 2.0 + r, true);
          break;
        }
        case "flowchartonlinestorage": {
          // Same outline as flowchartdisplay.
          final double inset = Math.min(ss * 0.16667, w / 3);
          move(inset, 0);
          lineTo(w - inset, 0);
          arc(w - inset, h / 2.0, inset, h / 2.0, -90, 90);
          lineTo(inset, h);
          arc(inset, h / 2.0, inset, h / 2.0, 90, 270);
          close();
          break;
        }
        case "flowchartofflinestorage": {
          final double inset = Math.min(ss * 0.16667, w / 3);
          // A hexagon with pointed left and right ends.
          poly(new double[][] {{inset, 0}, {w - inset, 0}, {w, h / 2.0}, {w - inset, h},
              {inset, h}, {0, h / 2.0}});
          break;
        }
        default:
          rect();
          break;
      }
    }

    /** 矩形标注；rounded=true 为圆角矩形变体。 */
    void wedgeRectCallout(final boolean rounded) {
      // 标注框 + 指向下方的三角尾巴，尾尖位置固定。
      final double pX = w * adj2(0.5) * 0.0 + w * 0.20;
      // Since min(pY, h) is used below, the tail tip lands on the bottom edge at (0.20w, h).
      final double pY = h * 1.25;
      if (rounded) {
        final double r = Math.min(ss * 0.16667, Math.min(w, h) / 2);
        // The body takes the top-left 0.85w × 0.80h of the box, leaving room for the tail below
        // it.
        roundRectPoly(0, 0, w * 0.85, h * 0.80, r, r, r, r, true);
      } else {
        rectPoly(0, 0, w * 0.85, h * 0.80, true);
      }
      // The tail base runs from x 0.25w to 0.42w along the body's bottom edge, as its own triangle
      // subpath.
      move(w * 0.25, h * 0.80);
      lineTo(pX, Math.min(pY, h));
      lineTo(w * 0.42, h * 0.80);
      close();
    }

    /** 椭圆标注。 */
    void wedgeEllipseCallout() {
      // The ellipse fills the top-left 0.85w × 0.80h.
      oval(0, 0, w * 0.85, h * 0.80, true);
      // The tail starts inside the ellipse at 0.62h and 0.66h, so its base is hidden by the
      // overlap, and its tip sits at (0.20w, h).
      move(w * 0.25, h * 0.62);
      lineTo(w * 0.20, h);
      lineTo(w * 0.45, h * 0.66);
      close();
    }
  }
}
