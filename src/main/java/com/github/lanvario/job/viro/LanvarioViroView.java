/*
 * Scene access that tools need: the Viro view, scene and context, projector, hit tester, latest
 * camera rotation, shared measure lines, and a text-selection callback.
 */
package com.github.lanvario.job.viro;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.ar.HitTester;
import com.github.lanvario.job.tool.MeasureLine;
import com.github.lanvario.job.tool.ViroTextHandler;
import com.viro.core.Quaternion;
import com.viro.core.Scene;
import com.viro.core.ViroContext;
import com.viro.core.ViroView;

import java.util.List;

public interface LanvarioViroView {
    ViroView provideView();
    Scene getScene();
    ViroContext getViroContext();
    ViroPointProjector getPointProjector();
    HitTester getHitTester();
    Quaternion getLastCameraRotation();
    List<MeasureLine> getMeasureLines();
    void onTextSelected(ViroTextHandler originalViroTextHandler, BaseJobView jobView);
}
