package vg.lib.view;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.common.SplineInterpolator;
import vg.lib.model.graphics.VertexGraphics;

public class GraphViewUtils {
    private static final Logger log = LoggerFactory.getLogger(GraphViewUtils.class);
    private static final double epsilon = 0.000000001;

    public enum DirectionType {
        FROM_CENTER,
        VERTICAL,
    }

    public record VertexBoundingBoxAndLabelOffset(Rectangle boundingBox, Point labelOffset) {
    }

    public record EdgeLabelPlacement(Rectangle boundingBox, Point labelOffset) {
    }

    /**
     * Converts a position in the graph view to minimap coordinates.
     * Parameters are in pixels.
     *
     * @param pos            Position in graph view.
     * @param minimapSize    Size of minimap.
     * @param graphViewSize  Size of graph view.
     * @return Position on the minimap.
     */
    public static Point toMinimapCoordinate(Point pos, Point minimapSize, Point graphViewSize) {
        int x = Math.round((float) minimapSize.x * pos.x / graphViewSize.x);
        int y = Math.round((float) minimapSize.y * pos.y / graphViewSize.y);
        return new Point(x, y);
    }

    /**
     * Calculates an edge's bounding box and label offset, given its points path and label size.
     * The bounding box tightly wraps the edge path and possible label, without extra padding.
     */
    public static EdgeLabelPlacement calculateEdgeBoundingBoxAndLabelOffset(List<Point> points, int labelWidth, int labelHeight) {
        // Calculate the axis-aligned bounding box from the points
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        double totalLength = 0;
        List<Double> segmentLengths = new ArrayList<>();

        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);

