/*
 * Per-view handler contract, extending Node, that covers lifecycle, click dispatch, property-set
 * notification and rebinding to a new node and position.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ViewHandler extends Node {
    void fireClickActions();

    void refreshChildren();

    void attach();

    void freeze();

    void applyCurrentState();

    void fireItemClickActions();

    void onPropertySet(MethodSource<?, ?, ?> source, Method method);

    void update(Node node, Integer position);
}
