/*
 * Fills unset properties of a placeholder shape in place, first from the layout placeholder with
 * the same type and index, then from the master's. The layout goes first, so the master only
 * supplies what both the shape and the layout left unset. "Unset" is marked differently per field:
 * the "INHERIT" fill kind, null, a negative number, zero or an empty list. Text bodies, default
 * runs and paragraphs are taken by reference. A later merge into them therefore also changes the
 * source placeholder's objects.
 */
package com.pelvonex.office.pptx.style;

import com.pelvonex.office.pptx.model.LayoutPart;
import com.pelvonex.office.pptx.model.MasterPart;
import com.pelvonex.office.pptx.model.Paragraph;
import com.pelvonex.office.pptx.model.Run;
import com.pelvonex.office.pptx.model.Shape;
import com.pelvonex.office.pptx.model.TextBody;

public final class PlaceholderInherit {

    private PlaceholderInherit() {
    }

    /**
     * A null shape or a non-placeholder is returned untouched. Otherwise the same shape object is
     * returned after both merges.
     */
    public static Shape resolve(Shape shape, LayoutPart layout, MasterPart master) {
        if (shape == null || !shape.isPlaceholder()) {
            return shape;
        }
        Shape layoutPh = layout == null ? null : layout.findPlaceholder(shape.phType, shape.phIdx);
        Shape masterPh = master == null ? null : master.findPlaceholder(shape.phType, shape.phIdx);
        if (layoutPh != null) {
            inherit(shape, layoutPh);
        }
        if (masterPh != null) {
            inherit(shape, masterPh);
        }
        return shape;
    }

    private static void inherit(Shape s, Shape from) {
        // The whole fill group is copied together, so gradient, picture and pattern fields always
        // match the adopted fill kind.
        if ("INHERIT".equals(s.fillKind)) {
            s.fillKind = from.fillKind;
            s.fillColor = from.fillColor;
            s.gradientStops.clear();
            s.gradientStops.addAll(from.gradientStops);
            s.gradientAngleDeg = from.gradientAngleDeg;
            s.gradientRadial = from.gradientRadial;
            s.blipFillRId = from.blipFillRId;
            s.patternPrst = from.patternPrst;
            s.patternFg = from.patternFg;
            s.patternBg = from.patternBg;
        }
        if (s.lineColor == null) {
            s.lineColor = from.lineColor;
        }
        // A negative width means unset, and only a positive source width is taken.
        if (s.lineWidthEmu < 0 && from.lineWidthEmu > 0) {
            s.lineWidthEmu = from.lineWidthEmu;
        }
        if (s.styleFill == null) {
            s.styleFill = from.styleFill;
        }
        if (s.styleFont == null) {
            s.styleFont = from.styleFont;
        }
        // Each style reference index is copied together with its color, so an index never pairs
        // with another level's color.
        if (s.fontRefIdx < 0 && from.fontRefIdx >= 0) {
            s.fontRefIdx = from.fontRefIdx;
        }
        if (s.fillRefIdx < 0 && from.fillRefIdx >= 0) {
            s.fillRefIdx = from.fillRefIdx;
            s.fillRefClr = from.fillRefClr;
        }
        if (s.lnRefIdx < 0 && from.lnRefIdx >= 0) {
            s.lnRefIdx = from.lnRefIdx;
            s.lnRefClr = from.lnRefClr;
        }
        if (s.effectRefIdx < 0 && from.effectRefIdx >= 0) {
            s.effectRefIdx = from.effectRefIdx;
            s.effectRefClr = from.effectRefClr;
        }
        if (s.defRun == null) {
            s.defRun = from.defRun;
        }
        // Position and size are taken only when the shape has no extents at all and the source has
        // a positive width.
        if (s.extCx == 0 && s.extCy == 0 && from.extCx > 0) {
            s.offX = from.offX;
            s.offY = from.offY;
            s.extCx = from.extCx;
            s.extCy = from.extCy;
        }

        inheritText(s, from);
    }

    private static void inheritText(Shape s, Shape from) {
        if (s.txBody == null) {
            s.txBody = from.txBody;
            return;
        }
        if (from.txBody == null) {
            return;
        }
        TextBody to = s.txBody;
        TextBody src = from.txBody;
        // Without raw bodyPr, every body-level layout field comes from the source; with it, only a
        // missing anchor is filled.
        if (to.rawBodyPr == null) {
            to.anchor = src.anchor;
            to.wrap = src.wrap;
            to.lIns = src.lIns;
            to.rIns = src.rIns;
            to.tIns = src.tIns;
            to.bIns = src.bIns;
            to.rotation = src.rotation;
            to.txBox = src.txBox;
        } else if (to.anchor == null) {
            to.anchor = src.anchor;
        }
        // An empty paragraph list takes over the source's paragraph objects as they are.
        if (to.paragraphs.isEmpty()) {
            to.paragraphs.addAll(src.paragraphs);
            return;
        }
        // Paragraphs are paired by index up to the shorter list; any extra paragraphs on either
        // side are left as they are.
        int n = Math.min(to.paragraphs.size(), src.paragraphs.size());
        for (int i = 0; i < n; i++) {
            Paragraph tp = to.paragraphs.get(i);
            Paragraph sp = src.paragraphs.get(i);
            if (tp.alignment == null) {
                tp.alignment = sp.alignment;
            }
            // Zero counts as unset here, so an explicit zero margin or indent is replaced by the
            // source's value.
            if (tp.marL == 0) {
                tp.marL = sp.marL;
            }
            if (tp.indent == 0) {
                tp.indent = sp.indent;
            }
            if (tp.lineSpacingPct < 0) {
                tp.lineSpacingPct = sp.lineSpacingPct;
            }
            if (tp.lineSpacingPt < 0) {
                tp.lineSpacingPt = sp.lineSpacingPt;
            }
            if (tp.spaceBeforePt < 0) {
                tp.spaceBeforePt = sp.spaceBeforePt;
            }
            if (tp.spaceAfterPt < 0) {
                tp.spaceAfterPt = sp.spaceAfterPt;
            }
            if (tp.defRPr == null) {
                tp.defRPr = sp.defRPr;
            } else {
                mergeRun(tp.defRPr, sp.defRPr);
            }
        }
    }

    /**
     * Booleans can only go from false to true, so a source's bold or italic cannot be switched
     * off. A size or baseline of zero counts as unset.
     */
    private static void mergeRun(Run to, Run from) {
        if (from == null) {
            return;
        }
        if (to.sizeCentiPt == 0) {
            to.sizeCentiPt = from.sizeCentiPt;
        }
        if (!to.bold) {
            to.bold = from.bold;
        }
        if (!to.italic) {
            to.italic = from.italic;
        }
        if (to.underline == null) {
            to.underline = from.underline;
        }
        if (to.strike == null) {
            to.strike = from.strike;
        }
        if (to.color == null) {
            to.color = from.color;
        }
        if (to.latinFont == null) {
            to.latinFont = from.latinFont;
        }
        if (to.eaFont == null) {
            to.eaFont = from.eaFont;
        }
        if (to.csFont == null) {
            to.csFont = from.csFont;
        }
        if (to.baseline == 0) {
            to.baseline = from.baseline;
        }
        if (to.gradientStops.isEmpty()) {
            to.gradientStops.addAll(from.gradientStops);
        }
    }
}
