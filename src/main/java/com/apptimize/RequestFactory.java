/*
 * Opens a Connection for a URI and HTTP verb, adding the given pairs of header strings.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestFactory {

    Connection open(URI url,
                    HttpVerb httpVerb,
                    List<Pair<String, String>> additionalHeaders);

}
