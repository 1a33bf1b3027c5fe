/*
 * Turns font family names from a deck into Android Typefaces. It tries fonts embedded in the deck
 * first, then font files in the given local directories, then fixed CJK, Source Han and
 * CSS-generic substitution tables, and finally a fallback alias chosen during scanning. The local
 * directories are scanned lazily, once, by a pure-Java sfnt reader. It reads each face of every
 * TTF, OTF or TTC file for family names, OS/2 weight and italic flag, and files them under
 * normalized family names. All names are compared after norm, so case, spaces, hyphens, dots and a
 * few traditional characters don't matter. Created Typefaces are memoized in one string-keyed
 * cache whose prefixes (emb, dir, sys, syssc) keep the sources apart, and their weights are
 * recorded for weightOf.
 */
package com.pelvonex.office.pptx.render.android;

import android.graphics.Typeface;

import com.pelvonex.office.pptx.model.Deck;
import com.pelvonex.office.pptx.model.EmbeddedFont;
import com.pelvonex.office.pptx.pkg.PackageReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 字体解析 —— 嵌入字体、本地字体目录、CJK 替换表、CSS 通用字族映射。
 * 纯 Java 解析 TTF/OTF/TTC 的 name 表拿家族名，建立家族名 → 字体文件 face 表。
 */
public final class FontRegistry {

    /** 一个字体面(TTC 内每个 face 单独列) */
    private static final class Face {
        /**
         * Every family name the face reports; readFaces drops a face whose list stays empty, so a
         * registered face always has at least one name.
         */
        final List<String> families = new ArrayList<>();
        /**
         * Stays 400 when the face has no OS/2 table.
         */
        int weight = 400;
        boolean italic;
        /** Position of the face in its TTC; 0 for a TTF/OTF. */
        int index;
    }

    /** CSS 通用字族 */
    private static final String[] CSS_GENERIC_FAMILIES = {
        "uisansserif", "uiserif", "uimonospace", "uirounded",
        "systemui", "applesystem", "blinkmacsystemfont",
        "sansserif", "serif", "monospace", "sans",
    };
    // 拉丁回落候选，按序取第一个已扫描到的家族
    private static final String[] LATIN_CANDIDATES = {"helvetica", "helveticaneue", "arial", "liberationsans", "roboto", "sansserif"};

    /**
     * 判断 family 名(norm 后)是否为 CSS 通用字族。
     */
    public static boolean isCssGenericFamily(String family) {
        if (family == null) {
            return false;
        }
        // Both sides go through norm, so "Sans-Serif", "sans serif" and "SansSerif" all match
        // "sansserif"; a name that normalizes to empty, such as "- .", is not generic.
        String f = norm(family);
        if (f.isEmpty()) {
            return false;
        }
        for (String g : CSS_GENERIC_FAMILIES) {
            if (norm(g).equals(f)) {
                return true;
            }
        }
        return false;
    }

    // 别名回落：扫描后取第一个存在的家族名
    private static final String[] FALLBACK_ALIASES = {"pingfangsc", "苹方简", "苹方", "hiraginosansgb"};

