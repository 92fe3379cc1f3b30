/*
 * Subclasses supply run(). The three static ints are single fields shared by every subclass and
 * thread, read and written without synchronization.
 */
package com.apptimize;

/**
 * Base of the SDK's small tasks: a Runnable that the dispatcher, the executors and the
 * callbacks take. The static ints are shared counters/switches read across the SDK.
 */
public abstract class Counters implements Runnable {
    public static int count;
    public static int flag;
    public static int enabled;

    @Override
    public abstract void run();
}
