package com.apptimize;

import java.lang.reflect.Method;

/**
 * Passes the invoked object on to {@link ViewMonitor#update(Object)}.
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
        owner.update(thiz);
    }

    final ViewMonitor owner;
}
