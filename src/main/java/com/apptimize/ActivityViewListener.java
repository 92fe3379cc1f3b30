/*
 * Callback contract that receives lifecycle events for a key: clear, reset or remove it, or attach
 * an Activity or a View to it.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ActivityViewListener {

    public void clear(final Object key);

    public void reset(final Object key);

    public void remove(final Object key);

    public void attachActivity(final Object key, final Activity activity);

    public void attachView(final Object key, final View view);

}
