// Stand-in for WebRTC's RendererCommon: the 4x4 column-major texture matrices renderers use, as
// real math. Twilio Video 2.x bundles WebRTC, and it is not served (see com.twilio.video).
package org.webrtc;

public class RendererCommon {

    /** a x b. */
    public static float[] multiplyMatrices(float[] a, float[] b) {
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        return result;
    }

    /** The texture matrix turned by the degrees about the texture's centre. */
    public static float[] rotateTextureMatrix(float[] textureMatrix, float rotationDegree) {
        double radians = Math.toRadians(rotationDegree);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float[] rotation = {
                cos, sin, 0, 0,
                -sin, cos, 0, 0,
                0, 0, 1, 0,
                0.5f * (1 - cos + sin), 0.5f * (1 - sin - cos), 0, 1};
        return multiplyMatrices(textureMatrix, rotation);
    }

    /**
     * Samples the centre of the video so that it fills a display of the other aspect ratio, cropping
     * the overflow, and mirrors it left to right if asked.
     */
    public static float[] getLayoutMatrix(boolean mirror, float videoAspectRatio, float displayAspectRatio) {
        float scaleX = 1;
        float scaleY = 1;
        if (displayAspectRatio > videoAspectRatio) {
            scaleY = videoAspectRatio / displayAspectRatio;
        } else {
            scaleX = displayAspectRatio / videoAspectRatio;
        }
        if (mirror) {
            scaleX = -scaleX;
        }
        return new float[]{
                scaleX, 0, 0, 0,
                0, scaleY, 0, 0,
                0, 0, 1, 0,
                0.5f * (1 - scaleX), 0.5f * (1 - scaleY), 0, 1};
    }
}
