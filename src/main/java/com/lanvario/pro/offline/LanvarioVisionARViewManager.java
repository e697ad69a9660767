package com.lanvario.pro.offline;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.lanvario.job.offline.LanvarioVisionViewAR;
import com.lanvario.pro.BaseLanvarioViewManager;

/**
 * Registers LanvarioVisionViewAR as a React native component. Each view is bound to whichever
 * activity is current when React creates it.
 */
public class LanvarioVisionARViewManager extends BaseLanvarioViewManager<LanvarioVisionViewAR> {

    @Override
    protected LanvarioVisionViewAR createViewInstance(final ThemedReactContext reactContext) {
        return new LanvarioVisionViewAR(reactContext.getCurrentActivity(), new BaseLanvarioJobReactDelegate(reactContext));
    }

    @ReactProp(name = "tool")
    public void setTool(final LanvarioVisionViewAR lanvarioVisionView, final String tool) {
        lanvarioVisionView.setTool(tool);
    }

    @Override
    public String getName() {
        // Must match the name passed to requireNativeComponent in JavaScript. Renaming it breaks
        // the component lookup.
        return "RCTLanvarioVisionViewAR";
    }
}
