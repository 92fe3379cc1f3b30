/*
 * On each intercepted call, reads a JSONObject from the call's first argument, converts it, and
 * reports it with the stored source to the bridge sink. It reads the object by reflectively
 * invoking a no-argument method declared on that argument's class. A null first argument reports
 * nothing. Lookup, access, invocation and JSON failures are logged, and the report is still sent
 * with whatever properties were gathered.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSONObject from the first argument through one of its declared methods
 * and reports it, together with the source, to the bridge sink.
 */
class JsonPropertyHandler extends HandlerBase
{
    JsonPropertyHandler(Bridge bridge, EventData source)
    {
        owner = bridge;
        this.source = source;
    }

    @Override
    public void onInvoke(Method method, Object publisher, Object[] extras) {
        if (extras[0] == null) {
            return;
        }

        final Map<String, Object> eventProperties = new HashMap<>();

        if (extras[0] != null) {
            try {
                // getDeclaredMethod searches only the argument's runtime class and not its
                // superclasses, so an inherited method ends in NoSuchMethodException.
                // setAccessible allows a private method to be called.
                Method accessor = extras[0].getClass().getDeclaredMethod(strings[0]);
                accessor.setAccessible(true);
                JSONObject jsonObject = (JSONObject) accessor.invoke(extras[0]);
                // A null return leaves the property map empty, but the report below is still sent.
                if (jsonObject != null)
                    eventProperties.put(strings[2], JsonHelper.convert(jsonObject));
            } catch (NoSuchMethodException e) {
                Log.error(Bridge.tag, strings[4], e);
            } catch (IllegalAccessException e) {
                Log.error(Bridge.tag, strings[6], e);
            } catch (InvocationTargetException e) {
                Log.error(Bridge.tag, strings[3], e);
            } catch (JSONException e) {
                Log.error(Bridge.tag, strings[5], e);
            }
        }

        // Runs for every non-null first argument, whether or not the read succeeded.
        owner.sink.report(strings[1], source, eventProperties);
    }

    final EventData source;
    final Bridge owner;

    // strings are stored XOR-encoded
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 5; break;
                case 1: mask = 34; break;
                case 2: mask = 9; break;
                case 3: mask = 80; break;
                default: mask = 101; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
