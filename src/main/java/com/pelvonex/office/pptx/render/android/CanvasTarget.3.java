package com.pelvonex.office.pptx.render.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import com.pelvonex.office.pptx.model.Paragraph;
import com.pelvonex.office.pptx.model.Run;
import com.pelvonex.office.pptx.model.TextBody;
import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.render.RenderTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * PPTX 的具体绘制后端：把与格式无关的绘制原语落到 Android {@link Canvas} 上。
 */
public final class CanvasTarget implements RenderTarget {
    public static volatile boolean skipMedia = false;
    private final Canvas canvas;
    private final PackageReader reader;
    private final int dpi;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    private final Paint fillPaint = new Paint(1);
    private long pendingSoftEdgeEmu = 0L;
    private final Map<String, Bitmap> imageCache;
    private final String deckMediaKey;
    private double autoFitAppliedScale;
    private String phType;
    private TextBody currentBody;
    private float boxX0;
    private float boxY0;
    private float boxW0;
    private float boxH0;
    private boolean mirrorH;
    private boolean mirrorV;
    private float mirrorCx;
    private float mirrorCy;
    private double focusL;
    private double focusT;
    private double focusR;
    private double focusB;

    private static final class ShapePath {
        android.graphics.RectF oval; android.graphics.RectF round; float rad;
    }

    // ------------------------------------------------------------------
    // 图片加载

    private Bitmap loadBitmap(String path, int targetW, int targetH) {
        if (path == null) return null;
        // This cache is keyed by path only, so the first decoded size is reused for every later
        // draw of that path. Recycled entries are skipped and decoded again.
        Bitmap cached = imageCache.get(path);
        if (cached != null && !cached.isRecycled()) { lastFailReason = "HIT"; return cached; }
        String storeKey = MediaStore.key(deckMediaKey, path, targetW, targetH, exifOrientationEnabled);
        Bitmap bmp = MediaStore.get(storeKey);
        if (bmp != null) {
            imageCache.put(path, bmp);
            lastFailReason = "HIT";
            return bmp;
        }
        byte[] data = null;
        boolean opened = false;
        try (InputStream in = reader.stream(path)) {
            if (in != null) {
                opened = true;
                data = readAll(in);
            }
        } catch (Throwable ignored) {}
        if (data != null && data.length > 0) {
            bmp = decodeSampled(data, targetW, targetH);
            if (bmp != null && exifOrientationEnabled) {
                int orientation = exifOrientation(data);
                if (orientation > 1) bmp = applyExifOrientation(bmp, orientation);
            }
        }
        if (bmp != null) {
            imageCache.put(path, bmp);
            // Raster bitmaps reach the shared store only when shouldStore allows it. SVG results
            // are always put.
            if (MediaStore.shouldStore(storeKey)) MediaStore.put(storeKey, bmp);
            lastFailReason = null;
            if (lastDecodeNote != null) MediaAudit.noteDownscale(path, lastDecodeNote, targetW, targetH);
        } else {
            // MISSING means the stream was never opened. EMPTY covers zero bytes and a read that
            // threw after opening, which leaves data null. DECODE means bytes were read but no
            // bitmap came out.
            lastFailBytes = data == null ? 0 : data.length;
            if (!opened) lastFailReason = "MISSING";
            else if (data != null && data.length != 0) lastFailReason = "DECODE";
            else lastFailReason = "EMPTY";
        }
        return bmp;
    }

