/*
 * Keeps a map from list names to sets of strings, mirrors it to a DataStore as JSON and refreshes
 * it through a RemoteFetcher. The constructor wires the fetcher and its default-source handler,
 * builds a deferred call for persistence, then loads the stored copy and starts a refresh, in that
 * order. Every write copies the current map, changes the copy and swaps in an unmodifiable
 * snapshot under the instance lock, then stores it and invokes the deferred call with the new
 * checksum. Readers get the snapshot itself, which later writes replace rather than change.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistentStringSetCache implements StringSetStore {
    static final String TAG;
    private static final String[] lookupStrings;
    CacheListener listener;
    private final CacheSettingsSource settingsProvider;
    private final ExecutionContext sdkContext;
    private DeferredCall persistCall;
    final ExecutorService executor;
    final DataStore storage;
    private final RemoteFetcher fetcher;
    /**
     * Starts empty so reads before a load or a fetch return an empty map rather than null.
     */
    Map<String, Set<String>> cache = Collections.emptyMap();
    final Scheduler scheduler;

    public SettingsSource getSettingsProvider() {
        return this.settingsProvider;
    }

    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    public PersistentStringSetCache(ConfigProvider configProvider, ExecutionContext context, DataStore storage, Scheduler scheduler, ExecutorService executorService) {
        this.fetcher = new RemoteFetcher(this, configProvider, context);
        this.storage = storage;
        this.settingsProvider = new CacheSettingsSource(this, null);
        this.sdkContext = context;
        this.executor = executorService;
        this.scheduler = scheduler;
        // Registered before the refresh at the end of the constructor is started.
        this.fetcher.addHandler(RemoteFetcher.DEFAULT_SOURCE, new FetchHandler(this));
        try {
            // If the reflective method lookup fails, persistCall stays null and schedulePersist
            // and persist skip the deferred call; loading and storing still work.
            this.persistCall = new DeferredCallBuilder(this).withMethod(lookupStrings[2], PersistentStringSetCache.class.getDeclaredMethod("", Map.class)).build(context.getSettings());
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, lookupStrings[3], e);
        }
        // Load runs before refresh is started, so the stored copy is in place first.
        load();
        refresh();
    }

    @Override
    public synchronized long getChecksum() {
        // Computed from the current snapshot; persist and schedulePersist pass it to the deferred
        // call.
        return ChecksumUtils.mapChecksum(this.cache);
    }

    @Override
    public synchronized void refresh() {
        this.fetcher.refresh();
    }

    @Override
    public void flush() {
        this.fetcher.flush();
    }

    @Override
    public void schedulePersist() {
        if (this.persistCall != null) {
            // Nothing is scheduled when the deferred call could not be built.
            this.persistCall.schedule(getChecksum());
        }
    }

    private synchronized void persist(Map<String, Set<String>> values) {
        // The HashMap copy is shallow: the map is new but each set is the caller's own instance,
        // so a set passed to put must not be changed afterwards.
        this.cache = Collections.unmodifiableMap(new HashMap(values));
        // Storing inside the lock keeps two writes from reaching the data store out of order.
        store();
        if (this.persistCall != null) {
            this.persistCall.invoke(lookupStrings[1], getChecksum(), new Object[]{this.cache});
        }
    }

    /**
     * Writes the lists to the data store, as a JSON object of arrays keyed by list.
     */
    private void store() {
        // Without a data store the cache lives only in memory.
        if (this.storage == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Example: a map {a=[x, y]} becomes a JSON object whose key a holds an array of x and
            // y, saved under the TAG key.
            for (Map.Entry<String, Set<String>> entry : this.cache.entrySet()) {
                json.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            // On a JSON error nothing is written, so the previously stored text remains.
            Logger.warn(TAG, lookupStrings[3], e);
            return;
        }
        this.storage.putValue(TAG, json.toString());
    }

    /**
     * Reads back the lists that were stored by an earlier run.
     */
    private synchronized void load() {
        if (this.storage == null) {
            return;
        }
        String stored = this.storage.getValue(TAG);
        // No stored value leaves the cache as it was, empty at construction.
        if (stored == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Map<String, Set<String>> data = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray array = json.getJSONArray(key);
                Set<String> values = new HashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
                // Loaded sets are wrapped as unmodifiable, unlike the sets stored through put.
                data.put(key, Collections.unmodifiableSet(values));
            }
            // Assigned only after every key parses, so a malformed entry leaves the earlier map in
            // place instead of a partial one.
            this.cache = Collections.unmodifiableMap(data);
        } catch (JSONException e) {
            Logger.warn(TAG, lookupStrings[3], e);
        }
    }

    RemoteFetcher fetcher() {
        return this.fetcher;
    }

    public synchronized void put(String key, Set<String> values) {
        // Copy-then-persist leaves the published map unchanged for readers already holding it; an
        // existing key is overwritten.
        Map<String, Set<String>> data = new HashMap<>(this.cache);
        data.put(key, values);
        persist(data);
    }

    private synchronized void retainKeys(Set<String> keys) {
        Map<String, Set<String>> data = new HashMap<>(this.cache);
        // Example: keys {a, b, c} retained against {a, c, d} leave {a, c}; names absent from the
        // cache are not added, and an empty argument clears the map.
        data.keySet().retainAll(keys);
        persist(data);
    }

    public synchronized Map<String, Set<String>> getCache() {
        return this.cache;
    }

    public StringSetRequest createRequest() {
        return new StringSetRequest(this);
    }

    static Set<String> readSet(ResponseModel model, EvaluationContext context) {
        try {
            SetCollector collector = new SetCollector(context);
            // accept returning false means the model could not be walked, and is reported as a
            // LookupException.
            if (model.accept(new CollectingVisitor(collector))) {
                return SetCollector.namesOf(collector);
            }
            throw new LookupException(lookupStrings[0]);
        } catch (Throwable thrown) {
            // The LookupException thrown above is caught here too and rethrown unchanged, as is
            // any checked exception from the visitor.
            throw sneakyThrow(thrown);
        }
    }

    static void retainOnly(PersistentStringSetCache cache, Set keys) {
        cache.retainKeys(keys);
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so it never fails and the original throwable propagates;
        // the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // The same staged fill as the other tables: four slots filled in stage order default, 0,
        // 1, 2, each character XORed with one of five keys by index modulo 5. After the last slot,
        // the table is published and TAG is set to the class's simple name.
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
                                key = 114;
                                break;
                            case 1:
                                key = 81;
                                break;
                            case 2:
                                key = 16;
                                break;
                            case 3:
                                key = 18;
                                break;
                            default:
                                key = 110;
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
                            TAG = PersistentStringSetCache.class.getSimpleName();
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
