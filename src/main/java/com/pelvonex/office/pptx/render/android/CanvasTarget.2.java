package com.pelvonex.office.pptx.render.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import com.pelvonex.office.pptx.model.GeomPath;
import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.render.RenderTarget;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android Canvas implementation of RenderTarget. Sizes come in EMU and are turned into pixels with
 * px(); pending arrow, soft-edge, duotone and biLevel state is set by earlier calls and read by
 * later draws.
 */
public final class CanvasTarget implements RenderTarget {
    // Number of canvas saves made by beginClipPath that endClip may still restore.
    private int clipDepth = 0;

    private final Canvas canvas;
    private final PackageReader reader;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Arrow-end sizes (ST_LineEnd w/len) for the head (start) and tail (end) of a line.
    private String pendingHeadW, pendingHeadL, pendingTailW, pendingTailL;

    // Soft-edge radius in EMU, consumed by the next drawImage/drawImageCropped.
    private long pendingSoftEdgeEmu = 0;

    // Duotone or brightness/contrast colour filter applied to pictures while active.
    private boolean duotoneActive;
    private String duotoneDarkHex, duotoneLightHex;
    private int duotoneBright, duotoneContrast;
    private final Paint imageAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint imageFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint imageDuoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /// a:biLevel black/white threshold (0..100000). When armed,
    /// picture bitmaps are processed on the CPU into a pure black/white copy
    /// before drawing: luma >= threshold -> white, else black (alpha kept).
    private boolean biLevelActive;
    private int biLevelThresh;
    private final Map<String, Bitmap> biLevelCache = new HashMap<String, Bitmap>();

    /// Video poster cache: videoKey@WxH → extracted frame.
    private final Map<String, Bitmap> posterCache;
    private final String deckMediaKey;

    @Override
    public void drawGradientLineArrow(long x1, long y1, long x2, long y2,
                                      List<Float> stops, List<String> stopHex,
                                      double angleDeg, long strokeWidthEmu,
                                      String endType, String startType) {
        // Straight stroke with a linear gradient over the segment's bounding box,
        // plus any arrow-end triangles below.
        float sx = px(x1), sy = px(y1), ex = px(x2), ey = px(y2);
        float sw = px(strokeWidthEmu);
        // Hairline widths are raised to 1 px.
        if (sw < 1f) sw = 1f;
        float pad = sw * 2f;
        // The padding keeps the gradient box non-empty when the line is exactly horizontal or
        // vertical.
        RectF box = new RectF(Math.min(sx, ex) - pad, Math.min(sy, ey) - 1f,
                Math.max(sx, ex) + pad, Math.max(sy, ey) + 1f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(sw);
        applyDash(sw);
        // The shader supplies the colour. Opaque white at alpha 255 keeps an earlier alpha on this
        // shared paint from fading the gradient.
        strokePaint.setAlpha(255);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setShader(buildLinear(box, stops, stopHex, angleDeg));
        canvas.drawLine(sx, sy, ex, ey, strokePaint);
        strokePaint.setShader(null);

        // arrow ends, filled with the first gradient stop colour and scaled by
        // the pending length/width sizes.
        if (endType != null || startType != null) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(null);
            // An empty stop list passes null to color().
            fillPaint.setColor(color(stopHex.isEmpty() ? null : stopHex.get(0)));
            float base = arrowBasePx(strokeWidthEmu);
            float ls = arrowScale(pendingTailL), ws = arrowScale(pendingTailW);
            float le = arrowScale(pendingHeadL), we = arrowScale(pendingHeadW);
            if (isArrow(startType)) {
                drawArrowTip(startType, ex, ey, sx - ex, sy - ey, base * ls, base * 0.5f * ws);
            }
            if (isArrow(endType)) {
                drawArrowTip(endType, sx, sy, ex - sx, ey - sy, base * le, base * 0.5f * we);
            }
        }
    }

