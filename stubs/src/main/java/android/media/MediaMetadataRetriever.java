/*
 * Stand-in for Android's android.media.MediaMetadataRetriever (outside code: the Android media
 * framework). It hands frame decoding on to JCodec (org.jcodec:jcodec-javase), which reads
 * MP4/H.264; other formats give null, as the Android class does for a frame it cannot decode.
 */
package android.media;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.scale.AWTUtil;

/** Decodes single frames of a video given as a {@link MediaDataSource}. */
public class MediaMetadataRetriever {
    /** The sync (key) frame closest to the time; frames are taken at the time itself here. */
    public static final int OPTION_CLOSEST_SYNC = 2;

    private byte[] data;

    /** Reads the whole source into memory. */
    public void setDataSource(MediaDataSource source) throws IOException {
        long size = source.getSize();
        if (size < 0 || size > Integer.MAX_VALUE) throw new IOException("unsupported video size " + size);
        byte[] buf = new byte[(int) size];
        int done = 0;
        while (done < buf.length) {
            int n = source.readAt(done, buf, done, buf.length - done);
            if (n <= 0) break;
            done += n;
        }
        data = buf;
    }

    /** The frame at timeUs (microseconds), or null when no frame can be decoded. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        if (data == null) return null;
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(
                    new ByteBufferSeekableByteChannel(ByteBuffer.wrap(data), data.length));
            if (timeUs > 0) grab.seekToSecondPrecise(timeUs / 1_000_000.0);
            BufferedImage img = AWTUtil.toBufferedImage(grab.getNativeFrame());
            Bitmap bmp = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
            int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
            bmp.setPixels(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            return bmp;
        } catch (Exception | AssertionError e) {
            return null;
        }
    }

    /** The frame scaled to fit within dstWidth x dstHeight, keeping its aspect ratio. */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) return null;
        float s = Math.min(dstWidth / (float) frame.getWidth(), dstHeight / (float) frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * s)),
                Math.max(1, Math.round(frame.getHeight() * s)), true);
    }

    public void release() {
        data = null;
    }
}
