// Stand-in for React Native's ViewManager: makes the native view behind one JS component.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Called when React drops the view. */
    public void onDropViewInstance(T view) {
    }

    public @Nullable Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