    /*---------------------------- CJK 替换表 ------------------------------
      每组 = 一个语义族；keys 收录该族的源字族名，norm 后比较。*/
    private static final String[][] CJK_SUBSTITUTE_KEYS = {
        {"微软雅黑", "微软雅黑ui", "microsoftyahei", "microsoftyaheiui", "msyh", "msyhui"}, //黑
        {"宋体", "宋体简", "simsun", "nsimsun", "新宋体"},   //宋
        {"楷体", "楷体简", "楷体gb2312", "kaiti", "kaiti2312", "stkaiti", "ktkaiti"}, //楷
        {"等线", "等线light", "等线body", "dengxian", "dengxianlight", "dengxianbody"}, //等线
        {"仿宋", "仿宋gb2312", "fangsong", "fangsonggb2312", "仿宋体"},//仿宋
    };
    /** 与 CJK_SUBSTITUTE_KEYS 一一对应：该族在 fontDirs 表里依序查找的 face 族名(norm 后查)，命中即替换。
     *  排序 = 命中优先序。*/
    private static final String[][] CJK_SUBSTITUTE_FACES = {
        //黑体
        {"方正雅意黑gb18030l2", "fzyayheigb18030l2", "fzyayihei", "方正雅黑", "fzyayhgb18030l2", "fzyayh"},
        //宋体
        {"hyshusongerkw", "汉仪书宋二简", "hyshusong", "shussc", "shus",},
        //楷体
        {"hykaitij", "hykaitikw", "汉仪楷体", "hykaiti", "kaiti"},
        //等线
        {"hyzhongdengxiankw", "hyzhongdengxian", "hyzhongdengxianjkw", "汉仪中等线kw"},
        //仿宋
        {"fangssc", "fangsongsc", "fangss", "仿宋体"},
    };

    /** CSS 通用字族 → 在 fontDirs 表里依序查找的 CJK face 族名。 */
    private static final String[] CSS_GENERIC_FACES = {
            "方正雅意黑gb18030l2", "fzyayheigb18030l2", "fzyayihei", "方正雅黑", "fzyayhgb18030l2", "fzyayh",
    };

    /** Source Han Sans / 思源黑体 → 系统 Noto Sans CJK。 */
    private static final String[] SOURCE_HAN_KEYS = {
            "思源黑体", "思源黑体cn", "思源黑体cnbold", "思源黑体cnregular", "思源黑体cnlight",
            "思源黑体简", "sourcehansans", "sourcehansanssc", "sourcehansanscn", "sourcehansanscnbold",
            "sourcehansanscnregular", "notosanscjksc", "notosanscjk",
    };
    // 系统 Noto Sans CJK TTC，SC 在 face 索引 2
    private static final File SYS_CJK_TTC = new File("/system/fonts/NotoSansCJK-Regular.ttc");
    /**
     * Selects the face inside SYS_CJK_TTC through Typeface.Builder.setTtcIndex.
     */
    private static final int SYS_CJK_SC_INDEX = 2;

    private final Deck deck;
    /**
     * Null when deck is null; every embedded lookup checks deck first, so this is never
     * dereferenced in that case.
     */
    private final PackageReader reader;
    private final File cacheDir;
    private final File[] fontDirs;

    /** Typeface 缓存 */
    private final Map<String, Typeface> cache = new HashMap<>();
    /** 扫描结果：norm 后家族名 → 该名下可用的 face 列表(可能多 file、多 weight、多 italic) */
    private final Map<String, List<FaceInfo>> faces = new HashMap<>();
    /** Typeface 实例 → 对应 weight */
    private final Map<Typeface, Integer> weightByFace = new IdentityHashMap<>();
    /**
     * Set at the start of scan, so the directories are listed at most once per instance, even if a
     * later step fails.
     */
    private boolean scanned;
    /**
     * Stays null until scan runs and remains null if none of FALLBACK_ALIASES was found as a
     * scanned family.
     */
    private String fallbackAlias;

    /**
     * One registration of a face under one normalized family; the same file can appear under
     * several families and with several weights.
     */
    private static final class FaceInfo {
        final File file;
        final int weight;
        final boolean italic;
        final int index;
        FaceInfo(File f, int w, boolean i, int ix) {
            file = f; weight = w; italic = i; index = ix;
        }
    }

