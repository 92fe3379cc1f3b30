/*
 * Collects handlers for the trackable children of a view group, asking the group by reflection for
 * each child's position. The group is held weakly, so once it has been collected, collectChildren
 * returns an empty list. The reflected method is looked up for the first child that needs it and
 * cached in childMethod for later calls on this instance. A lookup or invocation failure is
 * logged, and that child is skipped. The constructor rejects any group that ViewGroupUtil reports
 * as unsupported.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ViewTracker} implementation that collects tracked view children, looking up each
 * child's position through a method of the view group found by reflection.
 */
public class ViewChildCollector extends ViewTracker {

  private static final String tag = ViewChildCollector.class.getSimpleName();
  /**
   * Weak, so the tracker doesn't keep a detached view group alive.
   */
  private final WeakReference<ViewGroup> groupRef;
  private final ViewTrackerRegistry registry;

  //reflection
  private Method childMethod = null;

  private static final String[] strings;

  static {
    final String[] encoded = { "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
      strings[n] = decode(encoded[n]);
  }

  /**
   * Decodes a string constant by XOR-ing each char with a five-value key.
   */
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    int i = 0;
    if (chars.length > 0) do {
      final int mask;
      switch (i % 5) {
        case 0: mask = 77; break;
        case 1: mask = 41; break;
        case 2: mask = 57; break;
        case 3: mask = 122; break;
        default: mask = 76; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * {@inheritDoc}
   * @throws IllegalArgumentException if the view group is not supported.
   */
  public ViewChildCollector(final ViewGroup view, final Node node, final Integer index,
                            final ViewTrackerRegistry registry) {
    super(view, node, index, registry);
    // Checked after super, so the base constructor has already run when a group is rejected here.
    if (!ViewGroupUtil.isSupported(view))
      throw new IllegalArgumentException(strings[5]);
    this.groupRef = new WeakReference<ViewGroup>(view);
    this.registry = registry;
  }

  @Override
  protected List<ViewHandler> collectChildren() {
    final int singlePass = ViewTrackerRegistry.loopFlag;
    final List<ViewHandler> results = new ArrayList<ViewHandler>();

    final ViewGroup view = groupRef.get();
    if (view == null)
      return results;

    final int childCount = view.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = view.getChildAt(i);

      // With the loop flag nonzero, the first child is taken even if it isn't trackable, and the
      // loop stops after it.
      if (registry.isTrackable(child) || singlePass != 0) {
        try {
          //look the position method up once, falling back to a second method name
          if (childMethod == null) {
            try {
              // Looked up on the runtime class with a View parameter; if the first name is absent,
              // the second is tried. If both fail, NoSuchMethodException reaches the outer catch,
              // childMethod stays null, and the lookup repeats for the next child.
              childMethod = view.getClass().getMethod(strings[2], View.class);
            }
            catch (NoSuchMethodException e) {
              childMethod = view.getClass().getMethod(strings[3], View.class);
            }
          }

          // The returned Integer is unboxed into the index handed to the attached handler.
          int childIndex = (Integer)childMethod.invoke(view, child);
          results.add(registry.attachTrackedHandler(child, this, childIndex));
        } catch (NoSuchMethodException e) {
          SdkLog.warn(tag, strings[0]);
        } catch (IllegalAccessException e) {
          SdkLog.error(tag, strings[1], e);
        } catch (InvocationTargetException e) {
          SdkLog.error(tag, strings[4], e);
        }
      }
      if (singlePass != 0)
        break;
    }

    return results;
  }
}
