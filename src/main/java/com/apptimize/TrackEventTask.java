/*
 * Runnable that captures the arguments of one trackEvent call so it can run later on another
 * thread; run passes them to the manager unchanged. All fields are final, so the call uses exactly
 * the values given at construction.
 */
package com.apptimize;

/**
 * Runs {@link ExperimentManager#trackEvent(ResponseModel, String, String, boolean)} on the manager's serial executor.
 */
class TrackEventTask implements Runnable {

    private final ExperimentManager manager;
    private final ResponseModel location;
    private final String eventName;
    private final String parameter;
    private final boolean argRequired;

    TrackEventTask(ExperimentManager manager, ResponseModel location, String eventName, String parameter, boolean argRequired) {
        this.manager = manager;
        this.location = location;
        this.eventName = eventName;
        this.parameter = parameter;
        this.argRequired = argRequired;
    }

    @Override
    public void run() {
        manager.trackEvent(location, eventName, parameter, argRequired);
    }
}
