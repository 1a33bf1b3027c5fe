package android.graphics;

/**
 * Dashed/dotted stroke pattern for a {@link Paint}.
 */
public class DashPathEffect extends PathEffect {

    public final float[] intervals;

    // Defensively copy intervals; the phase is not stored.
    public DashPathEffect(float[] intervals, float phase) {
        // The copy keeps later writes to the caller's array out of the pattern. Null stays null.
        this.intervals = intervals == null ? null : intervals.clone();
    }
}
