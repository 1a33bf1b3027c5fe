package android.graphics;

/** Base of the transfer modes a {@link Paint} can carry; {@link PorterDuffXfermode} is the one in use. */
public class Xfermode {
}
