/*
 * Checks SvgRasterizer.render by drawing small SVG documents 100 pixels wide and sampling pixels
 * of the returned Bitmap; with a 0 0 100 100 viewBox one user unit maps to one pixel, so
 * coordinates read straight off the markup.
 */
package com.pelvonex.office.pptx.render.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SvgRasterizerTest {

    @Test
    void translatedRectLandsWhereTheTransformPutsIt() {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 100\">"
                + "<g transform=\"translate(50,20)\"><rect x=\"0\" y=\"0\" width=\"30\" height=\"30\" fill=\"#ff0000\"/></g></svg>";
        Bitmap bmp = SvgRasterizer.render(svg.getBytes(StandardCharsets.UTF_8), 100);
        assertEquals(100, bmp.getWidth());
        // The translate moves the rect to x 50–80, y 20–50, so (65,35) falls inside it, while
        // (15,15), its untranslated spot, stays transparent.
        assertEquals(0xFFFF0000, bmp.getPixel(65, 35));
        assertEquals(0, bmp.getPixel(15, 15) >>> 24);
    }

    @Test
    void blackPercentGradientsMinifiedNumbersJoinedArcFlagsAndLineGradients() {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 100\"><defs><linearGradient id=\"g\" x2=\"100%\">"
                + "<stop offset=\"0\" stop-color=\"#ff0000\"/><stop offset=\"1\" stop-color=\"#0000ff\"/></linearGradient></defs>"
                + "<rect width=\"20\" height=\"20\"/><rect x=\"30\" width=\"60\" height=\"20\" fill=\"url(#g)\"/>"
                + "<path d=\"M.5.5h10v10h-10z\" fill=\"#00ff00\" transform=\"translate(0,30)\"/>"
                + "<path d=\"M30 50a10 10 0 1130 0z\" fill=\"#0000ff\"/>"
                + "<line x1=\"0\" y1=\"80\" x2=\"100\" y2=\"80\" stroke=\"url(#g)\" stroke-width=\"6\"/></svg>";
        Bitmap bmp = SvgRasterizer.render(svg.getBytes(StandardCharsets.UTF_8), 100);
        assertEquals(0xFF000000, bmp.getPixel(10, 10), "the default fill is black");
        assertTrue((bmp.getPixel(35, 10) >> 16 & 0xFF) > 200 && (bmp.getPixel(85, 10) & 0xFF) > 200, "100% is the box's right edge");
        // ".5.5" parses as two numbers, so the square spans 0.5–10.5 and, after the translate, y
        // 30.5–40.5, covering (5,35).
        assertEquals(0xFF00FF00, bmp.getPixel(5, 35));
        // The flags read as 1 and 1, then 30 0; a chord of 30 exceeds the diameter 20, so the
        // radius grows to 15 and the upper half-disc centred at (45,50) covers (45,40).
        assertEquals(0xFF0000FF, bmp.getPixel(45, 40), "large-arc and sweep written as 11");
        // A horizontal line's bounds keep its length, so its gradient runs red to blue along it.
        assertTrue((bmp.getPixel(3, 80) >> 16 & 0xFF) > 200 && (bmp.getPixel(97, 80) & 0xFF) > 200);
    }
}
