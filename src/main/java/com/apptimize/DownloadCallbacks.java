/*
 * Routes the result of an image download back to the cache manager: either a loaded bitmap or a
 * failure, each with its URI and request id.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

class DownloadCallbacks {
    final ImageCacheManager owner;

    DownloadCallbacks(ImageCacheManager owner, AccessTag tag) {
        this.owner = owner;
    }

    void onLoaded(URI uri, Bitmap bitmap, int requestId) {
        owner.onBitmapLoaded(uri, bitmap, requestId);
    }

    void onFailed(URI uri, int requestId) {
        owner.onBitmapFailed(uri, requestId);
    }
}
