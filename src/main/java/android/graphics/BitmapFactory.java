package android.graphics;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Decodes PNG, JPEG, GIF and BMP bytes through ImageIO. */
public final class BitmapFactory {

    private BitmapFactory() { }

    public static final class Options {
        /** Only fill outWidth/outHeight and return null. */
        public boolean inJustDecodeBounds;
        /** Keep every n-th pixel in both directions; values below 2 decode at full size. */
        public int inSampleSize = 1;
        public int outWidth = -1;
        public int outHeight = -1;
    }

    /** Null when the bytes are no image ImageIO can read, or when only bounds were asked for. */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, Options opts) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                if (opts != null) {
                    opts.outWidth = reader.getWidth(0);
                    opts.outHeight = reader.getHeight(0);
                    if (opts.inJustDecodeBounds) return null;
                }
                ImageReadParam param = reader.getDefaultReadParam();
                int sample = opts == null ? 1 : Math.max(1, opts.inSampleSize);
                param.setSourceSubsampling(sample, sample, 0, 0);
                BufferedImage src = reader.read(0, param);
                BufferedImage argb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = argb.createGraphics();
                g.drawImage(src, 0, 0, null);
                g.dispose();
                return new Bitmap(argb);
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
