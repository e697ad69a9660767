package com.lanvario.pro;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The device's copying of RGB_565 pixels to and from a buffer, which Robolectric's legacy graphics
 * (the only graphics it has on every machine) lack: each pixel is packed into, or unpacked from, 5
 * bits of red, 6 of green and 5 of blue.
 */
@Implements(Bitmap.class)
public class Rgb565Bitmap extends ShadowLegacyBitmap {
    @RealObject
    private Bitmap bitmap;

    @Implementation
    @Override
    protected void copyPixelsToBuffer(Buffer dst) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsToBuffer(dst);
            return;
        }
        int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int color : colors) {
            ((ShortBuffer) dst).put((short) ((Color.red(color) >> 3) << 11 | (Color.green(color) >> 2) << 5
                    | Color.blue(color) >> 3));
        }
    }

    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer src) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
        for (int i = 0; i < colors.length; i++) {
            int pixel = ((ShortBuffer) src).get() & 0xffff;
            colors[i] = Color.rgb((pixel >> 11) << 3, ((pixel >> 5) & 0x3f) << 2, (pixel & 0x1f) << 3);
        }
        bitmap.setPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
