/*
 * Holds one source part's relationships keyed by Id, with internal targets resolved against that
 * part's folder. parse builds the map from rels XML text and normalize does the path resolution;
 * get, contains and all only read the map. A null input gives an empty map, and a parse failure
 * gives the entries read before it.
 */
package com.pelvonex.office.pptx.pkg;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 某一部件的 rels 映射（每个 source part 独立作用域，防 rId 跨部件串扰）。
 */
public final class RelMap {

    public static final class Ref {
        public final String target;    // 解析后的规范化部件路径；外部目标保持原样
        public final String type;
        Ref(String target, String type) { this.target = target; this.type = type; }
    }

    private final Map<String, Ref> byId = new HashMap<>();

    /**
     * 解析 rels XML，把 Target 基于 sourcePartPath 的目录拼成规范 OPC 路径。
     */
    public static RelMap parse(String relsXml, String sourcePartPath) {
        RelMap r = new RelMap();
        if (relsXml == null) return r;
        try {
            Document doc = Dom.parse(relsXml);
            // Without a slash, dir is empty and targets resolve from the package root.
            String dir = sourcePartPath.substring(0, sourcePartPath.lastIndexOf('/') + 1); // 含末斜杠
            for (Element rel : Dom.children(doc.getDocumentElement(), "Relationship")) {
                String id = Dom.attr(rel, "Id");
                String target = Dom.attr(rel, "Target");
                String type = Dom.attr(rel, "Type");
                // Relationships missing Id or Target are skipped. A repeated Id replaces the
                // earlier one, and type may be null.
                if (id == null || target == null) continue;
                // "../media/image1.png" from ppt/slides/slide1.xml becomes "ppt/media/image1.png";
                // an external target, such as a web address, is kept as written.
                put(r.byId, id, "External".equals(Dom.attr(rel, "TargetMode")) ? target : normalize(dir, target), type);
            }
        } catch (Exception ignored) {
            // 容错：rels 解析失败返回已解析到的部分
        }
        return r;
    }

    private static void put(Map<String, Ref> m, String id, String target, String type) {
        m.put(id, new Ref(target, type));
    }

    public Ref get(String rId) { return byId.get(rId); }
    public boolean contains(String rId) { return byId.containsKey(rId); }
    public Collection<Ref> all() { return byId.values(); }

    /** 相对路径拼接 + . / .. 规范化（POSIX 风格，包内路径无 Windows 分隔）。 */
    static String normalize(String base, String rel) {
        // A leading slash marks a package-absolute target, so /ppt/media/a.png becomes
        // ppt/media/a.png without being joined to base.
        if (rel.startsWith("/")) return rel.substring(1);
        String joined = base + rel;
        String[] parts = joined.split("/");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            if (p.equals("..")) {
                // A .. at the root is dropped, not kept: ppt/ plus ../../x.xml yields x.xml. Empty
                // segments from doubled slashes and . segments are removed as well.
                if (!out.isEmpty()) out.remove(out.size() - 1);
            } else if (!p.equals(".") && !p.isEmpty()) {
                out.add(p);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(out.get(i));
        }
        return sb.toString();
    }
}
