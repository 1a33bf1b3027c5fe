package android.graphics;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Transformation matrix backed by an {@code AffineTransform} (6 affine parameters).
 *
 * <p>Post-ops concatenate onto the current transform ({@code this × T});
 * pre-ops place the new transform in front ({@code T × this}).</p>
 */
public class Matrix {
    /**
     * post* calls mutate this object in place, while set, pre*, setConcat and invert install a new
     * one. A reference held to t therefore sees only post* changes.
     */
    public AffineTransform t = new AffineTransform();

    public Matrix() {}

    public Matrix(Matrix other) {
        // Copied, so the two matrices never share a transform.
        this.t = new AffineTransform(other.t);
    }

    public static Matrix translate(float dx, float dy) {
        final Matrix matrix = new Matrix();
        matrix.t.translate(dx, dy);
        return matrix;
    }

    public void reset() {
        t.setToIdentity();
    }

    public void set(Matrix src) {
        t = new AffineTransform(src.t);
    }

    public void setTranslate(float dx, float dy) {
        t.setToTranslation(dx, dy);
    }

    public void setScale(float sx, float sy) {
        t.setToScale(sx, sy);
    }

    public void setRotate(float degrees) {
        t.setToRotation(Math.toRadians(degrees));
    }

    public void setRotate(float degrees, float px, float py) {
        t.setToRotation(Math.toRadians(degrees), px, py);
    }

    /**
     * concatenate makes the new step act on points before the existing transform. With an existing
     * scale of 2, postTranslate(5, 0) maps x = 0 to 10.
     */
    public void postTranslate(float dx, float dy) {
        // this × T(dx,dy)
        t.concatenate(AffineTransform.getTranslateInstance(dx, dy));
    }

    public void postScale(float sx, float sy) {
        t.concatenate(AffineTransform.getScaleInstance(sx, sy));
    }

    public void postScale(float sx, float sy, float px, float py) {
        // Scale about pivot (px, py).
        t.concatenate(AffineTransform.getTranslateInstance(px, py));
        t.concatenate(AffineTransform.getScaleInstance(sx, sy));
        t.concatenate(AffineTransform.getTranslateInstance(-px, -py));
    }

    public void postRotate(float degrees) {
        t.concatenate(AffineTransform.getRotateInstance(Math.toRadians(degrees)));
    }

    public void postRotate(float degrees, float px, float py) {
        t.concatenate(AffineTransform.getRotateInstance(Math.toRadians(degrees), px, py));
    }

    public void preTranslate(float dx, float dy) {
        // T(dx,dy) × this
        final AffineTransform translate = AffineTransform.getTranslateInstance(dx, dy);
        // The existing transform acts on points first, then the translation.
        translate.concatenate(t);
        t = translate;
    }

    public void preScale(float sx, float sy) {
        final AffineTransform scale = AffineTransform.getScaleInstance(sx, sy);
        scale.concatenate(t);
        t = scale;
    }

    public void preRotate(float degrees) {
        final AffineTransform rotate = AffineTransform.getRotateInstance(Math.toRadians(degrees));
        rotate.concatenate(t);
        t = rotate;
    }

    public void setConcat(Matrix a, Matrix b) {
        // this = a × b
        final AffineTransform res = new AffineTransform(a.t);
        res.concatenate(b.t);
        t = res;
    }

    public void mapRect(RectF r) {
        mapRect(r, r);
    }

    /** Map {@code src} into {@code dst} as the bounds of the transformed source rectangle. */
    public void mapRect(RectF dst, RectF src) {
        final Path2D.Double path = new Path2D.Double();
        // src is read in full before dst.set, so dst may be src.
        path.append(new Rectangle2D.Float(src.left, src.top, src.width(), src.height()), false);
        // The result is the bounding box of the transformed corners. A 10×10 square rotated 45°
        // maps to about 14.14×14.14.
        path.transform(t);
        Rectangle2D b = path.getBounds2D();
        dst.set((float) b.getMinX(), (float) b.getMinY(), (float) b.getMaxX(), (float) b.getMaxY());
    }

    public void mapPoints(float[] pts) {
        // (x,y) pairs transformed in place
        final Point2D.Float src = new Point2D.Float();
        final Point2D.Float dst = new Point2D.Float();
        // A trailing odd element is left untouched.
        for (int i = 0; i + 1 < pts.length; i += 2) {
            src.setLocation(pts[i], pts[i + 1]);
            t.transform(src, dst);
            pts[i] = dst.x;
            pts[i + 1] = dst.y;
        }
    }

    /** @return true if inverted; a singular matrix leaves {@code dst} as identity and returns false. */
    public boolean invert(Matrix dst) {
        try {
            dst.t = t.createInverse();
            return true;
        } catch (NoninvertibleTransformException e) {
            // On failure dst is reset to identity rather than left as it was.
            dst.t = new AffineTransform();
            return false;
        }
    }

    /**
     * Reads Android's row-major 3×3 {scaleX, skewX, transX, skewY, scaleY, transY, 0, 0, 1}; the
     * bottom row is ignored.
     */
    public void setValues(float[] values) {
        // AffineTransform flat matrix: [m00 m10 m01 m11 m02 m12]
        final double[] a = {
                values[0], values[3],
                values[1], values[4],
                values[2], values[5],   // translation
        };
        t = new AffineTransform(a);
    }

    public void apply(Path2D path) {
        path.transform(t);
    }

    /** Returns the layout {@link #setValues} reads: {scaleX, skewX, transX, skewY, scaleY, transY, 0, 0, 1}. */
    public float[] getValues() {
        final float[] v = new float[9];
        final double[] a = new double[6]; // [m00 m10 m01 m11 m02 m12]
        t.getMatrix(a);
        v[0] = (float) a[0];  // m00
        v[1] = (float) a[2];  // m01
        v[2] = (float) a[4];  // m02 (translate x)
        v[3] = (float) a[1];  // m10
        v[4] = (float) a[3];  // m11
        v[5] = (float) a[5];  // m12 (translate y)
        // The bottom row is always 0, 0, 1; a perspective term is never reported.
        v[6] = 0f; v[7] = 0f; v[8] = 1f;
        return v;
    }
}
