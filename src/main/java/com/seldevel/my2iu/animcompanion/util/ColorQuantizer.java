package com.seldevel.my2iu.animcompanion.util;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Determines a 256 color palette from a set of RGB colors. Also
 * dithers to better accomodate a reduced color palette.
 * 
 * After the palette is calculated with {@link #quantize()}, 
 * {@link #quantizeImage(int[], int)} reduces an image to the palette
 * colors. The resulting byte array can then use the color model 
 * from {@link #getColorModel()} to be written out as an indexed color
 * file.
 *
 */
public class ColorQuantizer
{
  /**
   * Root node: depth 0 with colorIdx 0.
   */
  ColorQuantizerOctree colorTree = new ColorQuantizerOctree(0, 0);
  static final int NUM_DEFAULT_COLORS = 64;
  /**
   * Starts at leaf depth 8 and only shrinks as scan prunes the tree.
   */
  int maxDepth = 8;
  /**
   * Stays -1 until quantize adds the transparent entry.
   */
  int transparentColorIndex = -1;
  IndexColorModel colorModel;
  List<Color> palette = new ArrayList<Color>();
  final boolean holdbackDefaultColors;
  final boolean withTransparentColor;
  final int numColors;
  final int alphaCutoff;
  
  /**
   * 
   * @param numColors The number of colors to use for the whole palette (though,
   *          this might include {@code NUM_DEFAULT_COLORS} default colors and 
   *          a transparent color as well, so the actual number of custom colors
   *          can be much smaller)
   * @param holdbackDefaultColors Set to true if the last {@code NUM_DEFAULT_COLORS} 
   *          should be reserved for a set of default colors. These colors form
   *          a 4x4x4 color cube.
   * @param alphaCutoff Alpha values at or below this will get mapped to a transparent color
   * @param withTransparentColor True if the alphaCutoff will map to a transparent
   *          color
   */
  public ColorQuantizer(int numColors, boolean holdbackDefaultColors, int alphaCutoff, 
      boolean withTransparentColor)
  {
    // Deal with some edge cases
    if (withTransparentColor && numColors > 0)
    {
      // The transparent entry takes one slot, so 256 leaves 255 for the rest.
      numColors--;
    }
    else
      withTransparentColor = false;
      
    // The 64-color cube is reserved only if 64 slots are left; otherwise the flag is turned off.
    // 256 with transparency gives 191 custom, 64 cube, 1 transparent.
    if (holdbackDefaultColors && numColors >= NUM_DEFAULT_COLORS)
    {
      numColors -= NUM_DEFAULT_COLORS;
    }
    else
      holdbackDefaultColors = false;
    
    this.numColors = numColors;
    this.holdbackDefaultColors = holdbackDefaultColors;
    this.alphaCutoff = alphaCutoff;
    this.withTransparentColor = withTransparentColor;
  }
  
  /**
   * Adds a color from the image to the color palette calculations
   * @param rgb RGB value in the form of 0xAARRGGBB
   */
  public void scan(int rgb)
  {
    int b = rgb & 0xFF;
    int g = (rgb >> 8) & 0xFF;
    int r = (rgb >> 16) & 0xFF;
    int a = (rgb >> 24) & 0xFF;
    // Pixels at or below the cutoff do not shape the palette.
    if (a <= alphaCutoff) return;
    colorTree.countColor(r, g, b, maxDepth);
    // Prunes the deepest level until the tree fits numColors. maxDepth keeps the new depth, so
    // later colors stop there too.
    while (colorTree.getNumColors() > numColors && maxDepth > 0)
    {
      maxDepth = colorTree.getMaxDepth();
      colorTree.pruneAtLevel(maxDepth);
    }
  }
  
  /**
   * Calculates the color palette after scanning a set of colors
   */
  public void quantize()
  {
    palette.clear();
    colorTree.generatePalette(palette, 0, 0, 0, 8);
    if (holdbackDefaultColors)
    {
      // Add back in 4x4x4 color cube
      int[] vals = new int[] { 0, 85, 170, 255 };
      for (int r : vals)
        for (int g : vals)
          for (int b : vals)
            palette.add(new Color(r, g, b));
    }
    if (withTransparentColor)
    {
      // The transparent entry is always last, after the custom colors and the cube.
      transparentColorIndex = palette.size();
      palette.add(new Color(0, 0, 0, 0)); // Transparent color
    }
    byte[] r = new byte[palette.size()];
    byte[] g = new byte[palette.size()];
    byte[] b = new byte[palette.size()];
    for (int n = 0; n < palette.size(); n++)
    {
      Color c = palette.get(n);
      r[n] = (byte)c.getRed();
      g[n] = (byte)c.getGreen();
      b[n] = (byte)c.getBlue();
    }
    // The constructor throws if the palette is empty, which happens when nothing was scanned and
    // neither the cube nor transparency is on.
    colorModel = new IndexColorModel(8, palette.size(), r, g, b);      
  }
  
  /**
   * Given a 256 color palette and an array of pixel data, 
   * will reduce the colors of the pixel data so that they
   * all match the colors found in {@link #getColorModel()}
   * @param data RGB pixel data in the form of 0xAARRGGBB
   * @param size The size of a row of the data
   * @return An array of color indices using the color model 
   * from {@link #getColorModel()}
   */
  public byte[] quantizeImage(int[] data, int size)
  {
    // One index per input pixel. A trailing partial row is never visited and stays index 0.
    byte[] quantized = new byte[data.length];
    
    // Error carried down to the same column of the next row.
    int[] errorRed = new int[size];
    int[] errorGreen = new int[size];
    int[] errorBlue = new int[size];
    
    // Find the palette color closest to the current point
    // and dither ths source image based on the error
    for (int base = 0; base + size <= data.length; base += size)
    {
      int leftErrorRed = 0;
      int leftErrorGreen = 0;
      int leftErrorBlue = 0;
      for (int n = 0; n < size; n++)
      {
        int color = data[base + n];
        // Added error can push a channel below 0 or above 255. The distance search works on plain
        // ints, so no clamping is needed.
        int colR = ((color >> 16) & 0xff) + leftErrorRed + errorRed[n];
        int colG = ((color >> 8) & 0xff) + leftErrorGreen + errorGreen[n];
        int colB = ((color >> 0) & 0xff) + leftErrorBlue + errorBlue[n];
        if (((color >> 24) & 0xff) <= alphaCutoff && withTransparentColor)
        {
          // Transparent, so just use the last color index and don't bother doing any dithering
          leftErrorRed = 0;
          leftErrorGreen = 0;
          leftErrorBlue = 0;
          errorRed[n] = 0;
          errorGreen[n] = 0;
          errorBlue[n] = 0;
          // Indices 128 to 255 become negative bytes, and the color model reads them as unsigned.
          quantized[base + n] = (byte)transparentColorIndex;
          continue;
        }
        
        int bestColor = findClosestColor(colR, colG, colB);
        // Save the color
        quantized[base + n] = (byte)bestColor;
        
        int diffR = colR - palette.get(bestColor).getRed();
        int diffG = colG - palette.get(bestColor).getGreen();
        int diffB = colB - palette.get(bestColor).getBlue();
        // Use a simple dither that only dithers to the color to the right
        // of this one and the next row down. The two coefficients therefore
        // should add up to 1
        errorRed[n] = diffR / 2;
        errorGreen[n] = diffG / 2;
        errorBlue[n] = diffB / 2;
        leftErrorRed = diffR - diffR / 2;
        leftErrorGreen = diffG - diffG / 2;
        leftErrorBlue = diffB - diffB / 2;
      }
    }
    return quantized;
  }
  
  private int findClosestColor(int red, int green, int blue)
  {
    // Simple linear scan to find the closest palette color
    // (Alternatively, we could do something like build an octree,
    // but with all the Java overhead and since we only have 256 colors
    // anyway, the alternative is most likely slower)
    int maxPaletteColors = palette.size();
    // Leaves out the last, transparent entry so opaque pixels never map to it.
    if (withTransparentColor)
    {
      maxPaletteColors--;
    }
    int bestColor = -1;
    int bestDistance = Integer.MAX_VALUE;
    // The comparison is strict and the scan runs downward, so ties keep the highest index.
    for (int n = maxPaletteColors - 1; n >= 0; n--)
    {
      Color col = palette.get(n);
      int dist = (red - col.getRed()) * (red - col.getRed()) +
          (green - col.getGreen()) * (green - col.getGreen()) +
          (blue - col.getBlue()) * (blue - col.getBlue());
      if (dist < bestDistance)
      {
        bestDistance = dist;
        bestColor = n;
      }
    }
    return bestColor;
  }
  
  /**
   * Gets the color model that the image should use
   */
  public IndexColorModel getColorModel()
  {
    return colorModel;
  }
  
  /**
   * Gets the transparent color index in the color model to use for
   * transparency, if any.
   * @return An index into the color model, -1 if no transparency
   */
  public int getTransparentIndex()
  {
    return transparentColorIndex;
  }
}
