/*
 * Packs and unpacks 32-bit ARGB ints with alpha in the top byte, parses colour strings, and
 * converts to and from HSV through java.awt.Color.
 */
package android.graphics;

/** Packed ARGB color helpers. */
public class Color {
    public static final int BLACK = 0xFF000000, DKGRAY = 0xFF444444, GRAY = 0xFF888888,
            LTGRAY = 0xFFCCCCCC, WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, GREEN = 0xFF00FF00,
            BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00, CYAN = 0xFF00FFFF, MAGENTA = 0xFFFF00FF,
            TRANSPARENT = 0;

    /**
     * The unsigned shift keeps alpha in 0..255 even when the top bit is set.
     */
    public static int alpha(int c) { return (c >>> 24) & 0xFF; }
    public static int red(int c) { return (c >> 16) & 0xFF; }
    public static int green(int c) { return (c >> 8) & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }
    /**
     * Each component is masked to its low byte, so 256 becomes 0; rgb always sets alpha to 255.
     */
    public static int rgb(int r, int g, int b) { return 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF); }
    public static int argb(int a, int r, int g, int b) { return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF); }

    public static int parseColor(String s) {
        // Null gives black.
        if (s == null) return BLACK;
        s = s.trim();
        if (s.startsWith("#")) {
            String h = s.substring(1);
            // Each digit of a three-digit form is multiplied by 17: "#F80" gives FF, 88, 00.
            if (h.length() == 3) return argb(255, Integer.parseInt(h.substring(0,1),16)*17, Integer.parseInt(h.substring(1,2),16)*17, Integer.parseInt(h.substring(2,3),16)*17);
            // Six digits gain an opaque alpha; eight are read as AARRGGBB through a long, so
            // values above 0x7FFFFFFF parse. Bad hex digits throw NumberFormatException, and any
            // other length after "#" falls through to the names and throws.
            if (h.length() == 6) return (int)(0xFF000000L | Long.parseLong(h, 16));
            if (h.length() == 8) return (int) Long.parseLong(h, 16);
        }
        // Only these six names are known, matched without regard to case; anything else throws
        // IllegalArgumentException.
        if ("black".equalsIgnoreCase(s)) return BLACK;
        if ("white".equalsIgnoreCase(s)) return WHITE;
        if ("red".equalsIgnoreCase(s)) return RED;
        if ("green".equalsIgnoreCase(s)) return GREEN;
        if ("blue".equalsIgnoreCase(s)) return BLUE;
        if ("transparent".equalsIgnoreCase(s)) return TRANSPARENT;
        throw new IllegalArgumentException("Unknown color " + s);
    }

    public static void colorToHSV(int color, float[] hsv) {
        java.awt.Color c = new java.awt.Color(color, true);
        // Alpha is dropped; hsv needs at least three slots. Hue comes back in degrees, 0..360.
        java.awt.Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsv);
        // RGBtoHSB returns hue in 0..1, which is scaled to degrees here.
        hsv[0] *= 360f;
    }

    public static int HSVToColor(float[] hsv) {
        // Hue is in degrees; the result is always fully opaque.
        return 0xFF000000 | (java.awt.Color.HSBtoRGB(hsv[0] / 360f, hsv[1], hsv[2]) & 0xFFFFFF);
    }
}
