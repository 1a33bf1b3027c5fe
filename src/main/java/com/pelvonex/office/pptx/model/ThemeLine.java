package com.pelvonex.office.pptx.model;

/** 主题 lnStyleLst 一条。接地：主题 a:ln。 */
public final class ThemeLine {
    /**
     * 12700 EMU is 1 pt, used when w is absent.
     */
    public long widthEmu = 12700;
    public ColorRef color;
}
