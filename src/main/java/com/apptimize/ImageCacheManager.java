/*
 * Resolves image URIs from outcomes and caches the loaded bitmaps as drawables keyed by URI. load
 * and onRejected turn outcomes into URIs through resolveUris, which feeds value resources to
 * per-key handlers inside a batch. requestUris then starts a new round, sending each uncached URI
 * to the listener, the downloader or neither according to its scheme, and marking it pending.
 * Results arrive through onImageResponse, onBitmapLoaded or onBitmapFailed, each of which clears
 * its URI from pending. When the latest round has nothing pending, a NotifyRunnable is scheduled
 * on the dispatcher. onAccepted instead fetches bitmaps synchronously from the downloader.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCacheManager implements EventResultListener, CacheLifecycle {

    static final String TAG;
    private final Scheduler dispatcher;
    /**
     * Round number, incremented by each requestUris call; notifyIfComplete ignores completions
     * that carry an older number.
     */
    private int requestCounter;

    JsonFetcher jsonFetcher;
    BitmapFetcher bitmapFetcher;
    /**
     * Drawable cache. requestUris skips a URI that is present here, and isCached treats it as
     * cached.
     */
    Map<URI, Drawable> drawablesByUri;
    /**
     * Reverse lookup from drawable to URI. Its weak keys let an entry go once nothing else
     * references the drawable.
     */
    Map<Drawable, URI> uriByDrawable;
    /**
     * URIs of the current round that still await a bitmap or a failure. It is cleared when each
     * round starts, and the round is complete once it is empty.
     */
    private Set<URI> pendingUris;
    /**
     * Round number under which each URI was handed to the listener. onImageResponse delivers a
     * bitmap only for a URI that has an entry here.
     */
    private Map<URI, Integer> requestIds;
    UriListener listener;
    /**
     * Completion callbacks keyed by round. requestUris clears and refills it, so only the latest
     * round's callback is kept.
     */
    Map<Integer, List<Counters>> callbacksById;
    private final Context appContext;
    final ExecutionContext config;
    final ContextInfo downloader;
    final UriLoader diskCache;
    private BatchQueue batch;
    /**
     * Key names accepted by isAllowed. The constructor gives each of them a handler; the set is
     * built from StringSet and wrapped as unmodifiable.
     */
    private static final Set<String> allowedNames;
    /**
     * One handler per allowed key, all created from the shared batch; resolveUris looks up
     * handlers here by value key.
     */
    private Map<String, Callbacks<?>> fieldHandlers;
    // While non-zero, loops and branches take their alternate exits.
    public static int flag;
    /**
     * Decoded table used for log messages, JSON field names, the data prefix and the scheme
     * comparisons.
     */
    private static final String[] strings;

    public static boolean isAllowed(String key) {
        return allowedNames.contains(key);
    }

    static {
        // Decodes the string table: each character is XORed with a key that repeats every five characters.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[25];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // Assigned after the table is decoded, so TAG and allowedNames are ready before any
        // instance exists.
        TAG = ImageCacheManager.class.getSimpleName();
        allowedNames = Collections.unmodifiableSet(new StringSet());
    }

    /**
     * Parses the string and marks it loaded in the disk cache. A malformed URI is only logged.
     */
    private void registerUri(String uri) {
        URI parsed = null;
        try {
            parsed = new URI(uri);
        } catch (URISyntaxException e) {
            Logger.error(TAG, strings[3], e);
        }
        if (parsed != null) {
            this.diskCache.markLoaded(parsed);
        }
    }

    /**
     * Validates the settings first, then requests the parsed URI as a round of its own with a
     * ReloadCallback as its completion. A malformed URI is only logged and starts no round.
     */
    private void loadUri(String uri) {
        this.config.getSettings().validate();
        URI parsed = null;
        try {
            parsed = new URI(uri);
        } catch (URISyntaxException e) {
            Logger.error(TAG, strings[7], e);
        }
        if (parsed != null) {
            List<URI> list = new LinkedList();
            list.add(parsed);
            requestUris(list, new ReloadCallback(this));
        }
    }

    @Override
    public long getSize() {
        return 0;
    }

    /**
     * The CacheLifecycle hooks do nothing in this class.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Builds the maps and disk cache first, then the reflection-bound fetchers, the downloader and
     * the batch. If a bound method is missing, a warning is logged and any fetcher not yet
     * assigned stays null.
     */
    public ImageCacheManager(Context appContext, Scheduler dispatcher, ExecutorService executor, Options options, ExecutionContext config) {
        int flag = ImageCacheManager.flag;
        this.drawablesByUri = new HashMap();
        this.uriByDrawable = new WeakHashMap();
        this.pendingUris = new HashSet();
        this.requestIds = new HashMap();
        this.callbacksById = new ConcurrentHashMap();
        this.diskCache = new UriLoader(this, null);
        this.requestCounter = 0;
        // Keeps the application context, so a passed-in activity context is not retained by this
        // object.
        this.appContext = appContext.getApplicationContext();
        this.dispatcher = dispatcher;
        this.config = config;
        try {
            this.jsonFetcher = new JsonFetcherBuilder(this).bind(strings[1], ImageCacheManager.class.getDeclaredMethod("", new Class[]{String.class})).withSettings(config.getSettings());
            this.bitmapFetcher = new BitmapFetcherBuilder(this).bind(strings[0], ImageCacheManager.class.getDeclaredMethod("", new Class[]{String.class})).withSettings(config.getSettings());
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, strings[2], e);
        }
        // Receives the disk cache created above, so diskCache must be built before this line.
        this.downloader = new ContextInfo(new DownloadCallbacks(this, null), appContext, executor, options, this.diskCache);
        this.batch = new BatchQueue(this, null);
        this.fieldHandlers = new HashMap();
        // Every allowed key gets its own handler tied to the shared batch, so values applied
        // during resolveUris end up in that batch.
        for (String key : allowedNames) {
            this.fieldHandlers.put(key, Callbacks.create(this.batch));
            if (flag != 0) {
                break;
            }
        }
        if (Counters.flag != 0) {
            flag++;
            ImageCacheManager.flag = flag;
        }
    }

    public Resources getResources() {
        return this.appContext.getResources();
    }

    public void setListener(UriListener listener) {
        this.listener = listener;
    }

    /**
     * Applies the data only when it is an instance of the handler's declared type. Any other
     * value, including null, throws a JSONException whose message ends with the value.
     */
    private static <S> void applyValue(Callbacks<S> handler, Object data) throws JSONException, ConfigurationException {
        if (handler.getType().isInstance(data)) {
            handler.apply(handler.getType().cast(data));
            if (flag == 0) {
                return;
            }
        }
        throw new JSONException(strings[17] + data);
    }

    /**
     * Between batch begin and end, runs each value resource whose key has a handler through
     * applyValue, then returns the URIs that the batch yields. Other resource types and unknown
     * keys are skipped. A bad value is logged and does not stop the rest. The method is
     * synchronized, so batch rounds from concurrent callers do not interleave.
     */
    private synchronized List<URI> resolveUris(List<Outcome> results) {
        int flag = ImageCacheManager.flag;
        List<Resource> change = Outcome.flatten(results);
        this.batch.begin();
        for (Resource resource : change) {
            try {
                if (resource instanceof ValueResource) {
                    ValueResource value = (ValueResource) resource;
                    if (this.fieldHandlers.containsKey(value.getKey())) {
                        applyValue(this.fieldHandlers.get(value.getKey()), value.getValue());
                    }
                }
            } catch (JSONException e) {
                Logger.error(TAG, strings[5], e);
            } catch (ConfigurationException e2) {
                Logger.error(TAG, strings[6], e2);
            }
            if (flag != 0) {
                break;
            }
        }
        return this.batch.end();
    }

    /**
     * An empty URI list means there is nothing to fetch, so the counter runs at once and no round
     * starts; otherwise the URIs go to requestUris with the counter as the completion callback.
     */
    public void load(List<Outcome> results, Counters counter) {
        List<URI> uris = resolveUris(results);
        if (uris.isEmpty()) {
            counter.run();
            if (flag == 0) {
                return;
            }
        }
        requestUris(uris, counter);
    }

    /**
     * Starts a new round by incrementing the counter and dropping the pending URIs and callbacks
     * of earlier rounds, so late results from those rounds cannot complete this one.
     */
    private synchronized void requestUris(List<URI> uris, Counters onComplete) {
        int flag = ImageCacheManager.flag;
        this.requestCounter++;
        this.pendingUris.clear();
        this.callbacksById.clear();
        for (URI uri : uris) {
            // A URI that is already cached is not fetched again and never becomes pending.
            if (this.drawablesByUri.containsKey(uri) && flag == 0) {
                continue;
            }
            Logger.debug(TAG, strings[13] + uri);
            this.pendingUris.add(uri);
            String scheme = uri.getScheme();
            dispatch: {
                // URIs with this scheme go to the listener. The stored round number lets
                // onImageResponse match the later reply to this round.
                if (scheme.equals(strings[12])) {
                    // Without a listener the URI is left pending.
                    if (this.listener == null) {
                        break dispatch;
                    }
                    this.requestIds.put(uri, this.requestCounter);
                    this.listener.onUriRequested(uri);
                    if (flag == 0) {
                        break dispatch;
                    }
                }
                // URIs with either of these schemes are downloaded under the current round number.
                if (scheme.equals(strings[10]) || scheme.equals(strings[11])) {
                    this.downloader.startDownload(uri, this.requestCounter);
                    if (flag == 0) {
                        break dispatch;
                    }
                }
                // This scheme needs no fetch, so the URI stops being pending right away.
                if (scheme.equals(strings[9])) {
                    this.pendingUris.remove(uri);
                    if (flag == 0) {
                        break dispatch;
                    }
                }
                // A URI with any other scheme is only logged and stays pending.
                Logger.info(TAG, strings[8] + uri);
            }
            if (flag != 0) {
                break;
            }
        }
        // The callback is registered before the completion check, so a round with nothing pending
        // completes immediately. For example, if both URIs are already cached, pending stays empty
        // and the notification is scheduled at once.
        this.callbacksById.put(this.requestCounter, new ArrayList<Counters>());
        this.callbacksById.get(this.requestCounter).add(onComplete);
        notifyIfComplete(this.requestCounter);
    }

    /**
     * Fires only for the latest round when nothing is pending. For example, a failure reported
     * under round 3 after round 4 has started does nothing. The notification runs later on the
     * dispatcher, and completed disk-cache work is flushed here.
     */
    private synchronized void notifyIfComplete(int requestId) {
        if (requestId == this.requestCounter && this.pendingUris.isEmpty()) {
            this.dispatcher.schedule(new NotifyRunnable(this, requestId));
            this.diskCache.flushCompleted();
        }
    }

    /**
     * Wraps the bitmap with the app's resources, records it in both maps and clears the URI from
     * pending; callers check completion themselves.
     */
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(this.appContext.getResources(), bitmap);
        this.diskCache.markLoaded(uri);
        this.drawablesByUri.put(uri, drawable);
        this.uriByDrawable.put(drawable, uri);
        this.pendingUris.remove(uri);
    }

    /**
     * Caches the bitmap, then checks whether the given round is complete.
     */
    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        Logger.verbose(TAG, strings[18] + uri);
        cacheBitmap(uri, bitmap);
        notifyIfComplete(requestId);
    }

    /**
     * A failed URI is still removed from pending, so one failure does not stall the round.
     */
    final synchronized void onBitmapFailed(URI uri, int requestId) {
        Logger.info(TAG, String.format(strings[4], uri));
        this.pendingUris.remove(uri);
        notifyIfComplete(requestId);
    }

    /**
     * The current round number as text.
     */
    final synchronized String currentKey() {
        return String.valueOf(this.requestCounter);
    }

    /**
     * Accepts only strings that start with the expected prefix. It Base64-decodes the rest,
     * starting after a length taken from the next table entry; any other string throws
     * IOException.
     */
    private byte[] decodeDataUri(String uriString) throws IOException {
        byte[] buffer = null;
        if (uriString.startsWith(strings[15])) {
            buffer = Base64Decoder.decode(uriString.substring(strings[16].length()));
        } else {
            throw new IOException(strings[14] + uriString);
        }
        return buffer;
    }

    /**
     * Decodes the image payload, stores the raw bytes in the disk cache and then parses the URL.
     * The bitmap is passed on only if the URL was requested through the listener; otherwise the
     * response is just logged. JSON, decoding and URI errors are each logged separately.
     */
    public void onImageResponse(JSONObject jo) {
        byte[] buffer = null;
        try {
            buffer = decodeDataUri(jo.getString(strings[24]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            URI url = new URI(jo.getString(strings[20]));
            this.diskCache.saveContent(url, buffer);
            if (this.requestIds.containsKey(url)) {
                onBitmapLoaded(url, bitmap, this.requestIds.get(url));
                if (flag == 0) {
                    return;
                }
            }
            Logger.verbose(TAG, strings[22] + url);
        } catch (JSONException e) {
            Logger.exception(TAG, strings[21], e);
        } catch (IOException e) {
            Logger.exception(TAG, strings[23], e);
        } catch (URISyntaxException e) {
            Logger.exception(TAG, strings[19], e);
        }
    }

    /**
     * Loads the model's outcomes through the asynchronous round path, with the callback as its
     * completion.
     */
    @Override
    public void onRejected(BaseModel model, Counters callback) {
        load(model.collectOutcomes(), callback);
    }

    /**
     * Fetches each resolved URI synchronously from the downloader and caches it. The callback then
     * runs whether or not every bitmap arrived.
     */
    @Override
    public void onAccepted(BaseModel model, Counters callback) {
        int flag = ImageCacheManager.flag;
        for (URI uri : resolveUris(model.collectOutcomes())) {
            Bitmap bitmap = this.downloader.fetch(uri);
            if (bitmap == null) {
                Logger.info(TAG, String.format(strings[4], uri));
                // A missing bitmap ends the caching of the remaining URIs.
                if (flag == 0) {
                    break;
                }
            }
            cacheBitmap(uri, bitmap);
            if (flag != 0) {
                break;
            }
        }
        callback.run();
    }

    public DrawableVisitor createDrawableVisitor() {
        return new DrawableVisitorImpl(this, null);
    }

    /**
     * True only when every URI resolved from the outcomes already has a drawable, and an empty
     * list gives true. The check resolves the outcomes, so it runs the handlers and the batch
     * again.
     */
    public synchronized boolean isCached(List<Outcome> resources) {
        int flag = ImageCacheManager.flag;
        boolean retval = true;
        for (URI uri : resolveUris(resources)) {
            if (!this.drawablesByUri.containsKey(uri)) {
                retval = false;
                break;
            }
            if (flag != 0) {
                break;
            }
        }
        return retval;
    }
}
