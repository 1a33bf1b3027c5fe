/*
 * Reads a picture element on top of the fields that Sp's constructor parses. Video relationships
 * come from nvPicPr/nvPr. The image and SVG relationship IDs come from blipFill/blip, along with
 * the blip's alpha, duotone, luminance and bi-level settings and the srcRect crop. Absent elements
 * leave the defaults: full opacity, no crop, no duotone and no threshold.
 */
package com.pelvonex.office.pptx.model;

import com.pelvonex.office.pptx.xml.Dom;

import java.util.List;

import org.w3c.dom.Element;

/**
 * 图片 {@code <p:pic>}：位图 / SVG / 视频海报。几何（prstGeom/custGeom/adjMap）同 {@link Sp}。
 * <p>
 * 裁剪、亮度/对比度与二值化阈值都保留原始的 1/100000 单位。
 */
public final class Pic extends Sp {

    private static final String R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /** a:blip@r:embed。 */
    public String blipRId;
    /** a:blip 扩展里 svgBlip@r:embed。 */
    public String svgRId;
    /** a:videoFile@r:link，否则 p14:media@r:embed。 */
    public String videoRId;
    public boolean hasVideo;
    /** a:alphaModFix@amt / 100000；1 = 不透明。 */
    public double alpha = 1.0;
    /** a:srcRect l/t/r/b。 */
    public int cropL, cropT, cropR, cropB;
    public ColorRef duotoneDark, duotoneLight;
    /** a:lum bright/contrast。 */
    public int lumBright, lumContrast;
    /** a:biLevel@thresh；-1 = 无。 */
    public int biLevelThresh = -1;

    public Pic(Element el) {
        super(el);
        // kind is set after super(el), so it reads PIC whatever Sp assigned.
        this.kind = Kind.PIC;
        Element nvPr = Dom.child(Dom.child(el, "nvPicPr"), "nvPr");
        Element video = Dom.child(nvPr, "videoFile");
        // The descendant search finds media at any depth under nvPr, not only as a direct child.
        Element media = Dom.descendant(nvPr, "media");
        videoRId = Dom.attrNS(video, R_NS, "link");
        // A linked video file takes precedence over embedded media.
        if (videoRId == null) videoRId = Dom.attrNS(media, R_NS, "embed");
        // hasVideo is true even when neither element carries a relationship ID.
        hasVideo = video != null || media != null;

        Element blipFill = Dom.child(el, "blipFill");
        Element blip = Dom.child(blipFill, "blip");
        blipRId = Dom.attrNS(blip, R_NS, "embed");
        svgRId = Dom.attrNS(Dom.descendant(blip, "svgBlip"), R_NS, "embed");
        Element amf = Dom.child(blip, "alphaModFix");
        // amt 50000 gives alpha 0.5; an alphaModFix without amt leaves 1.0.
        if (amf != null) alpha = Dom.longAttr(amf, "amt", 100000) / 100000.0;
        Element duo = Dom.child(blip, "duotone");
        List<Element> duoColors = Dom.childrenAll(duo);
        // Duotone needs two colour children: the first is taken as dark, the second as light, and
        // any extras are ignored. With fewer than two, both stay null.
        if (duoColors.size() >= 2) {
            duotoneDark = ColorRef.fromColorElement(duoColors.get(0));
            duotoneLight = ColorRef.fromColorElement(duoColors.get(1));
        }
        Element lum = Dom.child(blip, "lum");
        lumBright = Dom.intAttr(lum, "bright", 0);
        lumContrast = Dom.intAttr(lum, "contrast", 0);
        Element bi = Dom.child(blip, "biLevel");
        // A biLevel without thresh gets 50000, i.e. 50%.
        if (bi != null) biLevelThresh = Dom.intAttr(bi, "thresh", 50000);
        Element src = Dom.child(blipFill, "srcRect");
        // A missing srcRect leaves every crop at 0; l = 10000 means 10% off the left edge.
        cropL = Dom.intAttr(src, "l", 0);
        cropT = Dom.intAttr(src, "t", 0);
        cropR = Dom.intAttr(src, "r", 0);
        cropB = Dom.intAttr(src, "b", 0);
    }
}