    private Bitmap decodeSampled(byte[] data, int targetW, int targetH) {
        lastDecodeNote = null;
        int srcW = 0, srcH = 0;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            srcW = opts.outWidth;
            srcH = opts.outHeight;
        } catch (Throwable ignored) {}
        int sample = 1;
        // Downscaling runs when sampleDecode is set, or when the source has at least
        // maxDownscalePixels and each side is at least twice the target. The loop keeps the
        // largest power of two that leaves both sides at or above the target. For 4000x3000 into
        // 900x600, sample 4 gives 1000x750, and sample 8 would give 500 wide, so it stops at 4.
        if (targetW > 0 && targetH > 0 && srcW > 0 && srcH > 0
                && (sampleDecode || !((long) srcW * srcH < maxDownscalePixels || srcW < targetW * 2 || srcH < targetH * 2))) {
            // 按 2 的幂降采样，保证结果不小于目标尺寸
            while (srcW / (sample * 2) >= targetW && srcH / (sample * 2) >= targetH) sample *= 2;
        }
        Bitmap bmp = tryDecode(data, sample);
        if (bmp != null) {
            if (sample > 1) {
                lastDecodeNote = String.format(Locale.ROOT, "%dx%d->%dx%d s=%d(auto)", srcW, srcH,
                        bmp.getWidth(), bmp.getHeight(), sample);
            }
            return bmp;
        }
        // 解码失败（多为内存不足）：逐级加大采样重试
        for (int retry = sample * 2; retry <= 32; retry *= 2) {
            Bitmap smaller = tryDecode(data, retry);
            if (smaller != null) {
                lastDecodeNote = String.format(Locale.ROOT, "%dx%d->%dx%d s=%d", srcW, srcH,
                        smaller.getWidth(), smaller.getHeight(), retry);
                return smaller;
            }
        }
        return null;
    }

    private static Bitmap tryDecode(byte[] data, int inSampleSize) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Throwable t) {
            // The heap is collected before returning null, so the next, smaller retry has a better
            // chance.
            System.gc();
            return null;
        }
    }

    public static volatile boolean exifOrientationEnabled = false;
    public static volatile boolean sampleDecode = false;
    public static volatile long maxDownscalePixels = 24000000L;
    private String lastFailReason;
    private int lastFailBytes;
    private String lastDecodeNote;

    /** 由内存预算（MB）估算降采样像素阈值，限制在 3M..24M 之间。 */
    public static long budgetDownscalePixels(int budgetMb) {
        // The budget in bytes is divided by 16 in long arithmetic, so large budgets don't overflow
        // int. For example, 256 MB gives 16,777,216 pixels and 32 MB gives 2,097,152, which is
        // raised to 3,000,000.
        long pixels = budgetMb * 1024L * 1024L / 4L / 4L;
        if (pixels > 24000000L) pixels = 24000000L;
        if (pixels < 3000000L) pixels = 3000000L;
        return pixels;
    }

    private static int exifOrientation(byte[] data) {
        try {
            try (InputStream in = new ByteArrayInputStream(data)) {
                // An absent tag gives 1, and so does any read failure, so no transform is applied.
                return new ExifInterface(in).getAttributeInt("Orientation", 1);
            }
        } catch (Throwable t) {
            return 1;
        }
    }

    private static Bitmap applyExifOrientation(Bitmap bmp, int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case 2: m.setScale(-1f, 1f); break;
            case 3: m.setRotate(180f); break;
            case 4: m.setScale(1f, -1f); break;
            // Orientations 5 and 7 rotate and then mirror horizontally. Values 1 and anything
            // outside 2..8 leave the bitmap untouched.
            case 5: m.setRotate(90f); m.postScale(-1f, 1f); break;
            case 6: m.setRotate(90f); break;
            case 7: m.setRotate(-90f); m.postScale(-1f, 1f); break;
            case 8: m.setRotate(-90f); break;
            default: return bmp;
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can return the same object, so the source is recycled only when a new
            // bitmap came back. On failure the unrotated image is kept.
            if (rotated != bmp) bmp.recycle();
            return rotated;
        } catch (Throwable t) {
            return bmp;
        }
    }

    private Bitmap bitmapFor(String path, long cx, long cy) {
        if (path == null) return null;
        if (skipMedia) { MediaAudit.noteSkip(path); return null; }
        // Reset so the audit records only this call's outcome. HIT marks a cache or store return.
        lastFailReason = null;
        lastFailBytes = 0;
        Bitmap bmp = bitmapForInner(path, cx, cy);
        MediaAudit.noteRef(path, bmp != null, lastFailReason, lastFailBytes, cx, cy);
        return bmp;
    }

    private Bitmap bitmapForInner(String path, long cx, long cy) {
        if (!isSvgRef(path)) {
            // Non-SVG images are decoded for twice the box size in pixels, at least 4 per side. A
            // 300px box asks for 600px.
            return loadBitmap(path, Math.max(2, Math.round(px(cx))) * 2, Math.max(2, Math.round(px(cy))) * 2);
        }
        // SVG 按目标像素尺寸栅格化，缓存键带尺寸
        int w = Math.max(2, Math.round(px(cx)));
        int h = Math.max(2, Math.round(px(cy)));
        // SVGs are rasterized per size, so the key carries it. Two different box sizes produce two
        // entries.
        String cacheKey = path + "@" + w + "x" + h;
        Bitmap cached = imageCache.get(cacheKey);
        if (cached != null) { lastFailReason = "HIT"; return cached; }
        String storeKey = MediaStore.key(deckMediaKey, path, w, h, false);
        Bitmap stored = MediaStore.get(storeKey);
        if (stored != null) {
            imageCache.put(cacheKey, stored);
            lastFailReason = "HIT";
            return stored;
        }
        Bitmap bmp = null;
        boolean opened = false;
        try (InputStream in = reader.stream(path)) {
            if (in != null) {
                opened = true;
                byte[] data = readAll(in);
                lastFailBytes = data.length;
                // The longest target side is the rasterization size. lastFailBytes is set first,
                // so a failed render still reports the input size.
                bmp = SvgRasterizer.render(data, Math.max(w, h));
            }
        } catch (Exception ignored) {}
        if (bmp != null) {
            imageCache.put(cacheKey, bmp);
            MediaStore.put(storeKey, bmp);
            lastFailReason = null;
        } else {
            lastFailReason = "SVGFAIL";
        }
        return bmp;
    }

    private static boolean isSvgRef(String path) {
        int q = path.indexOf('?');
        String bare = q < 0 ? path : path.substring(0, q);
        // The query string is stripped and the match ignores case, so "a.SVG?x=1" matches. A bare
        // ".svg" does not, because a name must precede the extension.
        return bare.length() > 4 && bare.substring(bare.length() - 4).equalsIgnoreCase(".svg");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** 读取全部字节；超过 maxBytes 时返回 null。 */
    private static byte[] readAllCapped(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0L;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            // Exactly maxBytes is accepted. One byte more returns null.
            if (total > maxBytes) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------
    // 形状填充

    /** blipFill：把图片拉伸进形状外接矩形。 */
    @Override public void fillImageFill(String path, long x, long y, long cx, long cy) {
        drawImageAt(path, x, y, cx, cy);
    }

    private void drawImageAt(String mediaPath, long dx, long dy, long dcx, long dcy) {
        if (mediaPath == null) return;
        Bitmap bmp = applyBiLevel(mediaPath, bitmapFor(mediaPath, dcx, dcy));
        if (bmp == null) return;
        RectF dst = new RectF(px(dx), px(dy), px(dx + dcx), px(dy + dcy));
        // A pending soft edge sends the image through the soft-edge path instead of a plain draw.
        if (pendingSoftEdgeEmu > 0) { drawImageSoft(bmp, null, dst, 1f); return; }
        canvas.drawBitmap(bmp, null, dst, imagePaintFor(1.0));
    }

    /** 渐变：按位置色标绘制。 */
    @Override
    public void fillGradient(long dx, long dy, long cx, long cy, List<Float> pos, List<String> colors, double angDeg) {
        if (colors == null || colors.isEmpty()) return;
        RectF r = new RectF(px(dx), px(dy), px(dx + cx), px(dy + cy));
        paintGradient(r, pos, colors, angDeg, false);
        canvas.drawRect(r, fillPaint);
        // The shader is cleared so later solid fills through fillPaint are not tinted by this
        // gradient.
        fillPaint.setShader(null);
    }

    /** 渐变填充到异形：在矩形渐变上套 ShapePath（椭圆/圆角矩形）做 clipPath。 */
    @Override
    public void fillShapeGradient(String prstGeom, double adj, long dx, long dy, long cx, long cy,
                                  List<Float> pos, List<String> colors, double angDeg, boolean isRadial) {
        if (colors == null || colors.isEmpty()) return;
        RectF r = new RectF(px(dx), px(dy), px(dx + cx), px(dy + cy));
        paintGradient(r, pos, colors, angDeg, isRadial);
        ShapePath sp = shapePath(prstGeom, adj, r);
        // save and restore limit the clip to this fill. Geometry with neither an oval nor a
        // rounded rectangle fills the plain rectangle.
        canvas.save();
        android.graphics.Path clipPath = null;
        if (sp.oval != null) { clipPath = new android.graphics.Path(); clipPath.addOval(sp.oval, android.graphics.Path.Direction.CW); }
        else if (sp.round != null) { clipPath = new android.graphics.Path(); clipPath.addRoundRect(sp.round, sp.rad, sp.rad, android.graphics.Path.Direction.CW); }
        if (clipPath != null) canvas.clipPath(clipPath);
        canvas.drawRect(r, fillPaint);
        canvas.restore();
        fillPaint.setShader(null);
    }

    /** 应用渐变 shader 到 fillPaint。 */
    private void paintGradient(RectF r, List<Float> pos, List<String> colors, double angDeg, boolean radial) {
        if (colors == null || colors.isEmpty()) return;
        fillPaint.setAlpha(255);
        // A single stop becomes a solid colour, and any earlier shader is cleared.
        if (colors.size() == 1) { fillPaint.setShader(null); fillPaint.setColor(fillColor(colors.get(0))); return; }
        int n = colors.size();
        List<float[]> sorted = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Missing positions are spread evenly: three colours without positions get 0, 0.5 and
            // 1. The colour index rides in the pair so each colour follows its position through
            // the sort.
            float t = (pos != null && i < pos.size()) ? pos.get(i) : i / (float) (n - 1);
            sorted.add(new float[]{t, i});
        }
        // List.sort is stable, so stops at equal positions keep their input order.
        sorted.sort((a, b) -> Float.compare(a[0], b[0]));
        int[] cols = new int[n]; float[] ps = new float[n];
        for (int i = 0; i < n; i++) {
            cols[i] = fillColor(colors.get((int) sorted.get(i)[1]));
            ps[i] = sorted.get(i)[0];
        }
        if (radial) {
            float cx = r.width(), cy = r.height();
            float fx = r.left + (float) focusL * cx, fy = r.top + (float) focusT * cy;
            float fx2 = r.left + (float) focusR * cx, fy2 = r.top + (float) focusB * cy;
            float mx = (fx + fx2) / 2, my = (fy + fy2) / 2;
            float dTL = (float) Math.hypot(mx - r.left, my - r.top);
            float dTR = (float) Math.hypot(mx - r.right, my - r.top);
            float dBL = (float) Math.hypot(mx - r.left, my - r.bottom);
            float dBR = (float) Math.hypot(mx - r.right, my - r.bottom);
            // The centre is the middle of the focus rectangle, and the radius reaches its farthest
            // corner, so the last stop covers the whole box. The 1px floor keeps the radius
            // positive. Focus 0.5 on every side of a 100x50 box gives centre (50,25) and R of
            // about 55.9.
            float R = Math.max(1f, Math.max(Math.max(dTL, dTR), Math.max(dBL, dBR)));
            fillPaint.setShader(new RadialGradient(mx, my, R, cols, ps, Shader.TileMode.CLAMP));
        } else {
            double a = Math.toRadians(angDeg);
            float cosA = (float) Math.cos(a), sinA = (float) Math.sin(a);
            // 渐变轴穿过形状中心；半长 = |cos|*w/2 + |sin|*h/2。
            float cx = (r.left + r.right) / 2f, cy = (r.top + r.bottom) / 2f;
            // At 0 degrees on a 200x100 box, half is 100 and the axis runs edge to edge
            // horizontally. At 90 degrees, half is 50.
            float half = Math.abs(cosA) * r.width() / 2f + Math.abs(sinA) * r.height() / 2f;
            fillPaint.setShader(new android.graphics.LinearGradient(cx - cosA * half, cy - sinA * half, cx + cosA * half, cy + sinA * half, cols, ps, Shader.TileMode.CLAMP));
        }
    }

    /** 图案填充：以背景色实填。 */
    @Override
    public void fillPattern(String preset, String fg, String bg, long dx, long dy, long cx, long cy) {
        // A null background draws nothing.
        if (bg != null) {
            fillPaint.setShader(null);
            fillPaint.setColor(fillColor(bg));
            canvas.drawRect(new RectF(px(dx), px(dy), px(dx + cx), px(dy + cy)), fillPaint);
        }
    }

    // ------------------------------------------------------------------
    // 文本

    private static final class Seg { Run eff; String text; }

    /** 文本行内字符。 */
    private static final class Ch { char ch; Run eff; boolean brk; }

    private static final class Line {
        List<Ch> chars; Paragraph para; float fontSize; float lineH; float gapBefore; float gapAfter; boolean bulletPending; float marL; float hangIndent; boolean firstOfPara;
        /** 自动编号：-1 表示无。 */
        int autoNum = -1;
        /** 行度量（px），drawText 用来排行基线。 */
        float ascentPx; float descentPx; float leadingPx;
        /** 固定行距。 */
        boolean fixedSpc;
        /** 空行。 */
        boolean blank;
        /** 连续空行。 */
        boolean blankRun;
    }

    @Override
    public void drawText(TextBody body, long x, long y, long cx, long cy) {
        if (body == null || !body.hasText()) return;
        this.currentBody = body;
        float boxX = px(x), boxY = px(y), boxW = px(cx), boxH = px(cy);
        boxX0 = boxX;
        boxY0 = boxY;
        boxW0 = boxW;
        boxH0 = boxH;
        float lIns = px(body.lIns), rIns = px(body.rIns), tIns = px(body.tIns), bIns = px(body.bIns);
        float textW = boxW - lIns - rIns;
        // When the insets leave no width, the full box width is used instead.
        if (textW <= 0f) textW = boxW;
        String vert = body.vert;
        if (vert != null && ("eaVert".equals(vert) || "vert".equals(vert) || "vert270".equals(vert)
                || "wordArtVert".equals(vert) || "mongolianVert".equals(vert))) {
            drawVerticalText(body, boxX, boxY, boxW, boxH, lIns, rIns, tIns, bIns,
                    body.defaultAlign == null ? "ctr" : body.defaultAlign);
            return;
        }
        List<Line> lines = new ArrayList<>();
        // Reset before layout, so the audited value comes from this body only.
        autoFitAppliedScale = 0.0;
        float textHeight = layoutText(body, textW, boxH - tIns - bIns, lines);
        float top = boxY + tIns;
        String anchor = body.anchor;
        // 标题占位符未指定锚点时垂直居中
        if (anchor == null && phType != null && phType.toLowerCase().contains("title")) anchor = "ctr";
        // No anchor means top. When text is taller than the box, the centre shift goes negative
        // and the overflow splits evenly above and below.
        if ("ctr".equals(anchor)) top += (boxH - tIns - bIns - textHeight) / 2f;
        else if ("b".equals(anchor)) top += boxH - bIns - textHeight;
        LayoutAudit.note(auditSnippet(body), boxY, boxY + boxH, textHeight, top, top + textHeight,
                canvas.getHeight(), body.tableCell, body.autoFitSp, boxH - tIns - bIns,
                body.textScale > 0.0 ? body.textScale : 1.0, autoFitAppliedScale);
        boolean mirrored = mirrorH || mirrorV;
        // The mirror scales about mirrorCx and mirrorCy and is undone after the last line.
        if (mirrored) {
            canvas.save();
            if (mirrorH) canvas.scale(-1f, 1f, mirrorCx, mirrorCy);
            if (mirrorV) canvas.scale(1f, -1f, mirrorCx, mirrorCy);
        }
        float baseline = 0f;
        boolean first = true;
        float prevLineH = 0f, prevGapAfter = 0f, prevDescent = 0f, prevLeading = 0f;
        boolean prevFixed = false, prevBlank = false, prevBlankRun = false;
        for (Line line : lines) {
            if (first) {
                boolean exactSpacing = line.para != null && line.para.lineSpacingPt > 0.0;
                // With exact spacing the first baseline sits at 80% of the line height plus a
                // small extra. At 96 dpi, fontSize 32px is 24pt and lineH 48px is 36pt, so extraPt
                // = 0.032*(36-16.8) = 0.61pt, about 0.82px, and the baseline is top + 38.4 + 0.82.
                float extra = 0f;
                if (exactSpacing) {
                    float fontPt = line.fontSize * 72f / dpi;
                    float extraPt = 0.032f * (line.lineH * 72f / dpi - 0.7f * fontPt);
                    if (extraPt > 0f) extra = extraPt * dpi / 72f;
                }
                baseline = top + (exactSpacing ? line.lineH * 0.8f + extra : line.ascentPx);
                first = false;
            } else if (!((!prevFixed && !line.fixedSpc) || (!line.blank && !prevBlank)
                    || (line.blank && line.blankRun) || (prevBlank && prevBlankRun))) {
                baseline += (prevLineH + line.lineH) / 2f + prevGapAfter + line.gapBefore;
            } else {
                baseline += line.ascentPx + prevDescent + prevLeading + prevGapAfter + line.gapBefore;
            }
            drawLine(line, boxX + lIns, baseline, textW);
            prevLineH = line.lineH;
            prevGapAfter = line.gapAfter;
            prevDescent = line.descentPx;
            prevLeading = line.leadingPx;
            prevFixed = line.fixedSpc;
            prevBlank = line.blank;
            prevBlankRun = line.blankRun;
        }
        if (mirrored) canvas.restore();
    }

    /** 取首个非空文本段的前 16 个字符，供布局审计使用。 */
    private static String auditSnippet(TextBody body) {
        if (body == null || body.paragraphs == null) return "";
        for (Paragraph p : body.paragraphs) {
            if (p == null || p.runs == null) continue;
            for (Run run : p.runs) {
                if (run == null || run.text == null) continue;
                String t = run.text.trim();
                if (t.isEmpty()) continue;
                String flat = t.replace('\n', ' ').replace('\t', ' ');
                // Newlines and tabs become spaces before the 16-character cut.
                return flat.length() > 16 ? flat.substring(0, 16) : flat;
            }
        }
        return "";
    }

    public static volatile boolean autoFitDynamic = false;
    private static final String CR_CH = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 .%-";
}
