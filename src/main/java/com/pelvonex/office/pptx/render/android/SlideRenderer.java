/*
 * Command-line driver. main splits the arguments into options, which set static switches on
 * CanvasTarget and FontAudit, and positional values: deck path, output folder and dpi. It then
 * opens the deck and calls render. render resets the three audits and builds one font registry and
 * one media resolver for the whole deck. For each slide it sizes a fresh bitmap from the slide
 * size in EMU, walks the shapes into a CanvasTarget and saves the result as a PNG. The audits are
 * written only after every slide is done, and the deck is closed even when rendering throws.
 */
package com.pelvonex.office.pptx.render.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.pelvonex.office.pptx.model.Deck;
import com.pelvonex.office.pptx.model.LayoutPart;
import com.pelvonex.office.pptx.model.MasterPart;
import com.pelvonex.office.pptx.model.SlidePart;
import com.pelvonex.office.pptx.model.Theme;
import com.pelvonex.office.pptx.render.ShapeVisitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 程序入口：把一份 .pptx 的每页渲染成 slide-N.png，并写出三份审计文件。
 * <p>
 * {@code SlideRenderer deck.pptx outDir [dpi] [--fonts DIR]... [--skip-media] [--exif]
 * [--sample-decode] [--budget-mb N] [--autofit] [--glyph-probe]}
 */
public final class SlideRenderer {

    private SlideRenderer() {
    }

    public static void main(String[] args) throws IOException {
        List<String> plain = new ArrayList<>();
        List<File> fontDirs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // An option that takes a value consumes the next argument; if the option is last,
                // args[++i] throws ArrayIndexOutOfBoundsException.
                case "--fonts": fontDirs.add(new File(args[++i])); break;
                case "--skip-media": CanvasTarget.skipMedia = true; break;
                case "--exif": CanvasTarget.exifOrientationEnabled = true; break;
                case "--sample-decode": CanvasTarget.sampleDecode = true; break;
                // The megabyte budget is turned into a pixel limit by
                // CanvasTarget.budgetDownscalePixels; a non-number throws NumberFormatException.
                case "--budget-mb": CanvasTarget.maxDownscalePixels = CanvasTarget.budgetDownscalePixels(Integer.parseInt(args[++i])); break;
                case "--autofit": CanvasTarget.autoFitDynamic = true; break;
                case "--glyph-probe": FontAudit.glyphProbe = true; break;
                // Any other word, including an unknown --option, is treated as positional.
                default: plain.add(args[i]);
            }
        }
        if (plain.size() < 2) {
            System.err.println("usage: SlideRenderer deck.pptx outDir [dpi] [--fonts DIR]... [--skip-media] [--exif]"
                    + " [--sample-decode] [--budget-mb N] [--autofit] [--glyph-probe]");
            // Wrong usage exits with 2; a deck that cannot be opened exits with 1.
            System.exit(2);
        }
        File out = new File(plain.get(1));
        int dpi = plain.size() > 2 ? Integer.parseInt(plain.get(2)) : 96;
        Deck deck;
        try {
            deck = Deck.open(new File(plain.get(0)));
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // System.exit never returns, but Java's definite-assignment rule still needs this
            // return before deck is used below.
            return;
        }
        try {
            render(deck, out, dpi, fontDirs.toArray(new File[0]));
        } finally {
            deck.close();
        }
    }

    /** Renders every slide in presentation order into out, then writes the audits there. */
    static void render(Deck deck, File out, int dpi, File... fontDirs) throws IOException {
        // If the folder cannot be made, the FileOutputStream for the first slide throws.
        out.mkdirs();
        // The audits hold static state, so they are reset first to drop results from an earlier
        // render in the same process.
        MediaAudit.reset();
        LayoutAudit.reset();
        FontAudit.reset();
        // FontRegistry writes embedded faces there and does not create the folder itself.
        File fontCache = new File(System.getProperty("java.io.tmpdir"), "pptx-font-cache");
        fontCache.mkdirs();
        FontRegistry fonts = new FontRegistry(deck, fontCache, fontDirs);
        AndroidMediaResolver media = new AndroidMediaResolver(deck.reader());
        // Slide size is in EMU, at 914400 per inch: a 12192000×6858000 slide at 96 dpi gives
        // 1280×720 pixels.
        int w = (int) Math.round(deck.slideW * dpi / 914400.0);
        int h = (int) Math.round(deck.slideH * dpi / 914400.0);
        MediaAudit.setTotal(deck.size());
        LayoutAudit.setTotal(deck.size());
        for (SlidePart slide : deck.slides) {
            MediaAudit.setPage(slide.number);
            LayoutAudit.setPage(slide.number);
            LayoutPart layout = deck.layout(slide.layoutPath);
            // A slide whose layout is not found renders with no layout and no master.
            MasterPart master = layout == null ? null : deck.master(layout.masterPath);
            Theme theme = deck.themeOf(slide);
            // Each slide gets its own bitmap and canvas, so nothing drawn carries over between
            // slides.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            CanvasTarget target = new CanvasTarget(new Canvas(bmp), deck.reader(), dpi, theme, master, fonts);
            new ShapeVisitor(target, media, theme, master, layout, deck.reader(), deck.slideW, deck.slideH)
                    .visitSlide(slide);
            try (OutputStream os = new FileOutputStream(new File(out, "slide-" + slide.number + ".png"))) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
        MediaAudit.writeTo(out);
        LayoutAudit.writeTo(out);
        FontAudit.writeTo(out);
    }
}
