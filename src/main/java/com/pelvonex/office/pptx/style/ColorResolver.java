/*
 * Turns a color reference into a lowercase hex string. It first picks a base RGB: the reference's
 * literal hex, or for scheme colors a name mapped through the master's color map and looked up in
 * the theme. It then applies the reference's modifier list in order and formats the result as six
 * hex digits, with two alpha digits in front when alpha ends below 1. Channels stay as doubles in
 * 0..1, and lightness, saturation and hue steps pass through HSL, rounding to 8-bit values each
 * time. The public entry points differ only in how TINT is applied; tintTowardWhite works on hex
 * strings directly.
 */
package com.pelvonex.office.pptx.style;

import com.pelvonex.office.pptx.model.ColorRef;
import com.pelvonex.office.pptx.model.MasterPart;
import com.pelvonex.office.pptx.model.Theme;

import java.util.Locale;

public final class ColorResolver {

    private ColorResolver() {
    }

    /**
     * In this path TINT is a straight mix toward white by the op's value.
     */
    public static String resolve(ColorRef cref, Theme theme, MasterPart master) {
        return resolve(cref, theme, master, false);
    }

    /**
     * Same as resolve, except TINT goes through tintLinear, which works in gamma-expanded space.
     */
    public static String resolveTableFill(ColorRef cref, Theme theme, MasterPart master) {
        return resolve(cref, theme, master, true);
    }

    /**
     * Returns null when the reference is null or no base hex parses. Ops run in list order, so a
     * LUM_MOD followed by a LUM_OFF scales first and then adds.
     */
    private static String resolve(ColorRef cref, Theme theme, MasterPart master, boolean tblFill) {
        if (cref == null) {
            return null;
        }
        double[] rgb = baseRgb(cref, theme, master);
        if (rgb == null) {
            return null;
        }
        // Alpha starts opaque; ALPHA sets it outright, and ALPHA_OFF and ALPHA_MOD adjust whatever
        // value it has at that point in the list.
        double alpha = 1.0;
        for (ColorRef.OpVal ov : cref.ops) {
            switch (ov.op) {
                case LUM_MOD:
                case LUM_OFF:
                    rgb = applyLum(rgb, ov.op, ov.v);
                    break;
                case SAT_MOD:
                case SAT_OFF:
                    rgb = applySat(rgb, ov.op, ov.v);
                    break;
                case HUE_MOD:
                case HUE_OFF:
                    rgb = applyHue(rgb, ov.op, ov.v);
                    break;
                case RED_MOD:
                    // Per-channel ops clamp to 0..1 after each step, so an overshoot cannot carry
                    // into a later op.
                    rgb[0] = clamp(rgb[0] * ov.v);
                    break;
                case RED_OFF:
                    rgb[0] = clamp(rgb[0] + ov.v);
                    break;
                case GREEN_MOD:
                    rgb[1] = clamp(rgb[1] * ov.v);
                    break;
                case GREEN_OFF:
                    rgb[1] = clamp(rgb[1] + ov.v);
                    break;
                case BLUE_MOD:
                    rgb[2] = clamp(rgb[2] * ov.v);
                    break;
                case BLUE_OFF:
                    rgb[2] = clamp(rgb[2] + ov.v);
                    break;
                case TINT:
                    // With mix, v = 0 keeps the color and v = 1 gives white: a channel of 0.4 with
                    // v = 0.25 becomes 0.4 + 0.6 * 0.25 = 0.55. With tintLinear, v is the share
                    // kept instead: v = 1 leaves the color and v = 0 gives white.
                    rgb = tblFill ? tintLinear(rgb, ov.v) : mix(rgb, 1.0, ov.v);
                    break;
                case SHADE:
                    // Mixes toward black: a channel of 0.8 with v = 0.25 becomes 0.8 - 0.8 * 0.25
                    // = 0.6.
                    rgb = mix(rgb, 0.0, ov.v);
                    break;
                case COMP:
                case INV:
                    // COMP and INV take the same path, flipping each channel around 1.
                    rgb = new double[]{1.0 - rgb[0], 1.0 - rgb[1], 1.0 - rgb[2]};
                    break;
                case GRAY: {
                    // Rec. 709 luma weights, applied to the stored channel values without
                    // linearizing them first.
                    double g = 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
                    rgb = new double[]{g, g, g};
                    break;
                }
                case ALPHA:
                    alpha = ov.v;
                    break;
                case ALPHA_OFF:
                    alpha = clamp(alpha + ov.v);
                    break;
                case ALPHA_MOD:
                    alpha = clamp(alpha * ov.v);
                    break;
                default:
                    break;
            }
        }
        String hex = toHex(rgb);
        if (alpha < 1.0) {
            // Alpha 0.5 gives round(127.5) = 128, so pure red comes out as "80ff0000".
            int a = (int) Math.max(0, Math.min(255, Math.round(alpha * 255)));
            return String.format(Locale.ROOT, "%02x%s", a, hex);
        }
        return hex;
    }

