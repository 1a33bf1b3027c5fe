package com.pelvonex.office.pptx.model;

import java.util.ArrayList;
import java.util.List;

/** 主题 fillStyleLst 一条。 */
public final class ThemeFill {
    /** SOLID / GRAD / BLIP / PATTERN / NONE */
    public String kind = "NONE";
    /**
     * solid is set only for SOLID, and stops are filled only for GRAD.
     */
    public ColorRef solid;
    public final List<GradientStop> stops = new ArrayList<>();
    /**
     * Kept when gradFill has no lin; ang 5400000 also parses to 90.
     */
    public double angleDeg = 90; // 默认上→下
}
