package com.github.lanvario.job.viro;

import com.github.lanvario.job.ar.FeatureHitTestResult;
import com.github.lanvario.job.ar.HitTestRay;
import com.github.lanvario.job.ar.HitTester;
import com.viro.core.Matrix;
import com.viro.core.Vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Simple hit test based on feature points distance from the camera.
 *
 * Results are limited by a minimum and maximum distance from the camera and by
 * the cone opening angle (in degrees), which controls how far from the camera
 * forward vector features can be found before they are filtered out.
 *
 * At most maxResults results are kept, nearest first.
 */
public class ViroHitTester implements HitTester {

    private static final String TAG = ViroHitTester.class.getSimpleName();

    private final FeaturePointCloud fpCloud;
    private final PointProjector projector;

    private float[] cameraTransform;

    private int coneOpeningAngleInDegrees = 12;
    private float minDistance = 0.2f;
    private int maxDistance = 10;
    private final int maxResults = 100;

    public ViroHitTester(FeaturePointCloud pointCloud, PointProjector pointProjector) {
        this.fpCloud = pointCloud;
        this.projector = pointProjector;
    }

    public void setCameraTransform(float[] cameraTransform) {
        this.cameraTransform = cameraTransform;
    }

    @Override
    public FeatureHitTestResult testPoint(float x, float y) {
        // Read the field once so the null check and the matrix use the same array even if
        // setCameraTransform runs in between; until it is first set, every test is a MISS.
        float[] transform = cameraTransform;
        if (transform == null) {
            return FeatureHitTestResult.MISS;
        }
        Vector cameraPosition = new Matrix(transform).extractTranslation();
        HitTestRay ray = hitTestRayFromScreenPos(x, y, cameraPosition);
        List<FeatureHitTestResult> hits = hitTestWithFeatures(ray);
        // When no point passes the distance and cone filters, fall back to the point nearest the
        // ray, with no distance or angle limits.
        if (!hits.isEmpty()) {
            // Return first result
            return hits.get(0);
        } else {
            // Search for nearest point to camera position
            return hitTestFromOrigin(ray.getOrigin(), ray.getDirection());
        }
    }

    private List<FeatureHitTestResult> hitTestWithFeatures(HitTestRay ray) {
        Vector rayOrigin = ray.getOrigin();
        Vector rayDirection = ray.getDirection();

        // The cone half-angle below halves in integer arithmetic before converting: the default 12
        // gives 6 degrees, about 0.105 radians, and 13 would also give 6.
        List<FeatureHitTestResult> results = new ArrayList<>();

        // Only view frontwards 360 degrees (i.e. 180 degrees from center, for cone shape)
        float angle = ((Math.min(coneOpeningAngleInDegrees, 360) / 2) / 180.0f) * (float) Math.PI;
        // Gather points, tracking them with the camera.
        Iterator<Vector> iter = fpCloud.pointIterator();
        while (iter.hasNext()) {
            Vector point = iter.next();

            // Use dot product to scale the ray vector. The longer the ray vector, the farther the intersection. We
            // scale the ray vector until its perpendicular to the feature point. This will
            // result in the shortest vector from the point to the ray.
            Vector vector = point.subtract(rayOrigin);
            // Signed length of the point's projection onto the ray. It reads as a distance only
            // because the direction was normalized, and it is negative for points behind the
            // camera.
            float dotRayToPoint = rayDirection.dot(vector);
            Vector perpendicular = vector.cross(rayDirection);
            // With a unit direction, |v x d| is the point's perpendicular distance from the ray.
            float fpDistanceFromRay = perpendicular.magnitude();

            // Foot of the perpendicular from the point onto the ray line.
            Vector rayScaledTo = rayOrigin.add(rayDirection.scale(dotRayToPoint));
            // Distance of the ray as it stands now - we must be at least x distance in front of the camera
            float renderDistance = rayScaledTo.subtract(rayOrigin).magnitude();
            // Keep only projections between 0.2 and 10 units in front of the camera.
            if (renderDistance < minDistance || renderDistance > maxDistance) {
                continue;
            }

            // Compute cone opening angle of vector
            Vector testPointRay = point.subtract(rayOrigin);
            // Dot of two unit vectors is the cosine of the angle between them. Rounding can push
            // it just past 1; Math.acos then returns NaN, NaN > angle is false, and such a point
            // is kept.
            float perspectiveAngle = rayDirection.dot(testPointRay.normalize());
            double radianAngle = Math.acos(perspectiveAngle);
            // Ignore if outside opening angle
            if (radianAngle > angle) {
                continue;
            }

            FeatureHitTestResult result = new FeatureHitTestResult(rayScaledTo, renderDistance, point, fpDistanceFromRay);
            results.add(result);
        }

        // We order the results by nearest to furthest from ray origin.
        Collections.sort(results, new Comparator<FeatureHitTestResult>() {
            @Override
            public int compare(FeatureHitTestResult o1, FeatureHitTestResult o2) {
                // Ascending order, so index 0 is the nearest hit that testPoint returns.
                return Float.compare(o1.getDistanceToRayOrigin(), o2.getDistanceToRayOrigin());
            }
        });


        List<FeatureHitTestResult> toReturn = new ArrayList<>();
        // Keep at most maxResults (100) of the sorted hits; fewer when fewer matched.
        for (int i=0; i<maxResults; i++) {
            if (i >= results.size()) {
                break;
            }
            toReturn.add(results.get(i));
        }
        return toReturn;
    }

