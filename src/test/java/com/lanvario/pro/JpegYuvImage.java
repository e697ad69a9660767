package com.lanvario.pro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's JPEG encoder for NV21 images, which Robolectric's native graphics lack: the image is
 * turned into ARGB pixels (BT.601) and compressed as a Bitmap. For tests under native graphics.
 */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int row = 0; row < rectangle.height(); row++) {
            for (int col = 0; col < rectangle.width(); col++) {
                int x = rectangle.left + col;
                int y = rectangle.top + row;
                int luma = (nv21[y * width + x] & 0xff) - 16;
                int chroma = width * image.getHeight() + (y / 2) * width + (x / 2) * 2;
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                pixels[row * rectangle.width() + col] = Color.rgb(
                        clamp(1.164f * luma + 1.596f * v),
                        clamp(1.164f * luma - 0.392f * u - 0.813f * v),
                        clamp(1.164f * luma + 2.017f * u));
            }
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
