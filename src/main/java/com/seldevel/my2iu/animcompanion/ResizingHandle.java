/*
 * Models one drag handle on a rectangle's edges or corners. The four flags choose which edges it
 * uses (min or max on each axis), and its centre is the average of the chosen edge coordinates.
 * The anchor getters report the edge opposite the dragged one. Drawing is delegated to a
 * HandleDrawer that is given the computed centre.
 */
package com.seldevel.my2iu.animcompanion;

class ResizingHandle
{
    boolean useX1;
    boolean useX2;
    boolean useY1;
    boolean useY2;
    int handleSize;
    
    public ResizingHandle(boolean useX1, boolean useX2, boolean useY1, boolean useY2, int handleSize)
    {
        this.useX1 = useX1;
        this.useX2 = useX2;
        this.useY1 = useY1;
        this.useY2 = useY2;
        this.handleSize = handleSize;
    }

    public void drawHandle(double minX, double maxX, double minY, double maxY, HandleDrawer drawer)
    {
        double handleX = getHandleCenterX(minX, maxX);
        double handleY = getHandleCenterY(minY, maxY);
        drawer.draw(this, handleX, handleY);
    }
    
    public boolean isHit(double x, double y, double minX, double maxX, double minY, double maxY)
    {
        double handleX = getHandleCenterX(minX, maxX);
        double handleY = getHandleCenterY(minY, maxY);

        return isHandleSquareHit(x, y, handleX, handleY);
    }
    
    /**
     * A hit is any point within handleSize of the centre on both axes: with handleSize 4 and
     * centre (10,10), (14,6) hits and (15,10) misses.
     */
    public boolean isHandleSquareHit(double x, double y, double handleX, double handleY)
    {
        return (Math.abs(x - handleX) <= handleSize
                && Math.abs(y - handleY) <= handleSize
                );
    }
    
    double getHandleCenterX(double minX, double maxX)
    {
        int num = 0;
        double sum = 0;
        if (useX1) { sum += minX; num++; }
        if (useX2) { sum += maxX; num++; }
        // With one flag set this is that edge, and with both it is the midpoint, so 0 and 50 give
        // 25. With neither, it is 0/0, which is NaN.
        return sum / num;
    }
    
    double getHandleCenterY(double minY, double maxY)
    {
        int num = 0;
        double sum = 0;
        if (useY1) { sum += minY; num++; }
        if (useY2) { sum += maxY; num++; }
        return sum / num;
    }

    public Double getResizingAnchorX(double minX, double maxX, double minY, double maxY)
    {
        // Returns null when both x edges are used, since no single side stays fixed. Otherwise it
        // returns the side not being dragged; minX is also returned when neither flag is set.
        if (useX1 && useX2) return null;
        if (useX1) return maxX;
        return minX;
    }
    
    public Double getResizingAnchorY(double minX, double maxX, double minY, double maxY)
    {
        if (useY1 && useY2) return null;
        if (useY1) return maxY;
        return minY;
    }

    
    interface HandleDrawer
    {
        void draw(ResizingHandle handle, double handleX, double handleY);
    }
}
