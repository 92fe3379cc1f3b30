/*
 * Wraps reflective access to a bean-style view property. lookup creates an Accessor from the view
 * class, value class and property name. On first use, the Accessor finds the public getter and
 * setter by name and exact type. get, set, appliesTo and getMethods all resolve first, so lookup
 * is lazy and done once per accessor. Lookup and invocation failures are reported as
 * ConfigurationException carrying the property name.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflective access to a view property through its getter and setter.
 */
public class ReflectHelper {

    /**
     * Reads and writes one property of views of type {@code S}; the methods are looked up on first
     * use. A property whose methods are not found is neither read nor written.
     */
    public static class Accessor<S, T> {
        private final Class<S> viewType;
        private final Class<T> valueType;
        private final String name;
        private Method getter;
        private Method setter;
        /**
         * Set before the search, so a lookup that finds nothing is never repeated; a missing
         * method stays null for good.
         */
        private boolean resolved;

        Accessor(Class<S> viewType, Class<T> valueType, String name) {
            this.viewType = viewType;
            this.valueType = valueType;
            this.name = name;
        }

        public Class<S> getViewType() {
            return viewType;
        }

        private synchronized void resolve() {
            if (resolved) {
                return;
            }
            resolved = true;
            // Capitalizes the first letter, so the name max gives the stem Max and the search
            // looks for getMax or isMax and setMax. An empty name leaves bare get, is and set.
            String stem = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // getMethods lists public methods, including inherited ones, in no fixed order. If
            // both getX and isX match, whichever comes last wins.
            for (Method method : viewType.getMethods()) {
                String methodName = method.getName();
                Class<?>[] params = method.getParameterTypes();
                // Return and parameter types must equal the value class exactly. A primitive int
                // getter does not match Integer.class, and neither does a subtype.
                if (params.length == 0 && method.getReturnType() == valueType
                        && (methodName.equals("get" + stem) || methodName.equals("is" + stem))) {
                    getter = method;
                } else if (params.length == 1 && params[0] == valueType && methodName.equals("set" + stem)) {
                    setter = method;
                }
            }
        }

        public List<Method> getMethods() {
            resolve();
            List<Method> methods = new ArrayList<Method>();
            if (getter != null) {
                methods.add(getter);
            }
            if (setter != null) {
                methods.add(setter);
            }
            return methods;
        }

        public boolean appliesTo(Object view) {
            resolve();
            // A property without a getter never applies to any view, even if it has a setter.
            return getter != null && viewType.isInstance(view);
        }

        @SuppressWarnings("unchecked")
        public T get(S view) {
            resolve();
            if (getter == null) {
                // Thrown without a cause when the method was never found.
                throw new ConfigurationException(name);
            }
            return (T) invoke(getter, view);
        }

        public void set(S view, T value) {
            resolve();
            if (setter == null) {
                throw new ConfigurationException(name);
            }
            invoke(setter, view, value);
        }

        private Object invoke(Method method, Object target, Object... args) {
            try {
                // A target of the wrong class, or an argument of the wrong type, raises
                // IllegalArgumentException, which is converted below.
                return method.invoke(target, args);
            } catch (IllegalAccessException e) {
                throw new ConfigurationException(name, e);
            } catch (InvocationTargetException e) {
                // Unwraps the exception that the getter or setter itself threw, so the cause is
                // the property method's own error and not the reflection wrapper.
                throw new ConfigurationException(name, e.getCause());
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException(name, e);
            }
        }
    }

    public static <S, T> Accessor<S, T> lookup(Class<S> viewType, Class<T> valueType, String name) {
        // Performs no lookup here; the methods are resolved on the accessor's first use.
        return new Accessor<S, T>(viewType, valueType, name);
    }
}
