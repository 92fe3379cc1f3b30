package com.apptimize;

/**
 * A filter that accepts a node when any of its children matches the target visitor.
 */

public class MatcherNodeFilter extends NodeFilter {

  private final ModelVisitor target;

  public MatcherNodeFilter(final ModelVisitor target) {
    this.target = target;
  }

  @Override
  public boolean accept(final ModelNode node) {
    final boolean singlePass = FilterFlags.singlePass;
    for (ModelNode child : node.getChildren()) {
      if (child.accept(target))
        return true;
      if (singlePass)
        break;
    }

    return false;
  }
}
