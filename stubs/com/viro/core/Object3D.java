// Stand-in for ViroCore's Object3D, a node holding a loaded 3D model. loadModel reports on the main
// looper whether the model's file exists, in the app's assets for a file:///android_asset/ uri; the
// model is not parsed. ViroCore is a renderer and is not served.
package com.viro.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Object3D extends Node {
    public enum Type { OBJ, FBX, GLTF, GLB }

    private static final String ASSET_PREFIX = "/android_asset/";

    public void loadModel(ViroContext viroContext, final Uri uri, final Type type, final AsyncObject3DListener listener) {
        boolean found;
        String path = uri.getPath();
        if (path != null && path.startsWith(ASSET_PREFIX)) {
            try (InputStream in = viroContext.getContext().getAssets().open(path.substring(ASSET_PREFIX.length()))) {
                found = true;
            } catch (IOException e) {
                found = false;
            }
        } else {
            found = path != null && new File(path).isFile();
        }
        final boolean loaded = found;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loaded) {
                    listener.onObject3DLoaded(Object3D.this, type);
                } else {
                    listener.onObject3DFailed("No model at " + uri);
                }
            }
        });
    }
}
