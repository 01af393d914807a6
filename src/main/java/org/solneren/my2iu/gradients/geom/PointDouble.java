package org.solneren.my2iu.gradients.geom;

public class PointDouble
{
    private double x;
    private double y;

    /**
     * Used to track whether this point is on the border of the shape
     * or the interior/exterior
     */
    public boolean isExterior = true;

    /**
     * Used to keep track of whether this point is part of the end points
     * of a wall segment and thus can be used to associate colors to the
     * segment endpoint
     */
    public boolean isColorFixed = true;

    public PointDouble()
    {
    }

    public PointDouble(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
    
    public double x()
    {
        return x;
    }

    public double y()
    {
        return y;
    }
    
    public void setX(double x)
    {
        this.x = x;
    }
    
    public void setY(double y)
    {
        this.y = y;
    }
    
    @Override
    public String toString()
    {
        return "(" + x() + "," + y() + ")";
    }
    
    public static final double EPSILON = 0.00000000001;
    
    public static boolean isEpsilonEquals(PointDouble a, PointDouble b)
    {
        // Both coordinates must match within tolerance; a null point throws NullPointerException.
        return isEpsilonEquals(a.x(), b.x()) && isEpsilonEquals(a.y(), b.y()); 
    }
    
    public static boolean isEpsilonEquals(double a, double b)
    {
        // The tolerance is absolute (1e-11) for magnitudes up to 1 and relative beyond that:
        // around 1e6, values within 1e-5 count as equal.
        return Math.abs(a - b) <= EPSILON * Math.max(1, Math.max(Math.abs(a), Math.abs(b))); 
    }
    
    public double distanceToPoint(PointDouble other)
    {
        double dx = other.x - x;
        double dy = other.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    public static double distanceBetweenPoints(double x1, double y1, double x2, double y2)
    {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    public static double distancePointToLineSegment(
            double cx, double cy, 
            double ax, double ay, 
            double bx, double by)
    {
        // Return minimum distance between line segment ab and point c
        double acx = cx - ax;
        double acy = cy - ay;
        double abx = bx - ax;
        double aby = by - ay;
        // This guards the division below, where a zero-length segment would give 0/0.
        if (isEpsilonEquals(ax, bx) && isEpsilonEquals(ay,  by))
            // a and b are on top of each other, so do a distance from 
            // point to point
            return Math.sqrt(acx * acx + acy * acy);
        
        // Project c onto ab; t is the parameter of the projection along ab
        double t = (acx * abx + acy * aby) / (abx * abx + aby * aby);
        // Example: a=(0,0), b=(10,0), c=(5,3) gives t=0.5, projection (5,0), distance 3.
        if (t <= 0)   //  Beyond the 'a' end of the segment
        {
            return Math.sqrt(acx * acx + acy * acy);
        }
        else if (t >= 1)  //Beyond the 'b' end of the segment
        {
            double dx = cx - bx;
            double dy = cy - by;
            return Math.sqrt(dx * dx + dy * dy);
        }

        // Projection falls on the segment
        double pX = t * abx;
        double pY = t * aby;
        double dx = acx - pX;
        double dy = acy - pY;
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Returns the parameter for the line segment from a to b.
     * So if the point c is on the line segment a-b, then t
     * will be between 0 and 1 inclusive.
     */
    public static double closestPointToLineSegmentOffset(
            double cx, double cy, 
            double ax, double ay, 
            double bx, double by)
    {
        double acx = cx - ax;
        double acy = cy - ay;
        double abx = bx - ax;
        double aby = by - ay;
        // Same degenerate-segment guard; returning 0 points callers at the a end.
        if (isEpsilonEquals(ax, bx) && isEpsilonEquals(ay,  by))
            // a and b are on top of each other, so the start of the
            // segment is as close as any other point on it
            return 0;
        
        // Project c onto ab; t is the parameter of the projection along ab
        double t = (acx * abx + acy * aby) / (abx * abx + aby * aby);
        // t is clamped so the result is always in [0,1]; c=(-4,1) on segment (0,0)-(10,0) returns
        // 0.
        if (t <= 0)   //  Beyond the 'a' end of the segment
            return 0;
        else if (t >= 1)  //Beyond the 'b' end of the segment
            return 1;
        return t;
    }
}
