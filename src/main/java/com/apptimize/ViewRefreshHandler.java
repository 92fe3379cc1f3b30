package com.apptimize;

import java.lang.reflect.Method;

/**
 * Passes the invoked object on to the monitor's {@link ViewMonitor#onViewsCleared(Object)}.
 */
class ViewRefreshHandler extends HandlerBase
{
    ViewRefreshHandler(ViewMonitor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onInvoke(Method method, Object target, Object[] args)
    {
        owner.onViewsCleared(target);
    }

    final ViewMonitor owner;
}
