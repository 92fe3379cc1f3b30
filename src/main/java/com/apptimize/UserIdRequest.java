/*
 * Carries a new customer user id. Running it does not apply the id on the caller's thread: it
 * queues a SetUserIdTask that holds this request on the SDK thread. create() supplies the builder
 * for the matching string-request event.
 */
package com.apptimize;

/**
 * Request to switch the customer user id: {@link #run()} hands it to {@link SetUserIdTask} on the
 * SDK thread. {@link #create()} starts the event that records such a switch in the event stream.
 */
final class UserIdRequest extends Counters {
    final String customerUserId;

    UserIdRequest(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    @Override
    public void run() {
        TaskDispatcher.runOnThread(new SetUserIdTask(this));
    }

    static UserIdRequestBuilder create() {
        return new UserIdRequestBuilder(EventNames.STRING_REQUEST);
    }
}