            if (i < points.size() - 1) {
                Point next = points.get(i + 1);
                double dx = next.x - p.x;
                double dy = next.y - p.y;
                double length = Math.hypot(dx, dy);
                segmentLengths.add(length);
                totalLength += length;
            }
        }

        // Find the midpoint of the path
        double halfLength = totalLength / 2.0;
        double accumulated = 0;
        Point midpoint = null;

        for (int i = 0; i < segmentLengths.size(); i++) {
            double segmentLength = segmentLengths.get(i);
            Point p1 = points.get(i);
            Point p2 = points.get(i + 1);

            if (accumulated + segmentLength >= halfLength) {
                double remaining = halfLength - accumulated;
                double ratio = remaining / segmentLength;
                int midX = (int) (p1.x + (p2.x - p1.x) * ratio);
                int midY = (int) (p1.y + (p2.y - p1.y) * ratio);
                midpoint = new Point(midX, midY);
                break;
            }

            accumulated += segmentLength;
        }

        // Create bounding box without extra padding
        Rectangle boundingBox = new Rectangle(minX, minY, maxX - minX, maxY - minY);

        // Add label dimensions to the bounding box
        if (midpoint != null) {
            int labelX = midpoint.x - labelWidth / 2;
            int labelY = midpoint.y - labelHeight / 2 - 6; // 6 = gap between edge and label

            int labelRight = labelX + labelWidth;
            int labelBottom = labelY + labelHeight;

            // Update bounding box to include label
            int newMinX = Math.min(boundingBox.x, labelX);
            int newMinY = Math.min(boundingBox.y, labelY);
            int newMaxX = Math.max(boundingBox.x + boundingBox.width, labelRight);
            int newMaxY = Math.max(boundingBox.y + boundingBox.height, labelBottom);

            boundingBox = new Rectangle(newMinX, newMinY, newMaxX - newMinX, newMaxY - newMinY);
        }

        // Calculate the label offset relative to the bounding box
        Point labelOffset = midpoint != null ?
                new Point(
                        midpoint.x - boundingBox.x - labelWidth / 2,
                        midpoint.y - boundingBox.y - labelHeight / 2 - 6
                ) :
                new Point(
                        boundingBox.width / 2 - labelWidth / 2,
                        boundingBox.height / 2 - labelHeight / 2 - 6
                );

        return new EdgeLabelPlacement(boundingBox, labelOffset);
    }

    /**
     * Calculates a vertex's bounding box and label offset, given its shape type, border size, label dimensions, and alignment.
     * For `CIRCLE` shapes, the bounding box is square to properly contain the shape; for `DIAMOND` shapes,
     * it is sized so the label fits inside the diamond.
     * For other shapes, the bounding box is rectangular based on the label size and border.
     */
    public static VertexBoundingBoxAndLabelOffset calculateVertexBoundingBoxAndLabelOffset(
        VertexGraphics.ShapeType vertexShapeType,
        int border,
        int labelWidth,
        int labelHeight,
        VertexGraphics.LabelAlignment labelAlignment,
        Rectangle existingBoundingBox)
    {
        Rectangle boundingBox;
        Point labelOffset;
        // Handle special shapes like circle or diamond
        switch (vertexShapeType) {
            case CIRCLE -> {
                // Calculate diameter to contain the padded label rectangle inside the circle
                int paddedWidth = labelWidth + 2 * border;
                int paddedHeight = labelHeight + 2 * border;
                double percent = 1.05;
                // Diameter is the diagonal of the padded label rectangle (sqrt(w² + h²)), plus 5%.
                int diameter = (int) Math.ceil(Math.sqrt(paddedWidth * paddedWidth + paddedHeight * paddedHeight) * percent);
                diameter = Math.max(diameter, Math.max(existingBoundingBox.width, existingBoundingBox.height)); // Ensure the size is not smaller than the existing bbox.

                boundingBox = new Rectangle(existingBoundingBox.x, existingBoundingBox.y, diameter, diameter);
                // Offset is the difference between diameter and label dimension, divided by 2 for center alignment
                labelOffset = new Point((diameter - labelWidth) / 2, (diameter - labelHeight) / 2);
            }
            case DIAMOND -> {
                double angleRadians = Math.toRadians(30);
                double percent = 1.05;
                double paddedWidth = (labelWidth + 2 * border) * percent;
                double paddedHeight = (labelHeight + 2 * border) * percent;
                // Width: w + h * cot(θ); height: width * tan(θ)
                double diagonalX = paddedWidth + paddedHeight / Math.tan(angleRadians);
                double diagonalY = diagonalX * Math.tan(angleRadians);
                int width = Math.max(existingBoundingBox.width, (int) Math.ceil(diagonalX));
                int height = Math.max(existingBoundingBox.height, (int) Math.ceil(diagonalY));
                // Make both dimensions odd
                if (width % 2 == 0) width += 1;
                if (height % 2 == 0) height += 1;

                boundingBox = new Rectangle(existingBoundingBox.x, existingBoundingBox.y, width, height);
                // Offset is the difference between box dimension and label dimension, divided by 2 for center alignment
                labelOffset = new Point((width - labelWidth) / 2, (height - labelHeight) / 2);
            }
            default -> {
                int width = Math.max(labelWidth + 2 * border, existingBoundingBox.width);
                int height = Math.max(labelHeight + 2 * border, existingBoundingBox.height);
                boundingBox = new Rectangle(existingBoundingBox.x, existingBoundingBox.y, width, height);
                if (Objects.requireNonNull(labelAlignment) == VertexGraphics.LabelAlignment.CENTER) {
                    labelOffset = new Point(
                            (width - labelWidth) / 2,
                            (height - labelHeight) / 2
                    );
                } else {
                    labelOffset = new Point(
                            border,
                            border
                    );
                }
            }
        }

        return new VertexBoundingBoxAndLabelOffset(boundingBox, labelOffset);
    }

    /**
     * Finds a point on the perimeter of a graph vertex shape.
     * The line from the shape's center to an external point serves as intersector to find
     * the intersection point on the shape's perimeter (i.e. its boundary curve).
     * For circles, an external point inside the shape is returned unchanged;
     * for other shapes, an external point at the center yields the center.
     */
    public static Point findPointOnVertexShape(
            DirectionType direction,
            VertexGraphics.ShapeType vertexShapeType,
            Rectangle boundingBox,
            Point externalPoint)
    {
        // Handle special shapes like circle or diamond
        switch (vertexShapeType) {
            case CIRCLE -> {
                // Calculates circle's center coordinates
                double centerX = boundingBox.x + (double) boundingBox.width / 2;
                double centerY = boundingBox.y + (double) boundingBox.height / 2;
                double radius = (double) boundingBox.width / 2;

                // Direction vector from the center to the external point
                double dx = externalPoint.x - centerX;
                double dy = externalPoint.y - centerY;
                // Compute the distance from center to external point
                double length = Math.sqrt(dx * dx + dy * dy);

                // Return the external point if it lies inside the circle (this also avoids division by zero at the center).
                if (length < radius - epsilon) {
                    return externalPoint;
                }

                switch (direction) {
                    case VERTICAL -> {
                        // Solve dx² + dy² = radius² for dy, keeping x fixed; beside the circle, at the center's level
                        dy = Math.sqrt(Math.max(0, radius * radius - dx * dx));
                        int intersectY = externalPoint.y < centerY ?
                                (int) Math.round(centerY - dy) :
                                (int) Math.round(centerY + dy);
                        return new Point(externalPoint.x, intersectY);
                    }
                    default -> {
                        // FROM_CENTER and others
                        // Scale factor to move the vector from center to border
                        double scale = radius / length;
                        // Append the scaled vector
                        int intersectX = (int) Math.round(centerX + dx * scale);
                        int intersectY = (int) Math.round(centerY + dy * scale);
                        return new Point(intersectX, intersectY);
                    }
                }
            }
            case DIAMOND -> {
                // Calculates diamond's center coordinates
                int centerX = boundingBox.x + boundingBox.width / 2;
                int centerY = boundingBox.y + boundingBox.height / 2;

                // Direction vector from the center to the external point
                double dx = externalPoint.x - centerX;
                double dy = externalPoint.y - centerY;
                // Compute the distance from center to external point
                double length = Math.sqrt(dx * dx + dy * dy);

                if (length == 0) {
                    return new Point(centerX, centerY);
                }

                // Normalize the direction vector (dirX, dirY) , so its length becomes 1
                double dirX = dx / length; // Will be +/-
                double dirY = dy / length; // Will be +/-

                int halfWidth = boundingBox.width / 2;
                int halfHeight = boundingBox.height / 2;

                // Calculate scale: 1 / (|dirX| / halfWidth + |dirY| / halfHeight)
                double scale = 1.0 / ((Math.abs(dirX) / halfWidth) + (Math.abs(dirY) / halfHeight));

                // Scale the direction vector (dirX * scale, dirY * scale)
                int intersectX = (int) Math.round(centerX + dirX * scale);
                int intersectY = (int) Math.round(centerY + dirY * scale);

                return new Point(intersectX, intersectY);
            }
            default -> { // Other shapes are treated as rectangles
                // Vector from center to external point
                int centerX = boundingBox.x + boundingBox.width / 2;
                int centerY = boundingBox.y + boundingBox.height / 2;

                double dx = externalPoint.x - centerX;
                double dy = externalPoint.y - centerY;

                double length = Math.sqrt(dx * dx + dy * dy);
                if (length == 0) return new Point(centerX, centerY); // External point is the center

                // Normalize vector (unit vector)
                double dirX = dx / length;
                double dirY = dy / length;

                int halfWidth = boundingBox.width / 2;
                int halfHeight = boundingBox.height / 2;

                // Scale the direction vector to reach the boundary.
                double scale = 1.0 / Math.max(Math.abs(dirX) / halfWidth, Math.abs(dirY) / halfHeight);

                // Final intersection point: center + (direction * scaled_length)
                int intersectX = (int) Math.round(centerX + dirX * scale);
                int intersectY = (int) Math.round(centerY + dirY * scale);

                return new Point(intersectX, intersectY);
            }
        }
    }

    /**
     * Checks if the distance between two points is below a given threshold (in pixels).
     *
     * @param a                 The first point.
     * @param b                 The second point.
     * @param minDistancePixels The minimum distance in pixels.
     * @return true if the points are too close (distance <= minDistancePixels), false otherwise.
     */
    public static boolean arePointsTooClose(Point a, Point b, int minDistancePixels) {
        int dx = b.x - a.x;
        int dy = b.y - a.y;
        int distanceSquared = dx * dx + dy * dy;
        return distanceSquared <= (minDistancePixels * minDistancePixels);
    }

    public static List<Point> splineInterpolation(List<Point> points) {
        List<Point> result = points;
        try {
            result = doSplineInterpolation(points);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return result;
    }

    public static List<Point> doSplineInterpolation(List<Point> points) {
        ArrayList<Float> xPoints = new ArrayList<>(points.size());
        ArrayList<Float> yPoints = new ArrayList<>(points.size());

        for (int i = 0; i < points.size() - 1; i++) {
            Point p1 = points.get(i);
            Point p2 = points.get(i + 1);
            float h = p2.y - p1.y;
            if (h > 0) {
                xPoints.add((float) p1.y);
                yPoints.add((float) p1.x);
            }
            if (i == points.size() - 2) {
                xPoints.add((float) p2.y);
                yPoints.add((float) p2.x);
            }
        }

        SplineInterpolator interpolator = SplineInterpolator.createMonotoneCubicSpline(xPoints, yPoints);

        int xPrev = Integer.MIN_VALUE;
        final int STEPS = 5;
        ArrayList<Point> result = new ArrayList<>();
        for (int i = 0; i < points.size() - 1; i++) {
            Point p1 = points.get(i);
            Point p2 = points.get(i + 1);
            for (int j = 0; j <= STEPS; j++) {
                boolean ignore = false;
                float xy = p1.y + j * (p2.y - p1.y) / (float) STEPS;
                int x = Math.round(interpolator.interpolate(xy));
                if (xPrev == x && j != 0 && j != STEPS) {
                    ignore = true; // remove possible duplicate x
                }
                int y = Math.round(xy);
                xPrev = x;
                if (!ignore) {
                    result.add(new Point(xPrev, y));
                }
            }
        }
        return result;
    }
}
