// Stand-in for ViroCore's internal RotationGestureDetector, which measures a two-finger rotation:
// the turn of the line between the first two fingers since the second one went down, in radians.
// ViroCore is a renderer and is not served.
package com.viro.core.internal;

import android.view.MotionEvent;

public class RotationGestureDetector {
    public interface OnRotateGestureListener {
        void onRotate(RotationGestureDetector rotateDetector);

        void onRotateBegin(RotationGestureDetector rotateDetector);

        void onRotateEnd(RotationGestureDetector rotateDetector);
    }

    private final OnRotateGestureListener listener;
    private boolean rotating;
    private double startAngle;
    private float rotateRadians;

    public RotationGestureDetector(OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public float getRotateRadians() {
        return rotateRadians;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    rotating = true;
                    startAngle = angle(event);
                    rotateRadians = 0;
                    listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    double turn = angle(event) - startAngle;
                    rotateRadians = (float) Math.atan2(Math.sin(turn), Math.cos(turn));
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (rotating) {
                    rotating = false;
                    listener.onRotateEnd(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static double angle(MotionEvent event) {
        return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
