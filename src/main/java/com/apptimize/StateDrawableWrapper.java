/*
 * Wraps a StateListDrawable and reads its states through three reflected methods: one for the
 * count, one for the state set at an index and one for the drawable at an index. These are looked
 * up once for the whole class; if any is missing, hasStateApi is false and every accessor throws
 * UnrecoverableException. accept visits each child drawable through DrawableWrapper. merge builds
 * a new StateListDrawable: it first adds, for each configured state set, the matching drawable
 * from another wrapper, and then adds every state of the wrapped drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StateDrawableWrapper extends DrawableStateBase {
    private static final String tag = StateDrawableWrapper.class.getSimpleName();

    private StateListDrawable drawable;
    private List<int[]> stateSets;

    private static Method sizeMethod;
    private static Method getStateSetMethod;
    private static Method getDrawableMethod;
    
    private static boolean hasStateApi() {
        // All three lookups must have succeeded; the static block stops at the first missing
        // method and leaves the later fields null.
        if(sizeMethod == null) return false;
        if(getStateSetMethod == null) return false;
        return getDrawableMethod != null;
    }

    // strings are stored XOR-obfuscated
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        try {
            sizeMethod = StateListDrawable.class.getMethod(decode(""));
            getStateSetMethod = StateListDrawable.class.getMethod(decode(""), int.class);
            getDrawableMethod = StateListDrawable.class.getMethod(decode(""), int.class);
        } catch(NoSuchMethodException e) {
            // missing methods leave hasStateApi() false
        }
    }

    public StateDrawableWrapper(ElementContext context, StateListDrawable drawable, List<int[]> stateSets) {
        super(context);
        this.drawable = drawable;
        // The list is copied and made read-only, so later changes to the caller's list do not
        // matter; the int arrays inside are the caller's own.
        this.stateSets = Collections.unmodifiableList(new ArrayList<int[]>(stateSets));
    }

    public List<Drawable> getDrawables() {
        if(!hasStateApi()) {
            throw new UnrecoverableException();
        }

        List<Drawable> result = new ArrayList<Drawable>();
        // The count is read once, so each index up to that count is fetched with one reflective
        // call.
        for(int i = 0, count = getCount(); i < count; ++i) {
            result.add(getDrawable(i));
        }
        return result;
    }

    public int getCount() {
        if(!hasStateApi()) {
            throw new UnrecoverableException();
        }

        try {
            return (Integer)sizeMethod.invoke(drawable);
        } catch(IllegalAccessException e) {
            // Reflection failures come out as ApptimizeRuntimeException, which accept catches and
            // logs.
            throw new ApptimizeRuntimeException(e);
        } catch(InvocationTargetException e) { throw new ApptimizeRuntimeException(e); }
    }

    public Drawable getDrawable(int index) {
        if(!hasStateApi()) {
            throw new UnrecoverableException();
        }

        try {
            return (Drawable)getDrawableMethod.invoke(drawable, index);
        } catch(IllegalAccessException e) {
            throw new ApptimizeRuntimeException(e);
        } catch(InvocationTargetException e) { throw new ApptimizeRuntimeException(e); }
    }

    public int[] getStateSet(int index) {
        if(!hasStateApi()) {
            throw new UnrecoverableException();
        }

        try {
            return (int[]) getStateSetMethod.invoke(drawable, index);
        } catch(IllegalAccessException e) {
            throw new ApptimizeRuntimeException(e);
        } catch(InvocationTargetException e) { throw new ApptimizeRuntimeException(e); }
    }

    private StateListDrawable buildDrawable(StateListDrawable result) {
        // getCount is called again on each pass, and every state of the wrapped drawable is
        // appended after the replacing states already in result.
        for(int i = 0; i < getCount(); ++i) {
            result.addState(getStateSet(i), getDrawable(i));
        }
        return result;
    }

    @Override
    public void accept(DrawableVisitor visitor) {
        try {
            // If a reflective call fails, the rest of the visit is skipped and only a log line is
            // written.
            for(Drawable drawable : getDrawables()) {
                DrawableWrapper.wrap(drawable).accept(visitor);
            }
        } catch(ApptimizeRuntimeException e) {
            Log.error(tag, decode(""));
        }
    }

    @Override
    public Drawable merge(DrawableStateBase value) {
        // With no state sets to replace, the wrapped drawable is returned as it is, without a new
        // StateListDrawable.
        if(stateSets.isEmpty()) { return drawable; }
        if(!(value instanceof StateDrawableWrapper)) {
            throw new ConfigurationException(decode("") + value);
        }
        StateDrawableWrapper sdw = (StateDrawableWrapper)value;
        // The replacing states go first: a StateListDrawable shows the first state set that matches.
        StateListDrawable result = new StateListDrawable();
        for(int[] stateSet : stateSets) {
            boolean match = false;
            for(int i = 0; i < sdw.getCount(); ++i) {
                // Arrays.equals compares element by element in order, so a set written with its
                // states in another order does not match.
                if(Arrays.equals(sdw.getStateSet(i), stateSet)) {
                    // Example: stateSets holds one pressed set, value maps pressed to A, and the
                    // wrapped drawable maps pressed to X and the empty set to Y. The result is
                    // pressed to A, pressed to X, then empty to Y, so pressed shows A.
                    result.addState(stateSet, sdw.getDrawable(i));
                    match = true;
                    break;
                }
            }
            if(!match) {
                // Every configured state set must appear in value; the first one that is missing
                // stops the merge.
                throw new ConfigurationException(decode("") + Arrays.toString(stateSet));
            }
        }
        return buildDrawable(result);
    }

    @Override
    public String getTypeName() {
        return decode("");
    }
}
