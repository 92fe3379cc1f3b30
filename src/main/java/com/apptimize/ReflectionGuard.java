/*
 * Checks the current thread's call stack against the methods a MethodSource reports. It logs a
 * warning, with a new exception for its stack trace, whenever a frame belongs to one of those
 * methods but cannot be tied unambiguously to the expected Method. Frames are matched only by
 * class name and method name. Ambiguity comes from two same-named methods in one class, or from
 * one method showing up twice at the same line number. The warning text comes from a string table
 * decoded when the class loads.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReflectionGuard {

    /**
     * Simple class name, used as the log tag for the warning.
     */
    @NotNull
    private static final String TAG = ReflectionGuard.class.getSimpleName();

    // Encoded string table, decoded once at class load
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    /**
     * Each char is XORed with a key picked by its index modulo 5 from a fixed five-value cycle, so
     * index 7 uses position 2, key 26. Running the result through again restores the input, and
     * the output is interned.
     */
    @NotNull
    private static String decode(@NotNull String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Stack frames carry no parameter types, so all overloads of one name in one class match the
     * same frame.
     */
    private static boolean matchesFrame(@NotNull StackTraceElement ste, @NotNull Method method) {
        return ste.getClassName().equals(method.getDeclaringClass().getName()) &&
                ste.getMethodName().equals(method.getName());
    }

    /**
     * Every ordered pair of distinct entries is compared. An empty or single-entry list returns
     * false, as do same-named methods in different classes.
     */
    private static boolean hasDuplicateMethods(@NotNull List<Method> methods) {
        for (Method method1 : methods) {
            for (Method method2 : methods) {
                if (method1.equals(method2)) {
                    continue;
                }
                if (method1.getDeclaringClass().equals(method2.getDeclaringClass())
                        && method1.getName().equals(method2.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as two frames of the method report the same line number, as happens
     * when it recurses through one call site. Frames at different lines are only recorded.
     */
    private static boolean hasDuplicateLine(@NotNull StackTraceElement[] stes,
                                            @NotNull Method method) {
        Set<Integer> lines = new HashSet<>();
        for (StackTraceElement ste : stes) {
            if (matchesFrame(ste, method)) {
                if (lines.contains(ste.getLineNumber())) {
                    return true;
                } else {
                    lines.add(ste.getLineNumber());
                }
            }
        }
        return false;
    }

    public static void verifyCallStack(@NotNull MethodSource methodSource,
                                       @NotNull Method method) {

        List<Method> methods = methodSource.getMethods();

        // A warning is logged once for each matching frame and source-method pair, so one check
        // can log several times.
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            for (Method sourceMethod : methods) {
                if (matchesFrame(ste, sourceMethod)) {
                    // Starts false, so a frame that belongs to a source method other than the
                    // expected one always warns.
                    boolean correct = false;

                    if (matchesFrame(ste, method)) {
                        correct = true;

                        if (hasDuplicateMethods(methods)) {
                            // There are duplicate methods: can't determine which one is correct
                            correct = false;
                        }

                        // The same method shows up on more than one line of the current stack
                        if (hasDuplicateLine(Thread.currentThread().getStackTrace(), sourceMethod)) {
                            correct = false;
                        }
                    }

                    if (!correct) {
                        Logger.warn(TAG, STRINGS[1] + methodSource.getName()
                                        + STRINGS[0],
                                new Exception());
                    }
                }
            }
        }
    }

}
