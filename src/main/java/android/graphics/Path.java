/*
 * Provides path building on top of a Java2D Path2D.Double, which every method edits in place.
 * Absolute and relative drawing calls and shape adders (rectangles, ovals, arcs, other paths)
 * append to that one geometry, each shape as its own unconnected subpath. Fill types collapse onto
 * Path2D's two winding rules. Boolean operations go through java.awt.geom.Area and replace the
 * current contents with the result.
 */
package android.graphics;

import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class Path {
	public enum Direction { CW, CCW }
	public enum FillType { WINDING, EVEN_ODD, INVERSE_WINDING, INVERSE_EVEN_ODD }
	public enum Op { DIFFERENCE, INTERSECT, UNION, XOR, REVERSE_DIFFERENCE }

	/**
	 * Shared geometry that every builder, transform and query works on; callers may also read it
	 * directly.
	 */
	public final Path2D.Double p = new Path2D.Double();

	public Path() { p.setWindingRule(Path2D.WIND_NON_ZERO); }
	/**
	 * Copies the winding rule before appending; connect=false keeps the copy's first segment a
	 * moveTo.
	 */
	public Path(Path other) { p.setWindingRule(other.p.getWindingRule()); p.append(other.p, false); }

	public void reset() { p.reset(); }
	public void rewind() { p.reset(); }
	public void set(Path other) { p.reset(); p.setWindingRule(other.p.getWindingRule()); p.append(other.p, false); }
	/**
	 * A Path2D has no current point until its first moveTo, so a new or reset path reports empty
	 * while a closed one does not.
	 */
	public boolean isEmpty() { return p.getCurrentPoint() == null; }
	public void moveTo(float x, float y) { p.moveTo(x,y); }
	public void lineTo(float x, float y) { p.lineTo(x,y); }
	public void quadTo(float x1, float y1, float x2, float y2) { p.quadTo(x1,y1,x2,y2); }
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) { p.curveTo(x1,y1,x2,y2,x3,y3); }
	public void rLineTo(float dx, float dy) {
		Point2D current = p.getCurrentPoint();
		// With no current point, the line starts at the origin.
		if (current == null) { p.moveTo(0,0); p.lineTo(dx,dy); } else p.lineTo(current.getX()+dx, current.getY()+dy);
	}
	public void rMoveTo(float dx, float dy) {
		Point2D current = p.getCurrentPoint();
		// Without a current point the origin is the base, so (dx, dy) becomes an absolute
		// position.
		if (current == null) p.moveTo(dx,dy); else p.moveTo(current.getX()+dx, current.getY()+dy);
	}
	public void close() { p.closePath(); }
	public void addRect(float left, float top, float right, float bottom, Direction dir) {
		// Corners are normalized so swapped edges still give a positive size: left 10, right 4
		// gives x 4, width 6.
		p.append(new Rectangle2D.Float(Math.min(left,right), Math.min(top,bottom), Math.abs(right-left), Math.abs(bottom-top)), false);
	}
	public void addRect(RectF r, Direction dir) { addRect(r.left,r.top,r.right,r.bottom,dir); }
	public void addRoundRect(RectF r, float rx, float ry, Direction dir) {
		// Java2D takes corner arc diameters, so radii are doubled; negative radii count as zero.
		p.append(new RoundRectangle2D.Float(r.left,r.top,r.width(),r.height(),Math.max(0,rx)*2,Math.max(0,ry)*2), false);
	}
	public void addRoundRect(float left, float top, float right, float bottom, float rx, float ry, Direction dir) {
		// Radii are doubled here too, but the values pass through without clamping or corner
		// normalization.
		p.append(new RoundRectangle2D.Float(left,top,right-left,bottom-top,rx*2,ry*2), false);
	}
	public void addOval(RectF r, Direction dir) { addOval(r.left,r.top,r.right,r.bottom,dir); }
	public void addOval(float left, float top, float right, float bottom, Direction dir) {
		p.append(new Ellipse2D.Float(Math.min(left,right), Math.min(top,bottom), Math.abs(right-left), Math.abs(bottom-top)), false);
	}
	public void addCircle(float cx, float cy, float radius, Direction dir) {
		// Builds the bounding box from the centre: radius 5 at (10, 10) gives a box at 5,5 of size
		// 10 by 10.
		p.append(new Ellipse2D.Float(cx-radius, cy-radius, radius*2, radius*2), false);
	}
	public void addArc(RectF oval, float startAngle, float sweepAngle) {
		// OPEN adds no chord or pie edges; angles are in degrees, as Arc2D takes them.
		p.append(new Arc2D.Float(oval.left, oval.top, oval.width(), oval.height(), startAngle, sweepAngle, Arc2D.OPEN), false);
	}
	public void addPath(Path other) { p.append(other.p, false); }
	public void addPath(Path other, float dx, float dy) {
		// Translates a copy so the source path is left unchanged.
		Path copy = new Path(other);
		copy.transform(Matrix.translate(dx,dy));
		p.append(copy.p, false);
	}
	public void transform(Matrix m) { m.apply(p); }
	public void offset(float dx, float dy) { transform(Matrix.translate(dx,dy)); }
	public void setFillType(FillType fillType) {
		// Path2D has only two rules, so each inverse type maps to its non-inverse rule.
		p.setWindingRule(fillType == FillType.EVEN_ODD || fillType == FillType.INVERSE_EVEN_ODD
				? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
	}
	/**
	 * Inverse types do not round-trip: setting INVERSE_EVEN_ODD reads back as EVEN_ODD.
	 */
	public FillType getFillType() { return p.getWindingRule() == Path2D.WIND_EVEN_ODD ? FillType.EVEN_ODD : FillType.WINDING; }
	public void computeBounds(RectF bounds, boolean exact) {
		var b = p.getBounds2D();
		// An empty path yields an all-zero rect; a straight line keeps its zero-width extent. The
		// exact flag is not read.
		if (isEmpty()) bounds.set(0,0,0,0); else bounds.set((float)b.getMinX(), (float)b.getMinY(), (float)b.getMaxX(), (float)b.getMaxY());
	}
	public boolean op(Path one, Path two, Op op) {
		// Both operands are converted to Areas, which treat every subpath as closed, before this
		// path changes, so this path may itself be one or two.
		Area a = new Area(one.p);
		Area b = new Area(two.p);
		switch (op) {
			case INTERSECT -> a.intersect(b);
			case UNION -> a.add(b);
			case XOR -> a.exclusiveOr(b);
			// The result is two minus one.
			case REVERSE_DIFFERENCE -> { b.subtract(a); a = b; }
			case DIFFERENCE -> a.subtract(b);
			default -> a.subtract(b);
		}
		// Clearing happens only after the result exists. Otherwise an operand that is this path
		// would be emptied too early.
		p.reset();
		p.append(a, false);
		return true;
	}
}
