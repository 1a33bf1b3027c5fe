package com.pelvonex.office.pptx.render.android;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import com.pelvonex.office.pptx.model.GeomPath;
import com.pelvonex.office.pptx.render.RenderTarget;
import java.util.List;

/** Paints a PPTX slide onto an Android {@link Canvas}. */
public final class CanvasTarget implements RenderTarget {

    private final Canvas canvas;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Float> pendingLineGradPos;
    private List<String> pendingLineGradColors;
    private double pendingLineGradAngle = 90.0;
    private String pendingHeadW;
    private String pendingHeadL;
    private String pendingTailW;
    private String pendingTailL;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long pendingSoftEdgeEmu = 0L;
    private final Paint softMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final PorterDuffXfermode DST_IN = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private static final PorterDuffXfermode CLEAR_MODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final Paint innerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerCutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imageAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint imageFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private double focusL;
    private double focusT;
    private double focusR;
    private double focusB;
    private long pageW;
    private long pageH;

    /** Base arrow size in px for a line width in EMU (piecewise linear in points). */
    private float arrowBasePx(long lineWidthEmu) {
        // 12700 EMU is one point. The two linear pieces nearly meet at 1 pt (4.293 and 4.304). At
        // 2 pt the base is 6.887 pt converted to px.
        float pt = lineWidthEmu / 12700.0F;
        return (pt < 1.0F ? 4.293F * pt : 2.583F * pt + 1.721F) * px(12700L);
    }

    @Override public void strokeRect(long x, long y, long w, long h, String argb, long lineWidthEmu) {
        strokePaint.setStyle(Paint.Style.STROKE);
        float sw = px(lineWidthEmu);
        // Strokes are never thinner than 1 px, so hairline widths stay visible.
        if (sw < 1f) sw = 1f;
        strokePaint.setStrokeWidth(sw);
        applyDash(sw);
        strokePaint.setColor(color(argb));
        canvas.drawRect(new RectF(px(x), px(y), px(x + w), px(y + h)), strokePaint);
        // applyDash sets a path effect on the shared paint, and it is cleared here so later
        // strokes are not dashed.
        strokePaint.setPathEffect(null);
        clearStrokeEnds();
    }

    @Override public void fillShape(String geom, long x, long y, long w, long h, String argb) {
        // 0.16667 is about 1/6, the default corner adjustment.
        fillShape(geom, 0.16667, x, y, w, h, argb);
    }

