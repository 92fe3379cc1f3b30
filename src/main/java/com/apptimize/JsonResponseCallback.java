/*
 * Adapts the four outcomes of a JSON network fetch to the request held by a JsonFetchTask, logging
 * each under NetworkRequest.TAG. A success hands the parsed object, the connection and the task's
 * urlsHash to request.handleResponse; error, complete and cancel each call the request's matching
 * handler with no arguments. It holds only the task reference and a static message table.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class JsonResponseCallback implements ResponseListener<JSONObject> {
    /**
     * Both the request and urlsHash are read through the task when the outcome arrives, not
     * captured at construction.
     */
    final JsonFetchTask task;
    private static final String[] lookupStrings;

    JsonResponseCallback(JsonFetchTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection httpURLConnection) {
        // The handler runs before the success message is logged, so an exception from it skips the
        // log line; the other outcomes log first.
        this.task.request.handleResponse(response, httpURLConnection, this.task.urlsHash);
        Logger.info(NetworkRequest.TAG, lookupStrings[0]);
    }

    @Override
    public void onError() {
        // An error is logged only as a notice, below the warn level used for complete and cancel.
        Logger.notice(NetworkRequest.TAG, lookupStrings[2]);
        this.task.request.handleError();
    }

    @Override
    public void onComplete() {
        // Logged at warn level, the same as a cancel, before handing off to handleComplete.
        Logger.warn(NetworkRequest.TAG, lookupStrings[3]);
        this.task.request.handleComplete();
    }

    @Override
    public void onCancel() {
        Logger.warn(NetworkRequest.TAG, lookupStrings[1]);
        this.task.request.handleCancel();
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // Fills the four-entry message table in stages default, 0, 1, 2 (slots 0 to 3); each
        // character is XORed with one of five keys chosen by its index modulo 5, so index 12 uses
        // the third key. The table is published only once the last slot is written.
        String[] decoded = new String[4];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int nextStage = -1;
        decode:
        while (true) {
            int stage = nextStage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 105;
                                break;
                            case 1:
                                key = 40;
                                break;
                            case 2:
                                key = 63;
                                break;
                            case 3:
                                key = 87;
                                break;
                            default:
                                key = 6;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if (end <= pos) {
                    String result = new String(buffer).intern();
                    switch (stage) {
                        case 0:
                            target[slot] = result;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            nextStage = 1;
                            continue decode;
                        case 1:
                            target[slot] = result;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            nextStage = 2;
                            continue decode;
                        case 2:
                            target[slot] = result;
                            lookupStrings = decoded;
                            break decode;
                        default:
                            target[slot] = result;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            nextStage = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }
}