    public FontRegistry(Deck deck, File cacheDir, File... fontDirs) {
        this.deck = deck;
        this.reader = deck == null ? null : deck.reader();
        this.cacheDir = cacheDir;
        // A null fontDirs becomes an empty array, so scan simply finds nothing. No scanning
        // happens here; it waits for the first lookup that needs it.
        this.fontDirs = fontDirs == null ? new File[0] : fontDirs;
    }
    /**
     * 解析 family → Typeface；失败返回 null(调用方回落默认字体)。
     * - 先嵌入
     * - 再本地字体目录
     * - 再 CJK / CSS 替换
     * - 再别名回落
     */
    public Typeface resolve(String family, int style) {
        if (family == null) {
            return null;
        }
        // Embedded fonts are looked up by the raw family name, not the normalized one.
        Typeface hit = resolveEmbedded(family, style);
        if (hit != null) {
            FontAudit.note(family, "emb");
            return hit;
        }
        // This call also triggers scan, which is what makes the fallbackAlias check below
        // meaningful.
        hit = resolveFromDir(norm(family), style);
        if (hit != null) {
            FontAudit.note(family, "dir");
            return hit;
        }
        hit = resolveSubstitute(family, style);
        if (hit != null) {
            FontAudit.note(family, "sub");
            return hit;
        }
        // Null here means scan found none of the alias families, so there is nothing left to try.
        if (fallbackAlias == null) {
            FontAudit.note(family, "null");
            return null;
        }
        hit = resolveFromDir(fallbackAlias, style);
        FontAudit.note(family, hit != null ? "fb" : "null");
        return hit;
    }
    /**
     * 拉丁解析，允许 CSS 通用字族先走 thonburi。
     */
    public Typeface resolveLatin(String family, int style) {
        return resolveLatin(family, style, true);
    }
    /**
     * 拉丁解析带开关:
     * - allowGeneric=true：CSS 通用字族先查 thonburi
     * - 之后依次 resolveEmbedded → resolveFromDir → LATIN_CANDIDATES → 系统 sans-serif
     */
    public Typeface resolveLatin(String family, int style, boolean allowGeneric) {
        Typeface typeface = resolveLatinRaw(family, style, allowGeneric);
        // 有本地或嵌入资源记 dir，否则记 fb
        boolean used = hasFamily(family) || (deck != null && deck.embeddedFont(family) != null);
        FontAudit.note("latin:" + family, typeface == null ? "null" : (used ? "dir" : "fb"));
        return typeface;
    }

