package com.pelvonex.office.pptx.render;

import com.pelvonex.office.pptx.model.GeomPath;
import com.pelvonex.office.pptx.model.Shape;
import com.pelvonex.office.pptx.model.TextBody;

/**
 * Drawing sink for slide rendering. Only the abstract methods must be implemented. Most defaults
 * draw nothing or fall back to a simpler primitive.
 */
public interface RenderTarget {

    void beginPage(long slideWidthEmu, long slideHeightEmu);

    void endPage();

    void onShape(Shape s);

    void fillRect(long x, long y, long cx, long cy, String rgb);
    void strokeRect(long x, long y, long cx, long cy, String rgb, long widthEmu);
    default void drawLine(long x, long y, long cx, long cy, String rgb, long widthEmu) {}
    /**
     * By default the arrowheads are dropped and a plain line is drawn. That line is itself a no-op
     * unless drawLine is overridden.
     */
    default void drawLineArrow(long x, long y, long cx, long cy, String rgb, long widthEmu,
                               String headType, String tailType) {
        drawLine(x, y, cx, cy, rgb, widthEmu);
    }
    default void drawGeomPath(GeomPath path, long x, long y, long pxW, long pxH,
                              String rgb, String glow , long outlineWidthPx) {}

    /**
     * Passes closed=false to the full overload. A target must override that overload, because its
     * default draws nothing.
     */
    default void fillGeomPath(GeomPath path, long x, long y, long pxW, long pxH,
                              String fallbackRgb, String stroke,
                              java.util.List<Float> grad , java.util.List<String> colorsRgb,
                              double angleDeg, String pattern, String fgRgb, String bgRgb,
                              String blipRefId, String blipMode, long lineWidthPx) {
        fillGeomPath(path, x, y, pxW, pxH, fallbackRgb, stroke, grad, colorsRgb, angleDeg,
                false, pattern, fgRgb, bgRgb, blipRefId, blipMode, lineWidthPx);
    }

    default void fillGeomPath(GeomPath path, long x, long y, long pxW, long pxH,
                              String fallbackRgb, String stroke,
                              java.util.List<Float> grad , java.util.List<String> colorsRgb,
                              double angleDeg, boolean closed, String pattern, String fgRgb, String bgRgb,
                              String blipRefId, String blipMode, long lineWidthPx) {}

    /**
     * The overload without adj still ends at the rectangle fallback unless the adj overload is
     * overridden.
     */
    default void fillShape(String prst, long x, long y, long pxW, long pxH, String rgb) {
        fillShape(prst, 0.16667, x, y, pxW, pxH, rgb);
    }

    default void drawShapeShadow(String prst, double adj, long x, long y, long pxW, long pxH,
                                 long dist, long dir, double alpha, String rgb) {}

    default void setRadialFocus(double l, double t, double r, double b) {}

    default void drawPathShadow(GeomPath path, long x, long y, long pxW, long pxH,
                                long dist, long dir, double alpha, String rgb) {}

    default void setSoftEdge(long radius) {}

    default void drawShapeGlow(GeomPath path, long x, long y, long pxW, long pxH, long radius, String rgb) {}

    default void drawShapeInnerShadow(GeomPath path, long x, long y, long pxW, long pxH, long dist, double alpha, long blurRad, String rgb) {}

    /**
     * Without an override, every preset is filled as its bounding rectangle.
     */
    default void fillShape(String prst, double adj, long x, long y, long pxW, long pxH, String rgb) {
        fillRect(x, y, pxW, pxH, rgb);
    }
    default void strokeShape(String prst, long x, long y, long pxW, long pxH, String rgb, long widthEmu) {
        strokeShape(prst, 0.16667, x, y, pxW, pxH, rgb, widthEmu);
    }
    default void strokeShape(String prst, double adj, long x, long y, long pxW, long pxH, String rgb, long widthEmu) {
        strokeRect(x, y, pxW, pxH, rgb, widthEmu);
    }

    /**
     * A target that does not clip reports false, and endClip is a no-op to match.
     */
    default boolean beginClipPath(GeomPath path, long x, long y, long pxW, long pxH) {
        return false;
    }
    default void endClip() {}

