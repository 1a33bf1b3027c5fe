/*
 * Collects layout anomalies for text blocks during rendering, in process-wide static state, then
 * emits them as a summary header plus one tab-separated row per flagged block. A renderer sets the
 * page with setPage before calling note for each text block, so each row gets the right page
 * number. setTotal feeds the pages figure in the summary. dump builds the text, writeTo saves it,
 * and log sends only the counters to the Android log. reset clears rows and counters between runs
 * but leaves the current page as it was.
 */
package com.pelvonex.office.pptx.render.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 渲染期布局审计（单进程累积 + 落盘，对照截图看定位）。
 * 记录文字块在渲染画布上的位置，用于把布局缺陷定位到文件中的一行。
 *
 * <p>分类：
 * <ul>
 *   <li><b>ESCAPE</b> 文字块超出画布，且不属于 EDGE
 *   <li><b>OVER</b>  自估高度 &gt; 框高 * 1.2 + 2（autoFitSp 时不判）
 *   <li><b>EDGE</b>  文字块超出画布，但框本身也超出画布且文字块仍在框内（±1px）
 *   <li><b>AFIT</b>  已缩放（scale &lt; 0.999）但块高仍超出可用段高；与其他类叠加时标 {@code +AFIT}
 *   <li><b>AUTO</b>  autoScale 小于 scale
 * </ul>
 *
 * <p>线程安全：所有累积入口 {@code synchronized}。
 *
 * <p>产物：{@link #writeTo(File)} 落 {@code <dir>/layout_audit.txt}，
 * 每行 {@code p<page>\t<KIND>\t<text>\tbox=[top,bot]\tblock=[top,bot]\th=est/box\tcanvasH=...}。
 */
public final class LayoutAudit {

    public static final String TAG = "PptLayout";

    /**
     * Page number stamped on each row; reset leaves it alone, so callers set it again for each
     * page.
     */
    private static int page = 0;
    private static final List<String> ROWS = new ArrayList<String>();
    private static int escapeCount = 0;
    private static int overCount = 0;
    /**
     * Counts every note call that was not skipped, whether or not the block is flagged.
     */
    private static int textShapes = 0;
    private static int edgeCount = 0;
    private static int afitCount = 0;
    /**
     * Counts every block whose autoScale is below scale, even when its row is labelled with
     * another kind.
     */
    private static int autoCount = 0;
    private static int totalPages = 0;

    private LayoutAudit() {
    }

    /** 当前页号，写入每行的 page 列。 */
    public static synchronized void setPage(int p) {
        page = p;
    }

    /** 总页数，写入 summary。 */
    public static synchronized void setTotal(int n) {
        totalPages = n;
    }

    /** 清空行与计数（不含当前页号）。 */
    public static synchronized void reset() {
        ROWS.clear();
        escapeCount = 0;
        overCount = 0;
        edgeCount = 0;
        afitCount = 0;
        autoCount = 0;
        textShapes = 0;
        totalPages = 0;
    }

    /**
     * 对一个文字块做启发式分类，命中任一类时追加一行。
     *
     * @param text           行内显示的文字（可为 null）
     * @param boxTop         形状框顶边（px）
     * @param boxBottom      形状框底边（px）
     * @param blockHeight    文字块自估高度（px）
     * @param blockTop       文字块顶边（px）
     * @param blockBottom    文字块底边（px）
     * @param canvasHeight   渲染画布高度（px）
     * @param skipClassify   为 true 时不计数也不分类
     * @param autoFitSp      为 true 时不做 OVER 判定
     * @param vertInner      框内可用段高（px）
     * @param scale          当前缩放比
     * @param autoScale      自动缩放比；{@code <=0} 时不判 AUTO
     */
    public static synchronized void note(String text, float boxTop, float boxBottom, float blockHeight,
                                         float blockTop, float blockBottom, float canvasHeight,
                                         boolean skipClassify, boolean autoFitSp,
                                         float vertInner, double scale, double autoScale) {
        // Skipped blocks are neither counted in text_shapes nor classified.
        if (skipClassify) return;
        textShapes++;

        // A one-pixel tolerance on both edges keeps blocks that merely touch the border from
        // counting as off-canvas; with canvasHeight 720, a bottom of 721 passes and 721.5 is off.
        boolean offText = blockTop < -1f || blockBottom > canvasHeight + 1f;
        boolean boxOff = boxTop < -1f || boxBottom > canvasHeight + 1f;
        // EDGE needs three things: the block is off-canvas, the box is off-canvas too, and the
        // block stays within the box give or take one pixel; any other off-canvas block is ESCAPE.
        boolean edge = offText && boxOff && blockTop >= boxTop - 1f && blockBottom <= boxBottom + 1f;
        boolean escape = offText && !edge;

        // Example: a box of [100,200] gives 100*1.2+2 = 122, so an estimated height of 125 is OVER
        // and 120 is not.
        boolean over = !autoFitSp && blockHeight > (boxBottom - boxTop) * 1.2f + 2f;
        // 已缩放但仍放不下：need = 放得下所需的缩放比
        boolean afit = false;
        double need = 0.0;
        // Only a real reduction counts: scale must lie in (0, 0.999), the usable height must
        // exceed one pixel, and the block must still be more than one pixel taller than that
        // height.
        if (scale > 0.0 && scale < 0.999 && vertInner > 1f && blockHeight > vertInner + 1f) {
            afit = true;
            // Example: scale 0.8, vertInner 90 and blockHeight 120 give need = 0.8*0.75 = 0.6,
            // printed as need=60%.
            need = scale * (vertInner / blockHeight);
        }
        // AUTO：自动缩放比低于当前缩放比
        boolean auto = autoScale > 0.0 && autoScale < scale - 1e-6;
        if (auto) autoCount++;

        if (!(escape || over || edge || afit || auto)) return;

        // Kinds take precedence in the order ESCAPE, OVER, EDGE, AFIT, AUTO, so each row carries
        // one main kind.
        String kind = escape ? "ESCAPE" : (over ? "OVER" : (edge ? "EDGE" : (afit ? "AFIT" : "AUTO")));
        if (afit) {
            afitCount++;
            // AFIT is appended as a suffix to another main kind, for example OVER+AFIT, and is
            // counted whenever it holds.
            if (!"AFIT".equals(kind)) kind = kind + "+AFIT";
        }
        // Only the main kind is counted here, so the escape, over and edge counts never overlap;
        // AFIT and AUTO keep their own counters.
        if (escape) escapeCount++;
        else if (over) overCount++;
        else if (edge) edgeCount++;

        // Coordinates print rounded to whole pixels; the trailing field holds the AFIT scale
        // details, else the AUTO details, else nothing.
        ROWS.add(String.format(Locale.ROOT,
                "p%d\t%s\t%s\tbox=[%.0f,%.0f]\tblock=[%.0f,%.0f]\th=%.0f/%.0f\tcanvasH=%.0f%s",
                page, kind, text == null ? "" : text,
                boxTop, boxBottom, blockTop, blockBottom,
                blockHeight, (boxBottom - boxTop), canvasHeight,
                afit ? String.format(Locale.ROOT, "\tscale=%.0f%% need=%.0f%% innerH=%.0f",
                        scale * 100.0, need * 100.0, vertInner)
                     : (auto ? String.format(Locale.ROOT, "\twas=%.0f%% auto=%.0f%% innerH=%.0f",
                        scale * 100.0, autoScale * 100.0, vertInner) : "")));
    }

    public static synchronized String dump() {
        StringBuilder buf = new StringBuilder();
        // The header carries every counter; autoCount appears under the name autofit.
        buf.append(String.format(Locale.ROOT,
                "# layout_audit pages=%d text_shapes=%d escape=%d over=%d edge=%d afit=%d autofit=%d\n",
                totalPages, textShapes, escapeCount, overCount, edgeCount, afitCount, autoCount));
        for (String row : ROWS) buf.append(row).append('\n');
        return buf.toString();
    }

    /**
     * Overwrites layout_audit.txt in dir on each call and creates the directory if needed; any
     * Throwable, including an I/O failure, is swallowed so the caller never sees an error.
     */
    public static void writeTo(java.io.File dir) {
        if (dir == null) return;
        try {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            java.io.File f = new java.io.File(dir, "layout_audit.txt");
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
     * Logs only the counter summary, not the rows.
     */
    public static void log() {
        Log.i(TAG, "AUDIT " + String.format(Locale.ROOT,
                "pages=%d text_shapes=%d escape=%d over=%d edge=%d afit=%d autofit=%d",
                totalPages, textShapes, escapeCount, overCount, edgeCount, afitCount, autoCount));
    }
}
