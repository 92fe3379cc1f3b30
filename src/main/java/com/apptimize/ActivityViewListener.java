package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ActivityViewListener {

    public void clear(final Object keyIn);

    public void reset(final Object keyIn);

    public void remove(final Object keyIn);

    public void attachActivity(final Object keyIn, final Activity assocObjectIn);

    public void attachView(final Object keyIn, final View assocObjectIn);

}
