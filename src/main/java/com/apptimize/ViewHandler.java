package com.apptimize;

import java.lang.reflect.Method;

public interface ViewHandler extends Node {
    void onResume();

    void onPause();

    void attach();

    void reset();

    void detach();

    void refresh();

    void bindMethod(MethodSource<?, ?, ?> source, Method method);

    void update(Node node, Integer viewId);
}