    @Override
    public void fillShape(String geom, double adj, long x, long y, long w, long h, String argb) {
        RectF r = new RectF(px(x), px(y), px(x + w), px(y + h));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor(argb));
        ShapePath sp = shapePath(geom, adj, r);
        if (sp.oval != null) {
            canvas.drawOval(sp.oval, fillPaint);
        } else if (sp.round != null) {
            canvas.drawRoundRect(sp.round, sp.rad, sp.rad, fillPaint);
        } else {
            canvas.drawRect(r, fillPaint);
        }
    }

    @Override public void strokeShape(String geom, long x, long y, long w, long h, String argb, long lineWidthEmu) {
        strokeShape(geom, 0.16667, x, y, w, h, argb, lineWidthEmu);
    }

    @Override
    public void strokeShape(String geom, double adj, long x, long y, long w, long h, String argb, long lineWidthEmu) {
        RectF r = new RectF(px(x), px(y), px(x + w), px(y + h));
        strokePaint.setStyle(Paint.Style.STROKE);
        float sw = px(lineWidthEmu);
        if (sw < 1f) sw = 1f;
        strokePaint.setStrokeWidth(sw);
        applyDash(sw);
        strokePaint.setColor(color(argb));
        ShapePath sp = shapePath(geom, adj, r);
        if (sp.oval != null) {
            canvas.drawOval(sp.oval, strokePaint);
        } else if (sp.round != null) {
            canvas.drawRoundRect(sp.round, sp.rad, sp.rad, strokePaint);
        } else {
            canvas.drawRect(r, strokePaint);
        }
        strokePaint.setPathEffect(null);
        clearStrokeEnds();
    }

    @Override public void setRadialFocus(double l, double t, double r, double b) {
        this.focusL = l; this.focusT = t; this.focusR = r; this.focusB = b;
    }

    @Override public void setSoftEdge(long radiusEmu) {
        // Zero or negative radii turn the soft edge off.
        this.pendingSoftEdgeEmu = (radiusEmu > 0) ? radiusEmu : 0L;
    }

    @Override public void drawShapeGlow(GeomPath path, long x, long y, long w, long h, long radiusEmu, String argb) {
        if (path == null || argb == null || radiusEmu <= 0) return;
        Path p = buildGeomPath(path, x, y, w, h);
        if (p.isEmpty()) return;
        glowPaint.setStyle(Paint.Style.FILL);
        glowPaint.setShader(null);
        glowPaint.setColor(color(argb));
        glowPaint.setMaskFilter(new BlurMaskFilter(Math.max(1f, px(radiusEmu)),
                BlurMaskFilter.Blur.NORMAL));
        // Clipping outside the path leaves only the blurred halo beyond the shape's edge.
        canvas.save();
        clipOutside(p);
        canvas.drawPath(p, glowPaint);
        canvas.restore();
        glowPaint.setMaskFilter(null);
    }

    @Override
    public void drawShapeInnerShadow(GeomPath path, long x, long y, long w, long h,
                                     long distEmu, double direction, long blurEmu, String argb) {
        if (path == null || argb == null) return;
        Path shape = buildGeomPath(path, x, y, w, h);
        if (shape == null || shape.isEmpty()) return;
        float dist = px(distEmu);
        if (dist <= 0) return;
        double dir = Math.toRadians(direction);
        float dx = (float) (dist * Math.cos(dir));
        float dy = (float) (dist * Math.sin(dir));
        // The angle is in degrees: 0 points along +x and 90 along +y, which is down on the canvas.
        // With no real offset the shifted cut would clear the whole fill, so nothing is drawn.
        if (Math.abs(dx) < 0.01f && Math.abs(dy) < 0.01f) return;

        RectF bounds = new RectF();
        shape.computeBounds(bounds, true);
        if (bounds.isEmpty()) return;
        bounds.inset(-2f, -2f);

        innerShadowPaint.setStyle(Paint.Style.FILL);
        innerShadowPaint.setShader(null);
        innerShadowPaint.setMaskFilter(null);
        innerShadowPaint.setColor(color(argb));

        // The layer is clipped to the shape and filled with the shadow colour. The shape, shifted
        // by (dx, dy), is then cleared, which leaves a band along the edge opposite the offset.
        // The layer bounds are grown by 2 px on each side.
        int layer = canvas.saveLayer(bounds, null);
        canvas.clipPath(shape);
        canvas.drawRect(bounds, innerShadowPaint);

        innerCutPaint.setStyle(Paint.Style.FILL);
        innerCutPaint.setShader(null);
        innerCutPaint.setColor(0xFF000000);
        // CLEAR zeroes the layer wherever the cut path has coverage, so the paint colour plays no
        // part. The blur softens the inner edge of the band.
        innerCutPaint.setXfermode(CLEAR_MODE);
        float blur = px(blurEmu);
        if (blur > 0) {
            // BlurMaskFilter rejects a radius of zero or less, so a blur of zero gives a hard cut
            // instead.
            innerCutPaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        } else {
            innerCutPaint.setMaskFilter(null);
        }
        canvas.save();
        canvas.translate(dx, dy);
        canvas.drawPath(shape, innerCutPaint);
        canvas.restore();

        canvas.restoreToCount(layer);
        // These paints are shared fields, so the xfermode and mask are reset to keep them out of
        // later draws.
        innerCutPaint.setXfermode(null);
        innerCutPaint.setMaskFilter(null);
    }

    private void drawImageSoft(Bitmap bmp, Rect src, RectF dst, float alpha) {
        float r = px(pendingSoftEdgeEmu);
        float dw = dst.width(), dh = dst.height();
        if (dw <= 0 || dh <= 0) return;
        float half = Math.min(dw, dh) / 2f;
        // The radius is clamped to half the shorter side so the fades from opposite edges cannot
        // overlap past the centre.
        if (r > half) r = half;

        // The layer isolates the bitmap, so the DST_IN ramps fade only the image and not what is
        // already on the canvas.
        int layer = canvas.saveLayer(dst, null);
        Paint haloPaint = imageFullPaint;
        if (alpha < 0.999f) {
            imageAlphaPaint.setMaskFilter(null);
            imageAlphaPaint.setAlpha(Math.max(0, Math.min(255, Math.round(alpha * 255f))));
            haloPaint = imageAlphaPaint;
        }
        if (src == null) canvas.drawBitmap(bmp, null, dst, haloPaint);
        else canvas.drawBitmap(bmp, src, dst, haloPaint);

        drawSoftRamp(dst, r, true);
        drawSoftRamp(dst, r, false);

        canvas.restoreToCount(layer);
    }

    private void drawSoftRamp(RectF dst, float r, boolean horizontal) {
        float extent = horizontal ? dst.width() : dst.height();
        if (extent <= 0) return;
        // Ramp width is 1.4 times the soft-edge radius as a fraction of the side, capped at 0.5 so
        // the two ramps meet but never cross. For example, r=10 px on a 200 px side gives f=0.07.
        // When f is zero it is raised to 0.001 so the ramp stops don't all collapse onto 0 and 1.
        float f = Math.min(0.5f, (r * 1.4f) / extent);
        if (f <= 0) f = 0.001f;
        final int n = 8;
        // There are 18 stops for n=8. Slots 0..8 fade in from the leading edge, and slots 17 down
        // to 9 mirror them from the trailing edge. This keeps pos non-decreasing, which
        // LinearGradient needs.
        int[] colors = new int[2 * n + 2];
        float[] pos = new float[2 * n + 2];
        for (int i = 0; i <= n; i++) {
            float t = (float) i / (float) n;
            pos[i] = f * t;
            colors[i] = softAlpha(t);
            int idx = 2 * n + 1 - i;
            pos[idx] = 1f - f * t;
            colors[idx] = softAlpha(t);
        }
        Shader lg = horizontal
                ? new LinearGradient(dst.left, 0, dst.right, 0, colors, pos, Shader.TileMode.CLAMP)
                : new LinearGradient(0, dst.top, 0, dst.bottom, colors, pos, Shader.TileMode.CLAMP);
        softMaskPaint.setShader(lg);
        // DST_IN scales the layer's alpha by the gradient's alpha and ignores its white colour.
        // The horizontal and vertical passes multiply, so corners fade from both sides.
        softMaskPaint.setXfermode(DST_IN);
        canvas.drawRect(dst, softMaskPaint);
        softMaskPaint.setXfermode(null);
        softMaskPaint.setShader(null);
    }

    /** White with a smoothstep alpha for t in [0, 1]. */
    private static int softAlpha(float t) {
        // Smoothstep: t=0.5 gives s=0.5, and alpha (int)(127.5+0.5)=128.
        float s = 3f * t * t - 2f * t * t * t;
        return (int) (s * 255f + 0.5f) << 24 | 0xFFFFFF;
    }

    @Override public void drawShapeShadow(String geom, double adj, long x, long y, long w, long h,
                                          long blurEmu, long distEmu, double angleDeg, String argb) {
        if (argb == null) return;
        RectF r = new RectF(px(x), px(y), px(x + w), px(y + h));
        ShapePath sp = shapePath(geom, adj, r);
        // The blur is raised to at least 1 px because BlurMaskFilter needs a positive radius.
        float blur = Math.max(1f, px(blurEmu));
        float dist = px(distEmu);
        double a = Math.toRadians(angleDeg);
        float dx = (float) (dist * Math.cos(a));
        float dy = (float) (dist * Math.sin(a));
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(shadowColor(argb));
        shadowPaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        Path p = new Path();
        if (sp.oval != null) p.addOval(sp.oval, Path.Direction.CW);
        else if (sp.round != null) p.addRoundRect(sp.round, sp.rad, sp.rad, Path.Direction.CW);
        else p.addRect(r, Path.Direction.CW);
        canvas.save();
        canvas.translate(dx, dy);
        canvas.drawPath(p, shadowPaint);
        canvas.restore();
        shadowPaint.setMaskFilter(null);
    }

    @Override public void drawPathShadow(GeomPath path, long x, long y, long w, long h,
                                         long blurEmu, long distEmu, double angleDeg, String argb) {
        if (path == null || argb == null) return;
        Path p = buildGeomPath(path, x, y, w, h);
        float blur = Math.max(1f, px(blurEmu));
        float dist = px(distEmu);
        double a = Math.toRadians(angleDeg);
        float dx = (float) (dist * Math.cos(a));
        float dy = (float) (dist * Math.sin(a));
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(shadowColor(argb));
        shadowPaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        canvas.save();
        // The clip is taken before the translate, so it uses the shape's own position. This hides
        // the shadow under the shape except for shapes covering at least 60% of the page.
        if (!shadowInnerVisible(w, h)) {
            clipOutside(p);
        }
        canvas.translate(dx, dy);
        canvas.drawPath(p, shadowPaint);
        canvas.restore();
        shadowPaint.setMaskFilter(null);
    }

    private boolean shadowInnerVisible(long w, long h) {
        if (pageW <= 0 || pageH <= 0) return false;
        // The ratio is the shape's area over the page's area, computed in doubles so EMU products
        // don't overflow a long. With no page size, it returns false and the shadow is clipped.
        double ratio = ((double) w * (double) h) / ((double) pageW * (double) pageH);
        return ratio >= 0.6f;
    }

    private int shadowColor(String argb) {
        int c = color(argb);
        // The shadow alpha is a quarter of the colour's alpha. For example, 0xFF gives 63, because
        // 255*0.25=63.75 is truncated.
        int a = (int) (((c >>> 24) & 0xFF) * 0.25f);
        return (a << 24) | (c & 0x00FFFFFF);
    }

    private void clipOutside(Path p) {
        canvas.clipOutPath(p);
    }

    private static final class ShapePath {
        RectF oval; RectF round; float rad;
    }

    private ShapePath shapePath(String geom, double adj, RectF r) {
        ShapePath sp = new ShapePath();
        if ("ellipse".equals(geom)) {
            sp.oval = r;
        } else if ("roundRect".equals(geom)) {
            sp.round = r;
            // adj is clamped to [0, 0.5] and applies to the shorter side. For example, 120x60 px
            // with adj 0.16667 gives a radius of 10 px. Any other geom leaves both fields null and
            // draws a plain rectangle.
            float f = Math.max(0f, Math.min(0.5f, (float) adj));
            sp.rad = Math.min(r.width(), r.height()) * f;
        }
        return sp;
    }


    @Override public void drawLine(long x1, long y1, long x2, long y2, String argb, long lineWidthEmu) {
        strokePaint.setStyle(Paint.Style.STROKE);
        float sw = px(lineWidthEmu);
        if (sw < 1f) sw = 1f;
        strokePaint.setStrokeWidth(sw);
        applyDash(sw);
        strokePaint.setColor(color(argb));
        canvas.drawLine(px(x1), px(y1), px(x2), px(y2), strokePaint);
        clearStrokeEnds();
    }

    @Override
    public void drawLineArrow(long x1, long y1, long x2, long y2, String argb, long lineWidthEmu, String headType, String tailType) {
        float ax = px(x1), ay = px(y1), bx = px(x2), by = px(y2);
        drawLine(x1, y1, x2, y2, argb, lineWidthEmu);
        if (headType == null && tailType == null) return;
        px(lineWidthEmu);
        float size = arrowBasePx(lineWidthEmu);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        fillPaint.setColor(color(argb));
        // Widths are half-widths, applied on each side of the line, so the full tip is size*scale
        // wide.
        float tLen = size * arrowScale(pendingTailL), tWid = size * 0.5f * arrowScale(pendingTailW);
        float hLen = size * arrowScale(pendingHeadL), hWid = size * 0.5f * arrowScale(pendingHeadW);
        // The tail sits at the end point and the head at the start. Each vector points back along
        // the line, so the tip body lies over the line.
        if (isArrow(tailType)) drawArrowTip(tailType, bx, by, ax - bx, ay - by, tLen, tWid);
        if (isArrow(headType)) drawArrowTip(headType, ax, ay, bx - ax, by - ay, hLen, hWid);
    }

    private static boolean isArrow(String t) { return t != null && !"none".equals(t); }

    private void drawArrowTip(float cx, float cy, float vx, float vy, float size) {
        drawArrowTip(null, cx, cy, vx, vy, size, size);
    }

    private void drawArrowTip(String type, float cx, float cy, float vx, float vy, float len, float wid) {
        float vl = (float) Math.hypot(vx, vy);
        // A zero-length line has no direction, so no tip is drawn.
        if (vl < 0.001) return;
        // Negated unit vector of (vx, vy); the tip body extends along -(ux, uy).
        float ux = -(vx / vl), uy = -(vy / vl);

        if ("oval".equals(type)) {
            fillPaint.setStyle(Paint.Style.FILL);
            // The circle's centre is set back by one radius so its rim touches the end point.
            float r = Math.max(1.5f, wid * 1.098f);
            canvas.drawCircle(cx - ux * r, cy - uy * r, r, fillPaint);
            return;
        } else if ("arrow".equals(type)) {
            // (px, py) is the unit vector perpendicular to the line. The open arrow is 1.52 times
            // longer and 1.75 times wider than the filled triangle, and it changes the shared
            // stroke width.
            float px = -uy, py = ux;
            float dLen = len * 1.52f;
            float dWid = wid * (3.5f / 2.0f);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Math.max(1f, dWid * 0.45f));
            Path path = new Path();
            path.moveTo(cx, cy);
            path.lineTo(cx - ux * dLen + px * dWid, cy - uy * dLen + py * dWid);
            path.moveTo(cx, cy);
            path.lineTo(cx - ux * dLen - px * dWid, cy - uy * dLen - py * dWid);
            canvas.drawPath(path, strokePaint);
            return;
        } else if ("diamond".equals(type)) {
            float px = -uy, py = ux;
            Path path = new Path();
            path.moveTo(cx, cy);
            path.lineTo(cx - ux * len * 0.5f + px * wid, cy - uy * len * 0.5f + py * wid);
            path.lineTo(cx - ux * len, cy - uy * len);
            path.lineTo(cx - ux * len * 0.5f - px * wid, cy - uy * len * 0.5f - py * wid);
            path.close();
            canvas.drawPath(path, fillPaint);
            return;
        } else if ("stealth".equals(type)) {
            float px = -uy, py = ux;
            Path path = new Path();
            path.moveTo(cx, cy);
            path.lineTo(cx - ux * len + px * wid, cy - uy * len + py * wid);
            // The back of the stealth tip is notched in to 66% of its length.
            path.lineTo(cx - ux * len * 0.66f, cy - uy * len * 0.66f);
            path.lineTo(cx - ux * len - px * wid, cy - uy * len - py * wid);
            path.close();
            canvas.drawPath(path, fillPaint);
            return;
        }

        // "triangle" and every unrecognised type get the plain filled triangle.
        float px = -uy, py = ux;
        Path path = new Path();
        path.moveTo(cx, cy);
        path.lineTo(cx - ux * len + px * wid, cy - uy * len + py * wid);
        path.lineTo(cx - ux * len - px * wid, cy - uy * len - py * wid);
        path.close();
        canvas.drawPath(path, fillPaint);
    }


    @Override
    public void drawGeomPath(GeomPath gp, long x, long y, long w, long h,
                             String fillArgb, String strokeArgb, long lineWidthEmu) {
        if (gp == null) return;
        Path path = buildGeomPath(gp, x, y, w, h);
        if (fillArgb != null) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor(fillArgb));
            canvas.drawPath(path, fillPaint);
        }
        if (strokeArgb != null) {
            strokePaint.setStyle(Paint.Style.STROKE);
            float sw = px(lineWidthEmu);
            if (sw < 1f) sw = 1f;
            strokePaint.setStrokeWidth(sw);
            strokePaint.setColor(color(strokeArgb));
            canvas.drawPath(path, strokePaint);
            strokePaint.setPathEffect(null);
            clearStrokeEnds();
        }
    }

    @Override
    public void fillGeomPath(GeomPath gp, long x, long y, long w, long h,
                             String fillKind, String solidArgb, List<Float> gradPos,
                             List<String> gradArgb, double gradAngle, boolean radial,
                             String imageRef, String blipTile, String blipMode,
                             String patternArgb, String lineArgb, long lineWidthEmu) {
        if (gp == null) return;
        Path path = buildGeomPath(gp, x, y, w, h);
        RectF bbox = new RectF(px(x), px(y), px(x + w), px(y + h));

        boolean hasFill = (fillKind != null
                && !"NONE".equals(fillKind) && !"INHERIT".equals(fillKind));

        if (hasFill) {
            canvas.save();
            // Fills are clipped to the path and then painted over the whole bounding box.
            canvas.clipPath(path);
            switch (fillKind) {
                case "SOLID":
                    if (solidArgb != null) {
                        fillPaint.setShader(null);
                        fillPaint.setColor(fillColor(solidArgb));
                        canvas.drawRect(bbox, fillPaint);
                    }
                    break;
                case "GRAD":
                    paintGradient(bbox, gradPos, gradArgb, gradAngle, radial);
                    canvas.drawRect(bbox, fillPaint);

                    // The gradient shader is cleared so later solid fills on the shared paint show
                    // their colour.
                    fillPaint.setShader(null);
                    break;
                case "BLIP":

                    drawImageAt(imageRef, x, y, w, h);
                    break;
                case "PATTERN":
                    if (patternArgb != null) {
                        fillPaint.setShader(null);
                        fillPaint.setColor(fillColor(patternArgb));
                        canvas.drawRect(bbox, fillPaint);
                    }
                    break;
                default:
                    break;
            }
            canvas.restore();
        }

        if (lineArgb != null || pendingLineGradColors != null) {
            strokePaint.setStyle(Paint.Style.STROKE);
            float sw = px(lineWidthEmu);
            if (sw < 1f) sw = 1f;
            strokePaint.setStrokeWidth(sw);
            applyDash(sw);
            // Paint alpha still multiplies a shader's output, so alpha is reset to opaque before a
            // gradient stroke.
            strokePaint.setAlpha(0xFF);

            // A pending line gradient takes precedence over lineArgb.
            if (pendingLineGradColors != null) {
                strokePaint.setShader(buildLinear(bbox, pendingLineGradPos, pendingLineGradColors,
                        pendingLineGradAngle));
            } else {
                strokePaint.setShader(null);
                strokePaint.setColor(color(lineArgb));
            }
            canvas.drawPath(path, strokePaint);
            strokePaint.setPathEffect(null);
            clearStrokeEnds();
            strokePaint.setShader(null);
        }

        // This runs even when no stroke was drawn, so a pending gradient cannot carry over to the
        // next shape.
        clearLineGradient();
    }

}
