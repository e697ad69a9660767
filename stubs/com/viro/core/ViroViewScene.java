// Stand-in for ViroCore's ViroViewScene, a view for a scene without AR. Its startup succeeds on the
// main looper. ViroCore is a renderer and is not served.
package com.viro.core;

import android.content.Context;

public class ViroViewScene extends ViroView {
    public enum StartupError { GVR_UNAVAILABLE, UNKNOWN }

    public interface StartupListener {
        void onSuccess();

        void onFailure(StartupError error, String errorMessage);
    }

    public ViroViewScene(Context context, final StartupListener listener) {
        super(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }
}
