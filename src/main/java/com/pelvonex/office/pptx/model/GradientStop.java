/*
 * Holds one gradient stop's position and color; both fields are fixed at construction.
 */
package com.pelvonex.office.pptx.model;

/** 一条渐变光圈：位置 {@code position} + 颜色。 */
public final class GradientStop {
    public final double position;
    public final ColorRef color;

    public GradientStop(double position, ColorRef color) {
        this.position = position;
        this.color = color;
    }
}
