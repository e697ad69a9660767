// Stand-in for ViroCore's Text geometry: a string laid out in a box of the given width and height,
// which is also its bounding box. ViroCore is a renderer and is not served.
package com.viro.core;

public class Text extends Geometry {
    public enum HorizontalAlignment { LEFT, RIGHT, CENTER }

    public enum VerticalAlignment { TOP, BOTTOM, CENTER }

    public enum LineBreakMode { NONE, WORD_WRAP, CHAR_WRAP, JUSTIFY }

    public enum ClipMode { NONE, CLIP_TO_BOUNDS }

    private String text;
    private final float width;
    private final float height;

    /**
     * Only the string, width and height are kept, and the font, size, colour, alignments,
     * line-break and clip modes and line limit are ignored, unlike ViroCore, which renders the
     * string with them.
     */
    public Text(ViroContext viroContext, String text, String fontFamily, int size, long color, float width,
                float height, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment,
                LineBreakMode lineBreakMode, ClipMode clipMode, int maxLines) {
        this.text = text;
        this.width = width;
        this.height = height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    BoundingBox getBoundingBox() {
        return centred(width, height, 0);
    }

    public static class TextBuilder {
        private ViroContext viroContext;
        private String text = "";
        private String fontFamilies = "";
        private int fontSize = 12;
        private float width = 1;
        private float height = 1;
        private long color = 0xFFFFFFFFL;
        private HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
        private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
        private LineBreakMode lineBreakMode = LineBreakMode.WORD_WRAP;
        private ClipMode clipMode = ClipMode.CLIP_TO_BOUNDS;
        private int maxLines = 0;

        public TextBuilder viroContext(ViroContext viroContext) {
            this.viroContext = viroContext;
            return this;
        }

        public TextBuilder textString(String text) {
            this.text = text;
            return this;
        }

        public TextBuilder fontFamilies(String fontFamilies) {
            this.fontFamilies = fontFamilies;
            return this;
        }

        public TextBuilder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public TextBuilder width(float width) {
            this.width = width;
            return this;
        }

        public TextBuilder height(float height) {
            this.height = height;
            return this;
        }

        public TextBuilder color(long color) {
            this.color = color;
            return this;
        }

        public TextBuilder horizontalAlignment(HorizontalAlignment alignment) {
            this.horizontalAlignment = alignment;
            return this;
        }

        public TextBuilder verticalAlignment(VerticalAlignment alignment) {
            this.verticalAlignment = alignment;
            return this;
        }

        public TextBuilder lineBreakMode(LineBreakMode mode) {
            this.lineBreakMode = mode;
            return this;
        }

        public TextBuilder clipMode(ClipMode mode) {
            this.clipMode = mode;
            return this;
        }

        public TextBuilder maxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Text build() {
            return new Text(viroContext, text, fontFamilies, fontSize, color, width, height, horizontalAlignment,
                    verticalAlignment, lineBreakMode, clipMode, maxLines);
        }
    }
}
