/*
 * Registers the AR job view with React Native under the name RCTLanvarioJobViewAR. Each instance
 * is built from the current activity, a job React delegate for the context and the laser_tl
 * drawable. The tool and objectDetectionUrl props are forwarded to the view, and teardown and
 * audioEnabled come from the base manager.
 */
package com.lanvario.pro.job;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.lanvario.job.ProJobARView;
import com.lanvario.pro.R;

@SuppressWarnings("unused")
public class LanvarioJobViewARManager extends BaseLanvarioJobViewManager<ProJobARView> {

    @Override
    protected ProJobARView createViewInstance(ThemedReactContext reactContext) {
        return new ProJobARView(reactContext.getCurrentActivity(), new LanvarioJobReactDelegate(reactContext), R.drawable.laser_tl);
    }

    @ReactProp(name = "tool")
    public void setTool(ProJobARView arView, String tool) { arView.setTool(tool); }

    @ReactProp(name = "objectDetectionUrl")
    public void setObjectDetectionUrl(ProJobARView arView, String url) { arView.setObjectDetectionApiUrl(url); }

    @Override
    public String getName() {
        return "RCTLanvarioJobViewAR";
    }

}
