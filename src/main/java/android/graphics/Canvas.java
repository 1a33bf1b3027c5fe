/*
 * Draws Android-style canvas calls into a Bitmap's BufferedImage through a Java2D Graphics2D. Each
 * shape method builds an AWT shape and passes it to fillOrStroke. There, prepare sets the
 * composite, paint and stroke from the Paint before the fill or draw, while a blur mask sends the
 * shape through drawBlurred instead. save pushes the graphics state onto stack and restore pops it
 * back. saveLayer swaps graphics for one on an offscreen image, which restore composites onto the
 * graphics beneath, so a Graphics2D got from g2() before a saveLayer or restore is no longer the
 * one being drawn on.
 */
package android.graphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayDeque;
import java.util.Deque;

/** Rendering context over a {@link Bitmap} backed by {@link Graphics2D}. */
public class Canvas {
    /**
     * The bitmap whose image receives every draw; getWidth, getHeight and the sizes of layer and
     * blur images come from it.
     */
    private final Bitmap target;
    /**
     * Not final: saveLayer replaces it with the layer's graphics, and restore puts back the one
     * beneath.
     */
    private Graphics2D graphics;
    /**
     * Each entry holds transform, clip, composite, paint, stroke and font, in that order, and a
     * seventh slot that saveLayer fills with {graphics under the layer, layer image, paint};
     * restore reads them back by these indices.
     */
    private final Deque<Object[]> stack = new ArrayDeque<>();
    /**
     * Starts at 1 with nothing saved; save raises it and restore lowers it, never below 1.
     */
    private int saveCount = 1;