    private FeatureHitTestResult hitTestFromOrigin(Vector rayOrigin, Vector rayDirection) {
        // We check the distance from all feature points in the cloud, and find
        // the closest.

        // We measure distance using the cross product.
        // distance of point to a line = length( cross(direction, pointVector) )
        // where the line contains "direction" and "point" in 3d space

        // Track the point with the shortest distance to the ray
        Vector bestPoint = rayOrigin;
        // Any finite distance beats this, so the first point seen replaces rayOrigin.
        float bestDistance = Float.MAX_VALUE;

        Iterator<Vector> iter = fpCloud.pointIterator();
        while (iter.hasNext()) {
            Vector point = iter.next();
            // Order of subtraction only flips the cross product's sign; its magnitude is the same
            // distance to the ray.
            Vector perpendicular = rayOrigin.subtract(point).cross(rayDirection);
            float distance = perpendicular.magnitude();

            // Keep best distance
            if (distance < bestDistance) {
                // Strict comparison keeps the earliest point on ties.
                bestPoint = point;
                bestDistance = distance;
            }
        }

        // Generate a result
        Vector vector = bestPoint.subtract(rayOrigin);
        float dotRayToPoint = rayDirection.dot(vector);
        // Move the result away the dotted distance
        Vector rayScaledTo = rayOrigin.add(rayDirection.scale(dotRayToPoint));
        // Distance from camera (the absolute value of dotRayToPoint)
        float renderDistance = rayScaledTo.subtract(rayOrigin).magnitude();

        // With an empty cloud, bestPoint is still rayOrigin, so the values computed above are
        // discarded and the result is a MISS.
        if (bestPoint.equals(rayOrigin)) {
            return FeatureHitTestResult.MISS;
        }
        // We pass the bestPoint so we can see where this result came from for testing
        return new FeatureHitTestResult(rayScaledTo, renderDistance, bestPoint, bestDistance);
    }

    /*
     * Returns ray trace projected from the touch screen coordinates to world coordinates for hit tests
     */
    private HitTestRay hitTestRayFromScreenPos(float touchX, float touchY, Vector cameraPosition) {
        // Work in world coordinate system
        Vector farPoint = projector.unprojectPoint(touchX, touchY, 1.0f);
        // Convert world point to a vector from the camera position
        Vector direction = farPoint.subtract(cameraPosition).normalize();
        // The direction is unit length, which the dot and cross products in both hit tests rely
        // on.
        return new HitTestRay(cameraPosition, direction);
    }

}
