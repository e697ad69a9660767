/*
 * Turns a Twilio video frame into an Android Bitmap by building an NV21 YuvImage, compressing it
 * to a full-quality JPEG and decoding that back. A texture-backed frame is first read out of its
 * OpenGL texture by a WebRTC YuvConverter, with rotation built into the sampling matrix, and is
 * then split into Y, U and V planes. A frame that already carries planes goes straight to
 * conversion and is rotated afterwards on the Bitmap. Both paths share i420ToYuvImage, which picks
 * either a whole-plane copy or a row-by-row copy that follows the strides.
 */
package com.github.lanvario.job.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.twilio.video.I420Frame;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.RendererCommon;
import org.webrtc.YuvConverter;

public class TwilioSnapShotExtractor {

    public static Bitmap captureBitmapFromTexture(I420Frame i420Frame) {
        // 2. create destination buffer.

        int yuvStride = i420Frame.rotatedWidth() * i420Frame.rotatedHeight();
        // Y takes one byte per pixel and U and V take a quarter each, so a 640x480 frame gives
        // 307200 Y bytes in a 460800-byte buffer.
        ByteBuffer yuvBuffer = ByteBuffer.allocateDirect(yuvStride * 3 / 2);

        // Rotation goes into the sampling matrix, so the converter writes an upright image of
        // rotatedWidth by rotatedHeight.
        float[] samplingMatrix = RendererCommon.rotateTextureMatrix(i420Frame.samplingMatrix, i420Frame.rotationDegree);
        float xControl = (float) i420Frame.rotatedWidth() / (float) i420Frame.rotatedHeight();
        float yControl = (float) i420Frame.rotatedWidth() / (float) i420Frame.rotatedHeight();
        float[] layoutMatrix = RendererCommon.getLayoutMatrix(false,
                xControl,
                yControl);

        samplingMatrix = RendererCommon.multiplyMatrices(samplingMatrix, layoutMatrix);

        YuvConverter converter = new YuvConverter();
        // The row stride passed here is rotatedWidth, and the plane-splitting loops below depend
        // on it when they index rows as i * rotatedWidth.
        converter.convert(yuvBuffer,
                i420Frame.rotatedWidth(),
                i420Frame.rotatedHeight(),
                i420Frame.rotatedWidth(),
                i420Frame.textureId,
                samplingMatrix);

        // 4. create YuvImage

        // 4-1. separate yuv buffer to 3 buffer.
        byte[] array = yuvBuffer.array();
        // Every index into the backing array is shifted by this offset because the buffer's
        // content need not start at array index 0.
        int offset = yuvBuffer.arrayOffset();

        ByteBuffer[] planes = new ByteBuffer[3];

        planes[0] = ByteBuffer.allocateDirect(yuvStride);
        planes[1] = ByteBuffer.allocateDirect(yuvStride / 4);
        planes[2] = ByteBuffer.allocateDirect(yuvStride / 4);

        int[] strides = new int[3];
        strides[0] = i420Frame.rotatedWidth();
        // Rounds up so an odd width keeps its last chroma column; a width of 5 gives 3, which is
        // not 5 / 2, so i420ToYuvImage takes the row-by-row path.
        strides[1] = (strides[0] + 1) / 2;
        strides[2] = (strides[0] + 1) / 2;

        planes[0].put(array, offset, yuvStride);
        // Rows height through 3*height/2 of the converted buffer are read as chroma: this loop
        // fills U from the left half of each row and the next fills V from the right half; a 4x4
        // frame reads rows 4 and 5, 2 bytes each, 4 per plane.
        for (int i = i420Frame.rotatedHeight(); i < i420Frame.rotatedHeight() * 3 / 2; ++i) {
            int from = offset + i * i420Frame.rotatedWidth();
            planes[1].put(array, from, i420Frame.rotatedWidth() / 2);
        }

        for (int i = i420Frame.rotatedHeight(); i < i420Frame.rotatedHeight() * 3 / 2; ++i) {
            int from = offset + i * i420Frame.rotatedWidth() + i420Frame.rotatedWidth() / 2;
            planes[2].put(array, from, i420Frame.rotatedWidth() / 2);
        }

        YuvImage image = i420ToYuvImage(planes, strides, i420Frame.rotatedWidth(), i420Frame.rotatedHeight());

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, os);
        byte[] bytes = os.toByteArray();
        // The converter belongs to this call alone, so it is released once its output has been
        // copied out.
        converter.release();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap captureBitmapFromYuvFrame(I420Frame frame) {
        YuvImage image = i420ToYuvImage(frame.yuvPlanes, frame.yuvStrides, frame.width, frame.height);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, os);
        byte[] bytes = os.toByteArray();
        Bitmap videoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        Matrix matrix = new Matrix();
        // This path does not rotate during conversion, so rotationDegree is applied to the decoded
        // Bitmap, with filtering on.
        matrix.postRotate(frame.rotationDegree);
        return Bitmap.createBitmap(videoBitmap, 0, 0, videoBitmap.getWidth(), videoBitmap.getHeight(), matrix, true);
    }

    private static YuvImage i420ToYuvImage(ByteBuffer[] planes, int[] strides, int width, int height) {
        // When the planes have no row padding, whole-plane copies work; any other layout is copied
        // row by row.
        if (strides[0] == width && strides[1] == width / 2 && strides[2] == width / 2) {
            byte[] yuvBytes = new byte[strides[0] * height + strides[1] * height / 2 + strides[2] * height / 2];
            ByteBuffer fullYuv = ByteBuffer.wrap(yuvBytes, 0, width * height);
            copyPlane(planes[0], fullYuv);
            byte[] tempUV = new byte[width / 2 * height / 2]; // u or v is a quarter of y.
            ByteBuffer uV = ByteBuffer.wrap(tempUV, 0, tempUV.length);

            // One temporary buffer holds V first and then U; copyPlane rewinds it, so the second
            // copy overwrites the first.
            copyPlane(planes[2], uV);
            for (int j = 0; j < height / 2; ++j) {
                for (int i = 0; i < width / 2; ++i) {
                    // NV21 stores chroma as V,U pairs after the Y plane, so V goes to even
                    // positions and U to odd ones; with width and height 4, j=1 and i=1 writes
                    // V[3] to index 22 and U[3] to index 23.
                    yuvBytes[strides[0] * height + j * width + i * 2] = tempUV[j * width / 2 + i];
                }
            }
            copyPlane(planes[1], uV);
            for (int j = 0; j < height / 2; ++j) {
                for (int i = 0; i < width / 2; ++i) {
                    yuvBytes[strides[0] * height + j * width + i * 2 + 1] = tempUV[j * width / 2 + i];
                }
            }
            return new YuvImage(yuvBytes, ImageFormat.NV21, width, height, null);
        }
        return fastI420ToYuvImage(planes, strides, width, height);
    }

    private static YuvImage fastI420ToYuvImage(ByteBuffer[] planes, int[] strides, int width, int height)
    {
        byte[] yuvBytes = new byte[width * height * 3 / 2];

        // Write the Y plane directly to yuvBytes.
        int i = 0;
        for (int row = 0; row < height; ++row)
        {
            for (int col = 0; col < width; ++col)
            {
                // Only width bytes are taken from each row, so any padding past width within
                // strides[0] is skipped.
                yuvBytes[i++] = planes[0].get(row * strides[0] + col);
            }
        }

        // Interleave the U/V frames into yuvBytes one line at a time.
        for (int row = 0; row < height / 2; ++row)
        {
            for (int col = 0; col < width / 2; ++col)
            {
                yuvBytes[i++] = planes[2].get(row * strides[2] + col); // V value
                yuvBytes[i++] = planes[1].get(row * strides[1] + col); // U value
            }
        }
        return new YuvImage(yuvBytes, ImageFormat.NV21, width, height, null);
    }

    private static void copyPlane(ByteBuffer src, ByteBuffer dst) {
        ((Buffer) src).position(0).limit(src.capacity());
        dst.put(src);
        ((Buffer) dst).position(0).limit(dst.capacity());
    }
}
