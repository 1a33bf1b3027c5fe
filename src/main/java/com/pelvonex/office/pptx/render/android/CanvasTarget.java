package com.pelvonex.office.pptx.render.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import com.pelvonex.office.pptx.model.ColorRef;
import com.pelvonex.office.pptx.model.GeomPath;
import com.pelvonex.office.pptx.model.GradientStop;
import com.pelvonex.office.pptx.model.MasterPart;
import com.pelvonex.office.pptx.model.Paragraph;
import com.pelvonex.office.pptx.model.Run;
import com.pelvonex.office.pptx.model.Shape;
import com.pelvonex.office.pptx.model.TextBody;
import com.pelvonex.office.pptx.model.TextStyle;
import com.pelvonex.office.pptx.model.Theme;
import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.render.RenderTarget;
import com.pelvonex.office.pptx.style.ColorResolver;
import com.pelvonex.office.pptx.xml.Dom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Paints a PPTX slide onto an Android {@link Canvas}. Sizes come in EMU and are turned into pixels
 * with px(); pending line, arrow, soft-edge, duotone and biLevel state is set by earlier calls and
 * read by later draws. Every beginGroup and beginTransform does a canvas save, so each must be
 * paired with its end call, or later drawing inherits a stale matrix.
 */
public final class CanvasTarget implements RenderTarget {


