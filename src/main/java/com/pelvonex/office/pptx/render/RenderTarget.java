/*
 * Receives the drawing calls for slides, with positions, sizes and line widths as long values in
 * EMU. Only nine methods are abstract: page and group begin/end, onShape, fillRect, strokeRect,
 * drawText and plain drawImage. Every other method is a default that either does nothing or falls
 * back to a simpler call. Shapes fall back to rectangles, arrows to plain lines, gradient arrows
 * to a single colour, and cropped, faded or video images to a plain drawImage. An implementation
 * therefore only needs to override the features it can render, and it keeps degraded output for
 * the rest.
 */
package com.pelvonex.office.pptx.render;

import com.pelvonex.office.pptx.model.GeomPath;
import com.pelvonex.office.pptx.model.Shape;
import com.pelvonex.office.pptx.model.TextBody;

public interface RenderTarget {

    /**
     * The slide size arrives here in EMU, before any drawing calls for that page.
     */
    void beginPage(long slideWidthEmu, long slideHeightEmu);

    void endPage();

    void onShape(Shape s);

    void fillRect(long x, long y, long w, long h, String rgb);
    void strokeRect(long x, long y, long w, long h, String rgb, long widthEmu);
    /**
     * This is a no-op by default, so drawLineArrow and drawGradientLineArrow, which both end here,
     * also draw nothing until it is overridden.
     */
    default void drawLine(long x1, long y1, long x2, long y2, String rgb, long widthEmu) {}
    default void drawLineArrow(long x1, long y1, long x2, long y2, String rgb, long widthEmu,
                               String headType, String tailType) {
        // The arrow head and tail types are dropped, leaving a bare line.
        drawLine(x1, y1, x2, y2, rgb, widthEmu);
    }
    /**
     * This draws nothing by default, so a target without an override silently skips custom
     * geometry.
     */
    default void drawGeomPath(GeomPath path, long x, long y, long w, long h,
                              String fillRgb, String strokeRgb, long lineWidthEmu) {}

    /**
     * Passes radial=false to the full overload. A target must override that overload, because its
     * default draws nothing.
     */
    default void fillGeomPath(GeomPath path, long x, long y, long w, long h,
                              String fillKind, String solidRgb,
                              java.util.List<Float> gradPositions, java.util.List<String> gradColors,
                              double gradAngle, String blipPath, String patternPreset, String patternFg,
                              String patternBg, String lineRgb, long lineWidthEmu) {
        fillGeomPath(path, x, y, w, h, fillKind, solidRgb, gradPositions, gradColors, gradAngle,
                false, blipPath, patternPreset, patternFg, patternBg, lineRgb, lineWidthEmu);
    }

    default void fillGeomPath(GeomPath path, long x, long y, long w, long h,
                              String fillKind, String solidRgb,
                              java.util.List<Float> gradPositions, java.util.List<String> gradColors,
                              double gradAngle, boolean radial, String blipPath, String patternPreset, String patternFg,
                              String patternBg, String lineRgb, long lineWidthEmu) {}

    default void fillShape(String prst, long x, long y, long w, long h, String rgb) {
        // This passes a fixed adjust value of 0.16667 to the seven-argument overload. That
        // overload calls fillRect by default, so with no overrides every preset is filled as its
        // bounding rectangle.
        fillShape(prst, 0.16667, x, y, w, h, rgb);
    }

    /**
     * Shadow, glow, soft-edge and radial-focus calls are no-ops by default, so their effects
     * simply vanish on a basic target.
     */
    default void drawShapeShadow(String prst, double adj, long x, long y, long w, long h,
                                 long blurEmu, long distEmu, double angleDeg, String rgb) {}

    default void setRadialFocus(double l, double t, double r, double b) {}

    default void drawPathShadow(GeomPath path, long x, long y, long w, long h,
                                long blurEmu, long distEmu, double angleDeg, String rgb) {}

    default void setSoftEdge(long radiusEmu) {}

    default void drawShapeGlow(GeomPath path, long x, long y, long w, long h, long radiusEmu, String rgb) {}

    default void drawShapeInnerShadow(GeomPath path, long x, long y, long w, long h, long distEmu, double dirDeg, long blurEmu, String rgb) {}

    /**
     * The default ignores prst and adj, so any preset geometry becomes a plain filled rectangle.
     */
    default void fillShape(String prst, double adj, long x, long y, long w, long h, String rgb) {
        fillRect(x, y, w, h, rgb);
    }
    default void strokeShape(String prst, long x, long y, long w, long h, String rgb, long widthEmu) {
        // This mirrors fillShape: the fixed adjust value 0.16667 leads to strokeRect by default.
        strokeShape(prst, 0.16667, x, y, w, h, rgb, widthEmu);
    }
    default void strokeShape(String prst, double adj, long x, long y, long w, long h, String rgb, long widthEmu) {
        strokeRect(x, y, w, h, rgb, widthEmu);
    }

