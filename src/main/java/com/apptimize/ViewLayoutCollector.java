package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the tracked children of a view group. When the probe of the layout params allows it,
 * each child's index is read by reflection from a field of its layout params.
 */
public class ViewLayoutCollector extends ViewTracker {

  private static final String tag = ViewLayoutCollector.class.getSimpleName();
  private ViewTrackerRegistry registry;

  /**
   * False once the probe found the primary field on the first child's layout params,
   * true if it is missing, null before any probe.
   */
  private static Boolean primaryFieldMissing = null;

  /**
   * Whether the first child's layout params declare the secondary probed field; when set,
   * each child's index is read from a field of its layout params.
   */
  private static Boolean hasSecondaryField = true;

  private static final String[] strings;

  static {
    final String[] encoded = { "", "", "", "", "", "", "" };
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
        case 0: mask = 5; break;
        case 1: mask = 83; break;
        case 2: mask = 5; break;
        case 3: mask = 51; break;
        default: mask = 101; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * {@inheritDoc}
   */
  public ViewLayoutCollector(final View view, final Node node, final Integer index,
                             final ViewTrackerRegistry registry)
  {
    super(view, node, index, registry);
    this.registry = registry;
  }

  @Override
  protected List<ViewHandler> collectChildren() {
    final int singlePass = ViewTrackerRegistry.loopFlag;
    final List<ViewHandler> results = new ArrayList<ViewHandler>();

    final View view = getViewRef().get();
    if (view == null)
      return results;

    if (!(view instanceof ViewGroup))
      return results;

    final ViewGroup viewgroup = (ViewGroup)view;

    probeFields(viewgroup);
    if (!hasPrimaryField())
      return results;

    ViewGroup.LayoutParams layoutParams = null;
    final int childCount = viewgroup.getChildCount();
    for (int i = 0; i < childCount; i++) {
      try {
        final View child = viewgroup.getChildAt(i);

        if (registry.isTrackable(child) || singlePass != 0) {
          int viewIndex = i;
          if (hasSecondaryField) {
            layoutParams = child.getLayoutParams();
            Field field = layoutParams.getClass().getDeclaredField(strings[0]);
            field.setAccessible(true);
            viewIndex = field.getInt(layoutParams);
          }
          results.add(registry.attachHandler(child, this, viewIndex));
        }
      }
      catch (Exception e) {
        SdkLog.debug(tag, strings[3] + i + strings[1] + childCount + " " +
                        ((layoutParams == null) ? strings[2] : layoutParams.getClass().getName()),
                        e);
      }
      if (singlePass != 0)
        break;
    }
    return results;
  }


  private void probeFields(final ViewGroup viewgroup) {
    if (viewgroup.getChildCount() > 0) {
      try {
        viewgroup.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[5]);
        primaryFieldMissing = false;
      }
      catch (Exception e) {
        primaryFieldMissing = true;
        SdkLog.warn(tag, strings[6]);
      }

      try {
        viewgroup.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[4]);
        hasSecondaryField = true;
      } catch (Exception e) {
        hasSecondaryField = false;
      }
    }
  }

  private boolean hasPrimaryField() {
    return primaryFieldMissing != null && !primaryFieldMissing;
  }
}
