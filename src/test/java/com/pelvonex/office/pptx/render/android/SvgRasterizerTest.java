package com.pelvonex.office.pptx.render.android;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        assertEquals(0xFFFF0000, bmp.getPixel(65, 35));
        assertEquals(0, bmp.getPixel(15, 15) >>> 24);
    }
}
