/*
 * Reads back the 8-bit value that ImageUtils.embed draws into a frame. extractFrameNumber converts
 * the frame's OES texture to I420 with the shared YuvConverterManager, copies out the luma plane
 * and samples one pixel per band. It builds the value most significant bit first. Portrait frames,
 * where width is below height, are sampled along the first row instead of down the first column.
 */
package com.github.lanvario.job.util;

import com.twilio.video.I420Frame;

import java.nio.ByteBuffer;

import org.webrtc.RendererCommon;

public class TwilioImageYUVExtractor {
    /**
     * Number of bands, matching the eight bands embed writes for one value.
     */
    private int paddingMod = 8;

    public Integer extractFrameNumber(I420Frame twilioFrame) {

        int width = twilioFrame.width;
        int height = twilioFrame.height;
        int frameSize = width * height;
        // I420 size is a full luma plane plus two quarter-size chroma planes, so 640x480 needs
        // 460800 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(frameSize * 3/2);

        // the following call yields a valid OpenGL texture name
        int oesTextureId = twilioFrame.textureId;

        float zoomWidth = (float)width/(float)height;

        float[] zoomMatrix = RendererCommon.getLayoutMatrix(false, zoomWidth, zoomWidth);
        float[] transform = RendererCommon.multiplyMatrices(twilioFrame.samplingMatrix, zoomMatrix);


        // Returns null when the width is not a multiple of 8.
        if (twilioFrame.width % 8 != 0) {
            // width must be divisible by 8
            return null;
        }

        YuvConverterManager.get().convert(bb, twilioFrame.width,
                twilioFrame.height, twilioFrame.width, oesTextureId, transform);

        // copy out the Y plane only
        byte[] array = bb.array();
        int offset = bb.arrayOffset();

        ByteBuffer fbb = ByteBuffer.allocateDirect(frameSize);
        fbb.put(array, offset, frameSize);

        boolean rotated = false;    // assume no rotation

        int maxLoops = 8;

        int colVal = 0;

        // Portrait frames are treated as rotated, so the bands lie along the first row.
        if (width < height) rotated = true;

        if (rotated) {
            int w = width/paddingMod; // this is rotated w,h

            // For width 480 and height 640, w is 60 and sq is 40, so the samples fall at 440, 380
            // and so on down to 20.
            int sq = (height / paddingMod/2);
            int start = width - sq;


            for (int i=0; i<maxLoops;i++){

                int position = w*i;
                position = (start - position);

                byte b = fbb.get(position);

                // A signed byte below zero is a luma of 128 or more, which is read as a 1 bit.
                if (b < 0) {
                    colVal = colVal << 1|1;
                } else {
                    colVal = colVal << 1;
                }
            }

            return colVal;

        } else {

            int h = height/paddingMod;
            int sq = (h/2);

            for (int i=0; i<maxLoops;i++){

                // sample the first pixel of the middle line of each row band
                int position = (sq + i*h) * width;

                byte b = fbb.get(position);
                if (b < 0) {
                    colVal = colVal << 1|1;
                } else {
                    colVal = colVal << 1;
                }

            }

            return colVal;

        }
    }
}