    private final Canvas canvas;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Float> pendingLineGradPos;
    private List<String> pendingLineGradColors;
    private double pendingLineGradAngle = 90.0;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
        innerCutPaint.setColor(Color.BLACK);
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
            float t = (float) i / n;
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
        // One pixel larger on every side, where the ramp is already clear: the picture is drawn
        // at whole pixels, so an edge column or row that the fractional rect only half covers
        // would keep half the picture.
        canvas.drawRect(new RectF(dst.left - 1, dst.top - 1, dst.right + 1, dst.bottom + 1), softMaskPaint);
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
        double ratio = ((double) w * h) / ((double) pageW * pageH);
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
                             String imageRef, String patternPreset, String patternFg,
                             String patternBg, String lineArgb, long lineWidthEmu) {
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
                    if (patternBg != null) {
                        fillPaint.setShader(null);
                        fillPaint.setColor(fillColor(patternBg));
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


    // Number of canvas saves made by beginClipPath that endClip may still restore.
    private int clipDepth = 0;

    private final PackageReader reader;


    // Arrow-end sizes (ST_LineEnd w/len) for the head (start) and tail (end) of a line.
    private String pendingHeadW, pendingHeadL, pendingTailW, pendingTailL;

    // Soft-edge radius in EMU, consumed by the next drawImage/drawImageCropped.
    private long pendingSoftEdgeEmu = 0;

    // Duotone or brightness/contrast colour filter applied to pictures while active.
    private boolean duotoneActive;
    private String duotoneDarkHex, duotoneLightHex;
    private int duotoneBright, duotoneContrast;
    private final Paint imageDuoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /// a:biLevel black/white threshold (0..100000). When armed,
    /// picture bitmaps are processed on the CPU into a pure black/white copy
    /// before drawing: luma >= threshold -> white, else black (alpha kept).
    private boolean biLevelActive;
    private int biLevelThresh;
    private final Map<String, Bitmap> biLevelCache = new HashMap<>();

    /// Video poster cache: videoKey@WxH → extracted frame.
    private final Map<String, Bitmap> posterCache;
    private final String deckMediaKey;

    @Override
    public void drawGradientLineArrow(long x1, long y1, long x2, long y2,
                                      List<Float> stops, List<String> stopHex,
                                      double angleDeg, long strokeWidthEmu,
                                      String headType, String tailType) {
        // Straight stroke with a linear gradient over the segment's bounding box,
        // plus any arrow-end triangles below.
        float sx = px(x1), sy = px(y1), ex = px(x2), ey = px(y2);
        float sw = px(strokeWidthEmu);
        // Hairline widths are raised to 1 px.
        if (sw < 1f) sw = 1f;
        float pad = sw * 2f;
        // The padding keeps the gradient box non-empty when the line is exactly horizontal or
        // vertical.
        RectF box = new RectF(Math.min(sx, ex) - pad, Math.min(sy, ey) - 1f,
                Math.max(sx, ex) + pad, Math.max(sy, ey) + 1f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(sw);
        applyDash(sw);
        // The shader supplies the colour. Opaque white at alpha 255 keeps an earlier alpha on this
        // shared paint from fading the gradient.
        strokePaint.setAlpha(255);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setShader(buildLinear(box, stops, stopHex, angleDeg));
        canvas.drawLine(sx, sy, ex, ey, strokePaint);
        strokePaint.setShader(null);

        // arrow ends, filled with the first gradient stop colour and scaled by
        // the pending length/width sizes.
        if (headType != null || tailType != null) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(null);
            // An empty stop list passes null to color().
            fillPaint.setColor(color(stopHex.isEmpty() ? null : stopHex.get(0)));
            float base = arrowBasePx(strokeWidthEmu);
            float tailL = arrowScale(pendingTailL), tailW = arrowScale(pendingTailW);
            float headL = arrowScale(pendingHeadL), headW = arrowScale(pendingHeadW);
            if (isArrow(tailType)) {
                drawArrowTip(tailType, ex, ey, sx - ex, sy - ey, base * tailL, base * 0.5f * tailW);
            }
            if (isArrow(headType)) {
                drawArrowTip(headType, sx, sy, ex - sx, ey - sy, base * headL, base * 0.5f * headW);
            }
        }
    }

    @Override
    public boolean beginClipPath(GeomPath path, long x, long y, long w, long h) {
        if (path == null) return false;
        Path clip = buildGeomPath(path, x, y, w, h);
        // An empty path saves nothing and returns false. Callers should call endClip only after a
        // true return, or it restores the save of an enclosing clip.
        if (clip.isEmpty()) return false;   // unparseable → no clip, content still draws
        canvas.save();
        clipDepth++;
        canvas.clipPath(clip);              // path-relative coords fill the (x,y,w,h) rect
        return true;
    }

    @Override
    public void endClip() {
        // Unmatched endClip calls are ignored, so the canvas is never restored past the saves this
        // class made.
        if (clipDepth <= 0) return;
        clipDepth--;
        canvas.restore();
    }

    /** Build an Android [Path] from a parsed [GeomPath], anchoring its path-
     *  relative coordinates onto the (x,y,w,h) EMU rect (scaled to pixels). */
    private Path buildGeomPath(GeomPath gp, long x, long y, long w, long h) {
        float ox = px(x), oy = px(y);
        float pw = px(w), ph = px(h);
        // Each path unit is scaled by the frame's pixel size over pathW/pathH. A zero or negative
        // pathW or pathH keeps that axis unscaled, so coordinates are used as pixels from the
        // origin.
        float sx = gp.pathW > 0 ? pw / gp.pathW : 1f;
        float sy = gp.pathH > 0 ? ph / gp.pathH : 1f;
        Path p = new Path();
        for (GeomPath.Op op : gp.ops) {
            // Unknown op types are skipped. moveTo/lnTo without a point and cubicBezTo without
            // exactly three points add nothing.
            switch (op.type) {
                case "moveTo":
                    if (!op.pts.isEmpty()) p.moveTo(ox + op.pts.get(0)[0] * sx, oy + op.pts.get(0)[1] * sy);
                    break;
                case "lnTo":
                    if (!op.pts.isEmpty()) p.lineTo(ox + op.pts.get(0)[0] * sx, oy + op.pts.get(0)[1] * sy);
                    break;
                case "cubicBezTo":
                    if (op.pts.size() == 3) {
                        p.cubicTo(
                                ox + op.pts.get(0)[0] * sx, oy + op.pts.get(0)[1] * sy,
                                ox + op.pts.get(1)[0] * sx, oy + op.pts.get(1)[1] * sy,
                                ox + op.pts.get(2)[0] * sx, oy + op.pts.get(2)[1] * sy);
                    }
                    break;
                case "close":
                    p.close();
                    break;
            }
        }
        return p;
    }

    @Override
    public void setImageDuotone(String darkHex, String lightHex, int bright) {
        setImageDuotone(darkHex, lightHex, bright, 0);
    }

    @Override
    public void setImageDuotone(String darkHex, String lightHex, int bright, int contrast) {
        duotoneDarkHex = darkHex;
        duotoneLightHex = lightHex;
        duotoneBright = bright;
        duotoneContrast = contrast;
        duotoneActive = true;
        // A null dark or light colour falls back to a plain brightness/contrast matrix: each
        // channel becomes c*scale + offset*255, and alpha passes through.
        if (darkHex == null || lightHex == null) {
            // Without both colours only brightness/contrast is applied.
            double scale = duotoneScale(contrast);
            float offset = (float) (duotoneOffset(bright, contrast) * 255.0);
            imageDuoPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    (float) scale, 0, 0, 0, offset,
                    0, (float) scale, 0, 0, offset,
                    0, 0, (float) scale, 0, offset,
                    0, 0, 0, 1, 0})));
        } else {
            buildDuotoneFilter(darkHex, lightHex, bright, contrast);
        }
    }

    @Override
    public void clearImageDuotone() {
        duotoneActive = false;
        imageDuoPaint.setColorFilter(null);
    }

    @Override
    public void setImageBiLevel(int threshold) {
        // Clamped to 0..100000, which is the range applyBiLevel scales to 0..255.
        biLevelThresh = Math.max(0, Math.min(100000, threshold));
        biLevelActive = true;
    }

    @Override
    public void clearImageBiLevel() {
        biLevelActive = false;
        // Clearing also resets the threshold. applyBiLevel returns early once biLevelActive is
        // false.
        biLevelThresh = -1;
    }

    /// Black/white-threshold a drawn picture bitmap when a:biLevel is armed.
    /// Luma (BT.601 weights) >= threshold -> white else black; alpha untouched. The
    /// result is cached by image key, threshold and size, in memory and in the
    /// derived media store. Returns the input unchanged when no biLevel is armed
    /// or the bitmap is empty.
    private Bitmap applyBiLevel(String imageKey, Bitmap src) {
        if (!biLevelActive || src == null) return src;
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) return src;
        // The key holds the threshold and the size, so different sizes or thresholds of one image
        // never share an entry.
        String k = imageKey + "#bi" + biLevelThresh + "#" + w + "x" + h;
        Bitmap hit = biLevelCache.get(k);
        if (hit != null) return hit;
        String dk = MediaStore.derivedKey(deckMediaKey, imageKey, "bi" + biLevelThresh, w, h);
        Bitmap persisted = MediaStore.getDerived(dk);
        // A persisted bitmap is reused only if its size matches the size being drawn.
        if (persisted != null && persisted.getWidth() == w && persisted.getHeight() == h) {
            biLevelCache.put(k, persisted);
            return persisted;
        }
        // threshold is 0..100000; luma is 0..255.
        int cutoff = (int) Math.round(biLevelThresh * 255.0 / 100000.0);
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = (c >>> 24) & 0xFF;
            // Fully transparent pixels are written as 0 in every channel, not as transparent black
            // or white.
            if (a == 0) { px[i] = 0; continue; }
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // The weights add up to 1000, so luma stays within 0..255.
            int luma = (299 * r + 587 * g + 114 * b) / 1000;
            int bw = luma >= cutoff ? 0xFFFFFF : 0x000000;
            px[i] = (a << 24) | bw;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        biLevelCache.put(k, out);
        MediaStore.putDerived(dk, out);
        return out;
    }

    private void buildDuotoneFilter(String darkHex, String lightHex, int bright, int contrast) {
        // Both colours must be hex strings of at least six characters. A shorter or non-hex value
        // throws from substring or parseInt.
        int dr = Integer.parseInt(darkHex.substring(0, 2), 16);
        int dg = Integer.parseInt(darkHex.substring(2, 4), 16);
        int db = Integer.parseInt(darkHex.substring(4, 6), 16);
        int lr = Integer.parseInt(lightHex.substring(0, 2), 16);
        int lg = Integer.parseInt(lightHex.substring(2, 4), 16);
        int lb = Integer.parseInt(lightHex.substring(4, 6), 16);
        double scale = duotoneScale(contrast);
        double offset = duotoneOffset(bright, contrast);
        float spanR = (float) ((lr - dr) / 255.0), spanG = (float) ((lg - dg) / 255.0), spanB = (float) ((lb - db) / 255.0);
        final float R0 = (float) (dr + offset * (lr - dr));
        final float R1 = (float) (dg + offset * (lg - dg));
        final float R2 = (float) (db + offset * (lb - db));

        // Luma of the source, scaled by contrast, maps each channel from dark to light.
        float fScale = (float) scale;
        float Rr = 0.299f * spanR * fScale;
        float Gr = 0.587f * spanR * fScale;
        float Br = 0.114f * spanR * fScale;
        float Rg = 0.299f * spanG * fScale, Gg = 0.587f * spanG * fScale, Bg = 0.114f * spanG * fScale;
        float Rb = 0.299f * spanB * fScale, Gb = 0.587f * spanB * fScale, Bb = 0.114f * spanB * fScale;
        // Each output channel is the source luma (0.299/0.587/0.114) scaled by contrast and the
        // dark-to-light span of that channel, plus the constant R0/R1/R2. Alpha is left unchanged.
        float[] m = new float[] {
                Rr, Gr, Br, 0, R0,
                Rg, Gg, Bg, 0, R1,
                Rb, Gb, Bb, 0, R2,
                0, 0, 0, 1, 0
        };
        imageDuoPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(m)));
    }

    private static double duotoneBright(int bright) {
        return Math.max(-1.0, Math.min(1.0, bright / 100000.0));
    }

    private static double duotoneScale(int contrast) {
        return 1.0 + Math.max(-1.0, Math.min(1.0, contrast / 100000.0));
    }

    /**
     * With bright 0 and contrast 0, scale is 1 and the offset is (0-0.5)*1+0.5 = 0, which gives
     * the identity. With contrast 50000, scale is 1.5 and the offset is -0.5*1.5+0.5 = -0.25,
     * which is -63.75 once multiplied by 255.
     */
    private static double duotoneOffset(int bright, int contrast) {
        return (duotoneBright(bright) - 0.5) * duotoneScale(contrast) + 0.5;
    }

    private Paint imagePaintFor(double alpha) {
        if (duotoneActive) {
            // Clear any mask filter left on this paint by an earlier draw.
            imageDuoPaint.setMaskFilter(null);
            // Alpha maps to 0..255 with rounding and clamping. For example, 0.5 gives round(127.5)
            // = 128.
            imageDuoPaint.setAlpha((int) Math.max(0, Math.min(255, Math.round(alpha * 255.0))));
            return imageDuoPaint;
        }
        return alpha >= 0.999 ? imageFullPaint : imagePaint(alpha);
    }

    @Override
    public void drawImage(String mediaKey, long x, long y, long w, long h) {
        drawImageAt(mediaKey, x, y, w, h);
    }

    @Override
    public void drawImageCropped(String mediaKey, long x, long y, long w, long h,
                                 int crL, int crT, int crR, int crB) {
        drawImageCropped(mediaKey, x, y, w, h, crL, crT, crR, crB, 1.0);
    }

    @Override
    public void drawImage(String mediaKey, long x, long y, long w, long h, double alpha) {
        // Only the fully opaque case with no effects takes the plain path. Near-zero alpha is then
        // skipped before any bitmap is fetched.
        if (alpha >= 0.999 && !duotoneActive && !biLevelActive) {
            // Opaque images without effects take the plain path.
            drawImageAt(mediaKey, x, y, w, h);
            return;
        }
        if (alpha <= 0.001) {
            return;
        }
        Bitmap bmp = applyBiLevel(mediaKey, bitmapFor(mediaKey, w, h));
        if (bmp == null) return;
        RectF dst = new RectF(px(x), px(y), px(x + w), px(y + h));
        // A pending soft edge sends the draw through drawImageSoft instead of the paint path.
        if (pendingSoftEdgeEmu > 0) {
            drawImageSoft(bmp, null, dst, (float) alpha);
        } else {
            canvas.drawBitmap(bmp, null, dst, imagePaintFor(alpha));
        }
    }

    @Override
    public void drawImageCropped(String mediaKey, long x, long y, long w, long h,
                                 int crL, int crT, int crR, int crB, double alpha) {
        Bitmap bmp = applyBiLevel(mediaKey, bitmapFor(mediaKey, w, h));
        if (bmp == null) return;
        if (alpha <= 0.001) return;
        float bw = bmp.getWidth(), bh = bmp.getHeight();
        // crop insets are in 1/100000 of the source size.
        Rect src = new Rect(
                Math.round(bw * crL / 100000f),
                Math.round(bh * crT / 100000f),
                Math.round(bw * (1f - crR / 100000f)),
                Math.round(bh * (1f - crB / 100000f)));
        // When the insets meet or cross, keep at least a 1 px source so the rect is never empty.
        if (src.right <= src.left) src.right = src.left + 1;
        if (src.bottom <= src.top) src.bottom = src.top + 1;
        RectF dst = new RectF(px(x), px(y), px(x + w), px(y + h));
        if (pendingSoftEdgeEmu > 0) {
            drawImageSoft(bmp, src, dst, (float) alpha);
        } else {
            canvas.drawBitmap(bmp, src, dst, imagePaintFor(alpha));
        }
    }

    private Paint imagePaint(double alpha) {
        // Clear any mask filter left on this paint by an earlier draw.
        imageAlphaPaint.setMaskFilter(null);
        imageAlphaPaint.setAlpha((int) Math.max(0, Math.min(255, Math.round(alpha * 255.0))));
        return imageAlphaPaint;
    }

    @Override
    public boolean drawVideoFrame(String videoKey, long x, long y, long w, long h, double alpha) {
        RectF rect = new RectF(px(x), px(y), px(x + w), px(y + h));
        Bitmap poster = videoPoster(videoKey, (int) rect.width(), (int) rect.height());
        if (poster == null) {
            drawVideoPlaceholder(rect, alpha);
        } else {
            drawContain(poster, rect, alpha);
        }
        // Always reports success, because a placeholder is drawn when no frame can be decoded.
        return true;
    }

    @Override
    public boolean drawVideoFrame(String videoKey, String posterAssetKey, long x, long y, long w, long h,
                                  double alpha) {
        RectF rect = new RectF(px(x), px(y), px(x + w), px(y + h));
        Bitmap poster = posterAssetKey == null ? null : loadBitmap(posterAssetKey, (int) rect.width(), (int) rect.height());
        // Use the poster image only when it covers at least a quarter of the frame area.
        if (poster != null && (double) poster.getWidth() * poster.getHeight()
                >= 0.25 * ((double) rect.width() * rect.height())) {
            drawContain(poster, rect, alpha);
            return true;
        }
        poster = videoPoster(videoKey, (int) rect.width(), (int) rect.height());
        if (poster == null) {
            drawVideoPlaceholder(rect, alpha);
        } else {
            drawContain(poster, rect, alpha);
        }
        return true;
    }

    private void drawContain(Bitmap bitmap, RectF device, double alpha) {
        if (bitmap == null || device.width() <= 0 || device.height() <= 0) return;
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        if (bw <= 0 || bh <= 0) return;
        // Aspect-fit and centre. Example: a 200x100 bitmap in a 400x400 rect scales by 2 to
        // 400x200, leaving 100 px above and below.
        float scale = Math.min(device.width() / bw, device.height() / bh);
        float fitWidth = bw * scale;
        float fitHeight = bh * scale;
        RectF dst = new RectF(device.centerX() - fitWidth / 2f, device.centerY() - fitHeight / 2f,
                device.centerX() + fitWidth / 2f, device.centerY() + fitHeight / 2f);
        canvas.drawBitmap(bitmap, null, dst, alpha >= 0.999 ? imageFullPaint : imagePaint(alpha));
    }

    private void drawVideoPlaceholder(RectF rect, double alpha) {
        if (rect.width() <= 0 || rect.height() <= 0) return;
        // The dark panel is always opaque. Only the play glyph takes the alpha.
        Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
        panel.setColor(0xFF1E1E1E);
        canvas.drawRect(rect, panel);
        // The triangle's side is 22% of the shorter side of the rect.
        float size = Math.min(rect.width(), rect.height()) * 0.22f;
        Path play = new Path();
        float cx = rect.centerX(), cy = rect.centerY();
        play.moveTo(cx - size * 0.5f, cy - size * 0.5f);
        play.lineTo(cx - size * 0.5f, cy + size * 0.5f);
        play.lineTo(cx + size * 0.5f, cy);
        play.close();
        Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyph.setColor(Color.WHITE);
        glyph.setAlpha((int) Math.max(0, Math.min(255, Math.round(255.0 * alpha))));
        canvas.drawPath(play, glyph);
    }

    private Bitmap videoPoster(String videoKey, int width, int height) {
        if (videoKey == null) return null;
        if (skipMedia) { MediaAudit.noteSkip(videoKey); return null; }
        String cacheKey = videoKey + "@" + width + "x" + height;
        Bitmap cached = posterCache.get(cacheKey);
        // Recycled entries are skipped, because scaleDown can recycle bitmaps.
        if (cached != null && !cached.isRecycled()) return cached;
       // Persistent poster cache: reuse the extracted frame on the next view.
        String derivedKey = MediaStore.derivedKey(deckMediaKey, videoKey, "vid", width, height);
        Bitmap persisted = MediaStore.getDerived(derivedKey);
        if (persisted != null && !persisted.isRecycled()) {
            posterCache.put(cacheKey, persisted);
            return persisted;
        }
        byte[] bytes = null;
        try (InputStream stream = reader.stream(videoKey)) {
            // The video bytes are read with an 8 MiB cap. A null or empty result ends with no
            // poster.
            if (stream != null) bytes = readAllCapped(stream, 8 * 1024 * 1024);
        } catch (Throwable ignored) { }
        if (bytes == null || bytes.length == 0) return null;

        Bitmap poster = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(new ByteMediaSource(bytes));
            // The frame size is capped at 1280 per side. An unknown size defaults to 640x360, and
            // the decoder is never asked for less than 2 px.
            int targetWidth = width > 0 ? Math.min(width, 1280) : 640;
            int targetHeight = height > 0 ? Math.min(height, 1280) : 360;
            // Decode a bounded-size frame from the start of the video.
            poster = retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    Math.max(2, targetWidth), Math.max(2, targetHeight));
            if (poster == null) {
                // When no scaled frame is returned, decode the full frame and shrink it here.
                poster = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                poster = scaleDown(poster, targetWidth, targetHeight);
            }
        } catch (Throwable ignored) {
            poster = null;
        } finally {
            try {
                // Released in finally so the retriever is freed on both success and failure.
                retriever.release();
            } catch (Throwable ignored) { }
        }
        if (poster != null) {
            posterCache.put(cacheKey, poster);
            MediaStore.putDerived(derivedKey, poster); // persist for instant re-use
        }
        return poster;
    }

    /** Downscale a decoded frame to fit within maxW x maxH, recycling the
     *  original when a smaller copy was made. */
    private static Bitmap scaleDown(Bitmap src, int maxW, int maxH) {
        if (src == null || maxW <= 0 || maxH <= 0 || src.getWidth() <= 0 || src.getHeight() <= 0) return src;
        // s never exceeds 1, so frames are only shrunk. Example: 1920x1080 into 640x360 gives s =
        // 1/3, so the frame becomes 640x360.
        float s = Math.min(1f, Math.min(maxW / (float) src.getWidth(), maxH / (float) src.getHeight()));
        if (s >= 0.999f) return src;
        try {
            Bitmap out = Bitmap.createScaledBitmap(
                    src, Math.max(2, (int) (src.getWidth() * s)), Math.max(2, (int) (src.getHeight() * s)), true);
            // The source is recycled once a new bitmap exists, so callers must use only the
            // returned bitmap.
            if (out != src) src.recycle();
            return out;
        } catch (Throwable t) {
            return src;
        }
    }

    /** MediaDataSource over an in-memory byte array. */
    private static final class ByteMediaSource extends MediaDataSource {
        private final byte[] data;
        ByteMediaSource(byte[] data) { this.data = data; }
        @Override public int readAt(long position, byte[] buffer, int offset, int size) {
            // -1 signals end of data for any position outside the array.
            if (position < 0 || position >= data.length) return -1;
            // Reads are cut at the end of the array. The position fits in an int because it is
            // below data.length.
            int n = (int) Math.min(size, data.length - position);
            System.arraycopy(data, (int) position, buffer, offset, n);
            return n;
        }
        @Override public long getSize() { return data.length; }
        @Override public void close() { }
    }

    private Bitmap loadBitmap(String key) {
        return loadBitmap(key, 0, 0);
    }

    public static volatile boolean skipMedia = false;
    private final int dpi;
    private final Map<String, Bitmap> imageCache;
    private double autoFitAppliedScale;
    private String phType;
    /** The shape's p:style fontRef colour and its lstStyle level-1 defRPr. */
    private ColorRef styleFont;
    private Run shapeDefRun;
    private TextBody currentBody;

    // ------------------------------------------------------------------
    // 图片加载

    private Bitmap loadBitmap(String path, int targetW, int targetH) {
        if (path == null) return null;
        // This cache is keyed by path only, so the first decoded size is reused for every later
        // draw of that path. Recycled entries are skipped and decoded again.
        Bitmap cached = imageCache.get(path);
        if (cached != null && !cached.isRecycled()) { lastFailReason = "HIT"; return cached; }
        String storeKey = MediaStore.key(deckMediaKey, path, targetW, targetH, exifOrientationEnabled);
        Bitmap bmp = MediaStore.get(storeKey);
        if (bmp != null) {
            imageCache.put(path, bmp);
            lastFailReason = "HIT";
            return bmp;
        }
        byte[] data = null;
        boolean opened = false;
        try (InputStream in = reader.stream(path)) {
            if (in != null) {
                opened = true;
                data = readAll(in);
            }
        } catch (Throwable ignored) {}
        if (data != null && data.length > 0) {
            bmp = decodeSampled(data, targetW, targetH);
            if (bmp != null && exifOrientationEnabled) {
                int orientation = exifOrientation(data);
                if (orientation > 1) bmp = applyExifOrientation(bmp, orientation);
            }
        }
        if (bmp != null) {
            imageCache.put(path, bmp);
            // Raster bitmaps reach the shared store only when shouldStore allows it. SVG results
            // are always put.
            if (MediaStore.shouldStore(storeKey)) MediaStore.put(storeKey, bmp);
            lastFailReason = null;
            if (lastDecodeNote != null) MediaAudit.noteDownscale(path, lastDecodeNote, targetW, targetH);
        } else {
            // MISSING means the stream was never opened. EMPTY covers zero bytes and a read that
            // threw after opening, which leaves data null. DECODE means bytes were read but no
            // bitmap came out.
            lastFailBytes = data == null ? 0 : data.length;
            if (!opened) lastFailReason = "MISSING";
            else if (data != null && data.length != 0) lastFailReason = "DECODE";
            else lastFailReason = "EMPTY";
        }
        return bmp;
    }

    private Bitmap decodeSampled(byte[] data, int targetW, int targetH) {
        lastDecodeNote = null;
        int srcW = 0, srcH = 0;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            srcW = opts.outWidth;
            srcH = opts.outHeight;
        } catch (Throwable ignored) {}
        int sample = 1;
        // Downscaling runs when sampleDecode is set, or when the source has at least
        // maxDownscalePixels and each side is at least twice the target. The loop keeps the
        // largest power of two that leaves both sides at or above the target. For 4000x3000 into
        // 900x600, sample 4 gives 1000x750, and sample 8 would give 500 wide, so it stops at 4.
        if (targetW > 0 && targetH > 0 && srcW > 0 && srcH > 0
                && (sampleDecode || !((long) srcW * srcH < maxDownscalePixels || srcW < targetW * 2 || srcH < targetH * 2))) {
            // 按 2 的幂降采样，保证结果不小于目标尺寸
            while (srcW / (sample * 2) >= targetW && srcH / (sample * 2) >= targetH) sample *= 2;
        }
        Bitmap bmp = tryDecode(data, sample);
        if (bmp != null) {
            if (sample > 1) {
                lastDecodeNote = String.format(Locale.ROOT, "%dx%d->%dx%d s=%d(auto)", srcW, srcH,
                        bmp.getWidth(), bmp.getHeight(), sample);
            }
            return bmp;
        }
        // 解码失败（多为内存不足）：逐级加大采样重试
        for (int retry = sample * 2; retry <= 32; retry *= 2) {
            Bitmap smaller = tryDecode(data, retry);
            if (smaller != null) {
                lastDecodeNote = String.format(Locale.ROOT, "%dx%d->%dx%d s=%d", srcW, srcH,
                        smaller.getWidth(), smaller.getHeight(), retry);
                return smaller;
            }
        }
        return null;
    }

    private static Bitmap tryDecode(byte[] data, int inSampleSize) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Throwable t) {
            // The heap is collected before returning null, so the next, smaller retry has a better
            // chance.
            System.gc();
            return null;
        }
    }

    public static volatile boolean exifOrientationEnabled = false;
    public static volatile boolean sampleDecode = false;
    public static volatile long maxDownscalePixels = 24000000L;
    private String lastFailReason;
    private int lastFailBytes;
    private String lastDecodeNote;

    /** 由内存预算（MB）估算降采样像素阈值，限制在 3M..24M 之间。 */
    public static long budgetDownscalePixels(int budgetMb) {
        // The budget in bytes is divided by 16 in long arithmetic, so large budgets don't overflow
        // int. For example, 256 MB gives 16,777,216 pixels and 32 MB gives 2,097,152, which is
        // raised to 3,000,000.
        long pixels = budgetMb * 1024L * 1024L / 4L / 4L;
        if (pixels > 24000000L) pixels = 24000000L;
        if (pixels < 3000000L) pixels = 3000000L;
        return pixels;
    }

    private static int exifOrientation(byte[] data) {
        try {
            try (InputStream in = new ByteArrayInputStream(data)) {
                // An absent tag gives 1, and so does any read failure, so no transform is applied.
                return new ExifInterface(in).getAttributeInt("Orientation", 1);
            }
        } catch (Throwable t) {
            return 1;
        }
    }

    private static Bitmap applyExifOrientation(Bitmap bmp, int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case 2: m.setScale(-1f, 1f); break;
            case 3: m.setRotate(180f); break;
            case 4: m.setScale(1f, -1f); break;
            // Orientations 5 and 7 rotate and then mirror horizontally. Values 1 and anything
            // outside 2..8 leave the bitmap untouched.
            case 5: m.setRotate(90f); m.postScale(-1f, 1f); break;
            case 6: m.setRotate(90f); break;
            case 7: m.setRotate(-90f); m.postScale(-1f, 1f); break;
            case 8: m.setRotate(-90f); break;
            default: return bmp;
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can return the same object, so the source is recycled only when a new
            // bitmap came back. On failure the unrotated image is kept.
            if (rotated != bmp) bmp.recycle();
            return rotated;
        } catch (Throwable t) {
            return bmp;
        }
    }

    private Bitmap bitmapFor(String path, long cx, long cy) {
        if (path == null) return null;
        if (skipMedia) { MediaAudit.noteSkip(path); return null; }
        // Reset so the audit records only this call's outcome. HIT marks a cache or store return.
        lastFailReason = null;
        lastFailBytes = 0;
        Bitmap bmp = bitmapForInner(path, cx, cy);
        MediaAudit.noteRef(path, bmp != null, lastFailReason, lastFailBytes, cx, cy);
        return bmp;
    }

    private Bitmap bitmapForInner(String path, long cx, long cy) {
        if (!isSvgRef(path)) {
            // Non-SVG images are decoded for twice the box size in pixels, at least 4 per side. A
            // 300px box asks for 600px.
            return loadBitmap(path, Math.max(2, Math.round(px(cx))) * 2, Math.max(2, Math.round(px(cy))) * 2);
        }
        // SVG 按目标像素尺寸栅格化，缓存键带尺寸
        int w = Math.max(2, Math.round(px(cx)));
        int h = Math.max(2, Math.round(px(cy)));
        // SVGs are rasterized per size, so the key carries it. Two different box sizes produce two
        // entries.
        String cacheKey = path + "@" + w + "x" + h;
        Bitmap cached = imageCache.get(cacheKey);
        if (cached != null) { lastFailReason = "HIT"; return cached; }
        String storeKey = MediaStore.key(deckMediaKey, path, w, h, false);
        Bitmap stored = MediaStore.get(storeKey);
        if (stored != null) {
            imageCache.put(cacheKey, stored);
            lastFailReason = "HIT";
            return stored;
        }
        Bitmap bmp = null;
        boolean opened = false;
        try (InputStream in = reader.stream(path)) {
            if (in != null) {
                opened = true;
                byte[] data = readAll(in);
                lastFailBytes = data.length;
                // The longest target side is the rasterization size. lastFailBytes is set first,
                // so a failed render still reports the input size.
                bmp = SvgRasterizer.render(data, Math.max(w, h));
            }
        } catch (Exception ignored) {}
        if (bmp != null) {
            imageCache.put(cacheKey, bmp);
            MediaStore.put(storeKey, bmp);
            lastFailReason = null;
        } else {
            lastFailReason = "SVGFAIL";
        }
        return bmp;
    }

    private static boolean isSvgRef(String path) {
        int q = path.indexOf('?');
        String bare = q < 0 ? path : path.substring(0, q);
        // The query string is stripped and the match ignores case, so "a.SVG?x=1" matches. A bare
        // ".svg" does not, because a name must precede the extension.
        return bare.length() > 4 && bare.substring(bare.length() - 4).equalsIgnoreCase(".svg");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** 读取全部字节；超过 maxBytes 时返回 null。 */
    private static byte[] readAllCapped(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0L;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            // Exactly maxBytes is accepted. One byte more returns null.
            if (total > maxBytes) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------
    // 形状填充

    /** blipFill：把图片拉伸进形状外接矩形。 */
    @Override public void fillImageFill(String path, long x, long y, long cx, long cy) {
        drawImageAt(path, x, y, cx, cy);
    }

    private void drawImageAt(String mediaPath, long dx, long dy, long dcx, long dcy) {
        if (mediaPath == null) return;
        Bitmap bmp = applyBiLevel(mediaPath, bitmapFor(mediaPath, dcx, dcy));
        if (bmp == null) return;
        RectF dst = new RectF(px(dx), px(dy), px(dx + dcx), px(dy + dcy));
        // A pending soft edge sends the image through the soft-edge path instead of a plain draw.
        if (pendingSoftEdgeEmu > 0) { drawImageSoft(bmp, null, dst, 1f); return; }
        canvas.drawBitmap(bmp, null, dst, imagePaintFor(1.0));
    }

    /** 渐变：按位置色标绘制。 */
    @Override
    public void fillGradient(long dx, long dy, long cx, long cy, List<Float> pos, List<String> colors, double angDeg) {
        if (colors == null || colors.isEmpty()) return;
        RectF r = new RectF(px(dx), px(dy), px(dx + cx), px(dy + cy));
        paintGradient(r, pos, colors, angDeg, false);
        canvas.drawRect(r, fillPaint);
        // The shader is cleared so later solid fills through fillPaint are not tinted by this
        // gradient.
        fillPaint.setShader(null);
    }

    /** 渐变填充到异形：在矩形渐变上套 ShapePath（椭圆/圆角矩形）做 clipPath。 */
    @Override
    public void fillShapeGradient(String prstGeom, double adj, long dx, long dy, long cx, long cy,
                                  List<Float> pos, List<String> colors, double angDeg, boolean isRadial) {
        if (colors == null || colors.isEmpty()) return;
        RectF r = new RectF(px(dx), px(dy), px(dx + cx), px(dy + cy));
        paintGradient(r, pos, colors, angDeg, isRadial);
        ShapePath sp = shapePath(prstGeom, adj, r);
        // save and restore limit the clip to this fill. Geometry with neither an oval nor a
        // rounded rectangle fills the plain rectangle.
        canvas.save();
        Path clipPath = null;
        if (sp.oval != null) { clipPath = new Path(); clipPath.addOval(sp.oval, Path.Direction.CW); }
        else if (sp.round != null) { clipPath = new Path(); clipPath.addRoundRect(sp.round, sp.rad, sp.rad, Path.Direction.CW); }
        if (clipPath != null) canvas.clipPath(clipPath);
        canvas.drawRect(r, fillPaint);
        canvas.restore();
        fillPaint.setShader(null);
    }

    /** 应用渐变 shader 到 fillPaint。 */
    private void paintGradient(RectF r, List<Float> pos, List<String> colors, double angDeg, boolean radial) {
        if (colors == null || colors.isEmpty()) return;
        fillPaint.setAlpha(255);
        // A single stop becomes a solid colour, and any earlier shader is cleared.
        if (colors.size() == 1) { fillPaint.setShader(null); fillPaint.setColor(fillColor(colors.get(0))); return; }
        int n = colors.size();
        List<float[]> sorted = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Missing positions are spread evenly: three colours without positions get 0, 0.5 and
            // 1. The colour index rides in the pair so each colour follows its position through
            // the sort.
            float t = (pos != null && i < pos.size()) ? pos.get(i) : i / (float) (n - 1);
            sorted.add(new float[]{t, i});
        }
        // List.sort is stable, so stops at equal positions keep their input order.
        sorted.sort((a, b) -> Float.compare(a[0], b[0]));
        int[] cols = new int[n]; float[] ps = new float[n];
        for (int i = 0; i < n; i++) {
            cols[i] = fillColor(colors.get((int) sorted.get(i)[1]));
            ps[i] = sorted.get(i)[0];
        }
        if (radial) {
            float cx = r.width(), cy = r.height();
            float fx = r.left + (float) focusL * cx, fy = r.top + (float) focusT * cy;
            float fx2 = r.left + (float) focusR * cx, fy2 = r.top + (float) focusB * cy;
            float mx = (fx + fx2) / 2, my = (fy + fy2) / 2;
            float dTL = (float) Math.hypot(mx - r.left, my - r.top);
            float dTR = (float) Math.hypot(mx - r.right, my - r.top);
            float dBL = (float) Math.hypot(mx - r.left, my - r.bottom);
            float dBR = (float) Math.hypot(mx - r.right, my - r.bottom);
            // The centre is the middle of the focus rectangle, and the radius reaches its farthest
            // corner, so the last stop covers the whole box. The 1px floor keeps the radius
            // positive. Focus 0.5 on every side of a 100x50 box gives centre (50,25) and R of
            // about 55.9.
            float R = Math.max(1f, Math.max(Math.max(dTL, dTR), Math.max(dBL, dBR)));
            fillPaint.setShader(new RadialGradient(mx, my, R, cols, ps, Shader.TileMode.CLAMP));
        } else {
            fillPaint.setShader(linear(r, cols, ps, angDeg));
        }
    }

    /** 图案填充：以背景色实填。 */
    @Override
    public void fillPattern(String preset, String fg, String bg, long dx, long dy, long cx, long cy) {
        // A null background draws nothing.
        if (bg != null) {
            fillPaint.setShader(null);
            fillPaint.setColor(fillColor(bg));
            canvas.drawRect(new RectF(px(dx), px(dy), px(dx + cx), px(dy + cy)), fillPaint);
        }
    }

    // ------------------------------------------------------------------
    // 文本


    private static final class Line {
        List<Ch> chars; Paragraph para; float fontSize; float lineH; float gapBefore; float gapAfter; boolean bulletPending; float marL; float hangIndent; boolean firstOfPara;
        /** 自动编号：-1 表示无。 */
        int autoNum = -1;
        /** 行度量（px），drawText 用来排行基线。 */
        float ascentPx; float descentPx; float leadingPx;
        /** 固定行距。 */
        boolean fixedSpc;
        /** 空行。 */
        boolean blank;
        /** 连续空行。 */
        boolean blankRun;
    }

    @Override
    public void drawText(TextBody body, long x, long y, long cx, long cy) {
        if (body == null || !body.hasText()) return;
        this.currentBody = body;
        float boxX = px(x), boxY = px(y), boxW = px(cx), boxH = px(cy);
        boxX0 = boxX;
        boxY0 = boxY;
        boxW0 = boxW;
        boxH0 = boxH;
        float lIns = px(body.lIns), rIns = px(body.rIns), tIns = px(body.tIns), bIns = px(body.bIns);
        float textW = boxW - lIns - rIns;
        // When the insets leave no width, the full box width is used instead.
        if (textW <= 0f) textW = boxW;
        String vert = body.vert;
        if (vert != null && ("eaVert".equals(vert) || "vert".equals(vert) || "vert270".equals(vert)
                || "wordArtVert".equals(vert) || "mongolianVert".equals(vert))) {
            drawVerticalText(body, boxX, boxY, boxW, boxH, lIns, rIns, tIns, bIns,
                    body.defaultAlign == null ? "ctr" : body.defaultAlign);
            return;
        }
        List<Line> lines = new ArrayList<>();
        // Reset before layout, so the audited value comes from this body only.
        autoFitAppliedScale = 0.0;
        float textHeight = layoutText(body, textW, boxH - tIns - bIns, lines);
        float top = boxY + tIns;
        String anchor = body.anchor;
        // 标题占位符未指定锚点时垂直居中
        if (anchor == null && phType != null && phType.toLowerCase().contains("title")) anchor = "ctr";
        // No anchor means top. When text is taller than the box, the centre shift goes negative
        // and the overflow splits evenly above and below.
        if ("ctr".equals(anchor)) top += (boxH - tIns - bIns - textHeight) / 2f;
        else if ("b".equals(anchor)) top += boxH - tIns - bIns - textHeight;
        LayoutAudit.note(auditSnippet(body), boxY, boxY + boxH, textHeight, top, top + textHeight,
                canvas.getHeight(), body.tableCell, body.autoFitSp, boxH - tIns - bIns,
                body.textScale > 0.0 ? body.textScale : 1.0, autoFitAppliedScale);
        boolean mirrored = mirrorH || mirrorV;
        // The mirror scales about mirrorCx and mirrorCy and is undone after the last line.
        if (mirrored) {
            canvas.save();
            if (mirrorH) canvas.scale(-1f, 1f, mirrorCx, mirrorCy);
            if (mirrorV) canvas.scale(1f, -1f, mirrorCx, mirrorCy);
        }
        float baseline = 0f;
        boolean first = true;
        float prevLineH = 0f, prevGapAfter = 0f, prevDescent = 0f, prevLeading = 0f;
        boolean prevFixed = false, prevBlank = false, prevBlankRun = false;
        for (Line line : lines) {
            if (first) {
                boolean exactSpacing = line.para != null && line.para.lineSpacingPt > 0.0;
                // With exact spacing the first baseline sits at 80% of the line height plus a
                // small extra. At 96 dpi, fontSize 32px is 24pt and lineH 48px is 36pt, so extraPt
                // = 0.032*(36-16.8) = 0.61pt, about 0.82px, and the baseline is top + 38.4 + 0.82.
                float extra = 0f;
                if (exactSpacing) {
                    float fontPt = line.fontSize * 72f / dpi;
                    float extraPt = 0.032f * (line.lineH * 72f / dpi - 0.7f * fontPt);
                    if (extraPt > 0f) extra = extraPt * dpi / 72f;
                }
                baseline = top + (exactSpacing ? line.lineH * 0.8f + extra : line.ascentPx);
                first = false;
            } else if (!((!prevFixed && !line.fixedSpc) || (!line.blank && !prevBlank)
                    || (line.blank && line.blankRun) || (prevBlank && prevBlankRun))) {
                baseline += (prevLineH + line.lineH) / 2f + prevGapAfter + line.gapBefore;
            } else {
                baseline += line.ascentPx + prevDescent + prevLeading + prevGapAfter + line.gapBefore;
            }
            drawLine(line, boxX + lIns, baseline, textW);
            prevLineH = line.lineH;
            prevGapAfter = line.gapAfter;
            prevDescent = line.descentPx;
            prevLeading = line.leadingPx;
            prevFixed = line.fixedSpc;
            prevBlank = line.blank;
            prevBlankRun = line.blankRun;
        }
        if (mirrored) canvas.restore();
    }

    /** 取首个非空文本段的前 16 个字符，供布局审计使用。 */
    private static String auditSnippet(TextBody body) {
        if (body == null || body.paragraphs == null) return "";
        for (Paragraph p : body.paragraphs) {
            if (p == null || p.runs == null) continue;
            for (Run run : p.runs) {
                if (run == null || run.text == null) continue;
                String t = run.text.trim();
                if (t.isEmpty()) continue;
                String flat = t.replace('\n', ' ').replace('\t', ' ');
                // Newlines and tabs become spaces before the 16-character cut.
                return flat.length() > 16 ? flat.substring(0, 16) : flat;
            }
        }
        return "";
    }

    public static volatile boolean autoFitDynamic = false;


    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 仅用于计算宽度比率,不参与绘制
    private final Paint ratioPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<String, Typeface> faceMemo;
    private final FontRegistry fonts;

    /** 一段同属性文本。 */
    private static final class Seg {
        Run eff;
        String text;
    }

    /** 折行用的单个字符;brk 表示强制换行。 */
    private static final class Ch {
        Run eff;
        char ch;
        boolean brk;
    }

    /** 按西文字族给出的额外间距(em)。 */
    static private float latinGapEm(String latinFam) {
        if (latinFam == null) return 0f;
        String f = latinFam.toLowerCase().trim();
        if (f.startsWith("calibri")) return 0.2207f;
        if (f.startsWith("arial")) return 0.0327f;
        if (f.startsWith("times")) return 0.0425f;
        return 0f;
    }

    /** 段落中第一个显式指定、且不是主题占位(+xx)的西文字族。 */
    static private String paraLatinFamily(Paragraph p) {
        if (p == null || p.runs == null) return null;
        for (Run r : p.runs) {
            if (r.latinFont != null && r.latinExplicit && !r.latinFont.startsWith("+")) return r.latinFont;
        }
        return null;
    }

    /** 把各段文本按宽度折成若干行。 */
    private List<List<Ch>> wrap(List<Seg> segs, float maxW, float size) {
        List<Ch> chars = new ArrayList<>();
        for (Seg seg : segs) {
            for (char c : seg.text.toCharArray()) {
                Ch ch = new Ch();
                ch.eff = seg.eff;
                if (c != '\n' && c != '\u000b') {
                    ch.ch = c;
                } else {
                    ch.brk = true;
                    ch.ch = ' ';
                }
                chars.add(ch);
            }
        }
        // 连续 ASCII 字母数字组成一个不可拆单元,其余字符各自成单元
        List<List<Ch>> units = new ArrayList<>();
        List<Ch> word = null;
        for (Ch ch : chars) {
            if (ch.ch < 0x80 && Character.isLetterOrDigit(ch.ch)) {
                if (word == null) {
                    word = new ArrayList<>();
                    units.add(word);
                }
                word.add(ch);
                continue;
            }
            word = null;
            List<Ch> single = new ArrayList<>();
            single.add(ch);
            units.add(single);
        }
        List<List<Ch>> lines = new ArrayList<>();
        List<Ch> line = new ArrayList<>();
        for (List<Ch> unit : units) {
            Ch first = unit.get(0);
            if (first.brk) {
                lines.add(line);
                line = new ArrayList<>();
                continue;
            }
            boolean closing = isClosingPunct(first.ch);
            boolean afterOpening = !line.isEmpty() && isOpeningPunct(line.get(line.size() - 1).ch);
            float unitW = widthOf(unit, size);
            float lineW = line.isEmpty() ? 0f : widthOf(line, size);
            boolean canBreak = !closing && !afterOpening;
            boolean moved = false;
            // 溢出行尾的空白直接丢弃
            if (!line.isEmpty() && lineW + unitW > maxW && isBlankUnit(unit)) continue;
            if (!line.isEmpty() && lineW + unitW > maxW) {
                if (canBreak) {
                    lines.add(line);
                    line = new ArrayList<>();
                } else if (!(lineW + unitW - maxW <= size * 0.2f) && (!closing || unit.size() != 1 || !(lineW <= maxW)
                        || !(lineW + punctInkRight(first, size) <= maxW + 0.5f))) {
                    // 禁则:行首不放闭合标点、行尾不留开启标点,把相关字符一起带到下一行
                    int keep = line.size();
                    List<Ch> carry = new ArrayList<>(unit);
                    for (; keep > 0
                            && (isClosingPunct(carry.get(0).ch) || isOpeningPunct(line.get(keep - 1).ch)); keep--) {
                        carry.add(0, line.remove(keep - 1));
                    }
                    if (keep > 0) lines.add(new ArrayList<>(line.subList(0, keep)));
                    line = carry;
                    widthOf(line, size);
                    moved = true;
                }
            }
            if (!moved) line.addAll(unit);
        }
        if (!line.isEmpty()) lines.add(line);
        if (lines.isEmpty()) lines.add(new ArrayList<>());
        return lines;
    }

    static private boolean isBlankUnit(List<Ch> unit) {
        if (unit.size() != 1) return false;
        char c = unit.get(0).ch;
        return c == ' ' || c == '\t' || c == '\u00a0' || c == '\u3000';
    }

    static private boolean isOpeningPunct(char c) {
        return "\uff08\u3010\u300a\u201c\u2018\u3014\uff3b\uff5b\u300c\u300e\u3008\u3014".indexOf(c) >= 0;
    }

    static private boolean isClosingPunct(char c) {
        return "\u3002\uff0c\u3001\uff1a\uff1b\uff01\uff1f\uff09\u3011\u300b\u201d\u2019\u2026\u2014\u00b7.,;:!?%)\u300d\u300f\u3009"
                .indexOf(c) >= 0;
    }

    /** 标点字形墨迹的右边界(px)。 */
    private float punctInkRight(Ch ch, float size) {
        float fp = runFontPx(ch.eff, size);
        Typeface tf = charFace(ch.eff, ch.ch);
        if (tf != null) textPaint.setTypeface(tf);
        textPaint.setTextSize(fp);
        textPaint.setLetterSpacing(0f);
        Rect bounds = new Rect();
        textPaint.getTextBounds(String.valueOf(ch.ch), 0, 1, bounds);
        return bounds.right;
    }

    static private boolean isWpsDefaultLatin(Run r) {
        String fam = latinFamOf(r);
        return FontRegistry.isCssGenericFamily(fam);
    }
    // ---- Calibri 逐字符宽度比率,按 CALIBRI_CHARS 的顺序 ----
    static final private String CALIBRI_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 .%-";
    static final private float[] CALIBRI_RATIOS = {
            0.867f, 0.815f, 0.751f, 0.852f, 0.732f, 0.751f, 0.811f, 0.863f, 0.907f, 0.638f,
            0.780f, 0.755f, 1.026f, 0.895f, 0.851f, 0.775f, 0.865f, 0.752f, 0.688f, 0.797f,
            0.889f, 0.850f, 0.943f, 0.778f, 0.730f, 0.766f, 0.861f, 0.944f, 0.846f, 0.944f,
            0.895f, 1.098f, 0.847f, 0.944f, 1.031f, 1.076f, 0.910f, 1.031f, 0.959f, 0.944f,
            0.948f, 0.944f, 0.944f, 1.048f, 0.782f, 1.206f, 0.944f, 0.904f, 0.990f, 0.866f,
            0.906f, 0.790f, 0.911f, 0.911f, 0.911f, 0.911f, 0.911f, 0.911f, 0.911f, 0.911f,
            0.911f, 0.911f, 0.814f, 0.909f, 0.820f, 0.920f,
    };
    // ---- Thon（WPS 默认西文字型）逐字符 advance em,从空格 (U+0020) 起 ----
    static final private float[] THON_EM = {
            0.332f, 0.3031f, 0.5f, 0.6664f, 0.6664f, 0.9055f, 0.727f, 0.3031f, 0.4469f,
            0.4469f, 0.5078f, 0.6664f, 0.3031f, 0.3789f, 0.3031f, 0.5383f, 0.6664f, 0.6664f,
            0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.6664f, 0.3031f,
            0.3031f, 0.6664f, 0.6664f, 0.6664f, 0.5684f, 0.8711f, 0.727f, 0.6363f, 0.6516f,
            0.7008f, 0.5758f, 0.5531f, 0.6742f, 0.6895f, 0.2422f, 0.4922f, 0.6633f, 0.5836f,
            0.7883f, 0.7086f, 0.7348f, 0.5836f, 0.7348f, 0.6059f, 0.6059f, 0.6402f, 0.6664f,
            0.7270f, 0.9469f, 0.6098f, 0.6098f, 0.5758f, 0.4469f, 0.5383f, 0.4469f, 0.6664f,
            0.6664f, 0.5910f, 0.5531f, 0.6098f, 0.5453f, 0.6020f, 0.5758f, 0.3902f, 0.6098f,
            0.5836f, 0.2348f, 0.2766f, 0.5383f, 0.2348f, 0.8941f, 0.5836f, 0.6059f, 0.6020f,
            0.6020f, 0.3863f, 0.5094f, 0.4434f, 0.5836f, 0.5645f, 0.7805f, 0.5305f, 0.5719f,
            0.5531f, 0.4508f, 0.2461f, 0.4508f, 0.6664f,
    };

    static private boolean isCalibri(String fam) {
        return fam != null && fam.toLowerCase().trim().startsWith("calibri");
    }

    static private boolean hasCjkIdeograph(String s) {
        if (s == null) return false;
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            if ((c >= 0x3400 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)) return true;
        }
        return false;
    }
    static private float latinAdvScale(String latinFam) {
        if (latinFam == null) return 1f;
        String f = latinFam.toLowerCase().trim();
        if (f.startsWith("calibri")) return 0.856f;
        return 1f;
    }

    /** 整段西文的宽度缩放:Calibri 按逐字比率,通用无衬线按 Thon em 与实测宽之比,其它 1。 */
    private float latinAdvScale(String latinFam, String s, Run run, float fontPx) {
        if (isCalibri(latinFam)) return calibriAdvScale(latinFam, s, run, fontPx);
        if (!FontRegistry.isCssGenericFamily(latinFam)) return 1f;
        if (s == null || s.isEmpty()) return 1f;
        Typeface tf = faceOf(run, s);
        ratioPaint.setTypeface(tf != null ? tf : Typeface.SANS_SERIF);
        ratioPaint.setTextSize(fontPx);
        ratioPaint.setLetterSpacing(0f);
        double sumAdv = 0.0, sumTh = 0.0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            float e = thonEm(ch);
            if (e < 0f || isFullWidth(ch)) continue;
            float adv = ratioPaint.measureText(String.valueOf(ch));
            if (adv <= 0f) continue;
            sumAdv += adv; sumTh += e * fontPx;
        }
        if (sumAdv <= 0.0 || sumTh <= 0.0) return 1f;
        return (float) (sumTh / sumAdv);
    }

    static private float latRatio(String latinFam, char c, boolean bold, float fontPx, float measuredPx) {
        if (isCalibri(latinFam)) return calibriRatio(c, bold);
        if (!FontRegistry.isCssGenericFamily(latinFam)) return 1f;
        // generic 无衬线:按 Thon em 计
        float em = thonEm(c); if (em < 0 || measuredPx <= 0) return 1f;
        return (em * fontPx) / measuredPx;
    }
    static private float calibriRatio(char c, boolean bold) {
        // Calibri Bold 个别字母单独取值
        if (bold && c == 'A') return 0.839f;
        if (bold && c == 'B') return 0.776f;
        if (bold && c == 'C') return 0.733f;
        if (bold && c == 'X') return 0.856f;
        int i = CALIBRI_CHARS.indexOf(c);
        if (i < 0) return 0.856f; // 表外字符兜底
        return CALIBRI_RATIOS[i];
    }
    /** 整段 Calibri 文本的平均宽度比率(按各字实测宽加权)。 */
    private float calibriAdvScale(String latinFam, String s, Run run, float fontPx) {
        if (!isCalibri(latinFam)) return 1f;
        if (s == null || s.isEmpty()) return 0.856f;
        Typeface tf = faceOf(run, s);
        ratioPaint.setTypeface(tf != null ? tf : Typeface.SANS_SERIF);
        ratioPaint.setTextSize(fontPx);
        ratioPaint.setLetterSpacing(0f);
        boolean b = run != null && run.bold;
        double sumAdv = 0.0, sumTh = 0.0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (isFullWidth(ch)) continue;   // 全角不参与比率
            float adv = ratioPaint.measureText(String.valueOf(ch));
            if (adv <= 0) continue;
            sumAdv += adv; sumTh += adv * calibriRatio(ch, b);
        }
        if (sumAdv <= 0.0) return 0.856f;
        return (float) (sumTh / sumAdv);
    }

    /** 按字型宽:Calibri 字享 ratio 逐字调整,其它 1.0f。 */
    private float charAdvScale(Run run, char ch) {
        String fam = latinFamOf(run);
        if (!isCalibri(fam)) return 1f;
        if (isFullWidth(ch)) return 1f;   // 全角字符不走 calibriRatio
        return calibriRatio(ch, run != null && run.bold);
    }

    static private String latinFamOf(Run r) {
        if (r == null) return null;
        if (r.latinFont != null && !r.latinFont.isEmpty()) return r.latinFont;
        return r.eaFont;
    }

    /** 单个字符的 advance(px),另加 spc。 */
    private float advChar(char c, Run run, float size, float spc) {
        float fp = runFontPx(run, size);
        // 全角字符按 1em 计
        if (isFullWidth(c)) return fp + spc;
        // WPS 默认西文:按 Thon 逐字 advance
        if (isWpsDefaultLatin(run)) { float e = thonEm(c); if (e >= 0f) return e * fp + spc; }
        Typeface tf = charFace(run, c); if (tf != null) textPaint.setTypeface(tf);
        textPaint.setTextSize(fp); textPaint.setLetterSpacing(0f);
        return textPaint.measureText(String.valueOf(c)) * charAdvScale(run, c) + spc;
    }

    /** 一段文本的宽度(px),含每字的 spc。 */
    private float measureRun(String s, Run run, float size) {
        float spc = spcPx(run);
        float fp = runFontPx(run, size);
        String fam = latinFamOf(run);
        // 无全角、以西文为主:整串一次测量
        if (!hasFullWidth(s) && isLatinDominant(s)) {
            Typeface tf = faceOf(run, s); if (tf != null) textPaint.setTypeface(tf);
            textPaint.setTextSize(fp); textPaint.setLetterSpacing(0f);
            float scale = latinAdvScale(fam, s, run, fp);
            return textPaint.measureText(s) * scale + spc * s.length();
        }
        float w = 0f;
        int i = 0;
        boolean cjk = hasCjkIdeograph(s);
        while (i < s.length()) {
            char c = s.charAt(i);
            // 全角字符,以及含汉字文本中的引号/省略号/破折号,按 1em 计
            if (isFullWidth(c) || (cjk && isCjkPunct1em(c))) {
                w += fp + spc;
                i++;
                continue;
            }
            float blank = wpsBlankEm(run, c);
            if (blank > 0f) {
                w += blank * fp + spc;
                i++;
                continue;
            }
            // 同一字型的连续字符一起测量
            Typeface tf = charFace(run, c);
            int end = faceRunEnd(s, i, run, tf);
            if (tf != null) textPaint.setTypeface(tf);
            textPaint.setTextSize(fp); textPaint.setLetterSpacing(0f);
            String part = s.substring(i, end);
            w += textPaint.measureText(part) * latinAdvScale(fam, part, run, fp) + spc * (end - i);
            i = end;
        }
        return w;
    }

    /** 从 start 起、使用同一字型的连续非全角字符的结束位置(至少前进一个字符)。 */
    private int faceRunEnd(String s, int start, Run run, Typeface tf) {
        int end;
        for (end = start; end < s.length(); end++) {
            char c = s.charAt(end);
            if (isFullWidth(c) || isCjkPunct1em(c) || charFace(run, c) != tf) break;
        }
        return end > start ? end : start + 1;
    }

    /** 非空白字符中 ASCII 占比 ≥80%,且至少含一个 ASCII 字母或数字。 */
    static private boolean isLatinDominant(String s) {
        if (s == null || s.isEmpty()) return false;
        int ascii = 0, other = 0, alnum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\u00a0') continue;
            if (c < 0x80) {
                ascii++;
                if (Character.isLetterOrDigit(c)) alnum++;
            } else {
                other++;
            }
        }
        if (alnum == 0) return false;
        return (float) ascii / (ascii + other) >= 0.8f;
    }

    /** run 的字族未在 FontRegistry 注册时,ASCII 改用西文字型。 */
    private boolean asciiUsesLatinFace(Run run) {
        if (run == null || fonts == null) return false;
        String fam = run.eaFont != null ? run.eaFont : run.latinFont;
        if (fam == null || fam.isEmpty()) return false;
        return !fonts.hasFamily(fam);
    }

    private Typeface latinFaceFor(Run run) {
        return latinFaceFor(run, true);
    }

    private Typeface latinFaceFor(Run run, boolean forInk) {
        int style = (run.bold ? Typeface.BOLD : 0) | (run.italic ? Typeface.ITALIC : 0);
        String key = "AF|" + (forInk ? "1|" : "0|") + (run.latinFont == null ? "" : run.latinFont) + "|"
                + (run.eaFont == null ? "" : run.eaFont) + "|" + style;
        Typeface cached = faceMemo.get(key);
        if (cached != null) return cached;
        Typeface tf = fonts == null ? null : fonts.resolveLatin(run.latinFont, style, forInk);
        if (tf != null) faceMemo.put(key, tf);
        return tf;
    }

    /** 单个字符所用字型。 */
    private Typeface charFace(Run run, char c) {
        if (run != null && c > 0 && c < 0x80 && !isFullWidth(c) && asciiUsesLatinFace(run)) {
            Typeface tf = latinFaceFor(run, !isBlankAscii(c));
            if (tf != null) return tf;
        }
        return faceOf(run, "");
    }

    static private boolean isBlankAscii(char c) {
        return c == ' ' || c == '\t' || c == '\u00a0';
    }

    static private boolean hasBlankAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isBlankAscii(s.charAt(i))) return true;
        }
        return false;
    }

    /** WPS 默认西文下空白字符的 Thon em 宽,其它情况 -1。 */
    static private float wpsBlankEm(Run run, char c) {
        if (run == null || !isWpsDefaultLatin(run)) return -1f;
        if (!isBlankAscii(c)) return -1f;
        return thonEm(c);
    }

    /** ASCII 可见字符的 Thon em 宽,其它返回 -1。 */
    static private float thonEm(char c) { int i = c - 32; return (i >= 0 && i < THON_EM.length) ? THON_EM[i] : -1f; }

    /** 间距 (pt) → px,负值按 0。 */
    private float spacePx(double ptSpc) { return ptSpc < 0 ? 0f : px(Math.round(ptSpc * 12700f)); }

    // ---- 内部辅助 ----

    private float measure(String s, float size) {
        textPaint.setTextSize(size);
        textPaint.setLetterSpacing(0f);   // paint 不挂 letter-spacing
        return textPaint.measureText(s);
    }

    /** spc (pt) → em，夹紧到 ±0.4em。 */
    private float spcEm(Run r) {
        if (r == null || r.spcCentiPt == 0 || r.sizeCentiPt <= 0) return 0f;
        float spcPt = r.spcCentiPt / 100f;
        float em = spcPt / (r.sizeCentiPt / 100f);
        return Math.max(-0.4f, Math.min(0.4f, em));
    }

    /** spc (pt) → px。 */
    private float spcPx(Run r) {
        if (r == null || r.spcCentiPt == 0) return 0f;
        return (r.spcCentiPt / 100f) * dpi / 72f;
    }

    private float runFontPx(Run r, float fallback) {
        return (r != null && r.sizeCentiPt > 0) ? (r.sizeCentiPt / 100f) * dpi / 72f : fallback;
    }

    private static boolean hasFullWidth(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isFullWidth(s.charAt(i))) return true;
        }
        return false;
    }

    // 全角（按 1em 计宽）字符范围。
    private static boolean isFullWidth(char c) {
        return (c >= 0x2E80 && c <= 0x9FFF)     // CJK Ext A + Unified + 部首等
            || (c >= 0xA960 && c <= 0xA97F)     // Hangul Jamo Ext-A
            || (c >= 0x3000 && c <= 0x303F)     // CJK 标点/空格
            || (c >= 0xFE30 && c <= 0xFE4F)     // CJK 兼容形式
            || (c >= 0xF900 && c <= 0xFAFF)     // CJK 兼容汉字
            || (c >= 0xFF00 && c <= 0xFFEF)     // 半角/全角形
            || (c >= 0x20000 && c <= 0x3FFFF);  // CJK Ext B-F + CJK Compat Supplement
    }

    /** 与汉字同排时按 1em 计宽的引号、省略号和破折号。 */
    private static boolean isCjkPunct1em(char c) {
        return c == '\u2018' || c == '\u2019' || c == '\u201c' || c == '\u201d' || c == '\u201e' || c == '\u201f'
                || c == '\u2026' || c == '\u2014';
    }


    private final Theme theme;
    private final MasterPart master;


    /**
     * Draws the run one word at a time so each ASCII blank can get its own advance: thonEm(ch)
     * scaled by the font size when positive, else the measured width. Returns the x where the run
     * ends.
     */
    private float drawWpsDefaultRun(String s, float sx, float by, float tx, float ty, float fontPx) {
        float cx = sx;
        FontAudit.probeRun(textPaint, s);
        for (int i = 0; i < s.length(); ) {
            char ch = s.charAt(i);
            if (isBlankAscii(ch)) {
                float w = thonEm(ch);
                cx += w > 0 ? w * fontPx : textPaint.measureText(s, i, i + 1);
                i++; continue;
            }
            int j = i;
            while (j < s.length() && !isBlankAscii(s.charAt(j))) j++;
            String word = s.substring(i, j);
            // Words are drawn whole, so the width between letters is the paint's own, not a
            // per-char sum.
            canvas.drawText(word, cx + tx, by + ty, textPaint);
            cx += textPaint.measureText(word);
            i = j;
        }
        return cx;
    }

    private final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Map<String, Typeface> typefaceCache;


    /** Picks the typeface for a run's text, memoized by script, fonts and style. */
    private Typeface faceOf(Run r, String text) {
        int style = (r.bold ? Typeface.BOLD : 0) | (r.italic ? Typeface.ITALIC : 0);
        boolean latin = isLatinDominant(text);
        // The key omits size and color: runs differing only in those share one typeface. A null
        // result is never memoized, so it is looked up again on every call.
        String memoKey = (latin ? "L|" : "C|") + (r.latinFont == null ? "" : r.latinFont) + "|"
                + (r.eaFont == null ? "" : r.eaFont) + "|" + style;
        Typeface hit = faceMemo.get(memoKey);
        if (hit != null) return hit;
        Typeface tf = null;
        if (latin && fonts != null) tf = fonts.resolveLatin(r.latinFont, style);
        if (tf == null) {
            String family = r.eaFont != null ? r.eaFont : r.latinFont;
            if (fonts != null) tf = fonts.resolve(family, style);
            if (tf == null) {
                // This cache is keyed by family and style only, so both scripts share its entries.
                String key = (family == null ? "" : family) + "|" + style;
                tf = typefaceCache.get(key);
                if (tf == null) {
                    try {
                        tf = Typeface.create(family, style);
                        typefaceCache.put(key, tf);
                    } catch (Exception ignored) { }
                }
            }
        }
        if (tf != null) faceMemo.put(memoKey, tf);
        return tf;
    }

    private float widthOf(List<Ch> chars, float fontPx) {
        float w = 0;
        int i = 0;
        while (i < chars.size()) {
            Run eff = chars.get(i).eff;
            StringBuilder sb = new StringBuilder();
            int j = i;
            while (j < chars.size() && sameFont(chars.get(j).eff, eff)) sb.append(chars.get(j++).ch);
            w += measureRun(sb.toString(), eff, fontPx);
            i = j;
        }
        return w;
    }

    /** Lays text out in top-to-bottom columns, first column rightmost; non-full-width chars are rotated. */
    private void drawVerticalText(TextBody tb, float bx, float by, float bw, float bh,
                                  float padL, float padR, float padT, float padB, String vert) {
        double scale = tb.textScale > 0 ? tb.textScale : 1.0;
        // Columns run down the box, so the lane length comes from the height minus the top and
        // bottom pads, and the column span from the width minus the left and right pads.
        float lane = Math.max(1f, bh - padT - padB);
        float colLen = Math.max(1f, bw - padL - padR);
        final class VCol { List<Ch> chars = new ArrayList<>(); float fs; double pct = 1.0; float after; String algn; }
        List<VCol> cols = new ArrayList<>();
        for (Paragraph src : tb.paragraphs) {
            Paragraph p = withMasterDefaults(src);
            List<Seg> segs = resolveSegs(p);
            float fontPx = (float) (segFontPx(segs, p) * scale);
            // Falls back to 18pt; at 96 dpi that is 24px.
            if (fontPx <= 0) fontPx = 18f * dpi / 72f;
            List<Ch> chars = new ArrayList<>();
            for (Seg s : segs) {
                if (s.eff == null || s.text == null) continue;
                for (int i = 0; i < s.text.length(); i++) {
                    Ch c = new Ch(); c.eff = s.eff; c.ch = s.text.charAt(i);
                    chars.add(c);
                }
            }
            if (chars.isEmpty()) continue;
            double pct = p.lineSpacingPct > 0 ? p.lineSpacingPct : 1.0;
            float after = p.spaceAfterPt > 0 ? spacePx(p.spaceAfterPt) : 0f;
            String algn = p.alignment != null ? p.alignment
                    : (tb.defaultAlign != null ? tb.defaultAlign : "l");
            VCol cur = new VCol(); cur.fs = fontPx; cur.pct = pct; cur.after = 0; cur.algn = algn;
            float filled = 0;
            for (Ch c : chars) {
                float adv = advOf(c, fontPx);
                // A char wider than the lane still goes into an empty column, so every column
                // holds at least one char.
                if (c.brk || (!cur.chars.isEmpty() && filled + adv > lane)) {
                    cols.add(cur);
                    cur = new VCol(); cur.fs = fontPx; cur.pct = pct; cur.after = 0; cur.algn = algn;
                    filled = 0;
                    if (c.brk) continue;
                }
                cur.chars.add(c); filled += adv;
            }
            if (!cur.chars.isEmpty()) cols.add(cur);
            // The space after follows the paragraph's last column.
            cols.get(cols.size() - 1).after = after;
        }
        if (cols.isEmpty()) return;

        int k = cols.size();
        float[] dx = new float[k];
        for (int i = 0; i < k - 1; i++) {
            VCol a = cols.get(i), b = cols.get(i + 1);
            // Column pitch is fs*(pct+0.5) plus space after. With fs 24 and pct 1.0 that is 36. If
            // the next column is 32px, it becomes (36+48)/2 = 42.
            dx[i] = a.fs * (float) (a.pct + 0.5) + a.after;
            if (Math.abs(a.fs - b.fs) > 0.01f) {
                dx[i] = (dx[i] + b.fs * 1.5f) / 2f;
            }
        }
        float total = 0;
        for (int i = 0; i < k - 1; i++) total += dx[i];
        // The last column counts only its font size, not a full pitch.
        total += cols.get(k - 1).fs;
        String anchor = tb.anchor == null ? "t" : tb.anchor;
        // "b" starts the block at the left pad, "ctr" centers it, and anything else ("t") puts the
        // last column at the right pad minus the total. Columns are then placed leftward from
        // there.
        float x0 = "b".equals(anchor) ? bx + padL
                : "ctr".equals(anchor) ? bx + padL + (colLen - total) / 2f
                : bx + bw - padR - total;
        float[] xs = new float[k];
        xs[k - 1] = x0;
        // Filled from the last column back, so column 0 ends up rightmost.
        for (int i = k - 2; i >= 0; i--) xs[i] = xs[i + 1] + dx[i];

        for (int i = 0; i < k; i++) {
            VCol col = cols.get(i);
            float colW = 0;
            for (Ch c : col.chars) colW += advOf(c, col.fs);
            float alignShift = (lane - colW)
                    * ("ctr".equals(col.algn) ? 0.5f : "r".equals(col.algn) ? 1f : 0f);
            // 0.86 of the font size stands in for the ascent, putting the first glyph's top near
            // the lane start.
            float baseline = by + (padT + alignShift) + col.fs * 0.86f;
            float x = xs[i];
            for (Ch c : col.chars) {
                float adv = advOf(c, col.fs);
                String s = String.valueOf(c.ch);
                if (isFullWidth(c.ch)) paintFrag(c.eff, s, x, baseline);
                else {
                    canvas.save();
                    // Rotating about the glyph origin turns a half-width char sideways while it
                    // keeps its slot in the column.
                    canvas.rotate(90, x, baseline);
                    paintFrag(c.eff, s, x, baseline);
                    canvas.restore();
                }
                baseline += adv;
            }
        }
    }

    private float advOf(Ch c, float fontPx) {
        // Space and NBSP get a fixed half em, e.g. 12px at 24px.
        if (c.ch == ' ' || c.ch == '\u00a0') return fontPx * 0.5f;
        return measure(String.valueOf(c.ch), fontPx) * charAdvScale(c.eff, c.ch);
    }

    private float runPx(Run r) {
        // sizeCentiPt is hundredths of a point: 1800 gives 18pt, which is 24px at 96 dpi. A null
        // run or a size of 0 or less gives 18pt.
        float pt = (r != null && r.sizeCentiPt > 0) ? r.sizeCentiPt / 100f : 18f;
        return pt * dpi / 72f;
    }

    private void drawLine(Line ln, float plL, float baseline, float bw) {
        // An empty line is skipped unless it carries a number bullet.
        if (ln.chars.isEmpty() && ln.autoNum <= 0) return;
        float hang = ln.firstOfPara ? ln.hangIndent : 0;
        float left = plL + ln.marL;
        float avail = Math.max(0, bw - ln.marL);
        float vw = widthOf(ln.chars, ln.fontSize);
        float x = left + hang;
        String algn = ln.para.alignment;
        // Offsets are clamped at 0, so an overflowing line stays left-aligned.
        if ("ctr".equals(algn)) x += Math.max(0, (avail - vw) / 2f);
        else if ("r".equals(algn)) x += Math.max(0, avail - vw);

        if (ln.bulletPending) {
            boolean smart = ln.para.marL != 0 || ln.para.indent != 0;
            float tx = left + hang;
            float after = ln.autoNum > 0 ? drawAutoBullet(ln, tx, baseline)
                                         : drawBullet(ln, tx, baseline);
            // With a margin or indent the text starts at the left margin. Otherwise it follows the
            // bullet glyph and its gap.
            x = smart ? left : after;
        }
        if (lineHasShadow(ln)) {
            // Shadow pass first, so the real text lands on top of it.
            inShadowPass = true;
            drawFragments(ln, x, baseline);
            inShadowPass = false;
            // Clears the shadow blur so the normal pass is drawn sharp.
            textPaint.setMaskFilter(null);
        }
        drawFragments(ln, x, baseline);
    }

    private boolean lineHasShadow(Line ln) {
        for (Ch c : ln.chars) if (c.eff != null && c.eff.hasShadow) return true;
        return false;
    }

    private void drawFragments(Line ln, float x, float baseline) {
        Run cur = null;
        StringBuilder frag = new StringBuilder();
        for (Ch c : ln.chars) {
            if (cur != null && !sameFont(cur, c.eff)) {
                float fx = x;
                x = paintFrag(cur, frag.toString(), x, baseline);
                // Decoration is skipped in the shadow pass so lines aren't drawn twice or in the
                // shadow color.
                if (!inShadowPass) drawRunDecor(cur, fx, x, baseline);
                frag.setLength(0);
            }
            cur = c.eff; frag.append(c.ch);
        }
        if (frag.length() > 0 && cur != null) {
            float fx = x;
            x = paintFrag(cur, frag.toString(), x, baseline);
            if (!inShadowPass) drawRunDecor(cur, fx, x, baseline);
        }
    }

    private void prepareShadow(Run r) {
        double rad = Math.toRadians(r.shadowDirDeg);
        float dist = px(r.shadowDistEmu);
        // Direction is in degrees with y pointing down. At 45° and 10px: dx = dy ≈ 7.07.
        shadowDx = (float) (Math.cos(rad) * dist);
        shadowDy = (float) (Math.sin(rad) * dist);
        shadowBlurPx = Math.max(0f, px(r.shadowBlurEmu));
        String hex = r.shadowColor == null ? "000000"
                : ColorResolver.resolve(r.shadowColor, theme, master);
        // Alpha is clamped to 0..255. A null shadow color means opaque black.
        int a = (int) Math.max(0, Math.min(255, Math.round(
                (r.shadowColor == null ? 1.0 : r.shadowColor.alpha) * 255)));
        shadowArgb = (a << 24) | (color(hex) & 0xFFFFFF);
        BlurMaskFilter mf = null;
        // Filters are cached by the integer blur radius: 3.2 and 3.8 share the filter built for
        // whichever came first. Below 1px no blur is set.
        int key = (int) shadowBlurPx;
        if (shadowBlurPx >= 1f) {
            mf = blurCache.get(key);
            if (mf == null) {
                mf = new BlurMaskFilter(shadowBlurPx,
                        BlurMaskFilter.Blur.NORMAL);
                blurCache.put(key, mf);
            }
        }
        textPaint.setMaskFilter(mf);
        // Shader is cleared so the shadow is one solid color.
        textPaint.setShader(null);
        textPaint.setColor(shadowArgb);
    }

    private void drawRunDecor(Run r, float x0, float x1, float baseline) {
        if (r == null || x1 <= x0) return;
        String ul = r.underline, st = r.strike;
        boolean hasUl = ul != null && !"none".equals(ul);
        boolean hasSt = st != null && !"noStrike".equals(st) && !"none".equals(st);
        if (!hasUl && !hasSt) return;
        float fontPx = runFontPx(r, 18f * dpi / 72f);
        decorPaint.setStyle(Paint.Style.FILL);
        decorPaint.setShader(null); decorPaint.setPathEffect(null);
        // Copies the color set by the last paintFrag, so this must run after that fragment is
        // painted.
        decorPaint.setColor(textPaint.getColor()); decorPaint.setAlpha(textPaint.getAlpha());
        // Bar thickness is 5% of the font, at least 1px: 24px gives 1.2px.
        float t = Math.max(1f, fontPx * 0.05f);
        if (hasUl) {
            float y = baseline + fontPx * 0.33f + t;
            canvas.drawRect(x0, y - t, x1, y, decorPaint);
            // The second bar of a double line sits just above the first.
            if ("dbl".equals(ul)) canvas.drawRect(x0, y - t * 2.7f, x1, y - t * 1.7f, decorPaint);
        }
        if (hasSt) {
            float y = baseline - fontPx * 0.27f;
            canvas.drawRect(x0, y - t, x1, y, decorPaint);
            if ("dblStrike".equals(st)) canvas.drawRect(x0, y - t * 2.7f, x1, y - t * 1.7f, decorPaint);
        }
    }

    private float drawBullet(Line ln, float plL, float baseline) {
        Paragraph p = ln.para;
        String bul = p.buChar == null ? "\u2022" : p.buChar;
        String bufont = theme == null ? p.buFont : theme.resolveFontRef(p.buFont);
        // An empty theme lookup falls back to the raw bullet font name.
        if (bufont == null || bufont.isEmpty()) bufont = p.buFont;
        String glyph = symbolBullet(bul, bufont);
        String col = p.buColor != null ? ColorResolver.resolve(p.buColor, theme, master) : null;
        if (col == null && !ln.chars.isEmpty())
            col = ln.chars.get(0).eff.color == null ? null
                    : ColorResolver.resolve(ln.chars.get(0).eff.color, theme, master);
        textPaint.setTextSize(ln.fontSize); textPaint.setLetterSpacing(0f);
        textPaint.setShader(null);
        textPaint.setColor(col != null ? color(col) : Color.BLACK);
        Typeface tf = null;
        String fname = bufont;
        // Symbol families are replaced by the first run's font when picking the typeface. The
        // glyph was already mapped through symbolBullet.
        if (fname == null || isSymbolFamily(fname))
            fname = ln.chars.isEmpty() ? null :
                    (ln.chars.get(0).eff.eaFont != null ? ln.chars.get(0).eff.eaFont
                            : ln.chars.get(0).eff.latinFont);
        if (fname != null && fonts != null) tf = fonts.resolve(fname, Typeface.NORMAL);
        if (tf == null && fname != null) tf = Typeface.create(fname, Typeface.NORMAL);
        if (tf != null) textPaint.setTypeface(tf);
        applySynthBold(null, ln.fontSize, null);
        canvas.drawText(glyph, plL, baseline, textPaint);
        // The returned x leaves a gap of 0.35 em after the glyph.
        return plL + textPaint.measureText(glyph) + ln.fontSize * 0.35f;
    }

    private float drawAutoBullet(Line ln, float plL, float baseline) {
        Paragraph p = ln.para;
        String txt = autoNumText(p.buAutoNum, ln.autoNum);
        String bufont = theme == null ? p.buFont : theme.resolveFontRef(p.buFont);
        if (bufont == null || bufont.isEmpty()) bufont = p.buFont;
        String col = p.buColor != null ? ColorResolver.resolve(p.buColor, theme, master) : null;
        if (col == null && !ln.chars.isEmpty())
            col = ln.chars.get(0).eff.color == null ? null
                    : ColorResolver.resolve(ln.chars.get(0).eff.color, theme, master);
        textPaint.setTextSize(ln.fontSize); textPaint.setLetterSpacing(0f);
        textPaint.setShader(null);
        textPaint.setColor(col != null ? color(col) : Color.BLACK);
        Typeface tf = null;
        // The number is bold when the line's first char is bold.
        boolean bold = !ln.chars.isEmpty() && ln.chars.get(0).eff.bold;
        if (bufont != null && fonts != null)
            tf = fonts.resolve(isSymbolFamily(bufont) ? null : bufont,
                    bold ? Typeface.BOLD : Typeface.NORMAL);
        if (tf == null && fonts != null) tf = fonts.resolve(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        if (tf != null) textPaint.setTypeface(tf);
        applySynthBold(ln.chars.isEmpty() ? null : ln.chars.get(0).eff, ln.fontSize, tf);
        canvas.drawText(txt, plL, baseline, textPaint);
        return plL + textPaint.measureText(txt) + ln.fontSize * 0.35f;
    }

    private static String autoNumText(String scheme, int n) {
        // A number of 0 or less gives an empty label.
        if (n <= 0) return "";
        String s = scheme == null ? "arabicPeriod" : scheme;
        String core;
        if (s.startsWith("arabic")) {
            core = Integer.toString(n);
            // ParenBoth is checked before ParenR. Any other arabic suffix gives the bare number.
            if (s.endsWith("ParenBoth")) core = "(" + core + ")";
            else if (s.endsWith("ParenR")) core = core + ")";
            else if (s.endsWith("Period")) core = core + ".";
            return core;
        }
        if (s.startsWith("alphaLc") || s.startsWith("alphaUc")) {
            boolean upper = s.startsWith("alphaUc");
            String a = alphaSeq(n, upper);
            if (s.endsWith("ParenBoth")) return "(" + a + ")";
            if (s.endsWith("ParenR")) return a + ")";
            if (s.endsWith("Period")) return a + ".";
            return a;
        }
        if (s.startsWith("romanLc") || s.startsWith("romanUc")) {
            boolean upper = s.startsWith("romanUc");
            String r = romanSeq(n);
            if (upper) r = r.toUpperCase(Locale.ROOT);
            if (s.endsWith("ParenBoth")) return "(" + r + ")";
            if (s.endsWith("ParenR")) return r + ")";
            if (s.endsWith("Period")) return r + ".";
            return r;
        }
        if (s.startsWith("chinese") || s.startsWith("ideograph") || s.startsWith("taiwanese")
                || s.startsWith("japanese") || s.startsWith("korean")) {
            String stems = "甲乙丙丁戊己庚辛壬癸";
            String branches = "子丑寅卯辰巳午未申酉戌亥";
            // Numbers 1..10 take one char from the ten stems, 1..12 from the twelve branches.
            // Higher numbers fall back to chineseNum.
            if ("ideographTraditional".equals(s)) return n <= 10 ? stems.substring(n - 1, n) : chineseNum(n);
            if ("ideographZodiac".equals(s)) return n <= 12 ? branches.substring(n - 1, n) : chineseNum(n);
            return chineseNum(n);
        }
        // Unknown schemes fall back to plain arabic.
        return Integer.toString(n);
    }

    private static String alphaSeq(int n, boolean upper) {
        StringBuilder sb = new StringBuilder();
        int v = n;
        // Letters count from one rather than zero: 1→a, 26→z, 27→aa, 28→ab.
        while (v > 0) { v -= 1; sb.insert(0, (char) ('a' + v % 26)); v /= 26; }
        String s = sb.toString();
        return upper ? s.toUpperCase(Locale.ROOT) : s;
    }



    private boolean inShadowPass = false;
    private float shadowDx, shadowDy;

    // 阴影轮的文字颜色（ARGB）。
    private int shadowArgb = 0x80000000;
    // 阴影模糊半径（px），≥1 时才从 blurCache 取 BlurMaskFilter。
    private float shadowBlurPx;
    /**
     * Looked up by the blur radius truncated to an int. A missing entry yields null, which means
     * no blur.
     */
    private final Map<Integer, BlurMaskFilter> blurCache = new HashMap<>();


    /**
     * Box bounds in canvas pixels; paintFrag spans text gradients across them rather than across
     * each fragment.
     */
    private float boxX0, boxY0, boxW0, boxH0;

    // 当前变换的镜像状态与镜像中心（box 中心）。
    private boolean mirrorH, mirrorV;
    private float mirrorCx, mirrorCy;


    /**
     * Offsets and extents are not applied here. The save only gives endGroup a matching restore.
     */
    @Override public void beginGroup(long offX, long offY, long extCx, long extCy) {
        canvas.save();
    }

    @Override public void endGroup() {
        canvas.restore();
    }

    /**
     * 开变换：绕 box 中心旋转（角度），再按 flipH/flipV 绕同一中心镜像。
     */
    @Override public void beginTransform(long boxX, long boxY, long cx, long cy,
                                          double rotDeg, boolean flipH, boolean flipV) {
        canvas.save();
        // box 中心
        float boxCx = px(boxX) + px(cx) / 2f;
        float boxCy = px(boxY) + px(cy) / 2f;
        mirrorH = flipH; mirrorV = flipV; mirrorCx = boxCx; mirrorCy = boxCy;
        // Rotations under 0.01 degrees are skipped as no-ops.
        if (Math.abs(rotDeg) > 0.01) {
            canvas.rotate((float) rotDeg, boxCx, boxCy);
        }
        // Canvas calls pre-concatenate, so drawing is mirrored about the box centre first and then
        // rotated.
        if (flipH) canvas.scale(-1f, 1f, boxCx, boxCy);
        if (flipV) canvas.scale(1f, -1f, boxCx, boxCy);
    }

    @Override public void endTransform() { canvas.restore(); mirrorH = mirrorV = false; }

    /** 小写罗马数字；超出 1-3999 时退回十进制。 */
    private static String romanSeq(int n) {
        // Zero, negatives and values above 3999 fall back to decimal. For example, 1994 gives
        // "mcmxciv".
        if (n <= 0 || n > 3999) return Integer.toString(n);
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] s = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { sb.append(s[i]); n -= v[i]; }
        return sb.toString();
    }

    /** 中文数词 0-99：1→一，10→十，15→十五，20→二十；更大时退回十进制 */
    private static String chineseNum(int n) {
        String d = "零一二三四五六七八九";
        if (n < 10) return String.valueOf(d.charAt(n));
        if (n < 20) return "十" + (n % 10 == 0 ? "" : String.valueOf(d.charAt(n % 10)));
        // For example, 47 gives the tens digit, then 十, then the units digit. Multiples of ten
        // drop the units character.
        if (n < 100) return d.charAt(n / 10) + "十" + (n % 10 == 0 ? "" : String.valueOf(d.charAt(n % 10)));
        return Integer.toString(n);
    }

    /**
     * 是否为符号字体族（Wingdings/Webdings/Symbol/Dingbats/MT Extra）。
     */
    private static boolean isSymbolFamily(String latin) {
        if (latin == null) return false;
        String lf = latin.toLowerCase(Locale.ROOT);
        return lf.contains("wingdings") || lf.contains("webdings")
                || lf.contains("symbol") || lf.contains("dingbats")
                || lf.contains("mt extra");
    }

    /**
     * 把符号字体（或 U+F000-U+F0FF 私用区）里的项目符号映射为普通 Unicode 字符；
     * 无对应映射时原样返回。
     */
    private static String symbolBullet(String label, String latin) {
        if (label == null || label.isEmpty()) return label;
        char c = label.charAt(0);
        // A private-use character is shifted down by 0xF000 to its symbol-font code, so 0xF0A7 is
        // looked up as 0xA7. Only the first character is examined, and a match replaces the whole
        // label.
        int pua = c >= 0xF000 && c <= 0xF0FF ? c - 0xF000 : c;
        boolean inPua = c >= 0xF000 && c <= 0xF0FF;
        if (!inPua && !isSymbolFamily(latin)) return label;
        String font = latin == null ? "" : latin.toLowerCase(Locale.ROOT);
        // Private-use characters use the Wingdings table whatever the font name says.
        boolean wing = font.contains("wingdings") || font.contains("webdings") || inPua;
        if (!wing) {
            if (font.contains("symbol")) {
                switch (pua) {
                    case 0xB7: return "•";   // Symbol 中点 → 实心圆点
                    case 0xA7: return "§";
                }
            }
            return label;
        }
        switch (pua) {
            case 0x4E: case 0x6E: return "■";   // Wingdings N/n → 黑方块
            case 0x4C: case 0x6C: return "●";   // Wingdings L/l → 实心圆
            case 0x76: case 0x56: return "❖";   // Wingdings v/V → 菱形
            case 0xA7:            return "▪";
            case 0xD8:            return "➢";
            case 0x9F:            return "•";
            default:              return label;
        }
    }

    /** 同格式可比 run；所有渲染字段都比 */
    private boolean sameFont(Run a, Run b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.sizeCentiPt != b.sizeCentiPt || a.bold != b.bold || a.italic != b.italic
                || a.baseline != b.baseline || a.spcCentiPt != b.spcCentiPt) return false;
        if (!eq(a.latinFont, b.latinFont) || !eq(a.eaFont, b.eaFont)
                || !eq(a.underline, b.underline) || !eq(a.strike, b.strike)) return false;
        if (!sameColor(a.color, b.color)) return false;
        if (!sameGradient(a, b)) return false;
        if (a.hasShadow != b.hasShadow) return false;
        // Shadow parameters matter only when both runs draw a shadow.
        if (a.hasShadow) {
            if (a.shadowDistEmu != b.shadowDistEmu || a.shadowDirDeg != b.shadowDirDeg
                    || a.shadowBlurEmu != b.shadowBlurEmu || !sameColor(a.shadowColor, b.shadowColor)) return false;
        }
        return true;
    }

    private static boolean sameColor(ColorRef a, ColorRef b) {
        if (a == b) return true;
        if (a == null || b == null || a.kind != b.kind) return false;
        if (!(eq(a.srgb, b.srgb) && eq(a.schemeName, b.schemeName) && eq(a.sysName, b.sysName)
            && eq(a.prstName, b.prstName))) return false;
        // Colour operations are compared in order, so the same ops in a different order count as
        // different.
        int n = a.ops.size();
        if (n != b.ops.size()) return false;
        for (int i = 0; i < n; i++) {
            ColorRef.OpVal oa = a.ops.get(i), ob = b.ops.get(i);
            if (oa.op != ob.op || oa.v != ob.v) return false;
        }
        return true;
    }

    private static boolean sameGradient(Run a, Run b) {
        int n = a.gradientStops.size();
        if (n != b.gradientStops.size()) return false;
        // With no stops, the gradient angle is ignored.
        if (n == 0) return true;
        if (a.gradientAngleDeg != b.gradientAngleDeg) return false;
        for (int i = 0; i < n; i++) {
            GradientStop sa = a.gradientStops.get(i), sb = b.gradientStops.get(i);
            if (sa.position != sb.position || !sameColor(sa.color, sb.color)) return false;
        }
        return true;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 逐字绘制：Calibri 族按 glyphSqueeze 横向压缩，其它字体按 latRatio；
     * 前进宽度 = 字宽 × latRatio + 字距。返回末尾 x。
     */
    private float drawCalibriRun(Run r, String t, float x, float baseline,
                                  float shDx, float shDy, float spcPx) {
        FontAudit.probeRun(textPaint, t);
        int n = t.length();
        float[] w = new float[n];
        textPaint.getTextWidths(t, w);
        boolean boldRun = r != null && r.bold;
        String fam = latinFamOf(r);
        float fontPx = runFontPx(r, 18f * dpi / 72f);
        for (int i = 0; i < n; i++) {
            char ch = t.charAt(i);
            float ratio = latRatio(fam, ch, boldRun, fontPx, w[i]);
            // Calibri takes its drawing scale from glyphSqueeze, but the advance below still uses
            // ratio.
            float squeeze = isCalibri(fam) ? glyphSqueeze(ch, boldRun) : ratio;
            if (squeeze == 1f) {
                canvas.drawText(t, i, i+1, x + shDx, baseline + shDy, textPaint);
            } else {
                canvas.save();
                canvas.scale(squeeze, 1f, x + shDx, baseline + shDy);
                canvas.drawText(t, i, i+1, x + shDx, baseline + shDy, textPaint);
                canvas.restore();
            }
            // For example, width 10, ratio 0.9 and spacing 2 advance x by 11.
            x += w[i] * ratio + spcPx;
        }
        return x;
    }

    /**
     * Arial 系字体族（Arial/Helvetica/ArialMT/Liberation Sans）。
     */
    private static boolean isArialLike(String fam) {
        if (fam == null) return false;
        String f = fam.toLowerCase().trim();
        return f.startsWith("arial") || f.startsWith("helvetica") || f.startsWith("arialmt")
                || f.startsWith("liberation sans");
    }

    /**
     * 需按 latinInkSqueeze 压缩的字逐个缩放绘制，其余连续段整段绘制以保留字偶距；
     * 返回 x 加整段测量宽度。
     */
    private float drawLatinInkRun(Run r, String t, float x, float baseline,
                                  float shDx, float shDy) {
        FontAudit.probeRun(textPaint, t);
        boolean bold = r != null && r.bold;
        int n = t.length();
        // The returned end x is the unsqueezed width, so squeezed glyphs keep their full slot.
        float total = textPaint.measureText(t);
        // 压缩字：各自绕起点横向缩放
        for (int i = 0; i < n; i++) {
            float sq = latinInkSqueeze(t.charAt(i), bold);
            if (sq != 1f) {
                // The prefix width places the glyph where it would sit in the whole-string layout.
                float cx0 = x + textPaint.measureText(t, 0, i);
                canvas.save();
                canvas.scale(sq, 1f, cx0 + shDx, baseline + shDy);
                canvas.drawText(t, i, i + 1, cx0 + shDx, baseline + shDy, textPaint);
                canvas.restore();
            }
        }
        // 未压缩的连续段整段绘制
        int i = 0;
        while (i < n) {
            while (i < n && latinInkSqueeze(t.charAt(i), bold) != 1f) i++;
            int j = i;
            while (j < n && latinInkSqueeze(t.charAt(j), bold) == 1f) j++;
            if (j > i) {
                float cx0 = x + textPaint.measureText(t, 0, i);
                canvas.drawText(t, i, j, cx0 + shDx, baseline + shDy, textPaint);
            }
            i = j;
        }
        return x + total;
    }

    /** 绘制一段同格式文本，返回末尾 x */
    private float paintFrag(Run r, String text, float x, float baseline) {
        Typeface tf = faceOf(r, text);
        textPaint.setTypeface(tf);
        // Centipoints to pixels: 1800 at 96 dpi gives 18 × 96 / 72 = 24 px. Zero or negative sizes
        // default to 18 pt.
        textPaint.setTextSize(r.sizeCentiPt > 0 ? r.sizeCentiPt / 100f * dpi / 72f : 18f * dpi / 72f);
        textPaint.setLetterSpacing(spcEm(r));
        float shDx = 0, shDy = 0;
        // Paint 跨游程复用：先清掉上一个阴影游程残留的模糊
        if (!inShadowPass) textPaint.setMaskFilter(null);
        // Together with the clear above, the mask filter survives only for shadowed runs in the
        // shadow pass.
        if (inShadowPass && r.hasShadow) {
            prepareShadow(r);
            shDx = shadowDx; shDy = shadowDy;
        } else if (inShadowPass) textPaint.setMaskFilter(null);
        // gradFill：沿 stop 线性渐变
        if (!r.gradientStops.isEmpty()) {
            List<Integer> cs = new ArrayList<>(); List<Float> ps = new ArrayList<>();
            for (GradientStop s : r.gradientStops) {
                String hx = ColorResolver.resolve(s.color, theme, master);
                // Stops whose colour does not resolve are dropped, and their positions with them,
                // so colours and positions stay paired.
                if (hx != null) { cs.add(color(hx)); ps.add((float) s.position); }
            }
            // LinearGradient needs at least two colours. With fewer, the run falls back to its
            // solid colour.
            if (cs.size() >= 2) {
                int[] ci = new int[cs.size()];
                float[] pi = new float[ps.size()];
                for (int i = 0; i < ci.length; i++) { ci[i] = cs.get(i); pi[i] = ps.get(i); }
                // 角度接近 0° 或 180° 时沿 box 横向渐变，否则纵向
                boolean horiz = Math.abs(r.gradientAngleDeg) < 45 || Math.abs(r.gradientAngleDeg - 180) < 45;
                LinearGradient g = horiz
                    ? new LinearGradient(boxX0, 0, boxX0 + boxW0, 0, ci, pi, Shader.TileMode.CLAMP)
                    : new LinearGradient(0, boxY0, 0, boxY0 + boxH0, ci, pi, Shader.TileMode.CLAMP);
                textPaint.setShader(g);
            } else { textPaint.setShader(null); textPaint.setColor(color(ColorResolver.resolve(r.color, theme, master))); }
        } else {
            textPaint.setShader(null);
            textPaint.setColor(color(ColorResolver.resolve(r.color, theme, master)));
        }
        // 阴影轮：纯阴影色覆盖任何渐变，并按模糊半径挂 mask filter
        if (inShadowPass && r.hasShadow) {
            textPaint.setShader(null);
            textPaint.setColor(shadowArgb);
            // For example, a 3.7 px radius uses the cache entry for 3. Radii below 1 get no blur.
            textPaint.setMaskFilter(shadowBlurPx >= 1f ? blurCache.get((int) shadowBlurPx) : null);
        }
        float spcPx = spcPx(r);
        float szPx = runFontPx(r, 18f * dpi / 72f);
        applySynthBold(r, szPx, tf);
        String fam = latinFamOf(r);
        float advSc = latinAdvScale(fam, text, r, szPx);
        // 无字距且无全角字符：整段绘制
        if (spcPx == 0 && !hasFullWidth(text)) {
            if (advSc == 1f) {
                if (isWpsDefaultLatin(r) && hasBlankAscii(text))
                    return drawWpsDefaultRun(text, x, baseline, shDx, shDy, szPx);
                // 大字号 Arial 系且未装该字体：逐字压缩绘制
                if (szPx >= 40f && fonts != null && isArialLike(fam) && !fonts.hasFamily(fam))
                    return drawLatinInkRun(r, text, x, baseline, shDx, shDy);
                FontAudit.probeRun(textPaint, text);
                canvas.drawText(text, x + shDx, baseline + shDy, textPaint);
                float adv = textPaint.measureText(text);
                return x + adv;
            } else {
                return drawCalibriRun(r, text, x, baseline, shDx, shDy, 0f);
            }
        }
        // 逐段绘制：半角按字体分段，全角字符按 1em 宽逐字绘制
        boolean anyCjkChar = hasCjkIdeograph(text);
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // Full-width characters always take the one-em path. CJK punctuation takes it only
            // when the text also contains an ideograph.
            if (!isFullWidth(ch) && !(anyCjkChar && isCjkPunct1em(ch))) {
                Typeface ft = charFace(r, ch);
                float blankEm = wpsBlankEm(r, ch);
                // The blank is advanced without drawing. For example, 0.25 em at 40 px moves x by
                // 10 plus spacing.
                if (blankEm > 0f) { x += blankEm * szPx + spcPx; i++; continue; }
                int e = faceRunEnd(text, i, r, ft);
                if (ft != null) textPaint.setTypeface(ft);
                else if (tf != null) textPaint.setTypeface(tf);
                textPaint.setTextSize(szPx);
                // Letter spacing is reset because spacing is added to x by hand here; leaving it
                // set would apply it twice.
                textPaint.setLetterSpacing(0f);
                applySynthBold(r, szPx, ft);
                String frag = text.substring(i, e);
                FontAudit.probeRun(textPaint, frag);
                float fragScale = latinAdvScale(fam, frag, r, szPx);
                if (spcPx == 0) {
                    if (fragScale == 1f) {
                        canvas.drawText(frag, x + shDx, baseline + shDy, textPaint);
                        x += textPaint.measureText(frag);
                    } else {
                        canvas.save();
                        canvas.scale(fragScale, 1f, x + shDx, baseline + shDy);
                        canvas.drawText(frag, x + shDx, baseline + shDy, textPaint);
                        canvas.restore();
                        x += textPaint.measureText(frag) * fragScale;
                    }
                } else x = drawCalibriRun(r, frag, x, baseline, shDx, shDy, spcPx);
                i = e;
                continue;
            }
            Typeface ft = charFace(r, ch);
            if (ft != null) textPaint.setTypeface(ft);
            else if (tf != null) textPaint.setTypeface(tf);
            textPaint.setTextSize(szPx);
            textPaint.setLetterSpacing(0f);
            applySynthBold(r, szPx, ft);
            if (isCjkPunct1em(ch)) {
                // 1em 标点在格内居中
                float w = textPaint.measureText(text, i, i + 1);
                // The glyph is centred in its cell. For example, a 12 px glyph in a 32 px cell
                // starts 10 px in.
                canvas.drawText(text, i, i + 1, x + (szPx - w) / 2f + shDx, baseline + shDy, textPaint);
            } else {
                canvas.drawText(text, i, i + 1, x + shDx, baseline + shDy, textPaint);
            }
            FontAudit.probe(textPaint, text.substring(i, i + 1));
            // Full-width cells advance exactly one em plus spacing, whatever the glyph's measured
            // width.
            x += szPx + spcPx;
            i++;
        }
        return x;
    }

    // ------------------------------------------------------------------
    // 构造、页面与线条状态

    // Line state set by ShapeVisitor before each shape; clearStrokeEnds drops it after the stroke.
    private String pendingDash;
    private double[] pendingDashPattern;
    private Paint.Cap pendingCap = Paint.Cap.BUTT;
    private Paint.Join pendingJoin = Paint.Join.MITER;
    private float pendingMiter = 4f;

    /**
     * @param canvas drawing surface, usually over a slide-sized {@link Bitmap}
     * @param dpi    pixels per inch of that surface
     * @param theme  theme colours and fonts of the slide; master maps and styles them
     * @param fonts  font lookup; null leaves every face to {@link Typeface#create(String, int)}
     */
    public CanvasTarget(Canvas canvas, PackageReader reader, int dpi, Theme theme, MasterPart master,
                        FontRegistry fonts) {
        this.canvas = canvas;
        this.reader = reader;
        this.dpi = dpi;
        this.theme = theme;
        this.master = master;
        this.fonts = fonts;
        this.imageCache = new HashMap<>();
        this.posterCache = new HashMap<>();
        this.faceMemo = new HashMap<>();
        this.typefaceCache = new HashMap<>();
        this.deckMediaKey = MediaStore.deckKey(reader);
    }

    /** EMU to pixels at the target's dpi (914400 EMU to the inch). */
    private float px(long emu) {
        return (float) (emu * (double) dpi / 914400.0);
    }

    /** "rrggbb" or "aarrggbb" to ARGB; null (an unresolved colour) gives opaque black. */
    private static int color(String hex) {
        if (hex == null) return Color.BLACK;
        int v = (int) Long.parseLong(hex, 16);
        return hex.length() <= 6 ? 0xFF000000 | v : v;
    }

    /** As {@link #color}, but an unresolved fill colour paints nothing. */
    private static int fillColor(String hex) {
        return hex == null ? 0 : color(hex);
    }

    @Override public void beginPage(long slideWidthEmu, long slideHeightEmu) {
        pageW = slideWidthEmu;
        pageH = slideHeightEmu;
    }

    @Override public void endPage() {
        // Everything is drawn straight onto the canvas, so nothing is left to flush.
    }

    @Override public void onShape(Shape s) {
        phType = s.phType;
        styleFont = s.styleFont;
        shapeDefRun = s.defRun;
        // A shape that set a dash or cap but drew no stroke must not hand it to the next one.
        clearStrokeEnds();
    }

    @Override public void fillRect(long x, long y, long w, long h, String argb) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(null);
        fillPaint.setColor(fillColor(argb));
        canvas.drawRect(new RectF(px(x), px(y), px(x + w), px(y + h)), fillPaint);
    }

    @Override public void setLineDash(String preset) { pendingDash = preset; }

    @Override public void setLineDashPattern(double[] pattern) { pendingDashPattern = pattern; }

    @Override public void setLineCap(String capMode) {
        pendingCap = "rnd".equals(capMode) ? Paint.Cap.ROUND : "sq".equals(capMode) ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
    }

    @Override public void setLineJoin(String joinMode, double mitreLimit) {
        pendingJoin = "rnd".equals(joinMode) ? Paint.Join.ROUND
                : "bevel".equals(joinMode) ? Paint.Join.BEVEL : Paint.Join.MITER;
        pendingMiter = (float) mitreLimit;
    }

    @Override public void setArrowShape(String headW, String headL, String tailW, String tailL) {
        pendingHeadW = headW;
        pendingHeadL = headL;
        pendingTailW = tailW;
        pendingTailL = tailL;
    }

    @Override public void setLineGradient(List<Float> positions, List<String> colorsRgb, double angleDeg) {
        // Fewer than two stops is no gradient: the stroke keeps its solid colour.
        if (colorsRgb == null || colorsRgb.size() < 2) {
            clearLineGradient();
            return;
        }
        pendingLineGradPos = positions;
        pendingLineGradColors = colorsRgb;
        pendingLineGradAngle = angleDeg;
    }

    private void clearLineGradient() {
        pendingLineGradPos = null;
        pendingLineGradColors = null;
        pendingLineGradAngle = 90.0;
    }

    /** prstDash presets as dash/gap lengths in line widths. */
    private static float[] dashPreset(String preset) {
        if (preset == null) return null;
        switch (preset) {
            case "dot": return new float[]{1, 3};
            case "sysDot": return new float[]{1, 1};
            case "dash": return new float[]{4, 3};
            case "lgDash": return new float[]{8, 3};
            case "dashDot": return new float[]{4, 3, 1, 3};
            case "lgDashDot": return new float[]{8, 3, 1, 3};
            case "lgDashDotDot": return new float[]{8, 3, 1, 3, 1, 3};
            case "sysDash": return new float[]{3, 1};
            case "sysDashDot": return new float[]{3, 1, 1, 1};
            case "sysDashDotDot": return new float[]{3, 1, 1, 1, 1, 1};
            default: return null;   // solid
        }
    }

    /** Puts the pending cap, join and dash on strokePaint; custDash wins over a preset. */
    private void applyDash(float strokeWidthPx) {
        strokePaint.setStrokeCap(pendingCap);
        strokePaint.setStrokeJoin(pendingJoin);
        strokePaint.setStrokeMiter(pendingMiter);
        float[] unit = dashPreset(pendingDash);
        if (pendingDashPattern != null && pendingDashPattern.length >= 2) {
            unit = new float[pendingDashPattern.length];
            for (int i = 0; i < unit.length; i++) unit[i] = (float) pendingDashPattern[i];
        }
        if (unit == null) {
            strokePaint.setPathEffect(null);
            return;
        }
        float[] intervals = new float[unit.length];
        // Gaps never vanish, so a 0-length custDash space still shows as a break.
        for (int i = 0; i < unit.length; i++) intervals[i] = Math.max(0.5f, unit[i] * strokeWidthPx);
        strokePaint.setPathEffect(new DashPathEffect(intervals, 0));
    }

    /** After a stroke: resets cap, join and dash so they do not leak into later strokes such as table borders. */
    private void clearStrokeEnds() {
        strokePaint.setPathEffect(null);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        pendingDash = null;
        pendingDashPattern = null;
        pendingCap = Paint.Cap.BUTT;
        pendingJoin = Paint.Join.MITER;
        pendingMiter = 4f;
    }

    /** Arrow-end size (ST_LineEndWidth / ST_LineEndLength) relative to the medium size. */
    private static float arrowScale(String size) {
        if ("sm".equals(size)) return 2f / 3f;
        if ("lg".equals(size)) return 5f / 3f;
        return 1f;
    }

    /** The stroke's linear gradient along angleDeg through the box centre, as paintGradient's. */
    private Shader buildLinear(RectF box, List<Float> positions, List<String> colorsRgb, double angleDeg) {
        int n = colorsRgb.size();
        int[] cols = new int[n];
        float[] ps = new float[n];
        for (int i = 0; i < n; i++) {
            cols[i] = fillColor(colorsRgb.get(i));
            ps[i] = positions != null && i < positions.size() ? positions.get(i) : i / (float) Math.max(1, n - 1);
        }
        return linear(box, cols, ps, angleDeg);
    }

    private static Shader linear(RectF r, int[] cols, float[] ps, double angDeg) {
        double a = Math.toRadians(angDeg);
        float cosA = (float) Math.cos(a), sinA = (float) Math.sin(a);
        // 渐变轴穿过形状中心；半长 = |cos|*w/2 + |sin|*h/2。
        float cx = (r.left + r.right) / 2f, cy = (r.top + r.bottom) / 2f;
        // At 0 degrees on a 200x100 box, half is 100 and the axis runs edge to edge
        // horizontally. At 90 degrees, half is 50.
        float half = Math.abs(cosA) * r.width() / 2f + Math.abs(sinA) * r.height() / 2f;
        return new LinearGradient(cx - cosA * half, cy - sinA * half, cx + cosA * half, cy + sinA * half, cols, ps, Shader.TileMode.CLAMP);
    }

    // ------------------------------------------------------------------
    // 文本排版

    /**
     * Lays the body out into lines of textW px and returns the block height in px. With
     * autoFitDynamic, a normAutofit body that is taller than availH shrinks in 10% steps, and the
     * scale used is kept in autoFitAppliedScale.
     */
    private float layoutText(TextBody body, float textW, float availH, List<Line> lines) {
        double scale = body.textScale > 0 ? body.textScale : 1.0;
        float h = layoutAt(body, textW, scale, lines);
        if (autoFitDynamic && Dom.child(body.rawBodyPr, "normAutofit") != null) {
            while (h > availH && scale > 0.3) {
                scale *= 0.9;
                lines.clear();
                h = layoutAt(body, textW, scale, lines);
                autoFitAppliedScale = scale;
            }
        }
        return h;
    }

    private float layoutAt(TextBody body, float textW, double scale, List<Line> lines) {
        double reduce = 1.0 - Math.min(0.9, Math.max(0, body.lineSpcReduction));
        boolean noWrap = "none".equals(body.wrap);
        int autoNum = 0;
        String autoScheme = null;
        boolean prevBlank = false;
        for (Paragraph src : body.paragraphs) {
            Paragraph p = withMasterDefaults(src);
            List<Seg> segs = resolveSegs(p);
            for (Seg s : segs) s.eff.sizeCentiPt = (int) Math.round(runFontPt(s.eff) * 100 * scale);
            float fontPx = segFontPx(segs, p);
            if (fontPx <= 0) fontPx = 18f * dpi / 72f;
            // Run sizes above already carry the scale; a paragraph without runs takes it here.
            if (segs.isEmpty()) fontPx *= (float) scale;
            boolean hasText = false;
            for (Seg s : segs) hasText |= !s.text.isEmpty();
            // Consecutive paragraphs with the same scheme count on; any other paragraph restarts it.
            if (p.buAutoNum != null && hasText) {
                autoNum = p.buAutoNum.equals(autoScheme) ? autoNum + 1 : 1;
                autoScheme = p.buAutoNum;
            } else if (hasText) {
                autoScheme = null;
            }
            float marL = px(p.marL), hang = px(p.indent);
            float gapEm = latinGapEm(paraLatinFamily(p));
            float maxW = noWrap ? Float.MAX_VALUE : Math.max(1f, textW - marL);
            List<List<Ch>> wrapped = hasText ? wrap(segs, maxW, fontPx) : new ArrayList<>();
            if (wrapped.isEmpty()) wrapped.add(new ArrayList<>());
            for (int i = 0; i < wrapped.size(); i++) {
                Line ln = new Line();
                ln.chars = wrapped.get(i);
                ln.para = p;
                ln.fontSize = fontPx;
                for (Ch c : ln.chars) ln.fontSize = Math.max(ln.fontSize, runFontPx(c.eff, fontPx));
                ln.firstOfPara = i == 0;
                ln.marL = marL;
                ln.hangIndent = hang;
                ln.bulletPending = i == 0 && hasText && (p.buChar != null || p.buAutoNum != null);
                if (ln.bulletPending && p.buAutoNum != null) ln.autoNum = autoNum;
                ln.gapBefore = i == 0 ? spacePx(p.spaceBeforePt) : 0f;
                ln.gapAfter = i == wrapped.size() - 1 ? spacePx(p.spaceAfterPt) : 0f;
                ln.blank = ln.chars.isEmpty();
                ln.blankRun = ln.blank && prevBlank;
                prevBlank = ln.blank;
                if (p.lineSpacingPt > 0) {
                    // Exact spacing: the pitch is the given points, 80% above the baseline.
                    ln.fixedSpc = true;
                    ln.lineH = (float) (p.lineSpacingPt * dpi / 72.0 * reduce);
                    ln.ascentPx = ln.lineH * 0.8f;
                    ln.descentPx = ln.lineH * 0.2f;
                    ln.leadingPx = 0f;
                } else {
                    // Single spacing is the paint's 0.85 em ascent and 0.25 descent plus the Latin
                    // family's line gap, else 0.1 em leading; a percentage scales all three.
                    float pct = (float) ((p.lineSpacingPct > 0 ? p.lineSpacingPct : 1.0) * reduce);
                    ln.ascentPx = ln.fontSize * 0.85f * pct;
                    ln.descentPx = ln.fontSize * 0.25f * pct;
                    ln.leadingPx = ln.fontSize * (gapEm > 0 ? gapEm : 0.1f) * pct;
                    ln.lineH = ln.ascentPx + ln.descentPx + ln.leadingPx;
                }
                lines.add(ln);
            }
        }
        // Same steps as drawText's baselines, ending at the last line's descent.
        float h = 0f;
        Line prev = null;
        for (Line ln : lines) {
            if (prev == null) h = ln.fixedSpc ? ln.lineH * 0.8f : ln.ascentPx;
            else if (!((!prev.fixedSpc && !ln.fixedSpc) || (!ln.blank && !prev.blank)
                    || (ln.blank && ln.blankRun) || (prev.blank && prev.blankRun)))
                h += (prev.lineH + ln.lineH) / 2f + prev.gapAfter + ln.gapBefore;
            else h += ln.ascentPx + prev.descentPx + prev.leadingPx + prev.gapAfter + ln.gapBefore;
            prev = ln;
        }
        return prev == null ? 0f : h + prev.descentPx;
    }

    private static double runFontPt(Run r) {
        return r.sizeCentiPt > 0 ? r.sizeCentiPt / 100.0 : 18.0;
    }

    /**
     * Each run's effective properties: the run, then the paragraph's defRPr, the body's
     * levelDefaults, then (unless ignoreMasterTextDefaults) the master's text style for the
     * shape's placeholder type; theme font references (+mj-lt, +mn-ea, ...) become names.
     */
    private List<Seg> resolveSegs(Paragraph p) {
        TextBody body = currentBody;
        Run level = body == null ? null : body.levelDefaults.get(p.level);
        TextStyle.Level lv = masterLevel(p);
        Run masterRun = lv == null ? null : lv.defRun;
        boolean title = isTitle();
        List<Seg> out = new ArrayList<>();
        for (Run r : p.runs) {
            if (r == null || r.text == null) continue;
            Run eff = new Run();
            inheritRun(eff, r);
            inheritRun(eff, p.defRPr);
            inheritRun(eff, level);
            inheritRun(eff, shapeDefRun);
            if (eff.color == null) eff.color = styleFont;
            inheritRun(eff, masterRun);
            String fallback = title ? "+mj-lt" : "+mn-lt";
            if (theme != null) {
                eff.latinFont = theme.resolveFontRef(eff.latinFont != null ? eff.latinFont : fallback);
                eff.eaFont = theme.resolveFontRef(eff.eaFont);
                eff.csFont = theme.resolveFontRef(eff.csFont);
            }
            Seg s = new Seg();
            s.eff = eff;
            s.text = r.text;
            out.add(s);
        }
        return out;
    }

    /** title and ctrTitle placeholders; subTitle is body text. */
    private boolean isTitle() {
        return phType != null && phType.toLowerCase(Locale.ROOT).contains("title") && !"subTitle".equals(phType);
    }

    /** The master txStyles level for p under the shape's placeholder type, or null. */
    private TextStyle.Level masterLevel(Paragraph p) {
        if (master == null || (currentBody != null && currentBody.ignoreMasterTextDefaults)) return null;
        TextStyle style = isTitle() ? master.titleStyle
                : phType != null && !"dt".equals(phType) && !"ftr".equals(phType) && !"sldNum".equals(phType)
                ? master.bodyStyle : master.otherStyle;
        return style.level(p.level + 1);
    }

    /**
     * p itself, or a copy whose unset alignment, margin, indent and spacing come from its master
     * level; p may be shared between slides, so it is not written.
     */
    private Paragraph withMasterDefaults(Paragraph p) {
        TextStyle.Level lv = masterLevel(p);
        if (lv == null) return p;
        Paragraph c = new Paragraph();
        c.runs.addAll(p.runs);
        c.defRPr = p.defRPr;
        c.level = p.level;
        c.buChar = p.buChar;
        c.buFont = p.buFont;
        c.buColor = p.buColor;
        c.buAutoNum = p.buAutoNum;
        c.alignment = p.alignment != null ? p.alignment : lv.alignment;
        c.marL = p.marL != 0 ? p.marL : lv.marL;
        c.indent = p.indent != 0 ? p.indent : lv.indent;
        boolean ownLnSpc = p.lineSpacingPct > 0 || p.lineSpacingPt > 0;
        c.lineSpacingPct = ownLnSpc ? p.lineSpacingPct : lv.lnSpcPct;
        c.lineSpacingPt = ownLnSpc ? p.lineSpacingPt : lv.lnSpcPt;
        c.spaceBeforePt = p.spaceBeforePt >= 0 ? p.spaceBeforePt : lv.spcBefPt;
        c.spaceAfterPt = p.spaceAfterPt >= 0 ? p.spaceAfterPt : lv.spcAftPt;
        return c;
    }

    /** Fills what `to` leaves unset from `from`; an explicit b="0" stays. */
    private static void inheritRun(Run to, Run from) {
        if (from == null) return;
        if (to.sizeCentiPt == 0) to.sizeCentiPt = from.sizeCentiPt;
        if (!to.bold && !to.boldExplicit) { to.bold = from.bold; to.boldExplicit = from.boldExplicit; }
        if (!to.italic) to.italic = from.italic;
        if (to.underline == null) to.underline = from.underline;
        if (to.strike == null) to.strike = from.strike;
        if (to.baseline == 0) to.baseline = from.baseline;
        if (to.spcCentiPt == 0) to.spcCentiPt = from.spcCentiPt;
        if (to.color == null) to.color = from.color;
        if (to.latinFont == null) { to.latinFont = from.latinFont; to.latinExplicit = from.latinExplicit; }
        if (to.eaFont == null) to.eaFont = from.eaFont;
        if (to.csFont == null) to.csFont = from.csFont;
        if (to.gradientStops.isEmpty()) {
            to.gradientStops.addAll(from.gradientStops);
            to.gradientAngleDeg = from.gradientAngleDeg;
        }
        if (!to.hasShadow && from.hasShadow) {
            to.hasShadow = true;
            to.shadowColor = from.shadowColor;
            to.shadowDistEmu = from.shadowDistEmu;
            to.shadowBlurEmu = from.shadowBlurEmu;
            to.shadowDirDeg = from.shadowDirDeg;
        }
    }

    /** The paragraph's font size in px: its largest run, else its defRPr; 0 when neither has one. */
    private float segFontPx(List<Seg> segs, Paragraph p) {
        float max = 0f;
        for (Seg s : segs) max = Math.max(max, runFontPx(s.eff, 0f));
        if (max <= 0f && p.defRPr != null) max = runFontPx(p.defRPr, 0f);
        return max;
    }

    /**
     * Bold runs whose face is neither bold-styled nor of a bold weight (faces from files carry
     * their weight only in the registry) get the paint's synthetic bold; everything else clears it.
     */
    private void applySynthBold(Run run, float sizePx, Typeface tf) {
        boolean boldFace = tf != null && (tf.isBold() || (fonts != null && fonts.weightOf(tf) >= 600));
        textPaint.setFakeBoldText(run != null && run.bold && sizePx > 0 && !boldFace);
    }

    /** Horizontal drawing scale of a Calibri glyph in the substitute face: its width ratio. */
    private static float glyphSqueeze(char ch, boolean bold) {
        return isFullWidth(ch) ? 1f : calibriRatio(ch, bold);
    }

    /**
     * Horizontal drawing scale of a large Arial-like glyph when Arial is missing: the substitute's
     * letters and digits are wider in ink, so they are narrowed; other glyphs keep 1.
     */
    private static float latinInkSqueeze(char ch, boolean bold) {
        if (ch >= 0x80 || !Character.isLetterOrDigit(ch)) return 1f;
        return bold ? 0.9f : 0.92f;
    }
}
