package com.apptimize;

import java.lang.reflect.Method;

public interface ViewHandler extends Node {
    void onResume();

    void onPause();

    void attach();

    void reset();

    void detach();

    void refresh();

    <S, T, V> void bindMethod(MethodSource<S, T, V> source, Method method);

    void update(Node node, Integer viewId);
}
