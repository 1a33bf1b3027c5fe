/*
 * Stand-in for Android's android.media.ExifInterface (outside code: the Android media framework).
 * It hands EXIF reading on to metadata-extractor (com.drewnoakes:metadata-extractor).
 */
package android.media;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.IOException;
import java.io.InputStream;

/** EXIF tags of a JPEG or other image stream; only the orientation tag is read. */
public class ExifInterface {
    public static final String TAG_ORIENTATION = "Orientation";

    private final Metadata metadata;

    public ExifInterface(InputStream in) throws IOException {
        try {
            metadata = ImageMetadataReader.readMetadata(in);
        } catch (ImageProcessingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The tag's integer value, or defaultValue when the image does not carry it. */
    public int getAttributeInt(String tag, int defaultValue) {
        if (!TAG_ORIENTATION.equals(tag)) return defaultValue;
        ExifIFD0Directory dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        Integer v = dir == null ? null : dir.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
        return v == null ? defaultValue : v;
    }
}
