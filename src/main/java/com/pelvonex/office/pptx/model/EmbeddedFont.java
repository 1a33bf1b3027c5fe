package com.pelvonex.office.pptx.model;

/**
 * PPTX 内嵌字体一族的字形包 part 路径（相对包根，如 {@code ppt/fonts/font1.fntdata}）。
 * <p>
 * 由演示文稿 {@code <p:embeddedFontLst>} 收集而来。
 */
public final class EmbeddedFont {
    public final String typeface;
    public String regularPath;
    public String boldPath;
    public String italicPath;
    public String boldItalicPath;

    public EmbeddedFont(String typeface) { this.typeface = typeface; }

    /** 据 {@code android.graphics.Typeface} 的 style flag 取目标字形包 part 路径；缺失则回落 regular。 */
    public String pathFor(int style) {
        switch (style) {
            case android.graphics.Typeface.BOLD:        return boldPath != null ? boldPath : regularPath;
            case android.graphics.Typeface.ITALIC:      return italicPath != null ? italicPath : regularPath;
            case android.graphics.Typeface.BOLD_ITALIC: return boldItalicPath != null ? boldItalicPath : regularPath;
            default:                                    return regularPath;
        }
    }
}
