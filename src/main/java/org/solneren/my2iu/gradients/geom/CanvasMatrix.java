package org.solneren.my2iu.gradients.geom;

/**
 * This type is meant to model matrixes such as the ones in the HTML5 Canvas API.
 * It doesn't store the exact same values as these matrixes, but it functions the same way.
 */
public class CanvasMatrix
{
    // Matrix looks like:
    //    11    12    13
    //    21    22    23
    //    31    32    33
    // where
    //    (31 and 32 aren't used so they're ignored)
    //
    // The matrix is applied to (x, y) pairs, as in
    // matrix.applyToX(x, y) and matrix.applyToY(x, y) 
    
    double m11 = 1;
    double m21 = 0;
    double m12 = 0;
    double m22 = 1;
    double m13 = 0;
    double m23 = 0;

    public CanvasMatrix()
    {
    }
  
    /**
     * Arguments are in column order, the same order as the Canvas setTransform(a, b, c, d, e, f)
     * parameters: a=m11, b=m21, c=m12, d=m22, e=m13, f=m23.
     */
    public CanvasMatrix(double m11, double m21, double m12, double m22, double m13, double m23)
    {
        this.m11 = m11;
        this.m21 = m21;
        this.m12 = m12;
        this.m22 = m22;
        this.m13 = m13;
        this.m23 = m23;
    }

    /**
     * Returns a new matrix which is taking the current matrix and pre-applying 
     * the input matrix before the current one.
     */
    public CanvasMatrix applyTo(CanvasMatrix matrix)
    {
        // Computes this * matrix, so a point goes through matrix first. Example:
        // translate(5,0).applyTo(scale(2,2)) sends (1,0) to (2,0) and then to (7,0).
        CanvasMatrix out = new CanvasMatrix();
        out.m11 =  m11 * matrix.m11 + m12 * matrix.m21;
        out.m12 =  m11 * matrix.m12 + m12 * matrix.m22;
        // The implicit bottom row is always (0, 0, 1), so only the translation column picks up
        // this matrix's own m13 and m23.
        out.m13 =  m11 * matrix.m13 + m12 * matrix.m23 + m13 * 1;

        out.m21 =  m21 * matrix.m11 + m22 * matrix.m21;
        out.m22 =  m21 * matrix.m12 + m22 * matrix.m22;
        out.m23 =  m21 * matrix.m13 + m22 * matrix.m23 + m23 * 1;
        return out;
    }

    public double getM11()
    {
        return m11;
    }

    public double getM21()
    {
        return m21;
    }

    public double getM12()
    {
        return m12;
    }

    public double getM22()
    {
        return m22;
    }

    public double getM13()
    {
        return m13;
    }

    public double getM23()
    {
        return m23;
    }
    
    public double applyToX(double x, double y)
    {
        return m11 * x + m12 * y + m13;
    }

    public double applyToY(double x, double y)
    {
        return m21 * x + m22 * y + m23;
    }

    public double applyToVectorX(double x, double y)
    {
        return m11 * x + m12 * y;
    }

    public double applyToVectorY(double x, double y)
    {
        return m21 * x + m22 * y;
    }
    
    /**
     * Produce the inverse matrix
     */
    public CanvasMatrix inverse()
    {
        // Only the 2x2 linear part decides invertibility; translation never does. Only an exact
        // zero is rejected, so nearly singular matrices give very large entries.
        double determinant =
                getM11() * getM22() * 1
                - getM21() * getM12() * 1;
        if (determinant == 0)
            throw new IllegalArgumentException("Trying to invert non-invertible matrix");
        // The inverse's translation is the inverse linear part applied to (-m13, -m23).
        return new CanvasMatrix(
                getM22() / determinant,
                -getM21() / determinant,
                -getM12() / determinant,
                getM11() / determinant,
                (getM12() * getM23() - getM13() * getM22()) / determinant,
                (getM13() * getM21() - getM11() * getM23()) / determinant
                );
    }
    
    
    /**
     * Creates a scale matrix.
     */
    static public CanvasMatrix scaleMatrix(double x, double y)
    {
        return new CanvasMatrix(x, 0, 0, y, 0, 0);
    }
    
