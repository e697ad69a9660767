// Stand-in for React Native's NativeViewHierarchyManager: the native views by their React tag.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class NativeViewHierarchyManager {
    final Map<Integer, View> views = new HashMap<>();

    /** The view of that tag, or null for an unknown tag. */
    public View resolveView(int tag) {
        return views.get(tag);
    }
}
