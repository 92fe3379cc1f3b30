package com.apptimize;

import java.lang.reflect.Method;

/**
 * Passes the invoked object on to {@link ViewEventDispatcher#update(Object)}.
 */
class ViewUpdateHandler extends HandlerBase
{
    ViewUpdateHandler(ViewEventDispatcher owner)
    {
        this.owner = owner;
    }

    @Override
    public void onInvoke(Method prop, Object thiz, Object[] extras)
    {
        owner.update(thiz);
    }

    final ViewEventDispatcher owner;
}
