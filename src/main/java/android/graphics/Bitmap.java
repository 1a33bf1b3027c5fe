/*
 * Holds pixels in a BufferedImage of 32-bit ARGB ints, whatever Config is asked for. The factories
 * make a blank image, a cropped and transformed copy, or a rescaled copy, each by drawing through
 * a Graphics2D onto a fresh image. The pixel accessors pass straight to BufferedImage
 * getRGB/setRGB, so coordinates and array bounds follow its rules. recycle drops the image; after
 * that isRecycled is true and getAllocationByteCount is 0, but the other members need the image
 * and must not be called.
 */
package android.graphics;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** ARGB pixel buffer backed by a {@link BufferedImage} of type INT_ARGB. */
public final class Bitmap {
    /** Every config is stored as 32-bit ARGB. */
    public enum Config { ALPHA_8, RGB_565, ARGB_8888 }

    public enum CompressFormat { PNG }

    BufferedImage image;

    Bitmap(BufferedImage image) { this.image = image; }

    public static Bitmap createBitmap(int width, int height, Config config) {
        // Zero or negative sizes are raised to 1, because BufferedImage rejects non-positive
        // dimensions; createBitmap(0, 5, ...) gives a 1×5 bitmap.
        return new Bitmap(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * The (x, y, width, height) part of source, transformed by m. The result is sized to the
     * transformed part's bounds, so a 90° rotation swaps width and height.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        // The transform is copied from m, or is the identity when m is null.
        AffineTransform t = m == null ? new AffineTransform() : new AffineTransform(m.t);
        RectF bounds = new RectF(0, 0, width, height);
        // A Matrix wrapping the copy is built only to run mapRect, which turns bounds into the box
        // around the transformed part.
        Matrix mm = new Matrix();
        mm.t = t;
        mm.mapRect(bounds);
        // Rounded bounds fix the output size, with at least 1 pixel each way.
        int w = Math.max(1, Math.round(bounds.width())), h = Math.max(1, Math.round(bounds.height()));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        if (filter) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Translating by -left, -top before applying t moves the transformed part's top-left
        // corner to (0,0); a part whose bounds start at x = -20 is shifted 20 pixels right into
        // view.
        g.translate(-bounds.left, -bounds.top);
        g.transform(t);
        // getSubimage shares the source's pixels and throws if x, y, width, height reach outside
        // the source.
        g.drawImage(source.image.getSubimage(x, y, width, height), 0, 0, null);
        g.dispose();
        return new Bitmap(out);
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        Bitmap out = createBitmap(dstWidth, dstHeight, Config.ARGB_8888);
        Graphics2D g = out.image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, filter
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Drawing into the target's full size stretches src to dstWidth × dstHeight, after the
        // at-least-1 rule of createBitmap.
        g.drawImage(src.image, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }

    public int getPixel(int x, int y) { return image.getRGB(x, y); }

    public void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
        image.getRGB(x, y, width, height, pixels, offset, stride);
    }

    public void setPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
        image.setRGB(x, y, width, height, pixels, offset, stride);
    }

    public boolean isRecycled() { return image == null; }

    public void recycle() { image = null; }

    /**
     * Four bytes per ARGB pixel, so a 200×60 bitmap reports 48000.
     */
    public int getAllocationByteCount() { return image == null ? 0 : image.getWidth() * image.getHeight() * 4; }

    /** Writes the pixels as PNG; quality is not used by a lossless format. */
    public boolean compress(CompressFormat format, int quality, OutputStream stream) throws IOException {
        // The result is ImageIO's: false when no PNG writer is found, true once written.
        return ImageIO.write(image, "png", stream);
    }
}
