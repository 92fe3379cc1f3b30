/*
 * Turns the outcome of a string-set fetch into a call on the task's callback, keyed by the task's
 * URL. Success logs a summary and a debug line with the URL and values, then passes the set to
 * onResult; error, complete and cancel each log at a different level and report onNoResult for the
 * same URL. Each outcome method makes exactly one callback call, and only success delivers a set.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class StringSetResponseCallback implements ResponseListener<Set<String>> {
    /**
     * Supplies both the URL and the callback, read when the outcome arrives.
     */
    final StringSetFetchTask task;
    private static final String[] lookupStrings;

    StringSetResponseCallback(StringSetFetchTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Set<String> values, HttpURLConnection httpURLConnection) {
        Logger.info(PersistentStringSetCache.TAG, lookupStrings[4]);
        // The debug text is concatenated before Logger.debug is called, so the set's toString runs
        // even if the logger discards the message.
        Logger.debug(PersistentStringSetCache.TAG, lookupStrings[3] + this.task.url + lookupStrings[2] + values.toString());
        // Both log calls come before delivery, so the messages appear even if onResult throws.
        this.task.callback.onResult(this.task.url, values);
    }

    @Override
    public void onError() {
        Logger.info(PersistentStringSetCache.TAG, lookupStrings[5]);
        // The callback cannot tell error, complete and cancel apart; only the log level differs
        // (info, error, verbose).
        this.task.callback.onNoResult(this.task.url);
    }

    @Override
    public void onComplete() {
        Logger.error(PersistentStringSetCache.TAG, lookupStrings[1]);
        this.task.callback.onNoResult(this.task.url);
    }

    @Override
    public void onCancel() {
        Logger.verbose(PersistentStringSetCache.TAG, lookupStrings[0]);
        this.task.callback.onNoResult(this.task.url);
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // A six-slot version of the staged table fill: stages default, 0, 1, 2, 3, 4 write slots 0
        // to 5 in turn. Within a pass the inner loop XORs one character per step with one of five
        // keys chosen by index modulo 5 (index 9 uses the fifth, 9 % 5 = 4), and the pass ends
        // when the index reaches the text's length. The table is published only after slot 5 is
        // written.
        String[] decoded = new String[6];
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
                                key = 87;
                                break;
                            case 1:
                                key = 109;
                                break;
                            case 2:
                                key = 89;
                                break;
                            case 3:
                                key = 110;
                                break;
                            default:
                                key = 53;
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
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            nextStage = 3;
                            continue decode;
                        case 3:
                            target[slot] = result;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            nextStage = 4;
                            continue decode;
                        case 4:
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
