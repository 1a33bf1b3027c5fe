/*
 * Tests draw into small bitmaps through Canvas and Paint and read single pixels back as packed
 * ARGB ints, so alpha is value >>> 24 and red is bits 16 to 23. fill supplies the anti-aliased
 * solid paint most tests use. Each test builds its own bitmap and canvas, so no test depends on
 * another's state.
 */
package android.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The drawing sequences that CanvasTarget's shadows, inner shadows and picture filters use. */
class CanvasTest {

    private static Paint fill(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    @Test
    void blurredShapeIsPlacedOnceThroughTheTransform() {
        Bitmap bmp = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.translate(50, 0);
        Paint p = fill(0xFF0000FF);
        p.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
        c.drawRect(10, 10, 30, 50, p);
        // With translate(50, 0) the rectangle spans x 60 to 80, so x 70 is inside and nearly
        // opaque. x 120 lies far past a radius-2 blur and must stay empty, which would fail if the
        // offset were applied twice and put the shape at 110 to 130.
        assertTrue((bmp.getPixel(70, 30) >>> 24) > 200);
        assertEquals(0, bmp.getPixel(120, 30) >>> 24);
    }

    @Test
    void halfAlphaIsAppliedOnce() {
        Bitmap bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFFFFFFFF);
        c.drawRect(0, 0, 10, 10, fill(0x80FF0000));
        // Half-alpha red over white leaves blue at about 255 × (1 − 128/255) = 127 = 0x7F, within
        // 1.
        assertEquals(0x7F, bmp.getPixel(5, 5) & 0xFF, 1);
        c.clipRect(10, 0, 20, 10);
        c.drawColor(0x800000FF);
        // The clip limits drawColor to x 10 to 20; half-alpha blue over white there leaves red
        // near 0x7F.
        assertEquals(0x7F, (bmp.getPixel(15, 5) >> 16) & 0xFF, 1);
    }

    @Test
    void latinAfterCjkIsMeasuredWithItsOwnFont() {
        Paint p = new Paint();
        p.setTextSize(31.5f);
        p.setTypeface(Typeface.create("DejaVu Serif", Typeface.NORMAL));
        // Measuring CJK text first must not change the font used for the Latin measurement that
        // follows.
        p.measureText("中文文字");
        java.awt.FontMetrics serif = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                .createGraphics().getFontMetrics(new java.awt.Font("DejaVu Serif", java.awt.Font.PLAIN, 1).deriveFont(31.5f));
        // The expected width comes from AWT metrics for the same face at 31.5.
        assertEquals(serif.stringWidth("Mmmm"), p.measureText("Mmmm"));
    }

    @Test
    void innerShadowLayerKeepsTheShapeUnderIt() {
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawRect(20, 20, 80, 80, fill(0xFFFF0000));
        Path shape = new Path();
        shape.addRect(20, 20, 80, 80, Path.Direction.CW);
        // The layer reaches 2 pixels past the shape, so the clip and blur work inside it, and
        // restoreToCount composites it back over the red square.
        int layer = c.saveLayer(new RectF(18, 18, 82, 82), null);
        c.clipPath(shape);
        c.drawRect(18, 18, 82, 82, fill(0xFF000000));
        Paint cut = fill(0xFF000000);
        // CLEAR with a blur erases the black fill wherever the shape, shifted by 5, covers it,
        // with a soft edge.
        cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cut.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));
        c.save();
        c.translate(5, 5);
        c.drawPath(shape, cut);
        c.restore();
        c.restoreToCount(layer);
        int centre = bmp.getPixel(50, 50);
        // At the centre the black was cut away, so the opaque red square underneath shows through.
        assertEquals(0xFF, centre >>> 24);
        assertTrue(((centre >> 16) & 0xFF) > 240, Integer.toHexString(centre));
        // The shifted cut starts at x 25, so at x 21 the black layer stays intact.
        assertEquals(0xFF000000, bmp.getPixel(21, 50));
        // Outside the shape and the layer nothing was drawn, so the pixel stays fully transparent.
        assertEquals(0, bmp.getPixel(10, 10));
    }

    @Test
    void bitmapIsDrawnThroughColorMatrixFilter() {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new Canvas(red).drawColor(0xFFFF0000);
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Paint gray = new Paint();
        float[] row = {0.299f, 0.587f, 0.114f, 0, 0};
        gray.setColorFilter(new ColorMatrixColorFilter(new float[]{
                row[0], row[1], row[2], 0, 0, row[0], row[1], row[2], 0, 0, row[0], row[1], row[2], 0, 0, 0, 0, 0, 1, 0}));
        new Canvas(bmp).drawBitmap(red, null, new RectF(0, 0, 4, 4), gray);
        // For pure red each colour row gives 0.299 × 255 ≈ 76 = 0x4C, and the alpha row keeps 1,
        // giving 0xFF4C4C4C.
        assertEquals(0xFF4C4C4C, bmp.getPixel(2, 2));
    }
}
