package com.github.lanvario.job.ar;

import android.opengl.GLES20;

import com.github.lanvario.job.util.CameraImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a camera (OES) texture back into RGBA CameraImageBuffers of a fixed size. A submitted frame
 * is drawn, scaled, into one of two frame buffers and read back when it is acquired, so a frame can
 * be submitted while the previous one is still in use. Must run on the GL thread.
 */
public class TextureReader {
    public static final int IMAGE_FORMAT_RGBA = 0;

    private static final int BUFFER_COUNT = 2;

    private int width;
    private int height;
    private ShaderUtil.OesQuad quad;
    private final int[] frameBuffers = new int[BUFFER_COUNT];
    private final int[] targetTextures = new int[BUFFER_COUNT];
    private final ByteBuffer[] pixels = new ByteBuffer[BUFFER_COUNT];
    private final boolean[] inUse = new boolean[BUFFER_COUNT];
    private boolean created;

    /**
     * Makes the frame buffers the images are read from. Only RGBA is read; the aspect ratio of the
     * texture is not kept, it is scaled to width by height.
     */
    public void create(int format, int width, int height, boolean keepAspectRatio) {
        if (format != IMAGE_FORMAT_RGBA) {
            throw new IllegalArgumentException("Only RGBA images can be read, not format " + format);
        }
        this.width = width;
        this.height = height;
        quad = new ShaderUtil.OesQuad(true);

        GLES20.glGenFramebuffers(BUFFER_COUNT, frameBuffers, 0);
        GLES20.glGenTextures(BUFFER_COUNT, targetTextures, 0);
        for (int i = 0; i < BUFFER_COUNT; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, targetTextures[i], 0);
            pixels[i] = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            inUse[i] = false;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        created = true;
    }

    public void destroy() {
        if (!created) {
            return;
        }
        GLES20.glDeleteFramebuffers(BUFFER_COUNT, frameBuffers, 0);
        GLES20.glDeleteTextures(BUFFER_COUNT, targetTextures, 0);
        quad.release();
        created = false;
    }

    /**
     * Draws the texture into a free frame buffer and returns that buffer's index, or -1 when both
     * are in use or the reader is not created.
     */
    public int submitFrame(int textureId, int textureWidth, int textureHeight) {
        if (!created) {
            return -1;
        }
        for (int i = 0; i < BUFFER_COUNT; i++) {
            if (!inUse[i]) {
                inUse[i] = true;
                draw(textureId, i);
                return i;
            }
        }
        return -1;
    }

    /** The image of a submitted frame, top row first; it stays valid until the frame is released. */
    public CameraImageBuffer acquireFrame(int index) {
        if (!created || index < 0 || index >= BUFFER_COUNT || !inUse[index]) {
            return null;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[index]);
        pixels[index].rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels[index]);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        pixels[index].rewind();
        return new CameraImageBuffer(width, height, pixels[index]);
    }

    public void releaseFrame(int index) {
        if (index >= 0 && index < BUFFER_COUNT) {
            inUse[index] = false;
        }
    }

    /**
     * Submits and reads a frame at once. The image stays valid until the next frame is read into
     * the same buffer.
     */
    public CameraImageBuffer submitAndAcquire(int textureId, int textureWidth, int textureHeight) {
        int index = submitFrame(textureId, textureWidth, textureHeight);
        CameraImageBuffer image = acquireFrame(index);
        releaseFrame(index);
        return image;
    }

    private void draw(int textureId, int index) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[index]);
        GLES20.glViewport(0, 0, width, height);
        quad.draw(textureId);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
