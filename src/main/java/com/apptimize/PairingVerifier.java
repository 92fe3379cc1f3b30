/*
 * Checks a pairing code against a server with one blocking HTTP POST. confirm opens a connection
 * to the stored URL, writes the app key and code as the body, and treats status 200 as acceptance.
 * Each call opens and disconnects its own connection, so an instance holds no state beyond the
 * URL.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the SDK's server whether a developer-mode pairing code is valid for the app key:
 * POSTs "appKey\ncode" (UTF-8 text) to the pairing URL; an HTTP 200 answer accepts it.
 */
class PairingVerifier {
    /**
     * Used for both the connect and the read timeout, so each of those waits at most 10 seconds.
     */
    static final int TIMEOUT_MS = 10000;

    private final String url;

    PairingVerifier(String url) {
        this.url = url;
    }

    boolean confirm(String appKey, String code) throws IOException {
        // A missing URL or code is rejected without any network traffic. A null appKey is still
        // sent, as the text null.
        if (url == null || code == null) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            // Must be set before getOutputStream so that the request carries a body.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write((appKey + "\n" + code).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // Any status other than 200, including other 2xx codes, counts as a rejection. Network
            // failures surface as IOException instead.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            // Runs even when writing or reading fails, so the connection is always released.
            connection.disconnect();
        }
    }
}