    /**
     * By default nothing is clipped and false is returned. A caller can read that false as "no
     * clip was set".
     */
    default boolean beginClipPath(GeomPath path, long x, long y, long w, long h) {
        return false;
    }
    default void endClip() {}

    /**
     * Transform and dash calls are no-ops by default, so rotation, flips and dashes are lost
     * unless overridden.
     */
    default void beginTransform(long x, long y, long w, long h, double rotDeg, boolean flipH, boolean flipV) {}
    default void endTransform() {}

    default void setLineDash(String preset) {}
    default void setLineDashPattern(double[] pattern) {}

    default void setLineGradient(java.util.List<Float> positions, java.util.List<String> colorsRgb, double angleDeg) {}

    default void drawGradientLineArrow(long x1, long y1, long x2, long y2,
                               java.util.List<Float> positions, java.util.List<String> colorsRgb, double angleDeg, long widthEmu, String headType, String tailType) {
        // Only the first colour survives, and positions and angle are dropped. For example,
        // colours ["FF0000","0000FF"] give a solid FF0000 arrow. A null or empty list passes null
        // as the colour.
        drawLineArrow(x1, y1, x2, y2, colorsRgb != null && !colorsRgb.isEmpty() ? colorsRgb.get(0) : null, widthEmu, headType, tailType);
    }

    default void setLineCap(String capMode) {}
    default void setLineJoin(String joinMode, double mitreLimit) {}
    default void setArrowShape(String headW, String headL, String tailW, String tailL) {}

    default void fillGradient(long x, long y, long w, long h,
                              java.util.List<Float> positionsFrac, java.util.List<String> colorsRgb, double angleDeg) {}

    /**
     * The default ignores prst, adj and radial, so the gradient fills the bounding box.
     */
    default void fillShapeGradient(String prst, double adj, long x, long y, long w, long h,
                                   java.util.List<Float> positionsFrac, java.util.List<String> colorsRgb,
                                   double angleDeg, boolean radial) {
        fillGradient(x, y, w, h, positionsFrac, colorsRgb, angleDeg);
    }

    default void fillImageFill(String path, long x, long y, long w, long h) {}

    default void fillPattern(String preset, String fgRgb, String bgRgb,
                             long x, long y, long w, long h) {}

    void drawText(TextBody body, long x, long y, long cx, long cy);

    /**
     * The -1 return is a negative height no real measurement can give. It marks that this target
     * does not measure text.
     */
    default long measureTextHeightEmu(TextBody body, long width) {
        return -1L;
    }

    void beginGroup(long offX, long offY, long extCx, long extCy);
    void endGroup();

    void drawImage(String path, long x, long y, long w, long h);

    /**
     * The three-argument overload hands on to this one, which draws nothing by default.
     */
    default void setImageDuotone(String darkRgb, String lightRgb,
                                 int bright, int contrast) {}

    default void setImageDuotone(String darkRgb, String lightRgb, int bright) {
        // The three-argument form fixes contrast at 0.
        setImageDuotone(darkRgb, lightRgb, bright, 0);
    }

    default void clearImageDuotone() {}

    default void setImageBiLevel(int threshold) {}
    default void clearImageBiLevel() {}

    default void drawImage(String path, long x, long y, long w, long h, double alpha) {
        // The alpha value is dropped, so the image is drawn fully opaque.
        drawImage(path, x, y, w, h);
    }

    default void drawImageCropped(String path, long x, long y, long w, long h,
                                  int cropL, int cropT, int cropR, int cropB) {
        // The crop values are ignored, and the whole image is drawn scaled into the box.
        drawImage(path, x, y, w, h);
    }

    default void drawImageCropped(String path, long x, long y, long w, long h,
                                  int cropL, int cropT, int cropR, int cropB, double alpha) {
        // The alpha is dropped and the call goes to the cropped overload. By default that overload
        // also drops the crop, so the result is a plain drawImage.
        drawImageCropped(path, x, y, w, h, cropL, cropT, cropR, cropB);
    }

    default boolean drawVideoFrame(String videoPath, long x, long y, long w, long h, double alpha) {
        // By default no frame is drawn and false is returned, leaving a caller free to draw
        // something else instead.
        return false;
    }
    /**
     * The default ignores the poster.
     */
    default boolean drawVideoFrame(String videoPath, String posterPath, long x, long y, long w, long h, double alpha) {
        return drawVideoFrame(videoPath, x, y, w, h, alpha);
    }

}
