// Stand-in for ViroCore's AndroidViewTexture, an Android view drawn into a texture of the given
// size. ViroCore is a renderer and is not served.
package com.viro.core;

import android.view.View;

public class AndroidViewTexture extends Texture {
    private final int width;
    private final int height;
    private View attachedView;

    public AndroidViewTexture(ViroView viroView, int width, int height, boolean translucent) {
        this.width = width;
        this.height = height;
    }

    /** The view is measured and laid out at the texture size, as it is drawn there. */
    public void attachView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        attachedView = view;
    }
}
