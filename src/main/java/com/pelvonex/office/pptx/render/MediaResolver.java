/*
 * Declares how a slide's relationship id maps to a media path and its raw bytes.
 */
package com.pelvonex.office.pptx.render;

import com.pelvonex.office.pptx.model.SlidePart;

public interface MediaResolver {

    String resolvePath(String rId, SlidePart slide);

    byte[] readMedia(String rId, SlidePart slide);
}
