/*
 * Gathers process-wide statistics on how font families were resolved, and optionally on which text
 * rendered with empty glyph outlines. It then reports them as tab-separated text. note counts each
 * family request by source. probe and probeRun, active only while glyphProbe is true, turn text
 * into a Path and record any text whose outline is empty. dump formats both tables, which writeTo
 * saves to a file and log sends to the Android log. All state is static: STATS is guarded by the
 * class lock, and EMPTY and PROBED by their own monitors. reset clears all three.
 */
package com.pelvonex.office.pptx.render.android;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class FontAudit {

    public static final String TAG = "PptFonts";

    /**
     * While this is false, probe and probeRun return immediately and dump omits the empty-glyph
     * section.
     */
    public static boolean glyphProbe = false;

    /**
     * Holds keys of the form "typeface-identity|char" so that probeRun checks each character once
     * per Typeface object until reset.
     */
    private static final Set<String> PROBED = new HashSet<String>();

    public static void probe(Paint p, String s) {
        if (!glyphProbe || p == null || s == null || s.isEmpty()) return;
        Path path = new Path();
        try {
            p.getTextPath(s, 0, s.length(), 0, 0, path);
            // An empty outline means the typeface produced no drawable shape for this text. The
            // whole string is recorded against the paint's typeface.
            if (path.isEmpty()) {
                record(fontOf(p), s);
            }
        } catch (Throwable e) {}
    }

    public static void probeRun(Paint p, String s) {
        if (!glyphProbe || p == null || s == null) return;
        if (s.isEmpty()) return;
        Typeface tf = null;
        try { tf = p.getTypeface(); } catch (Throwable e) {}
        String f = String.valueOf(tf);
        // The key uses the typeface's identity hash rather than its string form, so two distinct
        // Typeface objects with equal descriptions are probed separately.
        String key = tf == null ? "(null)" : Integer.toHexString(System.identityHashCode(tf));
        Path pa = new Path();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // only printable ASCII is probed, once per typeface and character
            if (ch < 0x21 || ch > 0x7E) continue;
            String pk = key + "|" + ch;
            boolean first;
            // Set.add returns false for a key already present, so a character seen before with
            // this typeface is skipped.
            synchronized (PROBED) { first = PROBED.add(pk); }
            if (!first) continue;
            // Only the single character at i is outlined, so a missing glyph is recorded as that
            // one character.
            try { pa.reset(); p.getTextPath(s, i, i + 1, 0, 0, pa); }
            catch (Throwable e) { continue; }
            if (pa.isEmpty()) record(f, String.valueOf((char) ch));
        }
    }

    /**
     * Counts hits per distinct "font TAB text" key. For example, two empty probes of "Q" in one
     * font give that key a count of 2.
     */
    private static void record(String fontName, String s) {
        String textGone = fontName + "\t" + s;
        synchronized (EMPTY) {
            Integer c = EMPTY.get(textGone);
            EMPTY.put(textGone, c == null ? 1 : c + 1);
        }
    }

    /**
     * A LinkedHashMap keeps keys in first-hit order, which is the order dump lists them in.
     */
    private static final Map<String, Integer> EMPTY = new LinkedHashMap<String, Integer>();

    private static String fontOf(Paint p) {
        try {
            Typeface tf = p.getTypeface();
            return tf == null ? "(null)" : String.valueOf(tf);
        } catch (Throwable e) { return "(?)"; }
    }

    /**
     * Each family maps to five counters: total requests, real ("emb" or "dir"), substitute
     * ("sub"), fallback ("fb") and noface (any other source, null included).
     */
    private static final Map<String, int[]> STATS = new LinkedHashMap<String, int[]>();

    private FontAudit() {}

    public static synchronized void note(String family, String source) {
        if (family == null) return;
        // Names are trimmed, so " Arial " and "Arial" share one entry. Blank names are not
        // counted.
        family = family.trim();
        if (family.isEmpty()) return;
        int[] c = STATS.get(family);
        if (c == null) { c = new int[5]; STATS.put(family, c); }
        c[0]++;
        if ("emb".equals(source) || "dir".equals(source)) c[1]++;
        else if ("sub".equals(source)) c[2]++;
        else if ("fb".equals(source)) c[3]++;
        else c[4]++;
    }

    /**
     * This clears the request stats, empty-glyph hits and probe memory together, so probeRun
     * checks every character again afterwards.
     */
    public static synchronized void reset() { STATS.clear(); synchronized (EMPTY) { EMPTY.clear(); } synchronized (PROBED) { PROBED.clear(); } }

    public static synchronized int missingRequests() {
        int n = 0;
        // Fallback and noface requests count as missing. For example, a family with counts
        // {5,2,1,1,1} adds 2.
        for (int[] c : STATS.values()) n += c[3] + c[4];
        // Each distinct empty-glyph key adds 1 whatever its hit count, so three probes of one
        // missing character add only 1.
        synchronized (EMPTY) { n += EMPTY.size(); }
        return n;
    }

    public static synchronized String dump() {
        if (STATS.isEmpty()) return "# font_audit: (no text resolved)\n";
        List<Map.Entry<String, int[]>> list = new ArrayList<Map.Entry<String, int[]>>(STATS.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, int[]>>() {
            public int compare(Map.Entry<String, int[]> a, Map.Entry<String, int[]> b) {
                // Families are sorted by request count, highest first, on a copy of the entries so
                // that STATS keeps its insertion order.
                return b.getValue()[0] - a.getValue()[0];
            }
        });
        StringBuilder sb = new StringBuilder();
        int total = 0, real = 0, substitute = 0, fallback = 0, noface = 0;
        // The header totals cover every family, including those beyond the row limit.
        for (int[] c : STATS.values()) { total += c[0]; real += c[1]; substitute += c[2]; fallback += c[3]; noface += c[4]; }
        sb.append("# font_audit total=").append(total)
                .append(" real=").append(real)
                .append(" substitute=").append(substitute)
                .append(" fallback=").append(fallback)
                .append(" noface=").append(noface).append('\n');
        sb.append("# family\trequests\treal\tsub\tfallback\tnoface\n");
        int lines = 0, overflow = 0, overflowReq = 0;
        for (Map.Entry<String, int[]> e : list) {
            int[] c = e.getValue();
            // At most 80 family rows are written. Any remaining families are summed into one
            // trailing comment line with their request total.
            if (lines < 80) {
                sb.append(e.getKey()).append('\t')
                        .append(c[0]).append('\t').append(c[1]).append('\t')
                        .append(c[2]).append('\t').append(c[3]).append('\t').append(c[4]).append('\n');
                lines++;
            } else { overflow++; overflowReq += c[0]; }
        }
        if (overflow > 0) {
            sb.append("# ... ").append(overflow).append(" more families (").append(overflowReq).append(" requests)\n");
        }
        synchronized (EMPTY) {
            if (glyphProbe) {
                sb.append("# empty_glyph_hits=").append(EMPTY.size()).append('\n');
                for (Map.Entry<String, Integer> e : EMPTY.entrySet()) {
                    sb.append("# EMPTY\t").append(e.getKey()).append('\t')
                            .append('×').append(e.getValue()).append('\n');
                }
            }
        }
        return sb.toString();
    }

    public static void writeTo(File dir) {
        if (dir == null) return;
        try {
            dir.mkdirs();
            File f = new File(dir, "font_audit.txt");
            try (FileOutputStream fos = new FileOutputStream(f);
                 OutputStreamWriter w = new OutputStreamWriter(fos, Charset.forName("UTF-8"))) {
                w.write(dump());
                w.flush();
            }
        } catch (Throwable e) {
        }
    }

    public static void log() {
        String s = dump();
        // Each report line gets its own log entry, and a final entry gives the missing-request
        // total from missingRequests.
        for (String line : s.split("\n")) Log.i(TAG, "AUDIT " + line);
        Log.i(TAG, String.format(Locale.ROOT, "AUDIT missingRequests=%d", missingRequests()));
    }
}