    /**
     * Without a bitmap the canvas draws into a 1x1 ARGB image.
     */
    public Canvas() { this(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)); }
    public Canvas(Bitmap bitmap) {
        target = bitmap;
        graphics = bitmap.image.createGraphics();
        setup();
    }

    /**
     * Applied to every fresh Graphics2D, both here and in saveLayer, so draws inside a layer
     * render with the same quality as draws outside it.
     */
    private void setup() {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public Graphics2D g2() { return graphics; }
    public int getWidth() { return target.image.getWidth(); }
    public int getHeight() { return target.image.getHeight(); }
    /**
     * A fixed density of 160, whatever the bitmap.
     */
    public int getDensity() { return 160; }
    public int getSaveCount() { return saveCount; }

    // ----- save/restore -----
    public int save() {
        // The seventh slot stays null for a plain save, which tells restore there is no layer to
        // composite.
        stack.push(new Object[]{graphics.getTransform().clone(), graphics.getClip(),
                graphics.getComposite(), graphics.getPaint(), graphics.getStroke(), graphics.getFont(), null});
        // Returns the count before the increment: the first save returns 1 and leaves the count at
        // 2.
        return ++saveCount - 1;
    }
    public void restore() {
        // With nothing saved, the call leaves both state and count unchanged.
        if (stack.isEmpty()) return;
        Object[] s = stack.pop();
        if (s[6] != null) {
            // Composite the layer back in device space, through the clip that was current at
            // saveLayer.
            Object[] layer = (Object[]) s[6];
            // The layer's own graphics is disposed; its pixels remain in layer[1].
            graphics.dispose();
            graphics = (Graphics2D) layer[0];
            Paint paint = (Paint) layer[2];
            // Identity transform, because the layer is the size of the canvas and its pixels are
            // already in device space, so it lines up when drawn at 0,0.
            graphics.setTransform(new AffineTransform());
            graphics.setComposite(paint == null ? AlphaComposite.SrcOver : compositeFor(paint));
            graphics.drawImage((BufferedImage) layer[1], 0, 0, null);
        }
        // The saved state is set after compositing, so the composite chosen for the layer does not
        // outlast this call.
        graphics.setTransform((AffineTransform) s[0]);
        graphics.setClip((Shape) s[1]);
        graphics.setComposite((Composite) s[2]);
        graphics.setPaint((java.awt.Paint) s[3]);
        // A null stroke or font entry leaves the current one in place.
        if (s[4] != null) graphics.setStroke((Stroke) s[4]);
        if (s[5] != null) graphics.setFont((Font) s[5]);
        saveCount = Math.max(1, saveCount - 1);
    }
    /**
     * Restores until the count reaches count, taking anything below 1 as 1, and stops early if the
     * stack runs out; with saveCount 4, restoreToCount(2) calls restore twice.
     */
    public void restoreToCount(int count) { while (saveCount > Math.max(1, count) && !stack.isEmpty()) restore(); }
    /**
     * Later draws go to a transparent offscreen layer, clipped to bounds, until the matching
     * restore composites it back with the paint's alpha and mode (plain SRC_OVER for a null
     * paint). Modes such as CLEAR and DST_IN then act on the layer alone.
     */
    public int saveLayer(RectF bounds, Paint paint) {
        // save comes first so that restore pops this very entry and finds the layer in its seventh
        // slot.
        int count = save();
        Graphics2D under = graphics;
        // The layer covers the whole canvas rather than just bounds, so device coordinates need no
        // offset when it is composited back.
        BufferedImage layer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        // peek returns the entry that save just pushed.
        stack.peek()[6] = new Object[]{under, layer, paint};
        graphics = layer.createGraphics();
        setup();
        // Copying the transform and clip means later coordinates map exactly as they did before
        // the call.
        graphics.setTransform(under.getTransform());
        graphics.setClip(under.getClip());
        if (bounds != null) clipRect(bounds);
        return count;
    }
    public int saveLayerAlpha(RectF bounds, int alpha) {
        int c = save();
        // No offscreen image here: alpha below 255 only sets an SRC_OVER composite, and a negative
        // alpha is clamped to 0. For example, alpha 128 gives a factor of about 0.502.
        if (alpha < 255) graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, alpha / 255f)));
        return c;
    }

    // ----- transforms -----
    public void translate(float dx, float dy) { graphics.translate(dx, dy); }
    public void scale(float sx, float sy) { graphics.scale(sx, sy); }
    /**
     * Translating to the pivot, scaling, then translating back keeps (px,py) fixed: scaling by 2
     * about (10,10) maps 10 to 10 and 15 to 20.
     */
    public void scale(float sx, float sy, float px, float py) { graphics.translate(px, py); graphics.scale(sx, sy); graphics.translate(-px, -py); }
    /**
     * Degrees are converted to the radians Graphics2D expects.
     */
    public void rotate(float degrees) { graphics.rotate(Math.toRadians(degrees)); }
    public void rotate(float degrees, float px, float py) { graphics.rotate(Math.toRadians(degrees), px, py); }
    public void skew(float sx, float sy) { graphics.shear(sx, sy); }
    /**
     * concat multiplies onto the current transform, while setMatrix replaces it; getMatrix wraps
     * the copy that getTransform returns.
     */
    public void concat(Matrix matrix) { graphics.transform(matrix.t); }
    public void setMatrix(Matrix matrix) { graphics.setTransform(matrix.t); }
    public Matrix getMatrix() { Matrix m = new Matrix(); m.t = graphics.getTransform(); return m; }

    public boolean clipRect(float l, float t, float r, float b) {
        // Reversed corners are normalised (l=10, r=4 gives x 4, width 6), and the rectangle is
        // intersected with the existing clip; the result is always true.
        graphics.clip(new Rectangle2D.Float(Math.min(l, r), Math.min(t, b), Math.abs(r - l), Math.abs(b - t)));
        return true;
    }
    public boolean clipRect(RectF r) { return clipRect(r.left, r.top, r.right, r.bottom); }
    public boolean clipRect(Rect r) { return clipRect(r.left, r.top, r.right, r.bottom); }
    public boolean clipRect(int l, int t, int r, int b) { return clipRect((float) l, (float) t, (float) r, (float) b); }
    public boolean clipPath(Path path) { graphics.clip(path.p); return true; }
    public boolean clipPath(Path path, Region.Op op) { return clipPath(path); }
    public boolean clipOutPath(Path path) {
        // Clip-out is built as the canvas rectangle minus the shape, both in current user
        // coordinates, and is then intersected with the existing clip.
        Area whole = new Area(new Rectangle2D.Float(0, 0, getWidth(), getHeight()));
        whole.subtract(new Area(path.p));
        graphics.clip(whole);
        return true;
    }
    public boolean clipOutRect(RectF r) {
        Area whole = new Area(new Rectangle2D.Float(0, 0, getWidth(), getHeight()));
        whole.subtract(new Area(new Rectangle2D.Float(r.left, r.top, r.width(), r.height())));
        graphics.clip(whole);
        return true;
    }

    /**
     * Draws reach the image as they are made, so nothing is buffered here.
     */
    public void flush() { }

    // ----- paint plumbing -----
    private void prepare(Paint paint, boolean stroke, Shape shape) {
        // The composite is chosen first because solidColor reads its rule to decide where the
        // alpha goes.
        Composite composite = compositeFor(paint);
        graphics.setComposite(composite);
        // The shader receives the shape's bounds to place itself; a null shape, as from drawLine,
        // yields a 1x1 box at the origin.
        java.awt.Paint paintToUse = paint.shader != null ? paint.shader.awtPaint(boundsOf(shape)) : null;
        if (paintToUse == null) {
            // Used when there is no shader or the shader returns no AWT paint.
            paintToUse = solidColor(paint, composite);
        }
        graphics.setPaint(paintToUse);
        if (stroke) {
            // Unmatched caps fall back to BUTT and unmatched joins to MITER.
            int cap = paint.cap == Paint.Cap.ROUND ? BasicStroke.CAP_ROUND : paint.cap == Paint.Cap.SQUARE ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
            int join = paint.join == Paint.Join.ROUND ? BasicStroke.JOIN_ROUND : paint.join == Paint.Join.BEVEL ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER;
            // A zero or negative width becomes 0.01, so a stroke always draws at least a hairline.
            float width = Math.max(0.01f, paint.strokeWidth);
            float[] dash = paint.pathEffect instanceof DashPathEffect ? ((DashPathEffect) paint.pathEffect).intervals : null;
            // Dashing needs two or more intervals and starts at phase 0. The miter limit is kept
            // at 1 or more because BasicStroke rejects a smaller limit.
            if (dash != null && dash.length > 1) {
                graphics.setStroke(new BasicStroke(width, cap, join, Math.max(1f, paint.strokeMiter), dash, 0));
            } else {
                graphics.setStroke(new BasicStroke(width, cap, join, Math.max(1f, paint.strokeMiter)));
            }
        }
    }

    /**
     * Maps each PorterDuff mode to the AlphaComposite rule of the same name. Only SRC_OVER, and
     * the fallback for no xfermode or any other xfermode type, carry the paint's alpha as an extra
     * factor.
     */
    private Composite compositeFor(Paint paint) {
        if (paint.xfermode instanceof PorterDuffXfermode) {
            switch (((PorterDuffXfermode) paint.xfermode).mode) {
                case CLEAR: return AlphaComposite.getInstance(AlphaComposite.CLEAR);
                case SRC: return AlphaComposite.getInstance(AlphaComposite.SRC);
                case DST: return AlphaComposite.getInstance(AlphaComposite.DST);
                case SRC_OVER: return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, paintAlpha(paint));
                case DST_OVER: return AlphaComposite.getInstance(AlphaComposite.DST_OVER);
                case SRC_IN: return AlphaComposite.getInstance(AlphaComposite.SRC_IN);
                case DST_IN: return AlphaComposite.getInstance(AlphaComposite.DST_IN);
                case SRC_OUT: return AlphaComposite.getInstance(AlphaComposite.SRC_OUT);
                case DST_OUT: return AlphaComposite.getInstance(AlphaComposite.DST_OUT);
                case SRC_ATOP: return AlphaComposite.getInstance(AlphaComposite.SRC_ATOP);
                case DST_ATOP: return AlphaComposite.getInstance(AlphaComposite.DST_ATOP);
                case XOR: return AlphaComposite.getInstance(AlphaComposite.XOR);
            }
        }
        return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, paintAlpha(paint));
    }

    /** The effective color, opaque under SRC_OVER, whose composite already carries its alpha. */
    private static java.awt.Color solidColor(Paint paint, Composite composite) {
        // Example: 0x80FF0000 under SRC_OVER gets a composite of about 0.502 and the colour
        // 0xFFFF0000, so the alpha is not applied twice; under SRC the colour keeps 0x80.
        boolean alphaInComposite = ((AlphaComposite) composite).getRule() == AlphaComposite.SRC_OVER;
        return new java.awt.Color(paint.effectiveColor() | (alphaInComposite ? 0xFF000000 : 0), true);
    }

    private static float paintAlpha(Paint paint) {
        // The alpha byte is divided by 255 and clamped to 0..1.
        return Math.max(0f, Math.min(1f, Color.alpha(paint.effectiveColor()) / 255f));
    }

    private static RectF boundsOf(Shape shape) {
        // A null shape gets a unit rectangle so that shaders always receive bounds.
        if (shape == null) return new RectF(0, 0, 1, 1);
        Rectangle2D b = shape.getBounds2D();
        return new RectF((float) b.getMinX(), (float) b.getMinY(), (float) b.getMaxX(), (float) b.getMaxY());
    }

    private boolean needFill(Paint p) { return p.style == Paint.Style.FILL || p.style == Paint.Style.FILL_AND_STROKE; }
    private boolean needStroke(Paint p) { return p.style == Paint.Style.STROKE || p.style == Paint.Style.FILL_AND_STROKE; }

    // ----- drawing primitives -----
    public void drawRect(float l, float t, float r, float b, Paint paint) {
        // Corners are normalised as in clipRect, so a reversed rectangle still draws.
        fillOrStroke(new Rectangle2D.Float(Math.min(l, r), Math.min(t, b), Math.abs(r - l), Math.abs(b - t)), paint);
    }
    public void drawRect(RectF r, Paint paint) { drawRect(r.left, r.top, r.right, r.bottom, paint); }
    public void drawRect(Rect r, Paint paint) { drawRect(r.left, r.top, r.right, r.bottom, paint); }
    public void drawRoundRect(RectF r, float rx, float ry, Paint paint) {
        // Negative radii are clamped to 0 and doubled, because RoundRectangle2D takes arc
        // diameters; the float overload below does neither.
        fillOrStroke(new RoundRectangle2D.Float(r.left, r.top, r.width(), r.height(), Math.max(0, rx) * 2, Math.max(0, ry) * 2), paint);
    }
    public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint paint) {
        fillOrStroke(new RoundRectangle2D.Float(l, t, r - l, b - t, rx * 2, ry * 2), paint);
    }
    public void drawOval(RectF r, Paint paint) {
        fillOrStroke(new Ellipse2D.Float(r.left, r.top, r.width(), r.height()), paint);
    }
    public void drawOval(float l, float t, float r, float b, Paint paint) {
        fillOrStroke(new Ellipse2D.Float(Math.min(l, r), Math.min(t, b), Math.abs(r - l), Math.abs(b - t)), paint);
    }
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        // The circle becomes the ellipse in its bounding square, with width and height 2*radius.
        fillOrStroke(new Ellipse2D.Float(cx - radius, cy - radius, radius * 2, radius * 2), paint);
    }
    public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
        // A line is always stroked, whatever the style, and has no blur path; any shader gets the
        // unit bounds.
        prepare(paint, true, null);
        graphics.draw(new Line2D.Float(x1, y1, x2, y2));
    }
    public void drawPath(Path path, Paint paint) { fillOrStroke(path.p, paint); }
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        // useCenter closes the arc through the centre as a pie; otherwise the ends are left open.
        fillOrStroke(new Arc2D.Float(oval.left, oval.top, oval.width(), oval.height(), startAngle, sweepAngle, useCenter ? Arc2D.PIE : Arc2D.OPEN), paint);
    }

    private void fillOrStroke(Shape shape, Paint paint) {
        // A blur mask takes over the whole draw; shader and dash are not applied on that path.
        if (paint.maskFilter instanceof BlurMaskFilter) {
            drawBlurred(shape, paint, ((BlurMaskFilter) paint.maskFilter).radius);
            return;
        }
        // FILL_AND_STROKE fills, then strokes, calling prepare again so that the second pass also
        // sets the stroke.
        if (needFill(paint)) {
            prepare(paint, false, shape);
            graphics.fill(shape);
        }
        if (needStroke(paint)) {
            prepare(paint, true, shape);
            graphics.draw(shape);
        }
    }

    // ----- blur -----
    private void drawBlurred(Shape shape, Paint paint, float radius) {
        // An empty canvas has nothing to blur into, so the draw is skipped.
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // The shape is rendered into a scratch image the size of the target, using the canvas
        // transform. It is premultiplied, so the blur does not mix the colour with the
        // transparent black around the shape.
        BufferedImage shapeImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = shapeImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The canvas transform is copied so that the scratch image holds device pixels.
        g.setTransform(graphics.getTransform());
        g.setPaint(new java.awt.Color(paint.effectiveColor(), true));
        if (needFill(paint)) g.fill(shape);
        // A blurred stroke uses only the width, with default caps and joins and no dash.
        if (needStroke(paint)) { g.setStroke(new BasicStroke(Math.max(0.01f, paint.strokeWidth))); g.draw(shape); }
        g.dispose();
        // The radius is rounded and kept at 1 or more: 0.3 becomes 1 and 2.6 becomes 3, giving a
        // 7x7 kernel.
        BufferedImage blurred = blur(shapeImage, Math.max(1, Math.round(radius)));
        // The scratch image is already in device space, so it is drawn without the transform. It
        // holds colour and coverage with the paint's alpha in them: CLEAR removes the destination
        // by that coverage, and any other mode but SRC_OVER goes through compositeFor.
        PorterDuff.Mode mode = paint.xfermode instanceof PorterDuffXfermode
                ? ((PorterDuffXfermode) paint.xfermode).mode : PorterDuff.Mode.SRC_OVER;
        // The caller's transform is put back after the device-space draw.
        AffineTransform at = graphics.getTransform();
        graphics.setTransform(new AffineTransform());
        graphics.setComposite(mode == PorterDuff.Mode.CLEAR ? AlphaComposite.DstOut
                : mode == PorterDuff.Mode.SRC_OVER ? AlphaComposite.SrcOver : compositeFor(paint));
        graphics.drawImage(blurred, 0, 0, null);
        graphics.setTransform(at);
    }

    private static BufferedImage blur(BufferedImage src, int radius) {
        // Builds a square Gaussian kernel and convolves with it. For radius 3: size 7, sigma 1.5,
        // and the 49 weights are divided by their sum so they add to 1, which keeps total coverage
        // unchanged.
        int size = radius * 2 + 1;
        float[] data = new float[size * size];
        float sigma = Math.max(0.8f, radius / 2f);
        float sum = 0f;
        int i = 0;
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                float v = (float) Math.exp(-(x * x + y * y) / (2f * sigma * sigma));
                data[i++] = v; sum += v;
            }
        }
        for (int k = 0; k < data.length; k++) data[k] /= sum;
        try {
            Kernel kernel = new Kernel(size, size, data);
            // EDGE_NO_OP copies source pixels within radius of the image edge unblurred.
            ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
            return op.filter(src, null);
        } catch (Throwable t) {
            // If the convolution fails for any reason, the unblurred image is returned.
            return src;
        }
    }

    // ----- bitmaps -----
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // A null bitmap or image draws nothing. The position is rounded to whole pixels.
        if (bitmap == null || bitmap.image == null) return;
        // The paint's composite lasts only for this draw; with a null paint, whatever composite is
        // current is used.
        Composite old = graphics.getComposite();
        if (paint != null) graphics.setComposite(compositeFor(paint));
        graphics.drawImage(filtered(bitmap.image, paint), Math.round(left), Math.round(top), null);
        graphics.setComposite(old);
    }
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        drawBitmap(bitmap, toJavaRect(src),
                new Rectangle2D.Float(dst.left, dst.top, dst.width(), dst.height()), paint);
    }
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        drawBitmap(bitmap, toJavaRect(src),
                new Rectangle2D.Float(dst.left, dst.top, dst.width(), dst.height()), paint);
    }
    private void drawBitmap(Bitmap bitmap, Rectangle2D src, Rectangle2D dst, Paint paint) {
        if (bitmap == null || bitmap.image == null) return;
        // A null source rectangle means the whole bitmap. Both rectangles are rounded to corner
        // coordinates, and drawImage scales the source region into the destination.
        if (src == null) src = new Rectangle2D.Float(0, 0, bitmap.image.getWidth(), bitmap.image.getHeight());
        Composite old = graphics.getComposite();
        if (paint != null) graphics.setComposite(compositeFor(paint));
        // The clip is saved and restored around the image draw.
        Shape clip = graphics.getClip();
        graphics.drawImage(filtered(bitmap.image, paint),
                (int) Math.round(dst.getX()), (int) Math.round(dst.getY()),
                (int) Math.round(dst.getX() + dst.getWidth()), (int) Math.round(dst.getY() + dst.getHeight()),
                (int) Math.round(src.getX()), (int) Math.round(src.getY()),
                (int) Math.round(src.getX() + src.getWidth()), (int) Math.round(src.getY() + src.getHeight()),
                null);
        graphics.setClip(clip);
        graphics.setComposite(old);
    }
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        if (bitmap == null) return;
        // The matrix is applied on top of the current transform just for this draw, and the bitmap
        // is drawn at its origin.
        AffineTransform saved = graphics.getTransform();
        graphics.transform(matrix.t);
        drawBitmap(bitmap, 0, 0, paint);
        graphics.setTransform(saved);
    }
    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
        // The pixel array is copied row by row, stride apart from offset, into a fresh image and
        // drawn with whatever composite is current.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, colors, offset, stride);
        graphics.drawImage(img, x, y, null);
    }
    /** The image run through the paint's ColorMatrixColorFilter, or the image itself without one. */
    private static BufferedImage filtered(BufferedImage img, Paint paint) {
        if (paint == null || !(paint.colorFilter instanceof ColorMatrixColorFilter)) return img;
        ColorMatrixColorFilter f = (ColorMatrixColorFilter) paint.colorFilter;
        int w = img.getWidth(), h = img.getHeight();
        // Each pixel passes through the filter's apply into a new image, so the source bitmap is
        // left unchanged.
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) px[i] = f.apply(px[i]);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }
    private static Rectangle2D toJavaRect(Rect r) {
        if (r == null) return null;
        return new Rectangle2D.Float(r.left, r.top, r.width(), r.height());
    }

    // ----- text -----
    private static final boolean DEBUG = Boolean.getBoolean("crab.debug.text");
    private static int debugDrawCount = 0;

    public void drawText(String text, float x, float y, Paint paint) {
        // A null or empty string draws nothing.
        if (text == null || text.isEmpty()) return;
        drawText(text, 0, text.length(), x, y, paint);
    }
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        if (text == null || end <= start) return;
        if (DEBUG && debugDrawCount++ < 20) {
            System.err.println("[drawText] x=" + x + " y=" + y + " size=" + paint.textSize + " color=" + Integer.toHexString(paint.effectiveColor()) + " align=" + paint.align + " text=" + text.substring(start, Math.min(end, start + 12)));
        }
        String s = text.substring(start, end);
        Font font = Measure.font(paint, s);
        graphics.setFont(font);
        Composite composite = compositeFor(paint);
        graphics.setComposite(composite);
        // Text has no shape, so the shader receives a box one text size tall above the baseline
        // and 1 px wide.
        java.awt.Paint paintToUse = paint.shader != null ? paint.shader.awtPaint(new RectF(x, y - paint.textSize, x + 1, y + 1)) : null;
        if (paintToUse == null) {
            paintToUse = solidColor(paint, composite);
        }
        graphics.setPaint(paintToUse);
        // Alignment shifts the start by the measured width: width 40 centred at x=100 starts at
        // 80; right-aligned it starts at 60.
        float width = Measure.textWidth(paint, s);
        float drawX = x;
        if (paint.align == Paint.Align.CENTER) drawX -= width / 2f;
        else if (paint.align == Paint.Align.RIGHT) drawX -= width;
        if (paint.letterSpacing == 0f) {
            drawGlyphs(s, font, drawX, y, paint);
            return;
        }
        float cursor = drawX;
        // letterSpacing is in units of text size: 0.1 at size 20 adds 2 px after each code point.
        float extra = paint.letterSpacing * paint.textSize;
        for (int offset = 0; offset < s.length();) {
            // Steps by code point, so a surrogate pair is drawn and measured as one piece.
            int cp = s.codePointAt(offset);
            String part = s.substring(offset, offset + Character.charCount(cp));
            drawGlyphs(part, font, cursor, y, paint);
            cursor += Measure.textWidth(paint, part) + extra;
            offset += Character.charCount(cp);
        }
    }
    /**
     * Draws s with the font and paint already set on graphics. A blur mask sends the glyph outline
     * through drawBlurred; fake bold adds a stroke of the outline 1/24 of the text size wide.
     */
    private void drawGlyphs(String s, Font font, float x, float y, Paint paint) {
        boolean blur = paint.maskFilter instanceof BlurMaskFilter;
        if (!blur && !paint.fakeBold) {
            graphics.drawString(s, x, y);
            return;
        }
        // The outline is placed with the baseline at (x,y); fill and draw then apply the current
        // transform as drawString would.
        Shape outline = new java.awt.font.TextLayout(s, font, graphics.getFontRenderContext())
                .getOutline(AffineTransform.getTranslateInstance(x, y));
        if (blur) {
            drawBlurred(outline, paint, ((BlurMaskFilter) paint.maskFilter).radius);
            return;
        }
        graphics.fill(outline);
        // The stroke is saved and restored so that later draws keep their own stroke.
        Stroke old = graphics.getStroke();
        graphics.setStroke(new BasicStroke(paint.textSize / 24f));
        graphics.draw(outline);
        graphics.setStroke(old);
    }
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) { drawText(new String(text, index, count), x, y, paint); }
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { drawText(text.toString(), start, end, x, y, paint); }
    public void drawPosText(String text, float[] pos, Paint paint) {
        // Each character takes one x,y pair from pos; drawing stops at whichever runs out first,
        // text or pairs.
        for (int i = 0; i < text.length() && i * 2 + 1 < pos.length; i++) {
            drawText(text.substring(i, i + 1), pos[i * 2], pos[i * 2 + 1], paint);
        }
    }

    // ----- color fills -----
    public void drawColor(int color) {
        // Always SRC_OVER, so a translucent colour blends over existing pixels. The rectangle is
        // in user space, so the fill follows the current transform and clip.
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setPaint(new java.awt.Color(color, true));
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }
    public void drawARGB(int a, int r, int g, int b) { drawColor(Color.argb(a, r, g, b)); }
    public void drawRGB(int r, int g, int b) { drawColor(Color.rgb(r, g, b)); }
    public void setDrawFilter(Object filter) { }
    /**
     * Always reported as not opaque, whatever the bitmap holds.
     */
    public boolean isOpaque() { return false; }
}
