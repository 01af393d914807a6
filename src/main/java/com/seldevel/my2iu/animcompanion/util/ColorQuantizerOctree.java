/*
 * Builds an RGB octree in which each level splits on the next lower bit of red, green and blue,
 * then reduces it to a palette. countColor inserts a color down to a depth limit, pruneAtLevel
 * collapses the deepest subtree into one color, and generatePalette emits one color per pruned
 * node. Each node caches its color count and deepest leaf, and localUpdate refreshes them after
 * every change, child before parent.
 */
package com.seldevel.my2iu.animcompanion.util;

import java.awt.Color;
import java.util.List;

/**
 * Helper for {@link ColorQuantizer}
 *
 */
public class ColorQuantizerOctree
{
  /**
   * Indexed by getIndex, where red adds 4, green 2 and blue 1, so a color with the red and blue
   * bits set goes to slot 5.
   */
  ColorQuantizerOctree subtrees[] = new ColorQuantizerOctree[8];
  final int depth;  // Depth in the octree
  final int colorIdx;
  /**
   * A pruned node is a leaf that stands for one palette color, and later colors reaching it stop
   * here.
   */
  boolean isPruned = false;
  int maxSubtreeDepths = 0;
  int numColors = 0;
  
  public ColorQuantizerOctree()
  {
    this.depth = 0;
    this.colorIdx = 0;
  }
  
  protected ColorQuantizerOctree(int depth, int colorIdx)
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
  
  public void countColor(int red, int green, int blue, int maxDepth)
  {
    // See if we've reached the end of the tree
    if (depth == maxDepth || isPruned)
    {
      isPruned = true;
      localUpdate();
      return;
    }
    // Tests bit (7 minus depth) of each channel, so depth 0 uses 0x80 and depth 2 uses 0x20.
    int mask = 0x80 >> depth;
    boolean r = (red & mask) > 0;
    boolean g = (green & mask) > 0;
    boolean b = (blue & mask) > 0;
    
    int idx = getIndex(r, g, b);
    if (subtrees[idx] == null) subtrees[idx] = new ColorQuantizerOctree(depth + 1, idx);
    subtrees[idx].countColor(red, green, blue, maxDepth);
    localUpdate();
  }
  
  private void localUpdate()
  {
    maxSubtreeDepths = 0;
    numColors = 0;
    for (ColorQuantizerOctree sub : subtrees)
    {
      if (sub != null)
      {
        maxSubtreeDepths = Math.max(maxSubtreeDepths, sub.getMaxDepth());
        numColors += sub.getNumColors();
      }
    }
    if (isPruned)
    {
      // A pruned node counts as one color at its own depth, even if children remain in its
      // subtrees array.
      numColors = 1;
      maxSubtreeDepths = depth;
    }
  }
  
  public int getMaxDepth()
  {
    return maxSubtreeDepths;
  }

  public int getNumColors()
  {
    return numColors;
  }

  public void pruneAtLevel(int level)
  {
    if (getMaxDepth() < level)
      return;
    if (depth == level - 1)
    {
      isPruned = true;
      for (int n = 0; n < subtrees.length; n++)
        subtrees[n] = null;
      localUpdate();
      return;
    }
    for (ColorQuantizerOctree sub : subtrees)
    {
      // Only the first child that reaches level is pruned, so each call collapses one node, and
      // ColorQuantizer.scan repeats the call until the count fits.
      if (sub != null && sub.getMaxDepth() >= level)
      {
        sub.pruneAtLevel(level);
        localUpdate();
        return;
      }
    }
  }
  
  public void generatePalette(List<Color> palette, int red, int green, int blue,
      int maxDepth)
  {
    red |= isRedInIndex(colorIdx) ? 0x80 >> (depth - 1) : 0;
    green |= isGreenInIndex(colorIdx) ? 0x80 >> (depth - 1) : 0;
    blue |= isBlueInIndex(colorIdx) ? 0x80 >> (depth - 1) : 0;
    if (isPruned)
    {
      // Create a color here
      int nextDepth = depth + 1;
      int r = red;
      int g = green;
      int b = blue;
      // Fills the unknown low bits by repeating the known high bits, so red 0x80 at depth 2
      // becomes 0xAA when maxDepth is 8.
      for (int d = nextDepth - 1, accuracy = 0; d < maxDepth; d++, accuracy++)
      {
        r |= ((r & 0x80 >> accuracy) > 0) ? 0x80 >> d : 0;
        g |= ((g & 0x80 >> accuracy) > 0) ? 0x80 >> d : 0;
        b |= ((b & 0x80 >> accuracy) > 0) ? 0x80 >> d : 0;
      }
      palette.add(new Color(r, g, b));
    }
    else
    {
      for (ColorQuantizerOctree sub : subtrees)
      {
        if (sub != null)
          sub.generatePalette(palette, red, green, blue, maxDepth);
      }
    }
  }
}
