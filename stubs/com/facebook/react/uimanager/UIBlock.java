// Stand-in for React Native's UIBlock: work run on the UI thread against the views by tag.
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
