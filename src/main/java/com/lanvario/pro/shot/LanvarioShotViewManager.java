/*
 * Creates LanvarioShotView instances for React and copies each prop onto the view through the
 * matching setter whenever the prop changes. Array props arrive as ReadableArray:
 * cameraTransformData is turned into a float array, while featurePointsData and arElements become
 * plain lists through Arguments.toList.
 */
package com.lanvario.pro.shot;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.lanvario.job.shot.LanvarioShotView;
import com.lanvario.pro.BaseLanvarioViewManager;

import java.util.ArrayList;

/**
 * Maps React props onto a LanvarioShotView. Each setter runs whenever its prop changes.
 */
public class LanvarioShotViewManager extends BaseLanvarioViewManager<LanvarioShotView> {

    @Override
    protected LanvarioShotView createViewInstance(final ThemedReactContext reactContext) {
        return new LanvarioShotView(reactContext.getCurrentActivity(), new BaseLanvarioJobReactDelegate(reactContext));
    }

    @ReactProp(name = "tool")
    public void setTool(final LanvarioShotView lanvarioShotView, final String tool) {
        lanvarioShotView.setTool(tool);
    }

    @ReactProp(name = "imageUrl")
    public void setImageUrl(final LanvarioShotView lanvarioShotView, final String imageUrl) {
        lanvarioShotView.setImageUrl(imageUrl);
    }

    @ReactProp(name = "cameraTransformData")
    public void setCameraTransformData(final LanvarioShotView lanvarioShotView, final ReadableArray cameraTransformData) {
        // toArrayList yields numbers as Double, so each entry is turned into text and parsed back;
        // for example [1, 0.5] gives "1.0" and "0.5", then the floats 1.0f and 0.5f. An entry
        // whose text is not a number makes the Float constructor throw NumberFormatException.
        ArrayList<Object> cameraTransformDataObjects = cameraTransformData.toArrayList();
        // The output has exactly as many values as the prop array, and the length is not checked
        // here.
        float[] transform = new float[cameraTransformDataObjects.size()];

        for (int i = 0; i < cameraTransformDataObjects.size(); i++) {
            String cameraComponent = cameraTransformDataObjects.get(i).toString();
            transform[i] = new Float(cameraComponent);
        }

        lanvarioShotView.setCameraTransform(transform);
    }

    @ReactProp(name = "featurePointsData")
    public void setFeaturePoints(final LanvarioShotView lanvarioShotView, final ReadableArray featurePointsData) {
        lanvarioShotView.setFeaturePoints(Arguments.toList(featurePointsData));
    }

    @ReactProp(name = "showFeaturePoints")
    public void setFeaturePointVisibility(final LanvarioShotView lanvarioShotView, boolean isVisible) {
        // The parameter is a primitive boolean, so an unset prop arrives as false.
        lanvarioShotView.setFeaturePointVisibility(isVisible);
    }

    @ReactProp(name = "arElements")
    public void setARElements(final LanvarioShotView lanvarioShotView, final ReadableArray arElements) {
        lanvarioShotView.setARElements(Arguments.toList(arElements));
    }

    @Override
    public String getName() {
        return "RCTLanvarioShotView";
    }
}
