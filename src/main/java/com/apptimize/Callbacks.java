/*
 * Typed handler base: getType names the accepted value class, and apply acts on a value. create
 * returns a String handler that parses the value as a URI and adds it to the batch.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

/**
 * Handler of one configuration value: takes values of its type and acts on them.
 */
abstract class Callbacks<S> {

    abstract Class<S> getType();

    abstract void apply(S value) throws JSONException, ConfigurationException;

    /**
     * A handler that adds the image URI given as a string to the batch.
     */
    static Callbacks<String> create(final BatchQueue batch) {
        return new Callbacks<String>() {
            @Override
            Class<String> getType() {
                return String.class;
            }

            @Override
            void apply(String value) throws JSONException {
                try {
                    batch.add(new URI(value));
                } catch (URISyntaxException e) {
                    // A malformed URI surfaces as a JSONException carrying only the message; the
                    // URISyntaxException itself is not attached.
                    throw new JSONException(e.getMessage());
                }
            }
        };
    }
}
