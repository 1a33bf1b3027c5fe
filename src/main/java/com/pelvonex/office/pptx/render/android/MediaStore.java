/*
 * Caches decoded bitmaps per process in two access-ordered maps: a main cache budgeted from heap
 * size and a derived cache with its own smaller budget. Callers build keys with deckKey plus key
 * or derivedKey and look them up with get or getDerived. On a miss they decode the bitmap, ask
 * shouldStore whether the key was seen before, and only then put it. Both puts trim from the least
 * recently used end until the byte total fits. clear empties the maps and byte totals but keeps
 * the hit, miss and eviction counters that stats reports.
 */
package com.pelvonex.office.pptx.render.android;

import android.graphics.Bitmap;

import com.pelvonex.office.pptx.pkg.PackageReader;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 进程内解码位图缓存——主 LRU 槽 + {@link #derived} 派生层。
 *
 * <p><b>内存预算</b>：主缓存上限 = Runtime.maxMemory / 4，下限 8MB，硬上限 64MB；
 * 派生层上限为主上限的一半，下限 4MB。
 *
 * <p><b>准入</b>：{@link #shouldStore(String)} 对首次出现的键返回 false，再次出现才返回 true。
 * 命中（{@link #get}）不受此限。
 *
 * <p><b>线程安全</b>：对外入口 synchronized。
 */
public final class MediaStore {

    /** 硬上限 64MB。 */
    private static final int HARD_CAP = 64 * 1024 * 1024;
    private static final int MIN_CAP = 8 * 1024 * 1024;

    /**
     * Main budget in bytes; it is computed on first use and then stays fixed for the process.
     */
    private static int cap = -1;
    /**
     * The true flag selects access order, so iteration starts at the least recently used entry and
     * trimming removes that entry first; a get also moves its entry to the recent end.
     */
    private static final LinkedHashMap<String, Bitmap> map =
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

    /** 已见过的键（首见不缓存）。 */
    private static final LinkedHashMap<String, Integer> seen =
            new LinkedHashMap<String, Integer>(16, 0.75f, true);
    /**
     * bytes is the summed size of main entries; deferred counts the first sightings that
     * shouldStore turned away.
     */
    private static long bytes, hits, misses, evicts, deferred;

    /** 派生缓存——独立 LRU 与上限，不占主预算。 */
    private static final LinkedHashMap<String, Bitmap> derived =
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    private static long dBytes, dHits, dMiss, dEvict;
    /** 派生位图单项上限：超过此字节数不入缓存。 */
    private static final long DERIVED_MAX_ITEM = 8L * 1024 * 1024;

    private MediaStore() {
    }

    private static int capBytes() {
        // Example: a 256MB heap gives 64MB; 512MB gives 128MB, cut to 64MB; 16MB gives 4MB, raised
        // to 8MB.
        if (cap < 0) {
            long max = Runtime.getRuntime().maxMemory();
            int c = (int) (max / 4L);
            if (c < MIN_CAP) c = MIN_CAP;
            if (c > HARD_CAP) c = HARD_CAP;
            cap = c;
        }
        return cap;
    }

    /** 文档身份前缀，用于隔离不同文档中同名的 part。 */
    public static String deckKey(PackageReader pkg) {
        // A null package gives every part the same ? prefix.
        return (pkg == null) ? "?" : pkg.identity();
    }

    /** 组装键：deck / part / 期望宽高 / 附加标志位。 */
    public static String key(String deck, String part, int reqW, int reqH, boolean exif) {
        // Each requested size and the EXIF flag make a separate entry, e.g.
        // "D|ppt/media/a.png|200x100|e".
        return deck + "|" + part + "|" + reqW + "x" + reqH + (exif ? "|e" : "");
    }

    /** 命中返回位图（不 recycle）；未命中返回 null。 */
    public static synchronized Bitmap get(String mKey) {
        Bitmap b = map.get(mKey);
        if (b == null) { misses++; return null; }
        // Recycled or zero-sized bitmaps are dropped and their bytes subtracted, so the total
        // stays in step with the map.
        if (b.isRecycled() || b.getWidth() <= 0 || b.getHeight() <= 0) {
            map.remove(mKey); // 已回收或无效的项剔出后当 miss
            bytes -= sizeOf(b);
            misses++;
            return null;
        }
        hits++;
        return b;
    }

    public static synchronized void put(String mKey, Bitmap bmp) {
        // Null keys, null bitmaps and recycled bitmaps are ignored.
        if (mKey == null || bmp == null || bmp.isRecycled()) return;
        Bitmap prev = map.put(mKey, bmp);
        if (prev != null) bytes -= sizeOf(prev); // 同键换位图——减旧账
        bytes += sizeOf(bmp);
        // The new entry is the most recent, so trim removes it last; a bitmap larger than the
        // whole budget is still removed once all older entries are gone.
        trim();
    }

    public static synchronized void clear() {
        map.clear();
        seen.clear();
        bytes = 0L;
        derived.clear();
        dBytes = 0L;
    }

    // ==================== 派生缓存 ====================

    /** 派生键：deck / part / 变体 / 期望宽高。 */
    public static String derivedKey(String deck, String partKey, String variant, int reqW, int reqH) {
        return deck + "|" + partKey + "|" + variant + "|" + reqW + "x" + reqH;
    }

    public static synchronized Bitmap getDerived(String dKey) {
        Bitmap b = derived.get(dKey);
        if (b == null) { dMiss++; return null; }
        if (b.isRecycled() || b.getWidth() <= 0) {
            derived.remove(dKey); // 已回收的项剔除且不计命中
            dBytes -= sizeOf(b);
            dMiss++;
            return null;
        }
        dHits++;
        return b;
    }

    public static synchronized void putDerived(String dKey, Bitmap bmp) {
        if (dKey == null || bmp == null || bmp.isRecycled()) return;
        long sz = sizeOf(bmp);
        // Items over 8MB are refused before insertion, so the derived cache and its byte total
        // stay unchanged.
        if (sz > DERIVED_MAX_ITEM) return; // 超过单项上限不缓存
        Bitmap prev = derived.put(dKey, bmp);
        if (prev != null) dBytes -= sizeOf(prev); // 同键换位图=减旧
        dBytes += sz;
        int derCap = derivedCapBytes();
        // Evicts from the least recently used end, as trim does for the main cache, until the
        // total is back within budget.
        if (dBytes > derCap) {
            Iterator<Map.Entry<String, Bitmap>> it = derived.entrySet().iterator();
            while (dBytes > derCap && it.hasNext()) {
                Map.Entry<String, Bitmap> e = it.next();
                dBytes -= sizeOf(e.getValue());
                it.remove();
                dEvict++;
            }
        }
    }

    private static int derivedCapBytes() {
        // Example: a 64MB main budget gives 32MB; an 8MB main budget gives 4MB, which the floor
        // also sets.
        int c = capBytes() / 2;
        if (c < 4 * 1024 * 1024) c = 4 * 1024 * 1024;
        return c;
    }

    public static synchronized String derivedStats() {
        return "derived hits=" + dHits + " miss=" + dMiss + " evict=" + dEvict
                + " bytes=" + (dBytes >> 20) + "MB cap=" + (derivedCapBytes() >> 20) + "MB n=" + derived.size();
    }

    /** 键首见返回 false（调用方跳过缓存，get 命中仍生效），再见返回 true。 */
    public static synchronized boolean shouldStore(String mKey) {
        // seen only ever stores 1, so each key is turned away exactly once until clear empties
        // seen.
        Integer c = seen.get(mKey);
        int n = (c == null) ? 0 : c;
        if (n < 1) {
            seen.put(mKey, 1);
            deferred++;
            return false;
        }
        return true;
    }

    private static void trim() {
        int c = capBytes();
        if (bytes <= c) return;
        Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
        while (bytes > c && it.hasNext()) {
            Map.Entry<String, Bitmap> e = it.next();
            // 逐出的位图不 recycle，可能仍被使用方引用
            bytes -= sizeOf(e.getValue());
            it.remove();
            evicts++;
        }
    }

    private static long sizeOf(Bitmap b) {
        if (b == null) return 0L;
        // Uses the allocation size when it is positive; otherwise it assumes four bytes per pixel,
        // so 200x100 gives 80000.
        long c = b.getAllocationByteCount();
        if (c > 0) return c;
        return (long) b.getWidth() * b.getHeight() * 4L;
    }

    public static synchronized String stats() {
        // Sizes print in whole megabytes by shifting right 20 bits, so anything under 1MB reads as
        // 0MB.
        return "hits=" + hits + " miss=" + misses + " evict=" + evicts + " first=" + deferred
                + " bytes=" + (bytes >> 20) + "MB cap=" + (capBytes() >> 20) + "MB n=" + map.size()
                + " | " + derivedStats();
    }
}
