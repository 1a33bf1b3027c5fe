/*
 * Turns a shape's theme style references into fresh ThemeFill and ThemeLine objects, replacing
 * "phClr" colors with the shape's reference color. A negative index gives null, and 0 gives an
 * explicit no-fill or zero-width line. Higher indexes count from 1 and are clamped into the
 * theme's list. stopColors hands gradient stop colors to ColorResolver.
 */
package com.pelvonex.office.pptx.style;

import com.pelvonex.office.pptx.model.ColorRef;
import com.pelvonex.office.pptx.model.GradientStop;
import com.pelvonex.office.pptx.model.MasterPart;
import com.pelvonex.office.pptx.model.Shape;
import com.pelvonex.office.pptx.model.Theme;
import com.pelvonex.office.pptx.model.ThemeFill;
import com.pelvonex.office.pptx.model.ThemeLine;

import java.util.ArrayList;
import java.util.List;

public final class StyleRefResolver {

    private StyleRefResolver() {
    }

    public static ThemeFill resolveFill(Shape s, Theme theme) {
        if (s == null || theme == null || s.fillRefIdx < 0) {
            return null;
        }
        if (s.fillRefIdx == 0) {
            ThemeFill none = new ThemeFill();
            none.kind = "NONE";
            return none;
        }
        if (theme.fillStyles.isEmpty()) {
            return null;
        }
        // The index counts from 1 and is clamped into the list: fillRefIdx 5 with three styles
        // picks the last one, index 2.
        int idx = Math.max(0, Math.min(s.fillRefIdx - 1, theme.fillStyles.size() - 1));
        ThemeFill src = theme.fillStyles.get(idx);
        ThemeFill out = new ThemeFill();
        out.kind = src.kind;
        out.angleDeg = src.angleDeg;
        if (src.solid != null) {
            out.solid = substitute(src.solid, s.fillRefClr);
        }
        // New stop objects are built, so the theme's own stops are not shared with the result.
        for (GradientStop gs : src.stops) {
            out.stops.add(new GradientStop(gs.position, substitute(gs.color, s.fillRefClr)));
        }
        return out;
    }

    public static ThemeLine resolveLine(Shape s, Theme theme) {
        if (s == null || theme == null || s.lnRefIdx < 0) {
            return null;
        }
        if (s.lnRefIdx == 0) {
            ThemeLine none = new ThemeLine();
            none.widthEmu = 0;
            return none;
        }
        if (theme.lnStyles.isEmpty()) {
            return null;
        }
        int idx = Math.max(0, Math.min(s.lnRefIdx - 1, theme.lnStyles.size() - 1));
        ThemeLine src = theme.lnStyles.get(idx);
        ThemeLine out = new ThemeLine();
        out.widthEmu = src.widthEmu;
        out.color = src.color == null ? null : substitute(src.color, s.lnRefClr);
        return out;
    }

    /**
     * Only a color named "phClr" is replaced; any other color is returned as the same object.
     */
    private static ColorRef substitute(ColorRef c, ColorRef with) {
        if (c == null) {
            return null;
        }
        if ("phClr".equals(c.schemeName)) {
            return c.substitutePlaceholder(with);
        }
        return c;
    }

    /**
     * Gives one entry per stop in order, with null where a stop's color cannot be resolved.
     */
    public static List<String> stopColors(List<GradientStop> stops, Theme theme, MasterPart master) {
        List<String> out = new ArrayList<String>();
        for (GradientStop gs : stops) {
            out.add(ColorResolver.resolve(gs.color, theme, master));
        }
        return out;
    }
}
