package android.graphics;

/** Base of the stroke path effects; {@link DashPathEffect} is the one in use. */
public class PathEffect {
}