    @Override
    public boolean beginClipPath(GeomPath path, long x, long y, long w, long h) {
        if (path == null) return false;
        Path clip = buildGeomPath(path, x, y, w, h);
        // An empty path saves nothing and returns false. Callers should call endClip only after a
        // true return, or it restores the save of an enclosing clip.
        if (clip.isEmpty()) return false;   // unparseable → no clip, content still draws
        canvas.save();
        clipDepth++;
        canvas.clipPath(clip);              // path-relative coords fill the (x,y,w,h) rect
        return true;
    }

    @Override
    public void endClip() {
        // Unmatched endClip calls are ignored, so the canvas is never restored past the saves this
        // class made.
        if (clipDepth <= 0) return;
        clipDepth--;
        canvas.restore();
    }

    /** Build an Android [Path] from a parsed [GeomPath], anchoring its path-
     *  relative coordinates onto the (x,y,w,h) EMU rect (scaled to pixels). */
    private Path buildGeomPath(GeomPath gp, long x, long y, long w, long h) {
        float ox = px(x), oy = px(y);
        float pw = px(w), ph = px(h);
        // Each path unit is scaled by the frame's pixel size over pathW/pathH. A zero or negative
        // pathW or pathH keeps that axis unscaled, so coordinates are used as pixels from the
        // origin.
        float sx = gp.pathW > 0 ? pw / (float) gp.pathW : 1f;
        float sy = gp.pathH > 0 ? ph / (float) gp.pathH : 1f;
        Path p = new Path();
        for (GeomPath.Op op : gp.ops) {
            // Unknown op types are skipped. moveTo/lnTo without a point and cubicBezTo without
            // exactly three points add nothing.
            switch (op.type) {
                case "moveTo":
                    if (!op.pts.isEmpty()) p.moveTo(ox + op.pts.get(0)[0] * sx, oy + op.pts.get(0)[1] * sy);
                    break;
                case "lnTo":
                    if (!op.pts.isEmpty()) p.lineTo(ox + op.pts.get(0)[0] * sx, oy + op.pts.get(0)[1] * sy);
                    break;
                case "cubicBezTo":
                    if (op.pts.size() == 3) {
                        p.cubicTo(
                                ox + op.pts.get(0)[0] * sx, oy + op.pts.get(0)[1] * sy,
                                ox + op.pts.get(1)[0] * sx, oy + op.pts.get(1)[1] * sy,
                                ox + op.pts.get(2)[0] * sx, oy + op.pts.get(2)[1] * sy);
                    }
                    break;
                case "close":
                    p.close();
                    break;
            }
        }
        return p;
    }

    @Override
    public void setImageDuotone(String darkHex, String lightHex, int bright) {
        setImageDuotone(darkHex, lightHex, bright, 0);
    }

