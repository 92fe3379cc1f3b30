/*
 * Fetches one URL with GET and turns a 200 response body into a set of strings from a JSON array.
 * Every outcome goes through a StringSetResponseCallback built from this task: onSuccess with the
 * set and the connection, onComplete for 304, onError for any other status or failure, and
 * onCancel when the thread is already interrupted. The connection is always closed afterward.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Downloads one group-membership list: <code>GET url</code> answered by 200 with a JSON array of strings.
 * The outcome goes to the callback through a {@link StringSetResponseCallback}:
 * the set on success, no result otherwise (304, other status, I/O or parse failure, interruption).
 */
class StringSetFetchTask extends Counters {
    final String url;
    final FetchHandler callback;

    StringSetFetchTask(String url, FetchHandler callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        ResponseListener<Set<String>> listener = new StringSetResponseCallback(this);
        // Checked before any network work, so a cancelled task opens no connection.
        if (Thread.currentThread().isInterrupted()) {
            listener.onCancel();
            return;
        }
        Connection connection = null;
        try {
            connection = Connection.open(URI.create(url), HttpVerb.GET, null);
            int status = connection.getResponseCode();
            // 304 ends the fetch with onComplete and no new set, not with an error.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                listener.onComplete();
                return;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                listener.onError();
                return;
            }
            // A body that is not a JSON array throws and is reported through the catch as onError.
            JSONArray array = new JSONArray(connection.readBody());
            // Duplicate strings in the array collapse into one entry.
            Set<String> values = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
            listener.onSuccess(values, connection.getHttpURLConnection());
        } catch (Exception e) {
            Logger.warn(PersistentStringSetCache.TAG, url, e);
            listener.onError();
        } finally {
            // Null only when opening the connection itself failed.
            if (connection != null) {
                connection.close();
            }
        }
    }
}
