/*
 * Sends camera frames to a remote object-detection endpoint and turns the reply into a scene
 * annotation. consume converts a frame to a bitmap, posts it as a Base64 JPEG in a JSON body and
 * returns at once. ObjectDetectionResponseCallback then handles the answer on OkHttp's callback
 * thread. The static isRequesting flag is shared by all instances and allows one request in
 * flight: consume sets it, and the callback clears it on failure and after reading the body, so
 * frames arriving in the meantime are dropped.
 */
package com.github.lanvario.job.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.github.lanvario.job.ProJobARView;
import com.github.lanvario.job.offline.LanvarioConsumer;
import com.github.lanvario.job.viro.LanvarioViroSceneView;
import com.twilio.video.I420Frame;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectDetectionFrameConsumer implements LanvarioConsumer<I420Frame> {
    private static final String TAG = "ObjDetect";
    /**
     * Volatile because it is set on the frame thread and cleared on the HTTP callback thread.
     */
    private static volatile boolean isRequesting = false;

    private final String objectDetectionApiUrl;
    private final ProJobARView view;
    private final OkHttpClient client;

    public ObjectDetectionFrameConsumer(ProJobARView view, String objectDetectionApiUrl) {
        this.view = view;
        this.objectDetectionApiUrl = objectDetectionApiUrl;

        client = new OkHttpClient();
    }

    // Remote object detection
    @Override
    public void consume(I420Frame frame) {
        // A request is still pending, so this frame is dropped rather than queued.
        if (isRequesting) {
            return;
        }

        Bitmap bitmap;
        // Texture-backed frames have no YUV planes and need the texture capture path.
        if (frame.yuvPlanes == null) {
            bitmap = TwilioSnapShotExtractor.captureBitmapFromTexture(frame);
        } else {
            bitmap = TwilioSnapShotExtractor.captureBitmapFromYuvFrame(frame);
        }

        // The size is taken before the bitmap is recycled so the failure path can annotate the
        // whole frame.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        try {
            isRequesting = true;

            JSONObject json = new JSONObject();
            json.put("image", ImageUtils.encodeBitmap(bitmap));

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json;"), json.toString());
            Request request = new Request.Builder()
                    .url(objectDetectionApiUrl)
                    .post(body)
                    .build();

            Call call = client.newCall(request);
            // The callback keeps the frame size for its error annotation.
            call.enqueue(new ObjectDetectionResponseCallback(view, width, height));
        } catch (JSONException e) {
            Log.e(TAG, "Got exception requesting JSON", e);
            isRequesting = false;
        }

        // The bitmap is no longer needed once the Base64 string has been built.
        bitmap.recycle();
    }

    public static class ObjectDetectionResponseCallback implements Callback {

        private ProJobARView view;
        private int width;
        private int height;

        ObjectDetectionResponseCallback(ProJobARView view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log.w(TAG, "Response failure: " + e.getMessage());
            isRequesting = false;

            LanvarioViroSceneView sceneView = (LanvarioViroSceneView) view.getLanvarioViroView();
            if (sceneView != null) {
                // Labels the whole frame "error", from (0,0) with the captured width and height.
                sceneView.addObjectAnnotation("error", 0, 0, width, height, view);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String bodyString;
            try {
                bodyString = response.body().string();
            } catch (IOException e) {
                // A body that breaks off must not keep later frames from being sent.
                isRequesting = false;
                throw e;
            }

            // A body of exactly "error" is logged and shows no annotation.
            if (bodyString.equals("error")) {
                Log.w(TAG, "Got error response from remote call: " + bodyString);
                isRequesting = false;
                return;
            } else {
                Log.d(TAG, bodyString);
            }
            // Cleared before parsing so the next frame can be sent while this reply is handled.
            isRequesting = false;

            // Status 500 and above is checked only after the body has been read and the flag
            // cleared.
            if (response.code() >= 500) {
                // Ignore server issues and just don't show annotations
                return;
            }

            try {
                JSONArray jsonArray = new JSONArray(bodyString);

                if (jsonArray.length() > 0) {
                    // Only the first detection is shown; an empty array shows nothing.
                    JSONObject detection = jsonArray.getJSONObject(0);

                    // Coordinates are read as ints, and x and y are widened to float for the
                    // annotation call.
                    float x = detection.getInt("x");
                    int w = detection.getInt("w");
                    float y = detection.getInt("y");
                    int h = detection.getInt("h");
                    String name = detection.getString("name");
                    LanvarioViroSceneView sceneView = (LanvarioViroSceneView) view.getLanvarioViroView();

                    if (sceneView != null) {
                        sceneView.addObjectAnnotation(name, x, y, w, h, view);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing JSON response from server", e);
            }
        }
    }
}
