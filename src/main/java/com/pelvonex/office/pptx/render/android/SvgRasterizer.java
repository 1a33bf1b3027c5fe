/*
 * Rasterizes SVG bytes into an ARGB bitmap: the XML is parsed with DOM, the bitmap is sized from
 * the viewBox, and the element tree is walked recursively. render sets up a canvas that is scaled
 * and translated so SVG user units map to pixels, then builds a Painter that indexes gradient
 * elements by id before any drawing. walk passes down a copied Style and an affine transform held
 * as six floats, composing each element's own values onto its parent's. Each shape becomes an
 * Android Path, through PathData for path strings and arcTo for elliptical arcs, and is
 * transformed and then filled and stroked. Colours come from colorOf, and linear gradient shaders
 * come from shaderFor.
 */
package com.pelvonex.office.pptx.render.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 将 SVG 栅格化为 {@link Bitmap}。
 *
 * <p>轻量方案，不引入外部库：用 {@link PathData} 解析
 * {@code <path d>} 命令，用 {@link Path} 在 Canvas 上绘制，内置颜色/变换/渐变。
 */
public final class SvgRasterizer {

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private SvgRasterizer() {
    }

    /**
     * @param svgBytes {@code .svg} 字节
     * @param targetPx 输出位图最大边像素（按 viewBox 比例缩放）
     * @return 位图；解析/绘制失败返回 null
     */
    public static Bitmap render(byte[] svgBytes, int targetPx) {
        // Null or empty input returns null before any parser is created.
        if (svgBytes == null || svgBytes.length == 0) {
            return null;
        }
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getNodeName returns the prefixed name, such as
            // "svg:path", which is why every name check goes through local().
            f.setNamespaceAware(false);
            try {
                // Asks the parser to reject documents that carry a DOCTYPE; a parser that does not
                // know this feature throws, the exception is ignored, and parsing goes ahead with
                // its defaults.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignore) {
            }
            DocumentBuilder b = f.newDocumentBuilder();
            root = b.parse(new ByteArrayInputStream(svgBytes)).getDocumentElement();
        } catch (Throwable t) {
            return null;
        }
        // After the prefix is stripped, the document element must be named svg; anything else is
        // not drawn.
        if (root == null || !"svg".equals(local(root.getNodeName()))) {
            return null;
        }
        // The size comes from the viewBox, or from width and height when no usable viewBox exists;
        // with neither there is nothing to size the bitmap from.
        float[] vb = parseViewBox(root);
        if (vb == null || vb[2] <= 0 || vb[3] <= 0) {
            return null;
        }
        float w = vb[2], h = vb[3];
        // The longer side maps to targetPx and the shorter side keeps the ratio. Example: a
        // viewBox of 0 0 200 100 with targetPx 64 gives scale 0.32 and a 64x32 bitmap.
        float scale = (float) targetPx / Math.max(w, h);
        // Math.max(1, ...) keeps a very thin box, or a targetPx of zero, from asking for a bitmap
        // with a zero side.
        int bw = Math.max(1, Math.round(w * scale));
        int bh = Math.max(1, Math.round(h * scale));
        Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Scale is applied before translate, so the translation is in user units: the viewBox
        // corner (minX, minY) lands on pixel (0, 0), and user coordinates are then multiplied by
        // scale.
        canvas.scale(scale, scale);
        canvas.translate(-vb[0], -vb[1]);
        canvas.drawColor(Color.TRANSPARENT);
        // The Painter indexes every gradient in the document before walking starts, so a shape can
        // refer to a gradient that appears later in the file.
        Painter p = new Painter(canvas, root);
        // The root's own style and transform seed the inheritance, and then only its children are
        // walked, so the root is never passed to walk and its values are not applied twice.
        Style rootStyle = mergeStyle(new Style(), root);
        float[] rootT = mul(new float[]{1, 0, 0, 1, 0, 0}, parseTransform(root.getAttribute("transform")));
        for (Element child : children(root)) {
            walk(child, p, rootT, rootStyle);
        }
        return bmp;
    }

    // ---- 绘制入口 ----

    private static final class Painter {
        /**
         * The target canvas, shared by every draw call in one render.
         */
        final Canvas canvas;
        /**
         * Maps an id to its gradient element; if two gradients share an id, the later one in
         * document order wins, because put overwrites.
         */
        final Map<String, Element> gradById = new HashMap<>();

        Painter(Canvas canvas, Element root) {
            this.canvas = canvas;
            collectGradients(root);
        }

        /**
         * A pre-order walk over the whole tree that also looks inside defs, which walk skips when
         * drawing.
         */
        private void collectGradients(Element n) {
            // DOM returns an empty string for a missing attribute, so elements without an id are
            // not indexed.
            String id = n.getAttribute("id");
            if (id != null && !id.isEmpty()) {
                String ln = local(n.getNodeName());
                if (ln.equals("linearGradient") || ln.equals("radialGradient")) {
                    gradById.put(id, n);
                }
            }
            for (Element c : children(n)) {
                collectGradients(c);
            }
        }
    }

    /**
     * Holds the presentation state one element inherits. Each element works on a copy, so a
     * child's settings never leak into siblings or into the parent.
     */
    private static final class Style {
        /**
         * Defaults to "black" through the constructor, so an undeclared fill paints black.
         */
        String fill;            // "#rrggbb" / "none" / "url(#id)"
        boolean fillDeclared;   // style 里显式设置过 fill（含 none）
        float fillOpacity = 1f;
        /**
         * Defaults to "none", so a shape is stroked only when it or an ancestor declares a stroke.
         */
        String stroke = "none";
        float strokeWidth = 1f;
        float strokeOpacity = 1f;
        /**
         * False means the non-zero winding rule; true means even-odd.
         */
        boolean evenOdd;
        float opacity = 1f;     // 元素 opacity（子元素继承）

        Style() {
            fill = "black";
        }

        /**
         * Every field must be copied here; a field left out would fall back to its default in
         * every child.
         */
        Style copy() {
            Style s = new Style();
            s.fill = fill;
            s.fillDeclared = fillDeclared;
            s.fillOpacity = fillOpacity;
            s.stroke = stroke;
            s.strokeWidth = strokeWidth;
            s.strokeOpacity = strokeOpacity;
            s.evenOdd = evenOdd;
            s.opacity = opacity;
            return s;
        }
    }

    /**
     * Builds a child's style from the parent's. The inline style attribute is parsed first, and
     * presentation attributes fill only the keys it left unset, so style="fill:red" beats
     * fill="blue".
     */
    private static Style mergeStyle(Style parent, Element el) {
        Style out = parent.copy();
        Map<String, String> props = new HashMap<>();
        String inlineStyle = el.getAttribute("style");
        if (inlineStyle != null && !inlineStyle.isEmpty()) {
            // Declarations without a colon, or with the colon first, are skipped. Only the first
            // colon splits a declaration, so the value keeps any later colons.
            for (String part : inlineStyle.split(";")) {
                int colon = part.indexOf(':');
                if (colon > 0) {
                    props.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
                }
            }
        }
        // presentation 属性（不覆盖 style 内联）
        for (String a : new String[]{"fill", "fill-rule", "fill-opacity", "opacity", "stroke", "stroke-width", "stroke-opacity"}) {
            String v = el.getAttribute(a);
            if (v != null && !v.isEmpty() && !props.containsKey(a)) {
                props.put(a, v);
            }
        }
        // A property that is not declared keeps the parent's value, which is how fill, stroke and
        // widths inherit.
        if (props.containsKey("fill")) {
            out.fill = props.get("fill");
            out.fillDeclared = true;
        }
        if (props.containsKey("fill-rule")) {
            // Any value other than exactly "evenodd", including "nonzero", switches the rule back
            // to winding.
            out.evenOdd = "evenodd".equals(props.get("fill-rule"));
        }
        if (props.containsKey("fill-opacity")) {
            // An unparseable fill-opacity keeps the inherited value, while an unparseable
            // stroke-opacity becomes 1.
            out.fillOpacity = clamp01(fnum(props.get("fill-opacity"), out.fillOpacity));
        }
        // Example: a group with opacity 0.5 around an element with opacity 0.4 gives 0.2. An
        // unparseable value counts as 1 and leaves the inherited value unchanged.
        if (props.containsKey("opacity")) {
            // The element's opacity multiplies the opacity it inherits from its group.
            out.opacity = out.opacity * clamp01(fnum(props.get("opacity"), 1f));
        }
        if (props.containsKey("stroke")) {
            out.stroke = props.get("stroke");
        }
        if (props.containsKey("stroke-width")) {
            // fnum reads the numeric prefix, so "2px" gives 2; an unparseable width keeps the
            // inherited one.
            out.strokeWidth = fnum(props.get("stroke-width"), out.strokeWidth);
        }
        if (props.containsKey("stroke-opacity")) {
            out.strokeOpacity = clamp01(fnum(props.get("stroke-opacity"), 1f));
        }
        return out;
    }

    /**
     * Skips non-drawing elements together with their whole subtree. g and a nested svg only
     * recurse, using their merged style and composed transform; every other element goes to
     * drawShape.
     */
    private static void walk(Element el, Painter p, float[] t, Style parentStyle) {
        String ln = local(el.getNodeName());
        if (ln.equals("defs") || ln.equals("linearGradient") || ln.equals("radialGradient")
                || ln.equals("style") || ln.equals("title") || ln.equals("desc")) {
            return;
        }
        Style style = mergeStyle(parentStyle, el);
        // mul(t, local) applies the element's own transform first and the accumulated parent
        // transform after it.
        float[] m = mul(t, parseTransform(el.getAttribute("transform")));
        if (ln.equals("g") || ln.equals("svg")) {
            for (Element c : children(el)) {
                walk(c, p, m, style);
            }
            return;
        }
        // Element names that buildPath does not handle come back as a null path and draw nothing.
        drawShape(el, ln, p, m, style);
    }

    /** 未使用；返回默认样式。 */
    private static Style effStyleOf(Element el, Painter p) {
        return new Style();
    }

    /**
     * The path is built in the element's own units, moved into root canvas units by the
     * accumulated transform, then filled and then stroked, so the stroke is painted over the fill.
     */
    private static void drawShape(Element el, String ln, Painter p, float[] t, Style style) {
        Path path = buildPath(el, ln);
        if (path == null) {
            return;
        }
        Matrix mat = toMatrix(t);
        if (mat != null) {
            path.transform(mat);
        }
        // The fill rule is set on the path itself, so it holds for both the fill draw and the
        // stroke draw.
        path.setFillType(style.evenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        // 填充
        int fill = colorOf(style.fill, style.fillOpacity * style.opacity, p, el, path);
        if (fill != 0) {
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
            fp.setStyle(Paint.Style.FILL);
            // shaderFor reads style.fill, so this returns a shader only when the fill is a
            // url(#id) reference to a usable linear gradient.
            Shader sh = shaderFor(style, p, el, path);
            // When the fill resolves to a linear gradient, the shader takes the place of the flat
            // colour, which then carries only the opacity.
            fp.setColor(fill);
            if (sh != null) {
                fp.setShader(sh);
            }
            p.canvas.drawPath(path, fp);
        }
        // 描边
        if (style.stroke != null && !style.stroke.equals("none") && style.strokeWidth > 0) {
            int sc = colorOf(style.stroke, style.strokeOpacity * style.opacity, p, el, path);
            if (sc != 0) {
                Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
                sp.setStyle(Paint.Style.STROKE);
                sp.setStrokeWidth(style.strokeWidth);
                sp.setColor(sc);
                // shaderFor only looks at fill, so a copy whose fill is swapped for the stroke
                // value lets url(#id) strokes reuse it; for a plain colour it returns null and the
                // paint keeps its flat colour.
                Style strokeStyle = style.copy();
                strokeStyle.fill = style.stroke;
                sp.setShader(shaderFor(strokeStyle, p, el, path));
                p.canvas.drawPath(path, sp);
            }
        }
    }

    /** 若 fill 是 url(#id) 且对应 linearGradient，构造 Shader；否则 null。 */
    private static Shader shaderFor(Style style, Painter p, Element el, Path path) {
        // Only the exact form url(#id) is matched; any other fill value has no shader.
        String f = style.fill;
        if (f == null || !f.startsWith("url(#") || !f.endsWith(")")) {
            return null;
        }
        // Strips the five leading characters and the closing parenthesis, so "url(#g1)" looks up
        // "g1".
        String id = f.substring(5, f.length() - 1);
        Element grad = p.gradById.get(id);
        if (grad == null) {
            return null;
        }
        String ln = local(grad.getNodeName());
        // Only linear gradients produce a shader; a radialGradient or an unknown id falls through
        // to null.
        if (ln.equals("linearGradient")) {
            // Only the offset in slot 0 is read later; the colours passed to the shader come from
            // stopColors.
            List<float[]> stops = new ArrayList<>(); // {offset, argb, r, g, b}
            List<Integer> stopColors = new ArrayList<>(); // float 无法精确保存 ARGB，另存原值
            for (Element st : children(grad)) {
                if (!local(st.getNodeName()).equals("stop")) continue;
                // "50%" and "0.5" both give 0.5, and a missing offset gives 0. Offsets are passed
                // on in document order as read.
                float off = st.getAttribute("offset").isEmpty() ? 0f : pctOrNum(st.getAttribute("offset"));
                String sc = st.getAttribute("stop-color");
                String so = st.getAttribute("stop-opacity");
                Map<String, String> sp = new HashMap<>();
                String inl = st.getAttribute("style");
                if (inl != null && !inl.isEmpty()) {
                    for (String part : inl.split(";")) {
                        int co = part.indexOf(':');
                        if (co > 0) sp.put(part.substring(0, co).trim(), part.substring(co + 1).trim());
                    }
                }
                // A stop-color or stop-opacity attribute takes priority over the same property in
                // the stop's inline style.
                if (sc == null || sc.isEmpty()) sc = sp.get("stop-color");
                if (so == null || so.isEmpty()) so = sp.get("stop-opacity");
                // A missing or unknown stop colour is black.
                long rgb = Math.max(0L, parseColor(sc, 1f));
                float sop = clamp01(fnum(so, 1f));
                // Example: stop-opacity 0.5 rounds to 128, so #ff0000 becomes 0x80FF0000. Shifting
                // 255 into the top byte sets the sign bit, as an ARGB int expects.
                int argb = (Math.round(sop * 255f) << 24) | (int) (rgb & 0xFFFFFF);
                stops.add(new float[]{off, argb, Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f});
                stopColors.add(argb);
            }
            // LinearGradient needs at least two colours, so a gradient with zero or one stop gives
            // no shader.
            if (stops.size() < 2) {
                return null;
            }
            // The default vector is a horizontal line from left to right across the box.
            // Percentages are fractions: "100%" is 1.
            float x1 = pctOrNum(attr(grad, "x1"));
            float y1 = pctOrNum(attr(grad, "y1"));
            float x2 = attr(grad, "x2") == null ? 1f : pctOrNum(attr(grad, "x2"));
            float y2 = pctOrNum(attr(grad, "y2"));
            // Without userSpaceOnUse the coordinates are fractions of the shape's bounds. Example:
            // bounds with left 10 and width 40, x1 0 and x2 1, give a vector from x 10 to x 50.
            boolean userSpace = "userSpaceOnUse".equals(attr(grad, "gradientUnits"));
            RectF b = new RectF();
            // The path has already been transformed in drawShape, so these bounds are in root
            // canvas units, and userSpaceOnUse coordinates are likewise used in that space without
            // the element's transform.
            path.computeBounds(b, true);
            if (!userSpace) {
                x1 = b.left + x1 * b.width(); y1 = b.top + y1 * b.height();
                x2 = b.left + x2 * b.width(); y2 = b.top + y2 * b.height();
            }
            int[] colors = new int[stops.size()];
            float[] pos = new float[stops.size()];
            for (int i = 0; i < colors.length; i++) { colors[i] = stopColors.get(i); pos[i] = stops.get(i)[0]; }
            // CLAMP extends the end colours past the two ends of the vector.
            return new LinearGradient(x1, y1, x2, y2, colors, pos, Shader.TileMode.CLAMP);
        }
        return null;
    }

    /**
     * Returns a path in the element's own coordinates, or null for an unhandled name or for
     * degenerate geometry, in which case nothing is drawn.
     */
    private static Path buildPath(Element el, String ln) {
        switch (ln) {
            case "path": {
                String d = attr(el, "d");
                // A blank d gives no path, and a d that fails to parse gives null as well.
                if (d == null || d.trim().isEmpty()) {
                    return null;
                }
                Path out = new Path();
                return PathData.parse(d, out) ? out : null;
            }
            case "rect": {
                // Missing attributes default to 0, and unit suffixes are dropped, so x="10px"
                // reads as 10.
                float x = fnum(attr(el, "x"), 0), y = fnum(attr(el, "y"), 0);
                float w = fnum(attr(el, "width"), 0), h = fnum(attr(el, "height"), 0);
                if (w <= 0 || h <= 0) return null;
                float rx = fnum(attr(el, "rx"), 0), ry = fnum(attr(el, "ry"), 0);
                // When only one corner radius is given it is used for both, so rx="5" alone gives
                // 5 by 5 corners.
                if (rx <= 0 && ry > 0) rx = ry;
                if (ry <= 0 && rx > 0) ry = rx;
                Path p = new Path();
                if (rx > 0 && ry > 0) {
                    // Radii are capped at half the side: a 20x10 rect with rx 8 gets radii of 8
                    // and 5.
                    p.addRoundRect(new RectF(x, y, x + w, y + h), Math.min(rx, w / 2f), Math.min(ry, h / 2f), Path.Direction.CW);
                } else {
                    p.addRect(x, y, x + w, y + h, Path.Direction.CW);
                }
                return p;
            }
            case "circle": {
                float cx = fnum(attr(el, "cx"), 0), cy = fnum(attr(el, "cy"), 0), r = fnum(attr(el, "r"), 0);
                // A zero or negative radius draws nothing; an ellipse needs both radii positive.
                if (r <= 0) return null;
                Path p = new Path();
                p.addCircle(cx, cy, r, Path.Direction.CW);
                return p;
            }
            case "ellipse": {
                float cx = fnum(attr(el, "cx"), 0), cy = fnum(attr(el, "cy"), 0);
                float rx = fnum(attr(el, "rx"), 0), ry = fnum(attr(el, "ry"), 0);
                if (rx <= 0 || ry <= 0) return null;
                Path p = new Path();
                p.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                return p;
            }
            case "line": {
                // A line is always returned, even with zero length; its fill covers no area, so
                // only a stroke shows.
                Path p = new Path();
                p.moveTo(fnum(attr(el, "x1"), 0), fnum(attr(el, "y1"), 0));
                p.lineTo(fnum(attr(el, "x2"), 0), fnum(attr(el, "y2"), 0));
                return p;
            }
            case "polyline":
            case "polygon": {
                String pts = attr(el, "points");
                if (pts == null) return null;
                // Splits on runs of whitespace and commas, so "0,0 10,0 10,10" gives six tokens.
                // At least two points are required, a trailing odd coordinate is ignored, and
                // unparseable tokens read as 0.
                String[] tok = pts.trim().split("[\\s,]+");
                if (tok.length < 4) return null;
                Path p = new Path();
                for (int i = 0; i + 1 < tok.length; i += 2) {
                    float x = fnum(tok[i], 0), y = fnum(tok[i + 1], 0);
                    if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                // A polygon closes back to its first point, while a polyline stays open.
                if (ln.equals("polygon")) p.close();
                return p;
            }
            default:
                return null;
        }
    }

    // ---- 颜色 ----

    private static int colorOf(String value, float opacity, Painter p, Element el, Path path) {
        if (value == null) return 0;
        String v = value.trim();
        if (v.isEmpty() || v.equals("none") || v.equals("transparent")) return 0;
        int alpha = Math.round(clamp01(opacity) * 255f);
        // For a url(#id) value the colour is white carrying the alpha when a shader resolves. When
        // none resolves, for example with an unknown id, a radial gradient or fewer than two
        // stops, the result is opaque black.
        if (v.startsWith("url(#")) {
            Style s = new Style();
            s.fill = v;
            return shaderFor(s, p, el, path) != null ? (alpha << 24) | 0xFFFFFF : Color.BLACK;
        }
        long c = parseColor(v, 1f);
        if (c < 0L) return 0;
        // Example: "#ff0000" at opacity 1 gives 0xFFFF0000.
        return (alpha << 24) | (int) (c & 0xFFFFFF);
    }

    /** 解析 "#rgb"/"#rrggbb"/"#rrggbbaa"/"rgb()" / 命名色；返回 0xRRGGBB（无 alpha），未识别返回 -1。 */
    private static long parseColor(String v, float opacity) {
        if (v == null) return -1L;
        // The value is lowercased first, so "#FFF" and "Red" both match.
        String s = v.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty() || s.equals("none") || s.equals("transparent")) return -1L;
        if (s.startsWith("#")) {
            String hex = s.substring(1);
            try {
                // Short hex form: each digit is doubled, so "#abc" gives 0xAABBCC.
                if (hex.length() == 3) {
                    int r = Integer.parseInt(hex.substring(0, 1) + hex.substring(0, 1), 16);
                    int g = Integer.parseInt(hex.substring(1, 2) + hex.substring(1, 2), 16);
                    int b = Integer.parseInt(hex.substring(2, 3) + hex.substring(2, 3), 16);
                    return (r << 16) | (g << 8) | b;
                } else if (hex.length() == 6) {
                    // Bad hex digits throw and give -1. A hex length other than 3, 6 or 8 misses
                    // the rgb test and the name table, so it also gives -1.
                    return Long.parseLong(hex, 16);
                } else if (hex.length() == 8) {
                    // The last two digits are alpha and dropped; only the first six are kept.
                    return Long.parseLong(hex.substring(0, 6), 16);
                }
            } catch (Exception e) {
                return -1L;
            }
        }
        // Matches rgb( and rgba( and reads the first three components; any fourth value is
        // ignored. Example: "rgb(255, 128, 0)" gives 0xFF8000.
        if (s.startsWith("rgb")) {
            int open = s.indexOf('('), close = s.indexOf(')');
            if (open > 0 && close > open) {
                String[] a = s.substring(open + 1, close).split("[,\\s/]+");
                if (a.length >= 3) {
                    float[] comp = new float[3];
                    for (int i = 0; i < 3; i++) {
                        String t = a[i].trim();
                        // A percentage is scaled by 2.55 and then clamped to 0..255, so "50%"
                        // gives 127.5, which the cast below truncates to 127.
                        comp[i] = t.endsWith("%") ? fnum(t.substring(0, t.length() - 1), 0f) * 2.55f : fnum(t, 0f);
                        comp[i] = Math.max(0f, Math.min(255f, comp[i]));
                    }
                    return ((int) comp[0] << 16) | ((int) comp[1] << 8) | (int) comp[2];
                }
            }
            return -1L;
        }
        // Named colours that are not in this table give -1.
        switch (s) {
            case "black": return 0x000000L;
            case "white": return 0xFFFFFFL;
            case "red": return 0xFF0000L;
            case "green": return 0x008000L;
            case "blue": return 0x0000FFL;
            case "yellow": return 0xFFFF00L;
            case "gray": case "grey": return 0x808080L;
            case "silver": return 0xC0C0C0L;
            case "orange": return 0xFFA500L;
            case "purple": return 0x800080L;
            case "navy": return 0x000080L;
            case "teal": return 0x008080L;
            case "maroon": return 0x800000L;
            case "olive": return 0x808000L;
            case "lime": return 0x00FF00L;
            case "cyan": case "aqua": return 0x00FFFFL;
            case "magenta": case "fuchsia": return 0xFF00FFL;
            default: return -1L;
        }
    }

    // ---- 变换（3x2 仿射 [a,b,c,d,e,f]，x' = a*x+c*y+e）----

    private static float[] parseTransform(String s) {
        float[] m = new float[]{1, 0, 0, 1, 0, 0};
        if (s == null || s.trim().isEmpty()) {
            return m;
        }
        int i = 0;
        while (i < s.length()) {
            int open = s.indexOf('(', i);
            if (open < 0) break;
            // Non-letters are stripped from the name, so separators between functions are dropped;
            // a name is matched by its ending.
            String fn = s.substring(i, open).trim().replaceAll("[^A-Za-z]", "");
            int close = s.indexOf(')', open);
            if (close < 0) break;
            float[] a = nums(s.substring(open + 1, close));
            float[] t = new float[]{1, 0, 0, 1, 0, 0};
            // An unknown function, or one with too few arguments, contributes the identity and
            // changes nothing.
            if (fn.endsWith("matrix") && a.length >= 6) {
                t = new float[]{a[0], a[1], a[2], a[3], a[4], a[5]};
            } else if (fn.endsWith("translate") && a.length >= 1) {
                t = new float[]{1, 0, 0, 1, a[0], a.length > 1 ? a[1] : 0};
            } else if (fn.endsWith("scale") && a.length >= 1) {
                float sx = a[0], sy = a.length > 1 ? a[1] : a[0];
                t = new float[]{sx, 0, 0, sy, 0, 0};
            } else if (fn.endsWith("rotate") && a.length >= 1) {
                double rad = Math.toRadians(a[0]);
                float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
                // The centre is used only when all three arguments are present; with two arguments
                // the rotation is about the origin.
                float cx = a.length > 2 ? a[1] : 0, cy = a.length > 2 ? a[2] : 0;
                float[] rot = new float[]{cos, sin, -sin, cos, 0, 0};
                // Translating to the centre, rotating and translating back rotates about (cx, cy).
                // With y pointing down, a positive angle turns clockwise on screen.
                t = mul(new float[]{1, 0, 0, 1, cx, cy}, mul(rot, new float[]{1, 0, 0, 1, -cx, -cy}));
            } else if (fn.endsWith("skewX") && a.length >= 1) {
                // skewX maps x to x + tan(angle) * y; skewY below maps y to y + tan(angle) * x.
                t = new float[]{1, 0, (float) Math.tan(Math.toRadians(a[0])), 1, 0, 0};
            } else if (fn.endsWith("skewY") && a.length >= 1) {
                t = new float[]{1, (float) Math.tan(Math.toRadians(a[0])), 0, 1, 0, 0};
            }
            m = mul(m, t);
            // Parsing continues after the closing parenthesis; a missing parenthesis stops the
            // loop and keeps whatever has been composed so far.
            i = close + 1;
        }
        return m;
    }

    /** 仿射乘法：result = p * q（即先 q 后 p）。 */
    private static float[] mul(float[] p, float[] q) {
        // Example: p as translate(5,0), which is {1,0,0,1,5,0}, and q as scale(2), which is
        // {2,0,0,2,0,0}, give {2,0,0,2,5,0}, mapping x to 2x+5.
        return new float[]{
                p[0] * q[0] + p[2] * q[1],
                p[1] * q[0] + p[3] * q[1],
                p[0] * q[2] + p[2] * q[3],
                p[1] * q[2] + p[3] * q[3],
                p[0] * q[4] + p[2] * q[5] + p[4],
                p[1] * q[4] + p[3] * q[5] + p[5]
        };
    }

    private static Matrix toMatrix(float[] m) {
        Matrix mat = new Matrix();
        // Android's setValues takes a row-major 3x3 matrix, so a, c, e form the first row, b, d, f
        // the second, and 0, 0, 1 the perspective row.
        mat.setValues(new float[]{m[0], m[2], m[4], m[1], m[3], m[5], 0, 0, 1});
        return mat;
    }

    // ---- SVG path "d" 解析 ----

    static final class PathData {
        private final String s;
        private int i;

        private PathData(String s) {
            this.s = s;
        }

        /**
         * Any exception, such as a malformed number or reading past the end, makes the result
         * false, and the caller then discards the partly built path.
         */
        static boolean parse(String d, Path out) {
            PathData pd = new PathData(d);
            try {
                return pd.run(out);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * cx and cy track the current point, sx and sy the start of the subpath for Z, and lcx and
         * lcy the last control point that S and T reflect. prev holds the previous command letter.
         * The result is true once any command has run.
         */
        private boolean run(Path p) {
            float cx = 0, cy = 0, sx = 0, sy = 0;
            float lcx = 0, lcy = 0; // 上一阶贝塞尔控制点
            char prev = 0;
            boolean drawn = false;
            char cmd = 0;
            while (true) {
                char next = nextCmd();
                // The loop ends at the end of the string or at a character that is neither a
                // letter nor a separator.
                if (next == 0) break;
                cmd = next;
                boolean rel = Character.isLowerCase(cmd);
                char upper = Character.toUpperCase(cmd);
                switch (upper) {
                    case 'M': {
                        // A relative m adds to the current point, which starts at 0,0, so a
                        // leading m acts as absolute. Extra coordinate pairs after M become line
                        // segments, relative for m.
                        float x = rel ? cx + num() : num();
                        float y = rel ? cy + num() : num();
                        p.moveTo(x, y);
                        cx = x; cy = y; sx = x; sy = y;
                        drawn = true;
                        // moreNumber peeks without consuming a number, so each command repeats
                        // implicitly while another number follows, for example "L1 1 2 2".
                        while (moreNumber()) {
                            x = rel ? cx + num() : num();
                            y = rel ? cy + num() : num();
                            p.lineTo(x, y); cx = x; cy = y;
                        }
                        prev = 'M'; break;
                    }
                    case 'L': {
                        do {
                            float x = rel ? cx + num() : num();
                            float y = rel ? cy + num() : num();
                            p.lineTo(x, y); cx = x; cy = y;
                            drawn = true;
                        } while (moreNumber());
                        prev = 'L'; break;
                    }
                    case 'H': {
                        do {
                            float x = rel ? cx + num() : num();
                            p.lineTo(x, cy); cx = x;
                            drawn = true;
                        } while (moreNumber());
                        prev = 'H'; break;
                    }
                    case 'V': {
                        do {
                            float y = rel ? cy + num() : num();
                            p.lineTo(cx, y); cy = y;
                            drawn = true;
                        } while (moreNumber());
                        prev = 'V'; break;
                    }
                    case 'C': {
                        do {
                            float x1 = rel ? cx + num() : num(), y1 = rel ? cy + num() : num();
                            float x2 = rel ? cx + num() : num(), y2 = rel ? cy + num() : num();
                            float x = rel ? cx + num() : num(), y = rel ? cy + num() : num();
                            p.cubicTo(x1, y1, x2, y2, x, y);
                            lcx = x2; lcy = y2; cx = x; cy = y;
                            drawn = true;
                        } while (moreNumber());
                        prev = 'C'; break;
                    }
                    case 'S': {
                        do {
                            float x2 = rel ? cx + num() : num(), y2 = rel ? cy + num() : num();
                            float x = rel ? cx + num() : num(), y = rel ? cy + num() : num();
                            // After a C or S the first control point mirrors the last one through
                            // the current point, so cx 10 and lcx 6 give x1 14; after any other
                            // command it equals the current point.
                            float x1 = prev == 'C' || prev == 'S' ? 2 * cx - lcx : cx;
                            float y1 = prev == 'C' || prev == 'S' ? 2 * cy - lcy : cy;
                            p.cubicTo(x1, y1, x2, y2, x, y);
                            lcx = x2; lcy = y2; cx = x; cy = y;
                            drawn = true;
                        } while (moreNumber());
                        prev = 'S'; break;
                    }
                    case 'Q': {
                        do {
                            float x1 = rel ? cx + num() : num(), y1 = rel ? cy + num() : num();
                            float x = rel ? cx + num() : num(), y = rel ? cy + num() : num();
                            p.quadTo(x1, y1, x, y);
                            lcx = x1; lcy = y1; cx = x; cy = y;
                            drawn = true;
                        } while (moreNumber());
                        prev = 'Q'; break;
                    }
                    case 'T': {
                        do {
                            float x = rel ? cx + num() : num(), y = rel ? cy + num() : num();
                            // The reflected control point is stored in lcx and lcy, so a chain of
                            // T commands keeps mirroring the most recent implied control point.
                            float x1 = prev == 'Q' || prev == 'T' ? 2 * cx - lcx : cx;
                            float y1 = prev == 'Q' || prev == 'T' ? 2 * cy - lcy : cy;
                            p.quadTo(x1, y1, x, y);
                            lcx = x1; lcy = y1; cx = x; cy = y;
                            drawn = true;
                        } while (moreNumber());
                        prev = 'T'; break;
                    }
                    case 'A': {
                        do {
                            // Radii, rotation and the two flags are never made relative. Each flag
                            // is one character, so "11" holds both.
                            float rx = num(), ry = num(), rot = num();
                            boolean large = flag();
                            boolean sw = flag();
                            float x = rel ? cx + num() : num();
                            float y = rel ? cy + num() : num();
                            // The arc starts at the current point, which is updated only after
                            // arcTo has used it.
                            arcTo(p, cx, cy, rx, ry, rot, large, sw, x, y);
                            cx = x; cy = y; drawn = true;
                        } while (moreNumber());
                        prev = 'A'; break;
                    }
                    case 'Z': {
                        // Z moves the current point back to the subpath start, and setting prev to
                        // 'Z' keeps a following S or T from reflecting.
                        p.close(); cx = sx; cy = sy; drawn = true; prev = 'Z';
                        break;
                    }
                    default:
                        // An unrecognised command letter ends parsing; segments already added stay
                        // in the path and are drawn if any command ran.
                        return drawn;
                }
            }
            return drawn;
        }

        /** 取下一个命令字母；返回 0 表示无更多命令。 */
        private char nextCmd() {
            skipSep();
            if (i >= s.length()) return 0;
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                i++;
                return c;
            }
            // 无命令字母：当前位置应是数字（隐式重复上一命令由 moreNumber 处理），不在此消费
            return 0;
        }

        /**
         * Whitespace and commas are both treated as separators.
         */
        private void skipSep() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c) || c == ',') {
                    i++;
                } else {
                    break;
                }
            }
        }

        /**
         * Separators are consumed only when a number follows; otherwise the position is restored
         * so that nextCmd sees the next letter.
         */
        private boolean moreNumber() {
            int save = i;
            skipSep();
            if (i >= s.length()) {
                i = save;
                return false;
            }
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '-' || c == '+' || c == '.') {
                return true;
            }
            i = save;
            return false;
        }

        /** An arc flag: one character, set when it is '1'. */
        private boolean flag() {
            skipSep();
            // Any character other than '1', including '0', reads false; reading past the end
            // throws, which parse turns into false.
            return s.charAt(i++) == '1';
        }

        /**
         * A leading sign and an exponent are accepted, so "-.5" and "1e-3" each read as one
         * number. A second '.' starts the next number, so ".5.5" is two.
         */
        private float num() {
            skipSep();
            int start = i;
            if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
            // Digits are taken with at most one '.', so the fraction stops where a second dot
            // begins.
            for (boolean dot = false; i < s.length() && (Character.isDigit(s.charAt(i)) || !dot && s.charAt(i) == '.'); i++) {
                dot |= s.charAt(i) == '.';
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                i++;
                if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            }
            // An empty token, such as a letter where a number was expected, throws. A bare
            // exponent like "10e" also fails in parseFloat, and parse reports false in either
            // case.
            if (start == i) throw new NumberFormatException("num at " + i);
            return Float.parseFloat(s.substring(start, i));
        }
    }

    /** SVG 椭圆弧 → 贝塞尔（W3C 算法），采样为三次曲线追加到 path。 */
    private static void arcTo(Path p, float x1, float y1, float rx, float ry, float phiDeg,
                              boolean large, boolean sweep, float x2, float y2) {
        // A zero radius turns the arc into a straight line to the end point.
        if (rx == 0 || ry == 0) {
            p.lineTo(x2, y2);
            return;
        }
        // Negative radii are used by their absolute values.
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        double phi = Math.toRadians(phiDeg);
        // The half-difference of the end points is rotated by -phi into the ellipse's own axes;
        // this is the first step of turning the end points into a centre.
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        double x1p = Math.cos(phi) * dx + Math.sin(phi) * dy;
        double y1p = -Math.sin(phi) * dx + Math.cos(phi) * dy;
        double lam = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // A lam above 1 means the radii are too small to reach the end point, so both are scaled
        // up by sqrt(lam) until they just fit. Example: rx and ry of 1 from (0,0) to (4,0) give
        // lam 4 and radii of 2, centred on the midpoint.
        if (lam > 1) {
            double s = Math.sqrt(lam);
            rx *= s;
            ry *= s;
        }
        // Of the two possible centres, the sign picks one from the large and sweep flags;
        // Math.max(0, ...) keeps a tiny negative from rounding out of the square root once the
        // radii have been scaled to fit.
        double sq = (large == sweep ? -1 : 1)
                * Math.sqrt(Math.max(0, (rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p)
                / (rx * rx * y1p * y1p + ry * ry * x1p * x1p)));
        double cxp = sq * rx * y1p / ry;
        double cyp = -sq * ry * x1p / rx;
        // The centre is rotated back by phi and shifted by the midpoint of the end points.
        double cx = Math.cos(phi) * cxp - Math.sin(phi) * cyp + (x1 + x2) / 2.0;
        double cy = Math.sin(phi) * cxp + Math.cos(phi) * cyp + (y1 + y2) / 2.0;
        // ang1 is the start angle on the unit circle, and da is the sweep to the end angle.
        double ang1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double da = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - ang1;
        // The sweep flag fixes the direction: false forces a negative sweep and true a positive
        // one, adding or removing a full turn as needed.
        if (!sweep && da > 0) da -= 2 * Math.PI;
        if (sweep && da < 0) da += 2 * Math.PI;
        // The arc is split into pieces of at most 90 degrees, so a sweep of pi gives two segments.
        int segs = (int) Math.ceil(Math.abs(da) / (Math.PI / 2));
        double segA = da / segs;
        double t = ang1;
        for (int k = 0; k < segs; k++) {
            double a0 = t, a1 = t + segA;
            double cos0 = Math.cos(a0), sin0 = Math.sin(a0), cos1 = Math.cos(a1), sin1 = Math.sin(a1);
            // 4/3 tan(theta/4) is the control-point distance for a cubic that approximates an arc
            // of angle theta on the unit circle; for 90 degrees it is about 0.5523.
            double a = 4.0 / 3.0 * Math.tan(segA / 4); // 圆度近似
            // Each point is taken on the unit circle, offset along the tangent for the control
            // points, scaled by rx and ry, rotated by phi and moved to the centre.
            float cx1 = (float) (cx + rx * (cos0 - a * sin0) * Math.cos(phi) - ry * (sin0 + a * cos0) * Math.sin(phi));
            float cy1 = (float) (cy + rx * (cos0 - a * sin0) * Math.sin(phi) + ry * (sin0 + a * cos0) * Math.cos(phi));
            float cx2 = (float) (cx + rx * (cos1 + a * sin1) * Math.cos(phi) - ry * (sin1 - a * cos1) * Math.sin(phi));
            float cy2 = (float) (cy + rx * (cos1 + a * sin1) * Math.sin(phi) + ry * (sin1 - a * cos1) * Math.cos(phi));
            float ex = (float) (cx + rx * cos1 * Math.cos(phi) - ry * sin1 * Math.sin(phi));
            float ey = (float) (cy + rx * cos1 * Math.sin(phi) + ry * sin1 * Math.cos(phi));
            // The last segment ends exactly on the target point, so rounding leaves no gap before
            // the next command.
            if (k == segs - 1) { ex = x2; ey = y2; }
            p.cubicTo(cx1, cy1, cx2, cy2, ex, ey);
            t = a1;
        }
    }

    // ---- viewBox / 数字 / 属性 / 子元素 ----

    /** 返回 {minX,minY,w,h}；优先 viewBox，回退 width/height。 */
    private static float[] parseViewBox(Element root) {
        String vb = root.getAttribute("viewBox");
        if (vb != null && !vb.trim().isEmpty()) {
            float[] a = nums(vb);
            // A viewBox needs at least four numbers and a positive width and height; otherwise
            // width and height are used, where "100px" reads as 100.
            if (a.length >= 4 && a[2] > 0 && a[3] > 0) {
                return a;
            }
        }
        float w = fnum(root.getAttribute("width"), 0);
        float h = fnum(root.getAttribute("height"), 0);
        if (w > 0 && h > 0) {
            return new float[]{0, 0, w, h};
        }
        return null;
    }

    private static float[] nums(String s) {
        if (s == null) return new float[0];
        // Tokens that fail to parse are dropped, so later values shift left: "0 0 x 10" gives [0,
        // 0, 10].
        String[] tok = s.trim().split("[\\s,]+");
        List<Float> out = new ArrayList<>();
        for (String t : tok) {
            if (!t.isEmpty()) {
                try {
                    out.add(Float.parseFloat(t));
                } catch (Exception ignore) {
                }
            }
        }
        float[] r = new float[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /**
     * "50%" gives 0.5, "0.3" gives 0.3, and null gives 0.
     */
    private static float pctOrNum(String s) {
        if (s == null) return 0f;
        String t = s.trim();
        if (t.endsWith("%")) {
            return fnum(t.substring(0, t.length() - 1), 0f) / 100f;
        }
        return fnum(t, 0f);
    }

    /** 取数字前缀（容忍 "24px"/"100%"）；失败返回 def。 */
    private static float fnum(String s, float def) {
        if (s == null) return def;
        String t = s.trim();
        if (t.isEmpty()) return def;
        StringBuilder sb = new StringBuilder();
        // Takes the longest leading run of number characters, so "24px" gives 24. Because signs
        // are accepted anywhere in the run, "1-2" fails to parse and returns def.
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (Character.isDigit(c) || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
                sb.append(c);
            } else {
                break;
            }
        }
        try {
            return Float.parseFloat(sb.toString());
        } catch (Exception e) {
            return def;
        }
    }

    private static String attr(Element e, String name) {
        String v = e.getAttribute(name);
        // DOM reports a missing attribute as an empty string; it becomes null here so callers can
        // use null checks and defaults.
        return (v == null || v.isEmpty()) ? null : v;
    }

    private static float clamp01(float v) {
        // Values below 0 become 0 and values above 1 become 1.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static String local(String qn) {
        int c = qn.indexOf(':');
        // Drops a namespace prefix: "svg:rect" becomes "rect", and a name without a colon is
        // returned as it is.
        return c < 0 ? qn : qn.substring(c + 1);
    }

    /**
     * Returns only the element children, in document order, as a new list; text and comment nodes
     * are skipped.
     */
    private static List<Element> children(Element el) {
        List<Element> out = new ArrayList<>();
        NodeList kids = el.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                out.add((Element) n);
            }
        }
        return out;
    }
}