    /**
     * Creates a translation matrix.
     */
    static public CanvasMatrix translateMatrix(double dx, double dy)
    {
        return new CanvasMatrix(1, 0, 0, 1, dx, dy);
    }
    
    /**
     * Creates a matrix that rotates by the requested number of radians
     */
    static public CanvasMatrix rotateMatrix(double angle)
    {
        // Maps (1,0) to (cos, sin); with the canvas y axis pointing down, a positive angle turns
        // clockwise on screen.
        return new CanvasMatrix(
                Math.cos(angle), Math.sin(angle),
                -Math.sin(angle), Math.cos(angle),
                0, 0);
    }
    
    /**
     * To help decompose the matrix
     */
    static public class PolarDecomposition
    {
        // Translation
        public double dx;
        public double dy;
        // Rotation in radians
        public double angle; 
        // Skew x direction
        public double s11;
        /**
         * s11, s21 is the first column and s12, s22 the second column of S, where the linear part
         * equals rotation(angle) * S.
         */
        public double s21;
        // Skew y direction
        public double s12;
        public double s22;
    }
    
    /***
     * Break the matrix into its component parts: translation,
     * rotation, and skewing (which also handles flipping)
     */
    public PolarDecomposition polarDecomposition()
    {
        // Example: scaleMatrix(2,3) gives dx=dy=0, angle 0, s11=2, s22=3, s12=s21=0.
        PolarDecomposition ret = new PolarDecomposition();
        
        // First, handle the translation which is just the dx, dy
        ret.dx = m13;
        ret.dy = m23;
        
        // Reflection matrices, check for them
        double flip = Math.signum(m11 * m22 - m12 * m21);
        
        // Adding sign(det) times the cofactor makes u proportional to the nearest orthogonal
        // matrix, a reflection when det is negative. Only its first column sets angle, so any
        // reflection stays in S. A zero determinant gives flip 0 and u equal to the matrix.
        double u11 = m11 + flip * m22;
        double u21 = m21 + flip * (-m12);
        double u12 = m12 + flip * (-m21);
        double u22 = m22 + flip * m11;
        
        // Next, extract the u part of the uv decomposition
        
        // First, we need to normalize the columns of the matrix
        double n1 = Math.sqrt(u11 * u11 + u21 * u21);
        // A zero column, as in an all-zero matrix, makes n1 or n2 zero and the results NaN.
        u11 /= n1; 
        u21 /= n1; 
        double n2 = Math.sqrt(u12 * u12 + u22 * u22);
        u12 /= n2; 
        u22 /= n2;
        
        // The angle is in (-pi, pi].
        ret.angle = Math.atan2(u21, u11);

        {
            // S is solved from M = R(angle) * S. Dividing by whichever of cos and sin is larger in
            // magnitude, at least about 0.707, keeps the divisor away from zero.
            double cos = Math.cos(ret.angle);
            double sin = Math.sin(ret.angle);
            double ivcos = -Math.sin(ret.angle);
            // ivcos and vcos form the second column of R(angle).
            double vcos = Math.cos(ret.angle);
            // Horizontal skew
            ret.s21 = cos * m21 - sin * m11;
            // This is one of two formulations for the sum of the u times the v
            // columns that's based on a non-zero component.
            if (Math.abs(cos) > Math.abs(sin))
                ret.s11 = (m11 - ivcos * ret.s21) / cos;
            else
                ret.s11 = (m21 - vcos * ret.s21) / sin;
            // Vertical skew
            ret.s22 = cos * m22 - sin * m12;
            // This is one of two formulations for the sum of the u times the v
            // columns that's based on a non-zero component.
            if (Math.abs(cos) > Math.abs(sin))
                ret.s12 = (m12 - ivcos * ret.s22) / cos;
            else
                ret.s12 = (m22 - vcos * ret.s22) / sin;
        }
        
        return ret;
    }
}
