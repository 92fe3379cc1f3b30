/*
 * Callback that receives requested URIs, plus a query for whether the receiver has finished.
 */
package com.apptimize;

import java.net.URI;

/**
 * Source of images that the live editor serves.
 */
public interface UriListener {
    void onUriRequested(URI uri);

    boolean isFinished();
}