    default void beginTransform(long x, long y, long pxW, long pxH, double rotDeg, boolean flipH, boolean flipV) {}
    default void endTransform() {}

    default void setLineDash(String preset) {}
    default void setLineDashPattern(double[] pattern) {}

    default void setLineGradient(java.util.List<Float> positions, java.util.List<String> colorsRgb, double angleDeg) {}

    default void drawGradientLineArrow(long x, long y, long cx, long cy,
                               java.util.List<Float> positions, java.util.List<String> colorsRgb, double angleDeg, long widthEmu, String headType, String tailType) {
        // Falls back to the first stop colour as a solid line, or null when the list is null or
        // empty.
        drawLineArrow(x, y, cx, cy, colorsRgb != null && !colorsRgb.isEmpty() ? colorsRgb.get(0) : null, widthEmu, headType, tailType);
    }

    default void setLineCap(String capMode) {}
    default void setLineJoin(String joinMode, double mitreLimit) {}
    default void setArrowShape(String headType, String headSize, String tailType, String tailSize) {}

    default void fillGradient(long x, long y, long pxW, long pxH,
                              java.util.List<Float> positionsFrac, java.util.List<String> colorsRgb, double angleDeg) {}

    /**
     * The default ignores prst, adj and rotWithShape, so the gradient fills the bounding box.
     */
    default void fillShapeGradient(String prst, double adj, long x, long y, long pxW, long pxH,
                                   java.util.List<Float> positionsFrac, java.util.List<String> colorsRgb,
                                   double angleDeg, boolean rotWithShape) {
        fillGradient(x, y, pxW, pxH, positionsFrac, colorsRgb, angleDeg);
    }

    default void fillImageFill(String rId, long x, long y, long pxW, long pxH) {}

    default void fillPattern(String patternRef, String fgRgb, String bgRgb,
                             long x, long y, long pxW, long pxH) {}

    void drawText(TextBody body, long x, long y, long cx, long cy);

    /**
     * -1 is what targets that do not measure text return.
     */
    default long measureTextHeightEmu(TextBody body, long width) {
        return -1L;
    }

    void beginGroup(long extX, long extY, long extCx, long extCy);
    void endGroup();

    void drawImage(String rId, long x, long y, long cx, long cy);

    /**
     * The three-argument overload hands on to this one, which draws nothing by default.
     */
    default void setImageDuotone(String colorStart0, String colorStart1,
                                 int mode, int variant) {}

    default void setImageDuotone(String colorStart0, String colorStart1, int mode) {
        setImageDuotone(colorStart0, colorStart1, mode, 0);
    }

    default void clearImageDuotone() {}

    default void setImageBiLevel(int blackThreshold1000) {}
    default void clearImageBiLevel() {}

    /**
     * The default ignores alpha and draws the image opaque.
     */
    default void drawImage(String rId, long x, long y, long cx, long cy, double alpha) {
        drawImage(rId, x, y, cx, cy);
    }

    /**
     * The default ignores the crop values and draws the whole image into the box.
     */
    default void drawImageCropped(String rId, long x, long y, long cx, long cy,
                                  int cropL, int cropR, int cropT, int cropB) {
        drawImage(rId, x, y, cx, cy);
    }

    /**
     * Alpha is dropped here while the crop values are passed on.
     */
    default void drawImageCropped(String rId, long x, long y, long cx, long cy,
                                  int cropL, int cropR, int cropT, int cropB, double alpha) {
        drawImageCropped(rId, x, y, cx, cy, cropL, cropR, cropT, cropB);
    }

    /**
     * false means no frame was drawn.
     */
    default boolean drawVideoFrame(String rId, long x, long y, long cx, long cy, double alpha) {
        return false;
    }
    /**
     * The default ignores the poster id.
     */
    default boolean drawVideoFrame(String rId, String posterRId, long x, long y, long cx, long cy, double alpha) {
        return drawVideoFrame(rId, x, y, cx, cy, alpha);
    }

}
