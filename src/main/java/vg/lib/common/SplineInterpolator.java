/*
 * Builds a smooth curve once from sample points and then evaluates it. The factory copies the two
 * lists into arrays, takes the slope of each segment and derives one tangent per point. The
 * instance then evaluates the cubic Hermite piece between the two points around a query, and holds
 * the end values outside the sampled range.
 */
package vg.lib.common;

import java.util.List;

/**
 * Monotone cubic spline (Fritsch-Carlson) through points with strictly increasing x.
 */
public class SplineInterpolator {

    private final float[] x;
    private final float[] y;
    private final float[] m;

    /**
     * Takes the arrays the factory built. Nothing changes them afterwards.
     */
    private SplineInterpolator(float[] x, float[] y, float[] m) {
        this.x = x;
        this.y = y;
        this.m = m;
    }

    public static SplineInterpolator createMonotoneCubicSpline(List<Float> x, List<Float> y) {
        int n = x.size();
        // Fewer than two points leave no segment, and unequal sizes would pair x and y values
        // wrongly.
        if (n < 2 || n != y.size()) {
            throw new IllegalArgumentException("At least two points of equal x and y lists are required.");
        }
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = x.get(i);
            ys[i] = y.get(i);
        }

        // secant slopes
        float[] d = new float[n - 1];
        for (int i = 0; i < n - 1; i++) {
            float h = xs[i + 1] - xs[i];
            // A zero or negative step rejects duplicate or descending x values, which would also
            // divide by zero on the next line.
            if (h <= 0) {
                throw new IllegalArgumentException("The x values must be strictly increasing.");
            }
            d[i] = (ys[i + 1] - ys[i]) / h;
        }

        // initial tangents, flat at local extrema
        float[] m = new float[n];
        // Each end tangent takes the slope of its only neighbouring segment.
        m[0] = d[0];
        m[n - 1] = d[n - 2];
        for (int i = 1; i < n - 1; i++) {
            // A product of zero or less means a sign change or a flat side, so the point is an
            // extremum and gets a flat tangent. Otherwise the tangent is the mean of the two
            // slopes: slopes 1 and 3 give 2.
            m[i] = d[i - 1] * d[i] <= 0 ? 0 : (d[i - 1] + d[i]) / 2;
        }

        // limit the tangents so that every segment stays monotone
        for (int i = 0; i < n - 1; i++) {
            // A flat segment must stay flat, so both of its tangents are zeroed. This can
            // overwrite the tangent the previous segment limited.
            if (d[i] == 0) {
                m[i] = 0;
                m[i + 1] = 0;
                continue;
            }
            float a = m[i] / d[i];
            float b = m[i + 1] / d[i];
            float h = (float) Math.hypot(a, b);
            // Ratios outside the circle of radius 3 are scaled back onto it. For example, a=4 and
            // b=0 give h=4 and t=0.75, so m[i] becomes 3*d[i].
            if (h > 3) {
                float t = 3 / h;
                m[i] = t * a * d[i];
                m[i + 1] = t * b * d[i];
            }
        }
        return new SplineInterpolator(xs, ys, m);
    }

    public float interpolate(float value) {
        int n = x.length;
        if (value <= x[0]) {
            return y[0];
        }
        if (value >= x[n - 1]) {
            return y[n - 1];
        }
        int i = 0;
        // The range checks above guarantee that x[0] < value < x[n-1], so this linear scan stops
        // at a segment with x[i] <= value < x[i+1] before i+1 runs out of bounds.
        while (value >= x[i + 1]) {
            i++;
        }
        float h = x[i + 1] - x[i];
        float t = (value - x[i]) / h;
        float t2 = t * t;
        float t3 = t2 * t;
        // Hermite basis on t in [0,1]. The tangents are slopes per unit of x, so they are scaled
        // by the segment width h.
        return (2 * t3 - 3 * t2 + 1) * y[i]
                + (t3 - 2 * t2 + t) * h * m[i]
                + (-2 * t3 + 3 * t2) * y[i + 1]
                + (t3 - t2) * h * m[i + 1];
    }
}
