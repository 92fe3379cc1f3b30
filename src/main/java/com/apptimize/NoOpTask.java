/*
 * Task whose begin and end hooks both do nothing, for callers that need a Task.
 */
package com.apptimize;

public class NoOpTask extends Task {

    @Override
    public void onBegin() {

    }

    @Override
    public void onEnd() {

    }


}
