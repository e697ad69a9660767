// Stand-in for ViroCore's Texture, an image for a material. ViroCore is a renderer and is not
// served.
package com.viro.core;

import android.graphics.Bitmap;

public class Texture {
    public enum Format { RGBA8, RGB565 }

    private final Bitmap image;

    Texture() {
        this.image = null;
    }

    public Texture(Bitmap image, Format format, boolean sRGB, boolean mipmap) {
        this.image = image;
    }
}
