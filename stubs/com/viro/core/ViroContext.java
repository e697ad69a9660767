// Stand-in for ViroCore's ViroContext, what scene objects are made with. ViroCore is a renderer and
// is not served.
package com.viro.core;

import android.content.Context;

public class ViroContext {
    private final Context context;

    ViroContext(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }
}
