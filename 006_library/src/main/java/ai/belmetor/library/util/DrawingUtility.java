package ai.belmetor.library.util;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class DrawingUtility {

    public static void drawLine(Canvas canvas, PointF startP, PointF endP, Paint paint) {
        canvas.drawLine(startP.x, startP.y, endP.x, endP.y, paint);
    }

    /**
     * Rotates a point (pointX, pointY) by angle on a circle with center (originX, originY)
     *
     * @param originX circle center x
     * @param originY circle center y
     * @param angle   in degrees, which will be converted to radians automatically in below
     *                implementation
     * @param p       point that will be rotated and stored directly in p.
     * @return rotated point p itself. Passed as reference type, so value of p is updated itself.
     */
    public static PointF rotatePoint(float originX, float originY, float angle, PointF p) {
        double angleInRads = angle * Math.PI / 180; // degrees to radians
        double cosTheta = Math.cos(angleInRads);
        double sinTheta = Math.sin(angleInRads);

        // Shift to the origin before rotating and back after, so the turn is about (originX,
        // originY). With screen y pointing down, positive angles turn clockwise.
        float cx = p.x - originX;
        float cy = p.y - originY;

        p.x = (float) (cx * cosTheta - cy * sinTheta) + originX;
        p.y = (float) (cx * sinTheta + cy * cosTheta) + originY;

        return p;
    }

    /**
     * Get bottom-right direction
     * <p>
     * a  b c     with a = (x1, y1) b = (x2, y2), c = (x3, y3)
     * <p>
     * top-right   positive
     * bottom-right negative
     * <p>
     * How bottom-right direction be calculated?
     * <p>
     * we can treat ab = (x2 - x1, y2 - y1) and bc = (x3 - x2, y3 - y2)
     * <p>
     * d = ab.x * bc.x + ab.y * bc.y Hence, we can have:
     * <p>
     * d >  0 top-right   || d = (x2 - x1) * (x3 - x2) + (y2 - y1) * ( y3 - y2) d <  0 bottom-right
     * || d = 0
     */
    public static double dotProduct(double[] pointA, double[] pointB, double[] pointC) {
        double[] vectorAB = new double[2];
        double[] vectorAC = new double[2];
        vectorAB[0] = pointB[0] - pointA[0];
        vectorAB[1] = pointB[1] - pointA[1];

        // This vector runs from B to C, not from A. For example, A(0,0), B(1,0), C(2,0) gives 1,
        // and C(1,1) gives 0.
        vectorAC[0] = pointC[0] - pointB[0];
        vectorAC[1] = pointC[1] - pointB[1];
        return vectorAB[0] * vectorAC[0] + vectorAB[1] * vectorAC[1];
    }

    /**
     * Get top-right direction
     * <p>
     * a  b c     with a = (x1, y1) b = (x2, y2), c = (x3, y3)
     * <p>
     * top-right   positive
     * bottom-right negative
     * <p>
     * How top-right direction be calculated?
     * <p>
     * we can treat ab = (x2 - x1, y2 - y1) and ac = (x3 - x1, y3 - y1)
     * <p>
     * d = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1)
     */
    public static double crossProduct(double[] pointA, double[] pointB, double[] pointC) {
        double[] vectorAB = new double[2];
        double[] vectorAC = new double[2];
        vectorAB[0] = pointB[0] - pointA[0];
        vectorAB[1] = pointB[1] - pointA[1];

        vectorAC[0] = pointC[0] - pointA[0];
        vectorAC[1] = pointC[1] - pointA[1];

        // The sign tells which side of line AB point C lies on, and the magnitude is twice the
        // triangle's area. For example, A(0,0), B(2,0), C(0,3) gives 6.
        return vectorAB[0] * vectorAC[1] - vectorAB[1] * vectorAC[0];
    }

    /**
     * Distance between point A and B
     */
    public static float getDistance(PointF a, PointF b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance between point A and B
     */
    public static float getDistance(float[] pointA, float[] pointB) {
        double dx = pointA[0] - pointB[0];
        double dy = pointA[1] - pointB[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance between point A and B
     */
    public static double getDistance(double[] pointA, double[] pointB) {
        double dx = pointA[0] - pointB[0];
        double dy = pointA[1] - pointB[1];
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance between point and a line
     */
    public static double lineToPointDistance2D(double[] a, double[] b, double[] c) {
        // The cross product is the parallelogram area and |AB| is its base, so this gives the
        // height. For example, A(0,0), B(2,0), C(0,3) gives 6 / 2 = 3. If a and b coincide, the
        // divisor is 0 and the result is NaN or infinity.
        return Math.abs(crossProduct(a, b, c) / getDistance(a, b));
    }


    public static double lineToPointDistance2D(PointF pointA, PointF pointB, PointF pointC) {
        double[] a = new double[2];
        a[0] = pointA.x;
        a[1] = pointA.y;
        double[] b = new double[2];
        b[0] = pointB.x;
        b[1] = pointB.y;
        double[] c = new double[2];
        c[0] = pointC.x;
        c[1] = pointC.y;
        return lineToPointDistance2D(a, b, c);
    }

    /**
     * Get midpoint of point A and B
     */
    public static PointF getMidpoint(PointF a, PointF b) {
        PointF p = new PointF();
        p.x = (a.x + b.x) / 2f;
        p.y = (a.y + b.y) / 2f;
        return p;
    }

    /**
     * Get coordinate of a point on circle with its radius and center. Example: A circle has center at
     * (4, 5), radius = 10 and we want to calculate coordinate of a point on that circle has angle =
     * 30 degrees start from horizontal line.
     *
     * <p>p = pointOnCircle(10, 30, center)
     */
    public static PointF pointOnCircle(float radius, float degree, PointF center) {
        PointF p = new PointF();
        pointOnCircle(radius, degree, center, p);
        return p;
    }

    /**
     * Same function as pointOnCircle(float radius, float degree, PointF center), but pass PointF
     * dst as a parameter.
     */
    public static void pointOnCircle(float radius, float degree, PointF center, PointF dst) {
        double radian = degree * Math.PI / 180.0;
        // For example, radius 10, 30 degrees and center (4, 5) give about (12.66, 10).
        dst.x = (float) (radius * Math.cos(radian)) + center.x;
        dst.y = (float) (radius * Math.sin(radian)) + center.y;
    }

    /**
     * Get angle in degrees between two points and horizontal line
     */
    public static float getRotationDegrees(float pointX, float pointY, float centerX,
            float centerY) {
        // The result lies in (-180, 180]. With screen y pointing down, points below the center
        // give positive angles.
        return (float) Math.toDegrees(Math.atan2(pointY - centerY, pointX - centerX));
    }

    public static float degreeToRadian(float angle) {
        return (float) (angle * (Math.PI / 180));
    }

    public static float radianToDegree(float rad) {
        return (float) (rad * 180 / Math.PI);
    }

    /**
     * Samples the path at every unit of its length
     */
    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public static List<PointF> getPoints(Path path) {
        List<PointF> points = new ArrayList<>();
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length = pathMeasure.getLength();
        float[] coordinates = new float[2];
        // Samples at whole distances 0, 1, 2 and so on below the length, so the path's end point
        // is never included. For example, a length of 3.5 gives 4 points, at 0 to 3. A zero-length
        // path gives an empty list. Only the first contour is measured.
        for (int i = 0; i < length; i++) {
            // The tangent is passed as null because only the position is used.
            pathMeasure.getPosTan(i, coordinates, null);
            points.add(new PointF(coordinates[0], coordinates[1]));
        }
        return points;
    }
}
