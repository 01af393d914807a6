/*
 * Holds a rectangle as four plain doubles for its left, top, width and height, each read and
 * written through its own getter and setter with no checks, so negative or zero sizes are stored
 * as given.
 */
package org.solneren.my2iu.gradients.geom;

/**
 * A rectangle given by its top-left corner and its size.
 */
public class RectDouble
{
    double x;
    double y;
    double width;
    double height;

    public double getX()
    {
        return x;
    }

    public void setX(double x)
    {
        this.x = x;
    }

    public double getY()
    {
        return y;
    }

    public void setY(double y)
    {
        this.y = y;
    }

    public double getWidth()
    {
        return width;
    }

    public void setWidth(double width)
    {
        this.width = width;
    }

    public double getHeight()
    {
        return height;
    }

    public void setHeight(double height)
    {
        this.height = height;
    }
}
