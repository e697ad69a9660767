// Stand-in for ViroCore's AnimatedTexture, an animated GIF for a material. It is read from the
// app's assets for a path under android_asset, or from the file, and reports on the main looper
// whether it loaded; play and pause only keep their state. ViroCore is a renderer and is not
// served.
package com.viro.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnimatedTexture extends Texture {
    public interface OnLoadComplete {
        void onSuccess(AnimatedTexture animatedTexture);

        void onFailure(String error);
    }

    private static final String ASSET_DIR = "android_asset/";

    private boolean loop;
    private boolean playing;

    public AnimatedTexture(ViroContext viroContext, final Uri uri, final OnLoadComplete listener) {
        final String path = uri.getPath();
        String error = null;
        try {
            InputStream in = path.contains(ASSET_DIR)
                    ? viroContext.getContext().getAssets().open(path.substring(path.indexOf(ASSET_DIR) + ASSET_DIR.length()))
                    : new FileInputStream(new File(path));
            in.close();
        } catch (IOException e) {
            error = "Could not read " + uri + ": " + e.getMessage();
        }
        final String failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onSuccess(AnimatedTexture.this);
                } else {
                    listener.onFailure(failure);
                }
            }
        });
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }
}