    /**
     * SCHEME uses a name the master's clrMap replaces with its mapped value, then the theme's
     * color of that name. It falls back to rawRgb when there is no theme or the name has no color.
     * SRGB prefers srgb over rawRgb; every other kind parses rawRgb.
     */
    private static double[] baseRgb(ColorRef c, Theme theme, MasterPart master) {
        switch (c.kind) {
            case SRGB:
                return parseHex(c.srgb != null ? c.srgb : c.rawRgb);
            case SYS:
                return parseHex(c.rawRgb);
            case PRST:
                return parseHex(c.rawRgb);
            case SCHEME: {
                String name = c.schemeName;
                if (master != null && master.clrMap.containsKey(name)) {
                    name = master.clrMap.get(name);
                }
                String hex = theme == null ? null : theme.color(name);
                return parseHex(hex != null ? hex : c.rawRgb);
            }
            default:
                return parseHex(c.rawRgb);
        }
    }


    /**
     * LUM_MOD scales lightness (0.5 * 0.75 = 0.375) and LUM_OFF adds to it; either way the result
     * is clamped before converting back.
     */
    private static double[] applyLum(double[] rgb, ColorRef.Op op, double v) {
        double[] hsl = rgbToHsl(rgb);
        if (op == ColorRef.Op.LUM_MOD) {
            hsl[2] = hsl[2] * v;
        } else {
            hsl[2] = clamp(hsl[2] + v);
        }
        hsl[2] = clamp(hsl[2]);
        return hslToRgb(hsl);
    }

    private static double[] applySat(double[] rgb, ColorRef.Op op, double v) {
        double[] hsl = rgbToHsl(rgb);
        if (op == ColorRef.Op.SAT_MOD) {
            hsl[1] = hsl[1] * v;
        } else {
            hsl[1] = clamp(hsl[1] + v);
        }
        hsl[1] = clamp(hsl[1]);
        return hslToRgb(hsl);
    }

    /**
     * Hue is held as a fraction of a turn, so HUE_OFF degrees are divided by 360: hue 0.9 plus 72
     * degrees is 1.1, and % 1.0 gives 0.1. Java's % keeps the sign, so a negative result is lifted
     * by adding 1.
     */
    private static double[] applyHue(double[] rgb, ColorRef.Op op, double v) {
        double[] hsl = rgbToHsl(rgb);
        if (op == ColorRef.Op.HUE_MOD) {
            hsl[0] = (hsl[0] * v) % 1.0;
        } else {
            hsl[0] = (hsl[0] + v / 360.0) % 1.0;
        }
        if (hsl[0] < 0) {
            hsl[0] += 1.0;
        }
        return hslToRgb(hsl);
    }

    /**
     * Linear interpolation per channel: v = 0 keeps rgb, and v = 1 lands on target.
     */
    private static double[] mix(double[] rgb, double target, double v) {
        return new double[]{
            clamp(rgb[0] + (target - rgb[0]) * v),
            clamp(rgb[1] + (target - rgb[1]) * v),
            clamp(rgb[2] + (target - rgb[2]) * v)
        };
    }

