package com.github.lanvario.job.tool;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.ar.FeatureHitTestResult;
import com.github.lanvario.job.ar.HitTester;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.viro.core.Node;
import com.viro.core.Vector;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles tap gestures for measuring.
 * When no measurement is in progress, the first tap sets the start point.
 * The second tap sets the end point and draws the measured line.
 */
public class ViroMeasureHandler implements ToolHandler {

    public static final String TAG = "ViroMeasureHandler";
    private HitTester hitTester;

    /**
     * Only confirmed single taps are used, so a double tap does not place two points.
     */
    class GestureTap extends GestureDetector.SimpleOnGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTap(e);
            return true;
        }
    }

    private GestureDetector detector;
    private LanvarioViroView viroView;
    /* start and end points of the current measurement */
    private Vector initialTouchLocation;
    private Vector latestTouchLocation;

    public ViroMeasureHandler(BaseJobView jobView, Context context) {
        this.viroView = jobView.getLanvarioViroView();

        this.detector = new GestureDetector(context, new GestureTap());
    }

    @Override
    public void handleTouch(MotionEvent event) {

        // Every event, including moves and ups, must reach the detector, or taps are never
        // confirmed.
        detector.onTouchEvent(event);
    }

    @Override
    public void destroy() {
        // The loop walks a copy of the list so that removing nodes does not disturb it. Only
        // direct children of the root are checked.
        List<Node> nodes = new ArrayList<Node>(viroView.getScene().getRootNode().getChildNodes());
        for(Node node : nodes) {
            if(MeasureUtil.isMeasureNode(node)) {
                node.removeFromParentNode();
            }
        }
    }

    @Override
    public void clear() {
        // Drops an unfinished measurement. Nodes that were already placed stay in the scene until
        // destroy.
        initialTouchLocation = null;
        latestTouchLocation = null;
    }

    /**
     * Decide which type of gesture we need to process for the given event.
     */
    private void handleSingleTap(MotionEvent event) {
        // The start point doubles as the state: when it is null, the next tap begins a new
        // measurement.
        if(initialTouchLocation == null) {
            beginMeasure(event);
        } else {
            finishMeasure(event);
        }
    }

    private void beginMeasure(MotionEvent event) {
        // Use the first tap location as the starting point of the line in a measure
        hitTester = viroView.getHitTester();

        FeatureHitTestResult hitTestResult = hitTester.testPoint(event.getX(), event.getY());
        // A tap that hits nothing changes no state, so the next tap tries again to set the start
        // point.
        if(!hitTestResult.isMiss()) {
            initialTouchLocation = hitTestResult.getPosition();
            // place a measure node at the initialTouchLocation
            latestTouchLocation = initialTouchLocation;
            MeasureUtil.addMeasureNode(latestTouchLocation, this.viroView);
        }

    }

    private void finishMeasure(MotionEvent event) {
        // Use the 2nd tap location as the finishing touch of the line in a measure

        FeatureHitTestResult hitTestResult = hitTester.testPoint(event.getX(), event.getY());
        // If the second tap misses, the start point is kept and another tap can finish the
        // measurement.
        if(!hitTestResult.isMiss()) {
            // place a measure node at the latestTouchLocation
            latestTouchLocation = hitTestResult.getPosition();
            MeasureUtil.addMeasureNode(latestTouchLocation, this.viroView);

            // Draw a line at appropriate location, given the initial 2 tap locations
            MeasureUtil.addLineWithLabel(initialTouchLocation, latestTouchLocation, this.viroView);
            MeasureUtil.addLineToView(initialTouchLocation, latestTouchLocation, this.viroView);

            // now that we have finished a measurement, reset the points for the next measurement, if any
            initialTouchLocation = null;
            latestTouchLocation = null;
        }
    }
}
