/*
 * Registers LanvarioVisionView as the React native component RCTLanvarioVisionView and builds each
 * instance from the activity current at creation time and a delegate wrapping the themed React
 * context; no props are declared in this class.
 */
package com.lanvario.pro.offline;

import com.facebook.react.uimanager.ThemedReactContext;
import com.github.lanvario.job.offline.LanvarioVisionView;
import com.lanvario.pro.BaseLanvarioViewManager;

public class LanvarioVisionViewManager extends BaseLanvarioViewManager<LanvarioVisionView> {

    @Override
    protected LanvarioVisionView createViewInstance(final ThemedReactContext reactContext) {
        return new LanvarioVisionView(reactContext.getCurrentActivity(), new BaseLanvarioJobReactDelegate(reactContext));
    }

    @Override
    public String getName() {
        // Name used by requireNativeComponent. It is kept distinct from the AR variant,
        // RCTLanvarioVisionViewAR.
        return "RCTLanvarioVisionView";
    }
}
