package com.apptimize;

import java.lang.reflect.Method;

/**
 * Passes the invoked object on to {@link ViewMonitor#onTargetRemoved(Object)}.
 */
class ViewUpdateHandler extends HandlerBase
{
    ViewUpdateHandler(ViewMonitor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onInvoke(Method method, Object target, Object[] args)
    {
        owner.onTargetRemoved(target);
    }

    final ViewMonitor owner;
}
