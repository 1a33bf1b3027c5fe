/*
 * Opens a .pptx as a ZIP and serves its parts. text returns XML and rels parts as UTF-8 strings
 * through a byte cache, stream and length reach any entry directly, and relsOf turns a part's rels
 * file into a RelMap that is cached per source part. The ZipFile stays open for the life of the
 * reader, so the caller must close the reader, and must also close every stream it obtains.
 */
package com.pelvonex.office.pptx.pkg;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * OPC 包读取器：既是包读取器，也是部件缓存与 rels 解析的单一入口。
 * 持有一个 ZipFile，缓存已读取的 XML/rels 部件字节。
 */
public final class PackageReader implements Closeable {

    private final ZipFile zip;
    /** 已读取的 XML/rels 部件（path -> 字节） */
    private final Map<String, byte[]> textCache = new HashMap<>();
    /** rels 缓存（sourcePartPath -> RelMap） */
    private final Map<String, RelMap> relCache = new HashMap<>();
    private String identity;

    public PackageReader(File pptx) throws IOException {
        this.zip = new ZipFile(pptx);
        // 基本校验：必须存在 presentation.xml（拒绝旧版 .ppt 等伪 OOXML）
        if (zip.getEntry("ppt/presentation.xml") == null) {
            zip.close();
            throw new IOException("不是 OOXML 演示文稿（缺少 ppt/presentation.xml）。旧版 .ppt 请先另存为 .pptx。");
        }
    }

    /** 身份：ZIP 文件名 */
    public String identity() {
        if (identity == null) identity = zip.getName();
        return identity;
    }

    public List<String> entries() {
        List<String> out = new ArrayList<>();
        for (ZipEntry e : Collections.list(zip.entries())) out.add(e.getName());
        return out;
    }

    public boolean has(String path) {
        return zip.getEntry(path) != null;
    }

    /** 取部件全文（XML/rels，UTF-8）；非 .xml/.rels 或不存在返回 null */
    public String text(String path) {
        byte[] b = cached(path);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private byte[] cached(String path) {
        if (path == null) return null;
        byte[] hit = textCache.get(path);
        if (hit != null) return hit;
        String low = path.toLowerCase();
        // Non-XML parts are never read into the cache, so media must go through stream. A failed
        // read returns null without caching, so a later call tries again.
        if (!low.endsWith(".xml") && !low.endsWith(".rels")) return null;
        try {
            ZipEntry e = zip.getEntry(path);
            if (e == null) return null;
            byte[] data = readAll(zip.getInputStream(e));
            textCache.put(path, data);
            return data;
        } catch (IOException ex) {
            return null;
        }
    }

    /** 取原始流（媒体/图表样式等非 XML 部件）。调用方关闭 */
    public InputStream stream(String path) throws IOException {
        ZipEntry e = zip.getEntry(path);
        return e == null ? null : zip.getInputStream(e);
    }

    /** 原始字节长度；无条目返回 -1 */
    public long length(String path) {
        ZipEntry e = zip.getEntry(path);
        return e == null ? -1 : e.getSize();
    }

    /** 取某部件的 rels（缓存）。返回 RelMap，无 rels 返回空 RelMap */
    public RelMap relsOf(String partPath) {
        RelMap r = relCache.get(partPath);
        if (r != null) return r;
        // An empty RelMap is cached too, so a part without rels is looked up in the ZIP only once.
        r = RelMap.parse(text(relsPath(partPath)), partPath);
        relCache.put(partPath, r);
        return r;
    }

    /** 部件路径 -> rels 路径（ppt/slides/slide1.xml -> ppt/slides/_rels/slide1.xml.rels） */
    public static String relsPath(String partPath) {
        // With no slash, slash is -1 and dir is empty. An empty partPath therefore gives
        // _rels/.rels, the package-level rels file.
        int slash = partPath.lastIndexOf('/');
        String dir = partPath.substring(0, slash + 1);
        String file = partPath.substring(slash + 1);
        return dir + "_rels/" + file + ".rels";
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        try {
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        } finally {
            is.close();
        }
        return bo.toByteArray();
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
