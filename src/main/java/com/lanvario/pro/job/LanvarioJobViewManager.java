/*
 * Registers the non-AR job view with React Native as RCTLanvarioJobView. Each view is built from
 * the current activity, a job React delegate and the laser_tl drawable, and the tool prop is
 * forwarded; teardown and audioEnabled come from the base manager.
 */
package com.lanvario.pro.job;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.lanvario.job.ProJobView;
import com.lanvario.pro.R;

@SuppressWarnings("unused")
public class LanvarioJobViewManager extends BaseLanvarioJobViewManager<ProJobView> {

    @Override
    protected ProJobView createViewInstance(ThemedReactContext reactContext) {
        return new ProJobView(reactContext.getCurrentActivity(), new LanvarioJobReactDelegate(reactContext), R.drawable.laser_tl);
    }

    @ReactProp(name = "tool")
    public void setTool(ProJobView jobView, String tool) { jobView.setTool(tool); }

    @Override
    public String getName() {
        return "RCTLanvarioJobView";
    }

}
