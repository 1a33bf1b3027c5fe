/*
 * Reads an a:lstStyle element into per-level paragraph and run defaults, keyed by the number N
 * taken from each lvlNpPr child name. parse is the only way the level map is filled, so a
 * TextStyle is read-only once built. level returns null for an unconfigured level so a caller
 * merging styles can skip it, and spacing fields that were not given stay at -1.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * 列表/占位符的文本本地默认样式（{@code a:lstStyle}）。
 * 按缩进层 lvlNpPr 提供 defRPr 与 pPr 默认（对齐/边距/缩进/行距/段前后距）。
 */
public final class TextStyle {

    /**
     * One indent level's defaults. The spacing fields use -1 to mean not specified, so a merge can
     * tell an absent value from zero; marL and indent get the 0 fallback passed to longAttr
     * instead.
     */
    public static final class Level {
        /** 该层的默认字符（字号/字体/是否加粗/颜色） */
        public Run defRun;
        /** 对齐 "l"/"ctr"/"r"/"just" 或 null */
        public String alignment;
        /** marL（EMU） */
        public long marL;
        /** indent（EMU，通常为负=悬挂缩进） */
        public long indent;
        /** 行距：-1 未指定；lnSpcPct=倍数（1.0=100%）；lnSpcPt=固定 pt */
        public double lnSpcPct = -1;
        public double lnSpcPt = -1;
        /** 段前/段后固定距离 pt（-1 未指定） */
        public double spcBefPt = -1;
        public double spcAftPt = -1;
    }

    private final Map<Integer, Level> levels = new HashMap<>();

    /**
     * Matches the whole local name, so lvl1pPr gives group 1, while defPPr or extLst fail and are
     * skipped.
     */
    private static final Pattern LVL = Pattern.compile("lvl(\\d+)pPr");

    /** 解析 a:lstStyle 元素；null -> 空样式（levels 为空） */
    public static TextStyle parse(Element lstStyle) {
        TextStyle ts = new TextStyle();
        if (lstStyle == null) return ts;
        for (Element lvl : Dom.childrenAll(lstStyle)) {
            String ln = lvl.getLocalName() == null ? "" : lvl.getLocalName();
            Matcher m = LVL.matcher(ln);
            if (!m.matches()) continue;
            // A repeated level number replaces the earlier Level in the map, so the last lvlNpPr
            // with that N wins.
            int idx = Integer.parseInt(m.group(1)); // lvlN 中的 N
            Level lv = new Level();
            lv.alignment = Dom.attr(lvl, "algn");
            lv.marL = Dom.longAttr(lvl, "marL", 0);
            lv.indent = Dom.longAttr(lvl, "indent", 0);

            Element lnSpc = Dom.child(lvl, "lnSpc");
            if (lnSpc != null) {
                Element pct = Dom.child(lnSpc, "spcPct");
                Element pt = Dom.child(lnSpc, "spcPts");
                // Percent and points are both read when both are present. Example: spcPct val
                // 150000 gives 150000 / 100000.0 = 1.5, and spcPts val 1800 gives 18.0 pt.
                if (pct != null) lv.lnSpcPct = Dom.doubleAttr(pct, "val", 100000) / 100000.0;
                if (pt != null) lv.lnSpcPt = Dom.doubleAttr(pt, "val", 100) / 100.0;
            }
            Element spcBef = Dom.child(lvl, "spcBef");
            if (spcBef != null) {
                Element sp = Dom.child(spcBef, "spcPts");
                if (sp != null) lv.spcBefPt = Dom.doubleAttr(sp, "val", 0) / 100.0;
            }
            Element spcAft = Dom.child(lvl, "spcAft");
            if (spcAft != null) {
                Element sp = Dom.child(spcAft, "spcPts");
                if (sp != null) lv.spcAftPt = Dom.doubleAttr(sp, "val", 0) / 100.0;
            }

            // defRun stays null when there is no defRPr child, so a caller must treat a null run
            // as no character defaults.
            Element defRPr = Dom.child(lvl, "defRPr");
            if (defRPr != null) {
                lv.defRun = new Run();
                Run.applyRPr(lv.defRun, defRPr);
            }
            ts.levels.put(idx, lv);
        }
        return ts;
    }

    /** 取 lvl{idx}pPr 对应的级；未配置返回 null（合并时跳过即可） */
    public Level level(int idx) {
        return levels.get(idx);
    }

    public int levelCount() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }
}
