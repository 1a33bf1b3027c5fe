/*
 * Turns a relationship id into a package path through the slide's relationship map, then reads
 * that path from the PackageReader into a byte array. Every failure along the way, whether a null
 * id, an unknown id, a missing stream or an I/O error, comes back as null.
 */
package com.pelvonex.office.pptx.render.android;

import com.pelvonex.office.pptx.model.SlidePart;
import com.pelvonex.office.pptx.pkg.PackageReader;
import com.pelvonex.office.pptx.pkg.RelMap;
import com.pelvonex.office.pptx.render.MediaResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AndroidMediaResolver implements MediaResolver {

    private final PackageReader reader;

    public AndroidMediaResolver(PackageReader reader) {
        this.reader = reader;
    }

    @Override
    public String resolvePath(String rId, SlidePart slide) {
        if (rId == null) return null;
        // An id absent from this slide's relationships yields null rather than an exception.
        RelMap.Ref r = slide.rels().get(rId);
        return r == null ? null : r.target;
    }

    @Override
    public byte[] readMedia(String rId, SlidePart slide) {
        String path = resolvePath(rId, slide);
        if (path == null) return null;
        // The try-with-resources closes the stream on every path out of the block. A null stream
        // is treated as missing media.
        try (InputStream in = reader.stream(path)) {
            if (in == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
