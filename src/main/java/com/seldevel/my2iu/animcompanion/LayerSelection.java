/*
 * Holds the ordered list of selected layers and a resize-handles flag, and notifies Runnable
 * listeners when they change. doChange and toggleResizingHandles notify, while doChangeSilently
 * and clearSilently change the list without notifying. makeConsistent drops layers that have left
 * the frame or become hidden, and notifies only if it removed one.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solneren.my2iu.gradients.elemental.Util;

public class LayerSelection
{
  private List<AnimationLayer> selected = new ArrayList<>();
  private boolean isResizingHandles = true;
  private List<Runnable> listeners = new ArrayList<>();

  public Iterable<AnimationLayer> get()
  {
    // A read-only view of the live list, so later selection changes show through it.
    return Collections.unmodifiableCollection(selected);
  }
  public boolean isEmpty()
  {
    return selected.isEmpty();
  }
  public int getNumSelected()
  {
    return selected.size();
  }
  public boolean contains(AnimationLayer layer)
  {
    return selected.contains(layer);
  }
  
  public boolean isResizingHandles()
  {
    return isResizingHandles;
  }
  public void toggleResizingHandles()
  {
    isResizingHandles = !isResizingHandles;
    fireNotification();
  }
  
  public void makeConsistent(AnimationFrame frame)
  {
    boolean hadChanges = false;
    // Remove elements not part of the frame or not visible
    for (int n = selected.size() - 1; n >= 0; n--)
    {
      AnimationLayer layer = selected.get(n);
      // The loop walks backward so that removing by index does not shift the entries still to be
      // checked.
      if (!frame.containsLayer(layer) || !layer.isVisible())
      {
        selected.remove(n);
        hadChanges = true;
      }
    }
    if (hadChanges) fireNotification();
  }
  
  public void doChange(Util.Consumer<List<AnimationLayer>> change)
  {
    doChangeSilently(change);
    // Any notified selection change also switches back to resize-handles mode.
    isResizingHandles = true;
    fireNotification();
  }
  
  public void doChangeSilently(Util.Consumer<List<AnimationLayer>> change)
  {
    // The consumer edits the internal list directly, and no listener is told.
    change.accept(selected);
  }
  
  public void clearSilently()
  {
    doChangeSilently(new Util.Consumer<List<AnimationLayer>>() {
      @Override
      public void accept(List<AnimationLayer> arg)
      {
        arg.clear();
      }
    });
  }
  
  public void addListener(Runnable listener) { listeners.add(listener); }
  /**
   * List.remove drops only the first occurrence, so a listener added twice needs two calls to
   * remove it.
   */
  public void removeListener(Runnable listener) { listeners.remove(listener); }
  public void fireNotification()
  {
    for (Runnable listener : listeners)
      listener.run();
  }
}