    private Typeface resolveLatinRaw(String family, int style, boolean allowGeneric) {
        // For a CSS generic family, a scanned "thonburi" face wins before the family's own
        // embedded or local faces are tried.
        if (allowGeneric && isCssGenericFamily(family)) {
            Typeface gen = resolveFromDir("thonburi", style);
            if (gen != null) {
                return gen;
            }
        }
        String n = norm(family);
        // A name that normalizes to empty skips the embedded and directory lookups and goes
        // straight to the candidates.
        if (!n.isEmpty()) {
            Typeface emb = resolveEmbedded(family, style);
            if (emb != null) {
                return emb;
            }
            Typeface dir = resolveFromDir(n, style);
            if (dir != null) {
                return dir;
            }
        }
        // Needed because the loop reads faces directly instead of going through resolveFromDir,
        // which would scan by itself.
        scan();
        // Candidates are tried in order; for example, with no helvetica faces but arial present,
        // arial is used.
        for (String alias : LATIN_CANDIDATES) {
            if (faces.containsKey(alias)) {
                Typeface t = resolveFromDir(alias, style);
                if (t != null) {
                    return t;
                }
            }
        }
        // 最后回落系统 sans-serif，按 style 缓存
        String sysFamily = null;
        // Because LATIN_CANDIDATES contains "sansserif", this loop leaves sysFamily set to
        // "sans-serif".
        for (String alias : LATIN_CANDIDATES) {
            if ("sansserif".equals(alias)) {
                sysFamily = "sans-serif";
            }
        }
        // The style is part of the key, so regular, bold and italic system faces are cached
        // separately.
        String key = "sys|" + sysFamily + "|" + style;
        Typeface t = cache.get(key);
        if (t != null) {
            return t;
        }
        try {
            t = Typeface.create(sysFamily, style);
            // 系统 Typeface 按 bold 位记 weight
            weightByFace.put(t, (style & Typeface.BOLD) != 0 ? 700 : 400);
            cache.put(key, t);
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    /** Typeface 记录的 weight，未知返回 -1。 */
    public int weightOf(Typeface face) {
        // Only Typefaces created by the dir, sys and syssc paths are recorded; embedded ones give
        // -1. Lookup is by identity, so only the exact instance handed out matches.
        if (face == null) {
            return -1;
        }
        Integer w = weightByFace.get(face);
        return w == null ? -1 : w;
    }

    /** 该 family 是否有可用资源(嵌入或本地)。 */
    public boolean hasFamily(String family) {
        if (family == null || family.isEmpty()) {
            return false;
        }
        // Checked before scan, so an embedded family never forces a directory scan.
        if (deck != null && deck.embeddedFont(family) != null) {
            return true;
        }
        scan();
        return faces.containsKey(norm(family));
    }

    /** 字体表里所有可用 family(norm 化)。 */
    public Set<String> fontFamilies() {
        scan();
        // Returned as a copy, so callers cannot change the registry's map.
        return new LinkedHashSet<>(faces.keySet());
    }

    /** 命中的别名回落 family。 */
    public String fallbackFamily() {
        scan();
        return fallbackAlias;
    }

    /**  替换顺序(命中一组后不再看其他组)
     *   1. CJK 替换表：该族 face 族名 → resolveFromDir
     *   2. 思源黑体 → 系统 Noto Sans CJK SC
     *   3. CSS 通用字族 → CSS_GENERIC_FACES
     *   组内都找不到返回 null */

    private Typeface resolveSubstitute(String family, int style) {
        String n = norm(family);
        if (n.isEmpty()) return null;

        // Once a key group matches, its face list decides the result. If none of its faces exist,
        // the method returns null without trying the Source Han or CSS tables.
        for (int i = 0; i < CJK_SUBSTITUTE_KEYS.length; i++) {
            boolean hit = false;
            for (String k : CJK_SUBSTITUTE_KEYS[i]) {
                if (norm(k).equals(n)) { hit = true; break; }
            }
            if (!hit) continue;

            // Faces are tried in array order, and the first one present in the scanned table is
            // used.
            for (String sub : CJK_SUBSTITUTE_FACES[i]) {
                Typeface via = resolveFromDir(norm(sub), style);
                if (via != null) {
                    return via;
                }
            }
            return null;
        }
        for (String k : SOURCE_HAN_KEYS) {
            if (norm(k).equals(n)) {
                // Names ending in "bold", e.g. "sourcehansanscnbold", force the 700 face even when
                // style asks for regular.
                Typeface st = resolveSystemSourceHan(style, n.endsWith("bold"));
                if (st != null) {
                    return st;
                }
                return null;
            }
        }
        for (String k : CSS_GENERIC_FAMILIES) {
            if (norm(k).equals(n)) {
                // CSS generic names map onto the same face list as the first CJK group.
                for (String sub : CSS_GENERIC_FACES) {
                    Typeface via = resolveFromDir(norm(sub), style);
                    if (via != null) {
                        return via;
                    }
                }
                return null;
            }
        }
        return null;
    }


    private Typeface resolveSystemSourceHan(int style, boolean heavy) {
        // Italic is ignored here; only the bold bit or the heavy flag picks 700 over 400.
        boolean b = (style & Typeface.BOLD) != 0 || heavy;
        // The key holds just the weight, so every style with the same boldness shares one
        // Typeface.
        String key = "syssc|" + (b ? 700 : 400);
        Typeface hit = cache.get(key);
        if (hit != null) {
            return hit;
        }// ttc 文件有且可读
        // Returns null without logging when the system TTC is absent or unreadable; only build
        // failures are logged.
        if (!SYS_CJK_TTC.exists() || !SYS_CJK_TTC.canRead()) {
            return null;
        }
        try {
            // 用 TTC 索引选 SC face，并显式设 weight
        Typeface.Builder builder = new Typeface.Builder(SYS_CJK_TTC).setTtcIndex(SYS_CJK_SC_INDEX);
            // The weight is set explicitly, and the same value is recorded in weightByFace.
            builder.setWeight(b ? 700 : 400);
            Typeface t = builder.build();
            weightByFace.put(t, b ? 700 : 400);
            cache.put(key, t);
            return t;
        } catch (Throwable e) {
            // Throwable is caught, so a failing build yields null and the caller moves on.
            android.util.Log.e("PptFonts", "system NotoSansCJK SC fail : " + e);
            return null;
        }
    }


    /* ---------------------------- 嵌入字体 ----------------------------- */

    private Typeface resolveEmbedded(String family, int style) {
        if (deck == null) {
            return null;
        }
        EmbeddedFont ef = deck.embeddedFont(family);
        if (ef == null) {
            return null;
        }
        // 按 family + style 缓存
        String key = "emb|" + family.toLowerCase(Locale.ROOT) + "|" + style;
        Typeface hit = cache.get(key);
        if (hit != null) {
            return hit;
        }
        // The deck may have no variant for this style, in which case nothing is loaded.
        String uri = ef.pathFor(style);
        if (uri == null || reader == null) {
            return null;
        }
        byte[] raw = readAll(uri);
        if (raw == null || raw.length < 4) {
            return null;
        }
        byte[] plain = deobfuscate(raw);
        // The file name comes from the cache key's hash, so the same family and style always write
        // to the same file name in cacheDir.
        File out = new File(cacheDir, "emb_" + Integer.toHexString(key.hashCode()) + ".ttf");
        // 写入缓存目录后再从文件加载
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(plain);
            fos.flush();
            // Loaded only after write and flush, so Typeface reads the complete bytes from disk.
            hit = Typeface.createFromFile(out.getAbsolutePath());
            cache.put(key, hit);
            return hit;
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] readAll(String resPath) {
        // reader.stream may return null for a missing part; the try-with-resources handles a null
        // resource.
        try (InputStream in = reader.stream(resPath)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            // Stops on -1 at end of stream, and also on a zero-length read.
            while ((n = in.read(b)) > 0) {
                bos.write(b, 0, n);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 识别 sfnt 头(00 01 00 00 / "OTTO" / "ttcf" / "true")；两种情况都原样返回。*/
    private static byte[] deobfuscate(byte[] raw) {
        // Masking with 0xff turns Java's signed bytes into 0..255, so the header bytes compare
        // correctly against the tag values.
        int b0 = raw[0] & 0xff, b1 = raw[1] & 0xff, b2 = raw[2] & 0xff, b3 = raw[3] & 0xff;
        boolean ods = b0 == 0 && b1 == 1 && b2 == 0 && b3 == 0;
        boolean t = b0 == 'O' && b1 == 'T' && b2 == 'T' && b3 == 'O'
                || b0 == 't' && b1 == 't' && b2 == 'c' && b3 == 'f'
                || b0 == 't' && b1 == 'r' && b2 == 'u' && b3 == 'e';
        if (ods || t) {
            return raw;
        }
        return raw;
    }

    /* ---------------------------- 本地字体文件夹 ---------------------------- */
    /** 按 style 在该家族 face 中选：先同 italic，再不限 italic；weight 取最接近(粗体 600 / 常规 400)。 */
    private Typeface resolveFromDir(String key, int style) {
        scan();
        List<FaceInfo> list = faces.get(key);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Target is 600 for bold and 400 otherwise. For example, with faces of 400 and 700, bold
        // picks 700 (distance 100 vs 200) and regular picks 400.
        int target = (style & Typeface.BOLD) != 0 ? 600 : 400;
        boolean wantItalic = (style & Typeface.ITALIC) != 0;
        FaceInfo best = null;
        int bestD = Integer.MAX_VALUE;
        // Pass 0 accepts only faces with the wanted italic flag. Pass 1 runs only if pass 0 found
        // nothing and then accepts any face; for example, an italic request on an upright-only
        // family gets the upright face.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (FaceInfo f : list) {
                if (pass == 0 && f.italic != wantItalic) {
                    continue;
                }
                int d = Math.abs(f.weight - target);
                // A strict comparison keeps the earliest face in list order on a tie, e.g. 500 and
                // 700 both at distance 100 from 600.
                if (d < bestD) {
                    bestD = d;
                    best = f;
                }
            }
        }
        if (best == null) {
            return null;
        }
        // The cache key is the file name plus weight and TTC face, not the full path. Files with
        // the same name in different font dirs share one entry.
        String cacheKey = "dir|" + best.file.getName() + "|" + best.weight + "|" + best.index;
        Typeface hit = cache.get(cacheKey);
        if (hit != null) {
            return hit;
        }
        try {
            // The TTC index is 0 for plain TTF or OTF files, so the same builder call serves all
            // three formats.
            Typeface tf = new Typeface.Builder(best.file).setTtcIndex(best.index).build();
            weightByFace.put(tf, best.weight);
            cache.put(cacheKey, tf);
            return tf;
        } catch (Throwable e) {
            // 坏字体文件可能抛 Error，故捕获 Throwable
            android.util.Log.e("PptFonts", "createFromFile fail " + best.file.getName() + " : " + e);
            return null;
        }
    }

    private void scan() {
        if (scanned) {
            return;
        }
        // Set before the loop, so a reentrant call or a later failure cannot trigger a second
        // scan.
        scanned = true;
        for (File dir : fontDirs) {
            if (dir == null || !dir.isDirectory()) {
                continue;
            }
            File[] fs = dir.listFiles();
            if (fs == null) {
                continue;
            }
            for (File f : fs) {
                // The extension is matched case-insensitively, so "FONT.TTF" is included.
                String nm = f.getName().toLowerCase(Locale.ROOT);
                if (!(nm.endsWith(".ttf") || nm.endsWith(".otf") || nm.endsWith(".ttc"))) {
                    continue;
                }
                // readFaces returns an empty or partial list for an unreadable file, so a bad file
                // adds nothing rather than stopping the scan.
                for (Face face : readFaces(f)) {
                    // TTC 内每个 face 按各自族名登记
                    for (String fam : face.families) {
                        String norm = norm(fam);
                        if (norm.isEmpty()) {
                            continue;
                        }
                        List<FaceInfo> list = faces.get(norm);
                        if (list == null) {
                            list = new ArrayList<>();
                            faces.put(norm, list);
                        }
                        // 同一个 (file,weight) 只登记一次
                        boolean dup = false;
                        for (FaceInfo fi : list) {
                            // Duplicates are detected by file and weight only, so two faces of one
                            // TTC that share a family and weight keep just the first face's index
                            // and italic flag.
                            if (fi.file.equals(f) && fi.weight == face.weight) {
                                dup = true;
                                break;
                            }
                        }
                        if (!dup) {
                            list.add(new FaceInfo(f, face.weight, face.italic, face.index));
                        }
                    }
                }
            }
        }
        // FALLBACK_ALIASES are already in normalized form, so they can be looked up directly as
        // keys of faces.
        for (String a : FALLBACK_ALIASES) {
            if (faces.containsKey(a)) {
                fallbackAlias = a;
                break;
            }
        }
    }

    /** 去掉空格、横线、下划线、全角空格、点并小写；
     *  另把几个常见繁体字转成简体(標→标 簡→简 細→细 蘋→苹 體→体)。*/
    static String norm(String s) {
        // Null maps to "", which every caller treats as no match.
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            /* 繁→简最小映射 */
            c = switch (c) {
                case '標' -> '标';
                case '簡' -> '简';
                case '細' -> '细';
                case '蘋' -> '苹';
                case '體' -> '体';
                default -> Character.toLowerCase(c);
            };
            // The full-width space is dropped along with the ASCII separators.
            if (c == ' ' || c == '-' || c == '_' || c == '　' || c == '.') {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /* ---------------------------- 纯 Java sfnt 解析 ---------------------------- */

    /**
     * 读字体文件全部 face(TTC 解析各个 face offset；TTF/OTF 只一个，offset=0)。
     * 每个 face 单独读 OS/2 weight + italic，name 表家族名。
     * @param file 字体文件
     */
    private static List<Face> readFaces(File file) {
        List<Face> out = new ArrayList<>();
        RandomAccessFile raf = null;
        // Any exception ends parsing, but faces already collected are still returned, and finally
        // closes the file.
        try {
            raf = new RandomAccessFile(file, "r");
            long[] offs = faceOffsets(raf);
            String fl = file.getName().toLowerCase(Locale.ROOT);
            // The file name supplies italic when the OS/2 table is missing or its italic bit is
            // clear.
            boolean italicByName = fl.contains("italic") || fl.contains("oblique");
            int index = 0;
            for (long off : offs) {
                // numTables is the big-endian uint16 at offset 4 of each face's table directory.
                int numTables = readUShort(raf, off + 4);
                Face f = new Face();
                f.index = index++;
                long os2 = tableOffset(raf, off, numTables, "OS/2");
                if (os2 > 0) {
                    // usWeightClass sits at offset 4 of OS/2, and bit 0 of fsSelection at offset
                    // 62 is the italic flag.
                    f.weight = readUShort(raf, os2 + 4);
                    int fs = readUShort(raf, os2 + 62);
                    f.italic = (fs & 0x1) != 0 || italicByName;
                } else {
                    f.italic = italicByName;
                }
                readFamilyNamesInto(raf, off, numTables, f.families);
                // A face whose name table yields no family cannot be looked up, so it is not
                // returned.
                if (!f.families.isEmpty()) {
                    out.add(f);
                }
            }
        } catch (Exception e) {
            // 解析失败返回已读到的 face
        } finally {
            close(raf);
        }
        return out;
    }

    /** TTC 逐 face offset;TTF/OTF 一个 offset=0。 */
    private static long[] faceOffsets(RandomAccessFile raf) throws Exception {
        raf.seek(0);
        byte[] tag = new byte[4];
        raf.readFully(tag);
        // A "ttcf" tag marks a collection: the face count is at offset 8 and the 32-bit face
        // offsets start at 12.
        if (tag[0] == 't' && tag[1] == 't' && tag[2] == 'c' && tag[3] == 'f') {
            raf.seek(8);
            int num = raf.readInt();
            // A count outside 1..512 is treated as a single face at offset 0 rather than
            // allocating from a corrupt value.
            if (num <= 0 || num > 512) {
                return new long[]{0};
            }
            long[] offs = new long[num];
            raf.seek(12);
            for (int i = 0; i < num; i++) {
                // Masked to an unsigned 32-bit value, so offsets above 2^31 don't turn negative.
                offs[i] = raf.readInt() & 0xffffffffL;
            }
            return offs;
        }
        return new long[]{0};
    }

    private static List<String> readFamilyNames(File file) {
        ArrayList<String> out = new ArrayList<>();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            // Only the first face of a collection is read.
            long face = face0Offset(raf);
            int numTables = readUShort(raf, face + 4);
            readFamilyNamesInto(raf, face, numTables, out);
        } catch (Exception e) {
            // 损坏字体文件返回已读到的名字
        } finally {
            close(raf);
        }
        return out;
    }

    private static void readFamilyNamesInto(RandomAccessFile raf, long faceOff, int numTables,
                                            List<String> out) throws Exception {
        long name = tableOffset(raf, faceOff, numTables, "name");
        if (name <= 0) {
            return;
        }
        // The name table holds count at +2 and the string storage offset at +4, with 12-byte
        // records starting at +6.
        int count = readUShort(raf, name + 2);
        int strOff = readUShort(raf, name + 4);
        for (int i = 0; i < count; i++) {
            long r = name + 6 + 12 * (long) i;
            int platformId = readUShort(raf, r);
            readUShort(raf, r + 2);
            int nameId = readUShort(raf, r + 6);
            int length = readUShort(raf, r + 8);
            int offset = readUShort(raf, r + 10);
            // Only name ID 1 (family) and 16 (typographic family) are kept.
            if (nameId != 1 && nameId != 16) {
                continue;
            }   // 收集 1=family 16=preferred(typographic) family
            // Empty strings and strings longer than 512 bytes are skipped.
            if (length <= 0 || length > 512) {
                continue;
            }
            byte[] buf = new byte[length];
            raf.seek(name + strOff + offset);
            raf.readFully(buf);
            String val;
            // Platforms 0 and 3 store UTF-16BE text; other platforms are decoded as Latin-1.
            if (platformId == 3 || platformId == 0) {
                val = new String(buf, Charset.forName("UTF-16BE"));
            } else {
                val = new String(buf, Charset.forName("ISO-8859-1"));
            }
            // Stray NULs are removed, and a name already collected, such as the same family from
            // both a Mac and a Windows record, is added once.
            val = val.replace("\0", "").trim();
            if (!val.isEmpty() && !out.contains(val)) {
                out.add(val);
            }
        }
    }

    private static int readWeight(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            // Reads the first face only and falls back to 400 when there is no OS/2 table or the
            // read fails.
            long face = face0Offset(raf);
            int numTables = readUShort(raf, face + 4);
            long os2 = tableOffset(raf, face, numTables, "OS/2");
            if (os2 > 0) {
                return readUShort(raf, os2 + 4);
            }
        } catch (Exception e) {
            // fall through
        } finally {
            close(raf);
        }
        return 400;
    }

    /** TTC 的 face0 offset;TTF/OTF offset=0。 */
    private static long face0Offset(RandomAccessFile raf) throws Exception {
        raf.seek(0);
        byte[] tag = new byte[4];
        raf.readFully(tag);
        // For a collection, returns the first entry of the face offset table at offset 12.
        if (tag[0] == 't' && tag[1] == 't' && tag[2] == 'c' && tag[3] == 'f') {
            raf.seek(12);
            return raf.readInt() & 0xffffffffL;
        }
        return 0;
    }

    private static long tableOffset(RandomAccessFile raf, long face, int numTables, String want) throws Exception {
        for (int i = 0; i < numTables; i++) {
            // Each table record is 16 bytes from face+12: tag, checksum, then the offset at +8.
            // Returns -1 when the tag is absent, and callers test for > 0.
            long rec = face + 12 + 16 * (long) i;
            raf.seek(rec);
            byte[] t = new byte[4];
            raf.readFully(t);
            if (new String(t, Charset.forName("ISO-8859-1")).equals(want)) {
                raf.seek(rec + 8);
                return raf.readInt() & 0xffffffffL;
            }
        }
        return -1;
    }

    private static int readUShort(RandomAccessFile raf, long pos) throws Exception {
        // readUnsignedShort reads big-endian, matching sfnt byte order.
        raf.seek(pos);
        return raf.readUnsignedShort();
    }

    private static void close(RandomAccessFile raf) {
        if (raf != null) {
            try {
                // Close failures are swallowed, since the data has already been read or abandoned.
                raf.close();
            } catch (Exception ignored) {
            }
        }
    }
/** 读本地字体文件全部字节。 */
static byte[] readFile(File f) {
    // Loads the whole file into memory and returns null on any read failure.
    try (java.io.InputStream in = new java.io.FileInputStream(f)) {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) {
            bos.write(b, 0, n);
        }
        return bos.toByteArray();
    } catch (Exception e) {
        return null;
    }
}
}
