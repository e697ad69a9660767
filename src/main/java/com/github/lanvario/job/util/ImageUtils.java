/*
 * Static helpers for camera frames and bitmaps. embed writes an 8-bit value into an RGBA buffer as
 * bands of black or white pixels, and TwilioImageYUVExtractor reads it back from rendered frames.
 * extractFrameNumber wraps that read in a FrameNumber. The remaining methods save a bitmap as JPEG
 * or Base64-encode it, and getBit8 supplies embed's bits, most significant first.
 */
package com.github.lanvario.job.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.github.lanvario.job.viro.FrameNumber;
import com.twilio.video.I420Frame;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();
    private static final int JPEG_QUALITY = 100;
    private static final int EMBEDDED_DATA_PADDING = 8;

    private static final boolean MEASURE_FRAME_NUMBER_EMBED = false;

    // Some flags for debugging
    private static final boolean DEBUG_IMAGE_EMBED = false;
    private static final boolean SHOW_EMBEDDED_DATA_SCREEN_CENTER = false;

    /**
     * Embeds the 8 bits of value into given image byte buffer as rows of black or white pixels
     */
    static public void embed(int value, CameraImageBuffer buffer) {
        // Writes at absolute row offsets from the start of the buffer, then rewinds so readers
        // begin at the start.
        ByteBuffer bb = buffer.buffer;

        int pixelWidth  = 4;  // bytes per RGBA pixel
        int width = buffer.width * pixelWidth;
        int height = buffer.height;
        // Each bit gets height/8 rows, e.g. 60 rows for a 480-row image.
        int padding = height/8;

        int numInt = 8;
        // Only the first 8 pixels (32 bytes) of each row are overwritten.
        byte[] blackPixels = new byte[numInt*pixelWidth];
        Arrays.fill(blackPixels, (byte)0);
        byte[] whitePixels = new byte[numInt*pixelWidth];
        Arrays.fill(whitePixels, (byte)-1);

        List<byte[]> writeByteArray = new ArrayList<>();

        //create 8 rows, one per bit of value
        for (int ii = 0; ii < numInt; ii++) {
            // Index 0 is the most significant bit, so the top band holds bit 7 of value.
            byte[] f = (getBit8(ii, value) == 1) ? whitePixels : blackPixels;
            writeByteArray.add(f);
        }

        int pos = 0;
        for (byte[] f : writeByteArray) {

            for (int ii = 0; ii < padding; ii++) {
                byte[] dest = new byte[f.length];
                bb.get(dest);
                bb.position(pos);
                bb.put(f);
                // Advances by one full row in bytes, which is the width times 4.
                pos = pos + width;

            } //padding
        }

        bb.rewind();
    }

    static public FrameNumber extractFrameNumber(I420Frame texture){
        Integer data = null;

        TwilioImageYUVExtractor twilioExtractor = new TwilioImageYUVExtractor();

        // Only texture frames, which have no YUV planes, are decoded; other frames yield a
        // FrameNumber holding null.
        if (texture.yuvPlanes == null) {
            data = twilioExtractor.extractFrameNumber(texture);
        }

        return new FrameNumber(data);
    }

    static public String saveFileToDevice(Bitmap bmp, Context context) {
        // A shot that produced no bitmap has nothing to save.
        if (bmp == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        byte[] byteArray = stream.toByteArray();

        Date d = new Date();
        long ts = d.getTime();
        // The name carries a millisecond timestamp; the file goes to app-private storage, and the
        // method returns its absolute path, or null if writing fails.
        String fileName = "frame_" + ts +"." + "jpg";

        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fos.write(byteArray);
            } finally {
                fos.close();
            }

            return context.getFileStreamPath(fileName).getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Error saving file: " + fileName, e);
        }

        return null;
    }

    static public String encodeBitmap(Bitmap bmp) {
        // Encode to base 64
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Uses quality 80 here, unlike JPEG_QUALITY for saved files; NO_WRAP keeps the string on
        // one line, as it is sent inside the detection request JSON.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }


    // returns bit in value
    static public int getBit8(int bitIndex, int value) {
        // Shifts the chosen bit into position 7 and masks it off, e.g. value 128 gives 1 at index
        // 0, and 0 at index 1 because 256 >>> 7 is 2.
        return value << bitIndex >>> (8-1) & 1;
    }

}