    @Override
    public void setImageDuotone(String darkHex, String lightHex, int bright, int contrast) {
        duotoneDarkHex = darkHex;
        duotoneLightHex = lightHex;
        duotoneBright = bright;
        duotoneContrast = contrast;
        duotoneActive = true;
        // A null dark or light colour falls back to a plain brightness/contrast matrix: each
        // channel becomes c*scale + offset*255, and alpha passes through.
        if (darkHex == null || lightHex == null) {
            // Without both colours only brightness/contrast is applied.
            double scale = duotoneScale(contrast);
            float offset = (float) (duotoneOffset(bright, contrast) * 255.0);
            imageDuoPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    (float) scale, 0, 0, 0, offset,
                    0, (float) scale, 0, 0, offset,
                    0, 0, (float) scale, 0, offset,
                    0, 0, 0, 1, 0})));
        } else {
            buildDuotoneFilter(darkHex, lightHex, bright, contrast);
        }
    }

    @Override
    public void clearImageDuotone() {
        duotoneActive = false;
        imageDuoPaint.setColorFilter(null);
    }

    @Override
    public void setImageBiLevel(int threshold) {
        // Clamped to 0..100000, which is the range applyBiLevel scales to 0..255.
        biLevelThresh = Math.max(0, Math.min(100000, threshold));
        biLevelActive = true;
    }

    @Override
    public void clearImageBiLevel() {
        biLevelActive = false;
        // Clearing also resets the threshold. applyBiLevel returns early once biLevelActive is
        // false.
        biLevelThresh = -1;
    }

    /// Black/white-threshold a drawn picture bitmap when a:biLevel is armed.
    /// Luma (BT.601 weights) >= threshold -> white else black; alpha untouched. The
    /// result is cached by image key, threshold and size, in memory and in the
    /// derived media store. Returns the input unchanged when no biLevel is armed
    /// or the bitmap is empty.
    private Bitmap applyBiLevel(String imageKey, Bitmap src) {
        if (!biLevelActive || src == null) return src;
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) return src;
        // The key holds the threshold and the size, so different sizes or thresholds of one image
        // never share an entry.
        String k = imageKey + "#bi" + biLevelThresh + "#" + w + "x" + h;
        Bitmap hit = biLevelCache.get(k);
        if (hit != null) return hit;
        String dk = MediaStore.derivedKey(deckMediaKey, imageKey, "bi" + biLevelThresh, w, h);
        Bitmap persisted = MediaStore.getDerived(dk);
        // A persisted bitmap is reused only if its size matches the size being drawn.
        if (persisted != null && persisted.getWidth() == w && persisted.getHeight() == h) {
            biLevelCache.put(k, persisted);
            return persisted;
        }
        // threshold is 0..100000; luma is 0..255.
        int cutoff = (int) Math.round(biLevelThresh * 255.0 / 100000.0);
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = (c >>> 24) & 0xFF;
            // Fully transparent pixels are written as 0 in every channel, not as transparent black
            // or white.
            if (a == 0) { px[i] = 0; continue; }
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // The weights add up to 1000, so luma stays within 0..255.
            int luma = (299 * r + 587 * g + 114 * b) / 1000;
            int bw = luma >= cutoff ? 0xFFFFFF : 0x000000;
            px[i] = (a << 24) | bw;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        biLevelCache.put(k, out);
        MediaStore.putDerived(dk, out);
        return out;
    }

    private void buildDuotoneFilter(String darkHex, String lightHex, int bright, int contrast) {
        // Both colours must be hex strings of at least six characters. A shorter or non-hex value
        // throws from substring or parseInt.
        int dr = Integer.parseInt(darkHex.substring(0, 2), 16);
        int dg = Integer.parseInt(darkHex.substring(2, 4), 16);
        int db = Integer.parseInt(darkHex.substring(4, 6), 16);
        int lr = Integer.parseInt(lightHex.substring(0, 2), 16);
        int lg = Integer.parseInt(lightHex.substring(2, 4), 16);
        int lb = Integer.parseInt(lightHex.substring(4, 6), 16);
        duotoneBright(bright);
        double scale = duotoneScale(contrast);
        double offset = duotoneOffset(bright, contrast);
        float redR = (float) ((lr - dr) / 255.0), redG = (float) ((lg - dg) / 255.0), redB = (float) ((lb - db) / 255.0);
        float rawR0 = (float) (dr + offset * (lr - dr));
        float rawR1 = (float) (dg + offset * (lg - dg));
        float rawR2 = (float) (db + offset * (lb - db));
        final float R0 = rawR0;
        final float R1 = rawR1;
        final float R2 = rawR2;

        // Luma of the source, scaled by contrast, maps each channel from dark to light.
        float fScale = (float) scale;
        float lumR = 0.299f * redR * fScale;
        float lumG = 0.587f * redR * fScale;
        float lumB = 0.114f * redR * fScale;
        float Rg = 0.299f * redG * fScale, Gg = 0.587f * redG * fScale, Bg = 0.114f * redG * fScale;
        float Rb = 0.299f * redB * fScale, Gb = 0.587f * redB * fScale, Bb = 0.114f * redB * fScale;
        // Each output channel is the source luma (0.299/0.587/0.114) scaled by contrast and the
        // dark-to-light span of that channel, plus the constant R0/R1/R2. Alpha is left unchanged.
        float[] m = new float[] {
                lumR, lumG, lumB, 0, R0,
                Rg, Gg, Bg, 0, R1,
                Rb, Gb, Bb, 0, R2,
                0, 0, 0, 1, 0
        };
        imageDuoPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(m)));
    }

    private static double duotoneBright(int bright) {
        return Math.max(-1.0, Math.min(1.0, bright / 100000.0));
    }

    private static double duotoneScale(int contrast) {
        return 1.0 + Math.max(-1.0, Math.min(1.0, contrast / 100000.0));
    }

    /**
     * With bright 0 and contrast 0, scale is 1 and the offset is (0-0.5)*1+0.5 = 0, which gives
     * the identity. With contrast 50000, scale is 1.5 and the offset is -0.5*1.5+0.5 = -0.25,
     * which is -63.75 once multiplied by 255.
     */
    private static double duotoneOffset(int bright, int contrast) {
        return (duotoneBright(bright) - 0.5) * duotoneScale(contrast) + 0.5;
    }

    private Paint imagePaintFor(double alpha) {
        if (duotoneActive) {
            // Clear any mask filter left on this paint by an earlier draw.
            imageDuoPaint.setMaskFilter(null);
            // Alpha maps to 0..255 with rounding and clamping. For example, 0.5 gives round(127.5)
            // = 128.
            imageDuoPaint.setAlpha((int) Math.max(0, Math.min(255, Math.round(alpha * 255.0))));
            return imageDuoPaint;
        }
        return alpha >= 0.999 ? imageFullPaint : imagePaint(alpha);
    }

    @Override
    public void drawImage(String mediaKey, long x, long y, long w, long h) {
        drawImageAt(mediaKey, x, y, w, h);
    }

    @Override
    public void drawImageCropped(String mediaKey, long x, long y, long w, long h,
                                 int crL, int crT, int crR, int crB) {
        drawImageCropped(mediaKey, x, y, w, h, crL, crT, crR, crB, 1.0);
    }

    @Override
    public void drawImage(String mediaKey, long x, long y, long w, long h, double alpha) {
        // Only the fully opaque case with no effects takes the plain path. Near-zero alpha is then
        // skipped before any bitmap is fetched.
        if (alpha >= 0.999 && !duotoneActive && !biLevelActive) {
            // Opaque images without effects take the plain path.
            drawImageAt(mediaKey, x, y, w, h);
            return;
        }
        if (alpha <= 0.001) {
            return;
        }
        Bitmap bmp = applyBiLevel(mediaKey, bitmapFor(mediaKey, w, h));
        if (bmp == null) return;
        RectF dst = new RectF(px(x), px(y), px(x + w), px(y + h));
        // A pending soft edge sends the draw through drawImageSoft instead of the paint path.
        if (pendingSoftEdgeEmu > 0) {
            drawImageSoft(bmp, null, dst, (float) alpha);
        } else {
            canvas.drawBitmap(bmp, null, dst, imagePaintFor(alpha));
        }
    }

    @Override
    public void drawImageCropped(String mediaKey, long x, long y, long w, long h,
                                 int crL, int crT, int crR, int crB, double alpha) {
        Bitmap rawBmp = bitmapFor(mediaKey, w, h);
        Bitmap bmp = applyBiLevel(mediaKey, rawBmp);
        if (bmp == null) return;
        if (alpha <= 0.001) return;
        float bw = bmp.getWidth(), bh = bmp.getHeight();
        // crop insets are in 1/100000 of the source size.
        Rect src = new Rect(
                Math.round(bw * crL / 100000f),
                Math.round(bh * crT / 100000f),
                Math.round(bw * (1f - crR / 100000f)),
                Math.round(bh * (1f - crB / 100000f)));
        // When the insets meet or cross, keep at least a 1 px source so the rect is never empty.
        if (src.right <= src.left) src.right = src.left + 1;
        if (src.bottom <= src.top) src.bottom = src.top + 1;
        RectF dst = new RectF(px(x), px(y), px(x + w), px(y + h));
        if (pendingSoftEdgeEmu > 0) {
            drawImageSoft(bmp, src, dst, (float) alpha);
        } else {
            canvas.drawBitmap(bmp, src, dst, imagePaintFor(alpha));
        }
    }

    private Paint imagePaint(double alpha) {
        // Clear any mask filter left on this paint by an earlier draw.
        imageAlphaPaint.setMaskFilter(null);
        imageAlphaPaint.setAlpha((int) Math.max(0, Math.min(255, Math.round(alpha * 255.0))));
        return imageAlphaPaint;
    }

    @Override
    public boolean drawVideoFrame(String videoKey, long x, long y, long w, long h, double alpha) {
        RectF rect = new RectF(px(x), px(y), px(x + w), px(y + h));
        Bitmap poster = videoPoster(videoKey, (int) rect.width(), (int) rect.height());
        if (poster == null) {
            drawVideoPlaceholder(rect, alpha);
        } else {
            drawContain(poster, rect, alpha);
        }
        // Always reports success, because a placeholder is drawn when no frame can be decoded.
        return true;
    }

    @Override
    public boolean drawVideoFrame(String videoKey, String posterAssetKey, long x, long y, long w, long h,
                                  double alpha) {
        RectF rect = new RectF(px(x), px(y), px(x + w), px(y + h));
        Bitmap poster = posterAssetKey == null ? null : loadBitmap(posterAssetKey, (int) rect.width(), (int) rect.height());
        // Use the poster image only when it covers at least a quarter of the frame area.
        if (poster != null && (double) poster.getWidth() * poster.getHeight()
                >= 0.25 * ((double) rect.width() * rect.height())) {
            drawContain(poster, rect, alpha);
            return true;
        }
        poster = videoPoster(videoKey, (int) rect.width(), (int) rect.height());
        if (poster == null) {
            drawVideoPlaceholder(rect, alpha);
        } else {
            drawContain(poster, rect, alpha);
        }
        return true;
    }

    private void drawContain(Bitmap bitmap, RectF device, double alpha) {
        if (bitmap == null || device.width() <= 0 || device.height() <= 0) return;
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        if (bw <= 0 || bh <= 0) return;
        // Aspect-fit and centre. Example: a 200x100 bitmap in a 400x400 rect scales by 2 to
        // 400x200, leaving 100 px above and below.
        float scale = Math.min(device.width() / bw, device.height() / bh);
        float fitWidth = bw * scale;
        float fitHeight = bh * scale;
        RectF dst = new RectF(device.centerX() - fitWidth / 2f, device.centerY() - fitHeight / 2f,
                device.centerX() + fitWidth / 2f, device.centerY() + fitHeight / 2f);
        canvas.drawBitmap(bitmap, null, dst, alpha >= 0.999 ? imageFullPaint : imagePaint(alpha));
    }

    private void drawVideoPlaceholder(RectF rect, double alpha) {
        if (rect.width() <= 0 || rect.height() <= 0) return;
        // The dark panel is always opaque. Only the play glyph takes the alpha.
        Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
        panel.setColor(0xFF1E1E1E);
        canvas.drawRect(rect, panel);
        // The triangle's side is 22% of the shorter side of the rect.
        float size = Math.min(rect.width(), rect.height()) * 0.22f;
        Path play = new Path();
        float cx = rect.centerX(), cy = rect.centerY();
        play.moveTo(cx - size * 0.5f, cy - size * 0.5f);
        play.lineTo(cx - size * 0.5f, cy + size * 0.5f);
        play.lineTo(cx + size * 0.5f, cy);
        play.close();
        Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyph.setColor(0xFFFFFFFF);
        glyph.setAlpha((int) Math.max(0, Math.min(255, Math.round(255.0 * alpha))));
        canvas.drawPath(play, glyph);
    }

    private Bitmap videoPoster(String videoKey, int width, int height) {
        if (videoKey == null) return null;
        String cacheKey = videoKey + "@" + width + "x" + height;
        Bitmap cached = posterCache.get(cacheKey);
        // Recycled entries are skipped, because scaleDown can recycle bitmaps.
        if (cached != null && !cached.isRecycled()) return cached;
       // Persistent poster cache: reuse the extracted frame on the next view.
        String derivedKey = MediaStore.derivedKey(deckMediaKey, videoKey, "vid", width, height);
        Bitmap persisted = MediaStore.getDerived(derivedKey);
        if (persisted != null && !persisted.isRecycled()) {
            posterCache.put(cacheKey, persisted);
            return persisted;
        }
        byte[] bytes = null;
        try (InputStream stream = reader.stream(videoKey)) {
            // The video bytes are read with an 8 MiB cap. A null or empty result ends with no
            // poster.
            if (stream != null) bytes = readAllCapped(stream, 8 * 1024 * 1024);
        } catch (Throwable ignored) { }
        if (bytes == null || bytes.length == 0) return null;

        Bitmap poster = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(new ByteMediaSource(bytes));
            // The frame size is capped at 1280 per side. An unknown size defaults to 640x360, and
            // the decoder is never asked for less than 2 px.
            int targetWidth = width > 0 ? Math.min(width, 1280) : 640;
            int targetHeight = height > 0 ? Math.min(height, 1280) : 360;
            // Decode a bounded-size frame from the start of the video.
            poster = retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    Math.max(2, targetWidth), Math.max(2, targetHeight));
            if (poster == null) {
                // When no scaled frame is returned, decode the full frame and shrink it here.
                poster = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                poster = scaleDown(poster, targetWidth, targetHeight);
            }
        } catch (Throwable ignored) {
            poster = null;
        } finally {
            try {
                // Released in finally so the retriever is freed on both success and failure.
                retriever.release();
            } catch (Throwable ignored) { }
        }
        if (poster != null) {
            posterCache.put(cacheKey, poster);
            MediaStore.putDerived(derivedKey, poster); // persist for instant re-use
        }
        return poster;
    }

    /** Downscale a decoded frame to fit within maxW x maxH, recycling the
     *  original when a smaller copy was made. */
    private static Bitmap scaleDown(Bitmap src, int maxW, int maxH) {
        if (src == null || maxW <= 0 || maxH <= 0 || src.getWidth() <= 0 || src.getHeight() <= 0) return src;
        // s never exceeds 1, so frames are only shrunk. Example: 1920x1080 into 640x360 gives s =
        // 1/3, so the frame becomes 640x360.
        float s = Math.min(1f, Math.min(maxW / (float) src.getWidth(), maxH / (float) src.getHeight()));
        if (s >= 0.999f) return src;
        try {
            Bitmap out = Bitmap.createScaledBitmap(
                    src, Math.max(2, (int) (src.getWidth() * s)), Math.max(2, (int) (src.getHeight() * s)), true);
            // The source is recycled once a new bitmap exists, so callers must use only the
            // returned bitmap.
            if (out != src) src.recycle();
            return out;
        } catch (Throwable t) {
            return src;
        }
    }

    /** MediaDataSource over an in-memory byte array. */
    private static final class ByteMediaSource extends MediaDataSource {
        private final byte[] data;
        ByteMediaSource(byte[] data) { this.data = data; }
        @Override public int readAt(long position, byte[] buffer, int offset, int size) {
            // -1 signals end of data for any position outside the array.
            if (position < 0 || position >= data.length) return -1;
            // Reads are cut at the end of the array. The position fits in an int because it is
            // below data.length.
            int n = (int) Math.min(size, data.length - position);
            System.arraycopy(data, (int) position, buffer, offset, n);
            return n;
        }
        @Override public long getSize() { return data.length; }
        @Override public void close() { }
    }

    private Bitmap loadBitmap(String key) {
        return loadBitmap(key, 0, 0);
    }
}
