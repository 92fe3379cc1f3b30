package com.apptimize;

import java.lang.reflect.Method;

/**
 * Passes the invoked object on to the dispatcher's refresh handling.
 */
class ViewRefreshHandler extends HandlerBase
{
    ViewRefreshHandler(ViewMonitor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onInvoke(Method prop, Object thiz, Object[] extras)
    {
        owner.onRefresh(thiz);
    }

    final ViewMonitor owner;
}
