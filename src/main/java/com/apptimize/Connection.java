/*
 * Wraps one HttpURLConnection: open() builds it from a URI, verb and headers; callers then write a
 * body if the verb allows one, read the status and body, and close(). A body must be written
 * before getResponseCode or readBody, because asking for the status sends the request. DEFAULT
 * passes RequestFactory users straight to open().
 */
package com.apptimize;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

/**
 * One HTTP exchange of the SDK with its server, over {@link HttpURLConnection}.
 */
public class Connection {

    /**
     * Thirty seconds, used for both the connect timeout and the read timeout.
     */
    static final int TIMEOUT_MS = 30000;

    /** Opens connections with {@link #open}. */
    public static final RequestFactory DEFAULT = new RequestFactory() {
        @Override
        public Connection open(URI url, HttpVerb httpVerb, List<Pair<String, String>> additionalHeaders) {
            return Connection.open(url, httpVerb, additionalHeaders);
        }
    };

    private final HttpURLConnection connection;
    private final HttpVerb verb;

    Connection(HttpURLConnection connection, HttpVerb verb) {
        this.connection = connection;
        this.verb = verb;
    }

    public static Connection open(URI url, HttpVerb verb, List<Pair<String, String>> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
            connection.setRequestMethod(verb.name());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            // getOutputStream throws unless output is enabled here, so writeBody works only for
            // verbs whose hasBody() is true.
            connection.setDoOutput(verb.hasBody());
            if (headers != null) {
                for (Pair<String, String> header : headers) {
                    connection.addRequestProperty(header.first, header.second);
                }
            }
            return new Connection(connection, verb);
        } catch (IOException e) {
            // The RequestFactory override declares no checked exception, so opening failures leave
            // as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    public void writeBody(byte[] body) throws IOException {
        // Must come before getOutputStream; it sends a Content-Length of body.length instead of
        // buffering the whole body.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
            out.flush();
        } finally {
            out.close();
        }
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * Reads the whole response body, or the error body for a failed request, as UTF-8.
     */
    public String readBody() throws IOException {
        InputStream in;
        // getInputStream throws for codes of 400 and above, so those codes read the error stream
        // instead, e.g. 404. getErrorStream may be null when no body came back, which yields an
        // empty string.
        if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            in = connection.getErrorStream();
        } else {
            in = connection.getInputStream();
        }
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public HttpURLConnection getHttpURLConnection() {
        return connection;
    }

    public void close() {
        connection.disconnect();
    }
}
