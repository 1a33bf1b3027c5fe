/*
 * Tracks how bitmap references fare across a render, using process-wide static counters, a set of
 * distinct keys and row lists, and turns them into a text report. Renderers set the page, then
 * report each reference through noteRef or noteSkip and each downsampled decode through
 * noteDownscale. noteRef sorts references into cache hits, loads, skips and failures, and writes
 * one row per failing name per page. dump assembles the header, failure rows and downscale notes,
 * writeTo saves that text to media_audit.txt, and log prints only the header figures. reset zeroes
 * everything, including the page.
 */
package com.pelvonex.office.pptx.render.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 资源管线审计（单进程累积 + 落盘）。
 *
 * <p><b>失败分级</b>（{@link #failures()}）：
 * <ul>
 *   <li><b>failures（算失败）</b>：MISSING / EMPTY / DECODE / SVGFAIL。
 *   <li><b>skipped（不算失败）</b>：SKIP，只计数。
 * </ul>
 * <p>产物：{@link #writeTo(java.io.File)} 落 {@code <dir>/media_audit.txt}：头部汇总行
 * {@code # media_audit pages=... refs=... distinct=... fail=...}，随后每个失败引用一行
 * {@code p<page>\t<KIND>\t<name>\tbytes=<n>\tbox=WxH}，最后是下采样注解行。
 *
 * <p>线程安全：所有累积入口 synchronized。
 */
public final class MediaAudit {
    public static final String TAG = "PptMedia";

    private static int page = 0;
    private static int totalPages = 0;
    /**
     * refs rises only in noteRef and noteSkip; downscale notes have their own downscaleCnt.
     */
    private static int refs = 0, hit = 0, loaded = 0, skipCnt = 0, missingCnt = 0, emptyCnt = 0,
            decodeCnt = 0, svgFailCnt = 0, downscaleCnt = 0;
    /**
     * Insertion-ordered set of full keys passed to any note method; its size is the distinct
     * figure.
     */
    private static final Set<String> DISTINCT = new LinkedHashSet<String>();
    private static final List<String> ROWS = new ArrayList<String>();
    // 下采样注解行，单列不进 ROWS。格式: "# downscale p<N> <name> <mode> box=WxH"
    private static final List<String> DOWNSCALE_ROWS = new ArrayList<String>();

    private MediaAudit() {
    }

    public static synchronized void setPage(int p) {
        page = p;
    }

    public static synchronized void setTotal(int n) {
        totalPages = n;
    }

    /** 清零全部计数与行。 */
    public static synchronized void reset() {
        page = 0;
        totalPages = 0;
        refs = hit = loaded = skipCnt = missingCnt = emptyCnt = decodeCnt = svgFailCnt = downscaleCnt = 0;
        DISTINCT.clear();
        ROWS.clear();
        DOWNSCALE_ROWS.clear();
    }

    /**
     * Keeps the part after the last slash, so ppt/media/image3.png becomes image3.png; a null key
     * gives an empty name and a key with no slash comes back whole.
     */
    private static String shortName(String key) {
        if (key == null) return "";
        int slash = key.lastIndexOf('/');
        return slash < 0 ? key : key.substring(slash + 1);
    }

    /**
     * A status other than the four failure names changes no counter. Callers already hold the
     * class lock, so this nested synchronized simply re-enters it.
     */
    private static synchronized void bump(String k, int by) {
        switch (k) {
            case "MISSING": missingCnt += by; break;
            case "EMPTY":   emptyCnt += by;   break;
            case "DECODE":  decodeCnt += by;  break;
            case "SVGFAIL": svgFailCnt += by; break;
        }
    }

    /**
     * 记一次位图引用。
     * @param cached 为 true 时按 status 计 hit（"HIT"）或 loaded（其余）
     * @param status 未缓存时 "SKIP" 只计数；其余按失败类记行，null 视为 "DECODE"
     * @param bytes  字节数，写入行内
     */
    public static synchronized void noteRef(String key, boolean cached, String status,
                                            int bytes, long widthEmu, long heightEmu) {
        refs++;
        if (key != null) DISTINCT.add(key);
        // Cached references end here: HIT counts as a hit, and any other status, null included,
        // counts as a load.
        if (cached) {
            if ("HIT".equals(status)) hit++;
            else loaded++;
            return;
        }
        if ("SKIP".equals(status)) {
            skipCnt++;
            return;
        }
        // 以下均为失败：计数并记行
        String st = (status == null) ? "DECODE" : status;
        // The counter rises on every failure, even when the row below is deduplicated, so counts
        // can exceed the number of rows.
        bump(st, 1);
        // 同页同 key 只记首行
        final String dedup = "p" + page + "\t", name = "\t" + shortName(key) + "\t";
        for (String r : ROWS) if (r.startsWith(dedup) && r.contains(name)) return;
        ROWS.add(String.format(Locale.ROOT,
                "p%d\t%s\t%s\tbytes=%d\tbox=%.0fx%.0f",
                page, st, shortName(key), bytes, pxF(widthEmu), pxF(heightEmu)));
    }

    /** 下采样注解（mode 为 null 时记 "?"）。 */
    public static synchronized void noteDownscale(String key, String mode, int reqW, int reqH) {
        downscaleCnt++;
        if (key != null) DISTINCT.add(key);
        // Downscale notes go to their own list, so dump prints them after all failure rows, and
        // they are not deduplicated.
        DOWNSCALE_ROWS.add(String.format(Locale.ROOT, "# downscale p%d %s %s box=%dx%d",
                page, shortName(key), mode == null ? "?" : mode, reqW, reqH));
    }

    /** 记一次跳过的引用：只计数，不记行。 */
    public static synchronized void noteSkip(String key) {
        refs++;
        if (key != null) DISTINCT.add(key);
        skipCnt++;
    }

    /** EMU 转 96dpi 像素。 */
    private static float pxF(long emu) {
        // 914400 EMU make one inch, so 914400 EMU give 96 px and 457200 give 48 px.
        return emu / 914400f * 96f;
    }

    /** 失败数 = MISSING + EMPTY + DECODE + SVGFAIL（不含 skip）。 */
    public static synchronized int failures() {
        return missingCnt + emptyCnt + decodeCnt + svgFailCnt;
    }

    public static synchronized String dump() {
        StringBuilder b = new StringBuilder();
        b.append(String.format(Locale.ROOT,
                "# media_audit pages=%d refs=%d distinct=%d loaded=%d hit=%d skip=%d "
                + "missing=%d empty=%d decode=%d svgfail=%d downscale=%d fail=%d\n",
                totalPages, refs, DISTINCT.size(), loaded, hit, skipCnt,
                missingCnt, emptyCnt, decodeCnt, svgFailCnt, downscaleCnt, failures()));
        for (String row : ROWS) b.append(row).append('\n');
        for (String row : DOWNSCALE_ROWS) b.append(row).append('\n');
        return b.toString();
    }

    /**
     * Overwrites media_audit.txt in dir with the dump text, creating the directory first, and
     * swallows any Throwable.
     */
    public static void writeTo(java.io.File dir) {
        if (dir == null) return;
        try {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            java.io.File f = new java.io.File(dir, "media_audit.txt");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
                 java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(fos,
                         java.nio.charset.Charset.forName("UTF-8"))) {
                w.write(dump());
                w.flush();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logs only the header figures, not the failure or downscale rows.
     */
    public static void log() {
        Log.i(TAG, "AUDIT " + String.format(Locale.ROOT,
                "pages=%d refs=%d distinct=%d loaded=%d hit=%d skip=%d missing=%d empty=%d decode=%d svgfail=%d downscale=%d fail=%d",
                totalPages, refs, DISTINCT.size(), loaded, hit, skipCnt,
                missingCnt, emptyCnt, decodeCnt, svgFailCnt, downscaleCnt, failures()));
    }
}
