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
    public void onInvoke(Method prop, Object thiz, Object[] extras)
    {
        owner.onTargetRemoved(thiz);
    }

    final ViewMonitor owner;
}
