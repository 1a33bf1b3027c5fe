/*
 * Clip region held as an Area; the rectangle constructor turns edge coordinates into a width and
 * height, and Op names the combine modes.
 */
package android.graphics;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Clip region backed by a java.awt.geom.Area.
 */
public class Region {
	public enum Op { DIFFERENCE, INTERSECT, UNION, XOR, REVERSE_DIFFERENCE, REPLACE }
	public final Area area = new Area();

	public Region() { }
	public Region(int l, int t, int r, int b) {
		area.add(new Area(new Rectangle2D.Float(l, t, r - l, b - t)));
	}
	public boolean isEmpty() { return area.isEmpty(); }
	public void setEmpty() { area.reset(); }
}
