/*
 * When run, queues a DatabaseOpenTask for its DataStore on the database queue under DataStore.key.
 */
package com.apptimize;

class DatabaseWriteTask extends Counters {
    final DataStore owner;

    DatabaseWriteTask(DataStore owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DatabaseQueue.submit(DataStore.key, new DatabaseOpenTask(this));
    }
}
