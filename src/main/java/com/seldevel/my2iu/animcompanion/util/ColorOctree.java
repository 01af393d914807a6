package com.seldevel.my2iu.animcompanion.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * Tree for picking colors in an octree fashion for the purpose of
 * determining a palette. It is easy to find out how many colors would
 * need to be chosen in order to replicate an image perfectly. However,
 * to scale it down, it's necessary to force more pixels to match a
 * single color.  
 *
 */
public class ColorOctree
{
  /**
   * Child slot is built from one bit of each channel: red 4, green 2, blue 1.
   */
  ColorOctree subtrees[] = new ColorOctree[8];
  int count;
  /**
   * Depth 0 is the root; depth 8 nodes are leaves holding one exact color.
   */
  public static final int MAX_DEPTH = 8;
  final int depth;  // Depth in the octree
  final int colorIdx;
  
  public ColorOctree()
  {
    this.depth = 0;
    this.colorIdx = 0;
  }
  
  protected ColorOctree(int depth, int colorIdx)
  {
    this.depth = depth;
    this.colorIdx = colorIdx;
  }
  
  int getIndex(boolean r, boolean g, boolean b)
  {
    int idx = (b ? 1 : 0) |
              (g ? 2 : 0) |
              (r ? 4 : 0);
    return idx;
  }
  
  boolean isRedInIndex(int idx)
  {
    return (idx & 0x04) > 0;
  }

  boolean isGreenInIndex(int idx)
  {
    return (idx & 0x02) > 0;
  }

  boolean isBlueInIndex(int idx)
  {
    return (idx & 0x01) > 0;
  }

  
  public void countColor(int red, int green, int blue)
  {
    // See if we've reached the end of the tree
    if (depth == MAX_DEPTH)
    {
      count++;
      return;
    }
    // One bit per level, most significant first: depth 0 tests 0x80, depth 7 tests 0x01.
    int mask = 0x80 >> depth;
    boolean r = (red & mask) > 0;
    boolean g = (green & mask) > 0;
    boolean b = (blue & mask) > 0;
    // Every node on the path counts the pixel, so count is the number of colors passed through it,
    // duplicates included.
    count++;
    
    int idx = getIndex(r, g, b);
    if (subtrees[idx] == null) subtrees[idx] = new ColorOctree(depth + 1, idx);
    subtrees[idx].countColor(red, green, blue);
  }
  
  /**
   * Number of distinct leaf colors below this node; 0 if nothing was counted.
   */
  public int getMaxColorCount()
  {
    if (count == 0) return 0;
    if (depth == MAX_DEPTH) return 1;
    int v = 0;
    for (int n = 0; n < subtrees.length; n++)
    {
      if (subtrees[n] == null) continue;
      v += subtrees[n].getMaxColorCount();
    }
    if (v == 0) v = 1;
    return v;
  }

  /**
   * Counts one color per used node at depth 2, so the result is at most 64.
   */
  public int getMinColorCount()
  {
    if (depth >= 2)
    {
      // A used subtree at this depth needs at least one color
      if (count > 0) return 1;
      return 0;
    }
    int v = 0;
    for (int n = 0; n < subtrees.length; n++)
    {
      if (subtrees[n] == null) continue;
      v += subtrees[n].getMinColorCount();
    }
    return v;
  }
  
  public void generatePalette(List<Color> palette, int maxColors, 
      int red, int green, int blue)
  {
    // The root has colorIdx 0, so it adds no bit; each deeper node adds its own bit at position
    // depth - 1.
    red |= isRedInIndex(colorIdx) ? 0x80 >> (depth - 1) : 0;
    green |= isGreenInIndex(colorIdx) ? 0x80 >> (depth - 1) : 0;
    blue |= isBlueInIndex(colorIdx) ? 0x80 >> (depth - 1) : 0;
    if (depth == MAX_DEPTH)
    {
      if (palette != null && maxColors > 0)
        palette.add(new Color(red, green, blue));
      return;
    }
    // Colors per counted pixel. With 10 colors over 100 pixels, a child with 15 pixels asks for
    // ceil(1.5) = 2.
    double colorRatio = (double)maxColors / count;
    int maxColorsRemaining = maxColors;
    
    // Sort the non-null octrees so that the ones with the most color
    // get processed first
    List<ColorOctree> sortedTrees = new ArrayList<ColorOctree>();
    for (ColorOctree tree : subtrees)
      if (tree != null) sortedTrees.add(tree);
    // Largest count first, so the busiest children are served before the budget runs out.
    Collections.sort(sortedTrees, new Comparator<ColorOctree>() {
      @Override
      public int compare(ColorOctree o1, ColorOctree o2)
      {
        return -(o1.count - o2.count);
      }
    });
    
    
    for (ColorOctree oct : sortedTrees)
    {
      if (oct == null) continue;
      
      // With a null palette this is how pruning happens: children beyond the budget are dropped.
      if (maxColorsRemaining == 0)
      {
        // We're out of colors, so just delete remaining subtrees
        subtrees[oct.colorIdx] = null;
        continue;
      }
      int colorsForTree = (int)Math.ceil(colorRatio * oct.count);
      if (colorsForTree > oct.getMaxColorCount())
        colorsForTree = oct.getMaxColorCount();
      if (colorsForTree > maxColorsRemaining)
        colorsForTree = maxColorsRemaining;
      
      oct.generatePalette(palette, colorsForTree, red, green, blue);
      maxColorsRemaining -= colorsForTree;
    }
    
    if (maxColorsRemaining > 0 && palette != null)
    {
        // If there are more colors remaining and we're not at the
        // root of the tree, allocate a color here
        if (depth > 0)
        {
          int accuracy = 0;
          int nextDepth = depth + 1;
          int r = red;
          int g = green;
          int b = blue;
          for (int d = nextDepth - 1; d < MAX_DEPTH; d++)
          {
            r |= ((r & 0x01 >> accuracy) > 0) ? 0x80 >> d : 0;
            g |= ((g & 0x01 >> accuracy) > 0) ? 0x80 >> d : 0;
            b |= ((b & 0x01 >> accuracy) > 0) ? 0x80 >> d : 0;
          }
          palette.add(new Color(r, g, b));
          return;
        }
    }
  }
  
  public void pruneColors(int maxColors)
  {
    // Calls generatePalette with a null palette so that it only
    // prunes the color tree
    generatePalette(null, maxColors,
        0, 0, 0);
  }
}
