/*
 * Stand-in for Android's android.media.MediaDataSource (outside code: the Android media
 * framework). Only the members that the renderer calls.
 */
package android.media;

import java.io.Closeable;
import java.io.IOException;

/** Random-access bytes that a {@link MediaMetadataRetriever} reads a video from. */
public abstract class MediaDataSource implements Closeable {

    /** Copies up to size bytes from position into buffer; -1 at the end of the data. */
    public abstract int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    /** Total length in bytes, or -1 when unknown. */
    public abstract long getSize() throws IOException;
}
