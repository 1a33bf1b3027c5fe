/*
 * Maps font families and styles onto java.awt.Font objects. Named faces are cached under a key
 * made from the lowercased family and the style. Faces loaded from a file keep the file's Font and
 * derive it at each requested size. The Builder loads a file, can pick a collection member and can
 * turn heavy weights into BOLD. awtFontForText falls back to a CJK family when the chosen font
 * lacks CJK glyphs.
 */
package android.graphics;

import java.awt.Font;
import java.io.File;
import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

public class Typeface {
	/**
	 * The bit values match java.awt.Font's BOLD (1) and ITALIC (2), so style passes straight to
	 * Font; BOLD_ITALIC is both bits.
	 */
	public static final int NORMAL = 0;
	public static final int BOLD = 1;
	public static final int ITALIC = 2;
	public static final int BOLD_ITALIC = 3;

	/**
	 * Logical Java2D family names that resolve on any platform.
	 */
	public static final Typeface DEFAULT = new Typeface("SansSerif", NORMAL, null);
	public static final Typeface SANS_SERIF = DEFAULT;
	public static final Typeface SERIF = new Typeface("Serif", NORMAL, null);
	public static final Typeface MONOSPACE = new Typeface("Monospaced", NORMAL, null);
	private static final String CJK_DEFAULT = "Microsoft YaHei";
	/**
	 * Every access synchronizes on the map itself.
	 */
	private static final Map<String, Typeface> CACHE = new HashMap<>();

	private final String family;
	private final int style;
	private final File file;
	private Font baseFont;

	private Typeface(String family, int style, File file) { this.family = family; this.style = style; this.file = file; }

	public static Typeface create(String family, int style) {
		if (family == null || family.isEmpty()) return DEFAULT;
		// Lowercasing makes "Serif" and "serif" share one cached face; the key for Serif bold is
		// "serif#1".
		String key = family.toLowerCase() + "#" + style;
		synchronized (CACHE) {
			Typeface tf = CACHE.get(key);
			if (tf != null) return tf;
			tf = new Typeface(family, style, null);
			CACHE.put(key, tf);
			return tf;
		}
	}

	public static Typeface create(Typeface family, int style) {
		// Only the family name carries over. A face loaded from a file passes its file name and
		// comes back as a named face without the file's font.
		return create(family == null ? null : family.family, style);
	}

	public static final class Builder {
		private final File file;
		private int ttcIndex = 0;
		private int weight = 400;
		public Builder(String path) { this.file = new File(path); }
		public Builder(File file) { this.file = file; }
		/**
		 * No file is kept for a descriptor, so build returns null.
		 */
		public Builder(FileDescriptor fd) { this.file = null; }
		public Builder setTtcIndex(int index) { this.ttcIndex = index; return this; }
		public Builder setFontVariationSettings(String settings) { return this; }
		public Builder setWeight(int weight) { this.weight = weight; return this; }
		public Builder setItalic(boolean italic) { return this; }
		public Typeface build() {
			if (file == null || !file.canRead()) return null;
			var tf = Typeface.createFromFile(file);
			if (tf == null) return null;
			// A collection face after the first is taken from the file's list of fonts.
			if (ttcIndex > 0) {
				// An index past the collection's fonts, or any read failure, makes build return
				// null.
				try { tf.baseFont = Font.createFonts(file)[ttcIndex]; } catch (Exception e) { return null; }
			}
			// Weights of 600 and above map to BOLD, keeping the file's font.
			if (weight >= 600) { Typeface bold = new Typeface(tf.family, BOLD, file); bold.baseFont = tf.baseFont; return bold; }
			return tf;
		}
	}

	public static Typeface createFromFile(String path) { return createFromFile(new File(path)); }

	public static Typeface createFromFile(File file) {
		try {
			// The family becomes the file name; any failure, errors included, gives null.
			var tf = new Typeface(file.getName(), NORMAL, file);
			tf.baseFont = Font.createFont(Font.TRUETYPE_FONT, file);
			return tf;
		} catch (Throwable ignored) {
			return null;
		}
	}

	public int getStyle() { return style; }
	public boolean isBold() { return (style & BOLD) != 0; }
	public boolean isItalic() { return (style & ITALIC) != 0; }
	public String getFamily() { return family; }

	public Font awtFont(float size) {
		// A loaded font gets style and size applied together. A named family is opened at size 1
		// because the Font constructor takes an int size, then derived to the float size.
		if (baseFont != null) return baseFont.deriveFont(style, size);
		String f = (family == null || family.isEmpty()) ? "SansSerif" : family;
		return new Font(f, style, 1).deriveFont(size);
	}

	public Font awtFontForText(float size, boolean cjk) {
		if (baseFont != null) return baseFont.deriveFont(style, size);
		String f = (family == null || family.isEmpty()) ? "SansSerif" : family;
		Font base = new Font(f, style, 1).deriveFont(size);
		// The sample ideograph tests CJK coverage; if it fails, the fallback family is used at the
		// same style and size.
		if (!cjk || base.canDisplay('\u4E2D')) return base;
		return new Font(CJK_DEFAULT, style, 1).deriveFont(size);
	}

	@Override public boolean equals(Object o) {
		if (!(o instanceof Typeface tf)) return false;
		return style == tf.style && (family == null ? tf.family == null : family.equalsIgnoreCase(tf.family));
	}

	/**
	 * Hashes the lowercased family so faces equal under the case-insensitive equals share a hash.
	 */
	@Override public int hashCode() { return (family == null ? 0 : family.toLowerCase().hashCode()) * 31 + style; }
}
