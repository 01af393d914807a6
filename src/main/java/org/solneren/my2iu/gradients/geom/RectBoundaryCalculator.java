/*
 * Grows an axis-aligned bounding box one point at a time by keeping running minimum and maximum x
 * and y, and treats a rectangle as its two opposite corners. getRect turns the extremes into a
 * rectangle, or returns null while nothing has been included.
 */
package org.solneren.my2iu.gradients.geom;

/**
 * Helper class for calculating the rectangular boundary of a bunch of points
 * or rectangles
 */
public class RectBoundaryCalculator
{
    /**
     * Starting at the infinities lets the first included point set both the minimum and the
     * maximum.
     */
    double minx = Double.POSITIVE_INFINITY;
    double miny = Double.POSITIVE_INFINITY;
    double maxx = Double.NEGATIVE_INFINITY;
    double maxy = Double.NEGATIVE_INFINITY;
    
    public void includePoint(PointDouble point)
    {
        includePoint(point.x(), point.y());
    }
    
    public void includePoint(double x, double y)
    {
        if (x < minx) minx = x;
        if (y < miny) miny = y;
        if (x > maxx) maxx = x;
        if (y > maxy) maxy = y;
    }
    
    public void includeRect(RectDouble rect)
    {
        includePoint(rect.getX(), rect.getY());
        includePoint(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
    }

    public RectDouble getRect()
    {
        // No points were included yet
        if (minx > Double.MAX_VALUE || miny > Double.MAX_VALUE)
            return null;
        // A single included point gives width and height of zero.
        RectDouble rect = new RectDouble();
        rect.setX(minx);
        rect.setY(miny);
        rect.setWidth(maxx - minx);
        rect.setHeight(maxy - miny);
        return rect;
    }
}
