// Stand-in for React Native's UIManagerModule: creates views through their managers under the tags
// JS gives them, sets their @ReactProp props, attaches them to a root view, and runs UI blocks on
// the main looper against the tag-to-view registry.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private final NativeViewHierarchyManager hierarchy = new NativeViewHierarchyManager();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private int nextRootTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        for (ViewManager manager : viewManagers) {
            this.viewManagers.put(manager.getName(), manager);
        }
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    /** Root tags are 1, 11, 21..., as React Native gives them. */
    public int addRootView(View rootView) {
        int tag = nextRootTag;
        nextRootTag += 10;
        hierarchy.views.put(tag, rootView);
        return tag;
    }

    /**
     * The view is created and its props are set at once on the calling thread, whereas React
     * Native queues these operations and applies them in a batch on the UI thread.
     */
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        ViewManager manager = manager(className);
        View view = manager.createViewInstance(new ThemedReactContext(getReactApplicationContext(),
                hierarchy.resolveView(rootViewTag).getContext()));
        view.setId(tag);
        hierarchy.views.put(tag, view);
        updateView(tag, className, props);
    }

    public void updateView(int tag, String className, ReadableMap props) {
        ViewManager manager = manager(className);
        View view = hierarchy.resolveView(tag);
        for (Map.Entry<String, Object> prop : ((Map<String, Object>) props).entrySet()) {
            setProp(manager, view, prop.getKey(), prop.getValue());
        }
    }

    public void setChildren(int viewTag, ReadableArray childrenTags) {
        ViewGroup parent = (ViewGroup) hierarchy.resolveView(viewTag);
        for (Object childTag : (List<?>) childrenTags) {
            parent.addView(hierarchy.resolveView(((Number) childTag).intValue()));
        }
    }

    /** Drops a view that JS no longer renders: it leaves its parent and its manager lets it go. */
    public void dropView(int tag, String className) {
        View view = hierarchy.views.remove(tag);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        manager(className).onDropViewInstance(view);
    }

    public void addUIBlock(final UIBlock block) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                block.execute(hierarchy);
            }
        });
    }

    private ViewManager manager(String className) {
        ViewManager manager = viewManagers.get(className);
        if (manager == null) {
            throw new IllegalArgumentException("No view manager named " + className);
        }
        return manager;
    }

    private static void setProp(ViewManager manager, View view, String name, Object value) {
        for (Method method : manager.getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                try {
                    // Only boolean setters get a default for a null value in this stub, whereas
                    // React Native also applies defaults for int, float and double props.
                    method.invoke(manager, view, value == null && method.getParameterTypes()[1] == boolean.class
                            ? prop.defaultBoolean() : value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not set prop " + name, e);
                }
                return;
            }
        }
        // A prop with no matching setter throws here, whereas React Native skips it.
        throw new IllegalArgumentException(manager.getName() + " has no prop " + name);
    }
}
