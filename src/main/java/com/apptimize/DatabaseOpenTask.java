/*
 * Marks the store as opening for the length of a getWritableDatabase call on the DataStore it
 * reaches through its DatabaseWriteTask.
 */
package com.apptimize;

class DatabaseOpenTask extends Counters {
    final DatabaseWriteTask task;

    DatabaseOpenTask(DatabaseWriteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.owner.opening = true;
        task.owner.getWritableDatabase();
        task.owner.opening = false;
    }
}
