package com.apptimize;

/**
 * A filter that accepts a node when any of its children matches the target binding.
 */

public class MatcherNodeFilter extends NodeFilter {

  private final Binding target;

  public MatcherNodeFilter(final Binding target) {
    this.target = target;
  }

  @Override
  public boolean accept(final ViewNode node) {
    final boolean singlePass = FilterFlags.singlePass;
    for (ViewNode child : node.getChildren()) {
      if (child.accept(target))
        return true;
      if (singlePass)
        break;
    }

    return false;
  }
}
