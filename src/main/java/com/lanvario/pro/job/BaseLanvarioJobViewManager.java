/*
 * Base for the React Native managers of job views, which adds two behaviours to every job view
 * type: when React drops a view instance its destroy method is called, and the audioEnabled prop
 * goes to the view, defaulting to true when JS omits it.
 */
package com.lanvario.pro.job;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.lanvario.job.BaseJobView;
import com.lanvario.pro.BaseLanvarioViewManager;

@SuppressWarnings("unused")
public abstract class BaseLanvarioJobViewManager <T extends BaseJobView> extends BaseLanvarioViewManager<T> {

    @Override
    public void onDropViewInstance(T view) {
        view.destroy();
    }

    @ReactProp(name = "audioEnabled", defaultBoolean = true)
    public void setAudioEnabled (T view, boolean audioEnabled) {
        view.setAudioEnabled(audioEnabled);
    }

    /**
     * The app's delegate under the name the job view managers use.
     */
    protected class LanvarioJobReactDelegate extends BaseLanvarioJobReactDelegate {
        /**
         * The constructor is package-private, so only managers in this package build the delegate,
         * each passing its themed context on to the parent delegate.
         */
        LanvarioJobReactDelegate(ThemedReactContext reactContext) {
            super(reactContext);
        }
    }
}