    // Tints toward white in linear light (gamma 2.2).
    private static double[] tintLinear(double[] rgb, double v) {
        // t is the white share, so a larger v leaves more of the original color.
        final double t = 1.0 - clamp(v);
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double lin = Math.pow(clamp(rgb[i]), 2.2);
            out[i] = Math.pow(clamp(lin + (1.0 - lin) * t), 1.0 / 2.2);
        }
        return out;
    }

    /**
     * Unlike tintLinear, tint here is the white share itself. A channel of 0.5 with tint 0.5 ends
     * near 0.80, lighter than the 0.75 a plain mix gives. An 8-character input keeps its first two
     * characters as an alpha prefix, and an input that doesn't parse is returned unchanged.
     */
    public static String tintTowardWhite(String argb, double tint) {
        if (argb == null) {
            return null;
        }
        String a = argb.length() == 8 ? argb.substring(0, 2) : null;
        double[] rgb = parseHex(argb);
        if (rgb == null) {
            return argb;
        }
        double t = clamp(tint);
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double lin = Math.pow(clamp(rgb[i]), 2.2);
            out[i] = Math.pow(clamp(lin + (1.0 - lin) * t), 1.0 / 2.2);
        }
        return (a == null ? "" : a) + toHex(out);
    }


    /**
     * Trims the string, drops the first two characters of an 8-character value as alpha, and
     * returns null for any other length than 6 or for non-hex digits.
     */
    private static double[] parseHex(String hex) {
        if (hex == null) {
            return null;
        }
        String h = hex.trim();
        if (h.length() == 8) {
            h = h.substring(2);
        }
        if (h.length() != 6) {
            return null;
        }
        try {
            return new double[]{
                Integer.parseInt(h.substring(0, 2), 16) / 255.0,
                Integer.parseInt(h.substring(2, 4), 16) / 255.0,
                Integer.parseInt(h.substring(4, 6), 16) / 255.0};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clamps each channel, then writes two lowercase hex digits per channel.
     */
    private static String toHex(double[] rgb) {
        long r = Math.round(clamp(rgb[0]) * 255);
        long g = Math.round(clamp(rgb[1]) * 255);
        long b = Math.round(clamp(rgb[2]) * 255);
        return String.format(Locale.ROOT, "%02x%02x%02x", r, g, b);
    }

    private static double clamp(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }


    /**
     * Returns hue and saturation in 0..1 and lightness as the midpoint of max and min. For a gray,
     * max equals min, so hue and saturation stay 0.
     */
    private static double[] rgbToHsl(double[] c) {
        double max = Math.max(c[0], Math.max(c[1], c[2]));
        double min = Math.min(c[0], Math.min(c[1], c[2]));
        double h = 0, s = 0, l = (max + min) / 2.0;
        if (max != min) {
            double d = max - min;
            s = l > 0.5 ? d / (2.0 - max - min) : d / (max + min);
            if (max == c[0]) {
                // Adding 6 when green is below blue keeps the hue in range after dividing by 6.
                h = (c[1] - c[2]) / d + (c[1] < c[2] ? 6 : 0);
            } else if (max == c[1]) {
                h = (c[2] - c[0]) / d + 2;
            } else {
                h = (c[0] - c[1]) / d + 4;
            }
            h /= 6.0;
        }
        return new double[]{h, s, l};
    }

    /**
     * Standard HSL-to-RGB conversion; each channel is clamped and rounded to an int from 0 to 255.
     */
    private static int[] hslToRgbInt(double[] hsl) {
        double h = hsl[0], s = hsl[1], l = hsl[2];
        double r, g, b;
        if (s == 0) {
            r = g = b = l;
        } else {
            double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
            double p = 2 * l - q;
            r = hue2rgb(p, q, h + 1.0 / 3.0);
            g = hue2rgb(p, q, h);
            b = hue2rgb(p, q, h - 1.0 / 3.0);
        }
        return new int[]{(int) Math.round(clamp(r) * 255), (int) Math.round(clamp(g) * 255), (int) Math.round(clamp(b) * 255)};
    }

    /**
     * Dividing the rounded ints by 255 puts every HSL-based op's result on the 8-bit grid.
     */
    private static double[] hslToRgb(double[] hsl) {
        int[] rgb = hslToRgbInt(hsl);
        return new double[]{rgb[0] / 255.0, rgb[1] / 255.0, rgb[2] / 255.0};
    }

    /**
     * Wraps t into 0..1, then returns the ramp, plateau or floor value for that segment of the hue
     * circle.
     */
    private static double hue2rgb(double p, double q, double t) {
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        if (t < 1.0 / 6.0) {
            return p + (q - p) * 6 * t;
        }
        if (t < 1.0 / 2.0) {
            return q;
        }
        if (t < 2.0 / 3.0) {
            return p + (q - p) * (2.0 / 3.0 - t) * 6;
        }
        return p;
    }
}
