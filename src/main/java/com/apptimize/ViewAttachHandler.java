/*
 * Passes each intercepted method's result, with the object it was called on, to the monitor's
 * onViewReturned. Results that are neither a View nor null are logged as a warning and dropped.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Expects the method result to be a View or null; any other result is only logged.
 */
class ViewAttachHandler extends HandlerBase
{
    ViewAttachHandler(ViewMonitor owner)
    {
        this.owner = owner;
    }

    @Override
    public void onResult(Method method, Object target, Object[] args, Object result)
    {
        // Null passes this test, so onViewReturned can be handed a null view. After this check the
        // cast below cannot fail.
        if (result != null && !(result instanceof View)) {
            Log.warn(ViewMonitor.tag, String.format(valueFormat, result));
            return;
        }
        owner.onViewReturned(target, (View) result);
    }

    final ViewMonitor owner;

    // stored XOR-encoded
    static private final String valueFormat = decode("");

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 127; break;
                case 1: mask = 72; break;
                case 2: mask = 16; break;
                case 3: mask = 47; break;
                default: mask = 110; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
