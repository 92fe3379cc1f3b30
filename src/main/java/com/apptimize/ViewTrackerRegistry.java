/*
 * Maps each view to its handler in a WeakHashMap, so an entry can be dropped once its view key is
 * no longer otherwise reachable. On first sight of a view it chooses a handler type by view kind.
 * attachHandler reuses a registered handler by updating it, or else creates one, registers it and
 * attaches it. attachTrackedHandler does the same with tracking handlers. The registry also owns
 * helpers built with a reference to itself and exposes shared services through getters.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewTrackerRegistry {
    private final PropertyReader propertyReader;
    private final Scheduler scheduler;
    private final Registry registry;
    private final ExecutionContext context;
    private final Map<View, ViewHandler> viewHandlers;
    private final ListViewHandler listViewHandler;
    private final ViewGroupUtil viewTypeDetector;
    private final ViewEventHooks eventHooks;
    private final PageTracker pageTracker;
    private final ViewMonitor viewMonitor;

    // Control flag; when non-zero, handler selection falls through to the generic tracker.
    public static int loopFlag;

    public ViewTrackerRegistry(ClassLoader classLoader, PropertyReader propertyReader, Scheduler scheduler,
                               Registry registry, ExecutionContext context) {
        viewHandlers = new WeakHashMap<>();
        this.propertyReader = propertyReader;
        this.scheduler = scheduler;
        this.registry = registry;
        listViewHandler = new ListViewHandler(this, context);
        viewTypeDetector = new ViewGroupUtil(context);
        eventHooks = new ViewEventHooks(this);
        pageTracker = new PageTracker(this);
        viewMonitor = new ViewMonitor(this, classLoader, context);
        this.context = context;

        // Each registry built while Counters.enabled is non-zero increments the shared flag.
        if(Counters.enabled != 0) {
            loopFlag++;
        }
    }

    /**
     * Returns false only for instances of the class named by messages[0]. If that class cannot be
     * loaded, the error is logged and every view counts as trackable.
     */
    public boolean isTrackable(View view) {
        try {
            Class<?> viewClass = Class.forName(messages[0]);
            return !(viewClass.isInstance(view));
        } catch (ClassNotFoundException e) {
            Logger.error(tag, messages[1], e);
        }

        return true;
    }

    /**
     * With a zero flag, the selection order is adapter view, then view group, then layout, then
     * plain tracker, and the first match is registered, attached and returned. Example: a ListView
     * is an AdapterView and also a ViewGroup, and it gets an AdapterViewHandler because that check
     * comes first.
     */
    public ViewHandler attachHandler(View view, Node node, Integer position) {
        boolean fallThrough = loopFlag != 0;

        // The view is observed on every call, including when an existing handler is reused.
        viewMonitor.observe(view);

        ViewHandler handler = findHandler(view);
        if(handler == null) {
            if(view instanceof AdapterView<?>) {
                handler = new AdapterViewHandler((AdapterView<?>) view, node, position, this);
                // The adapter handler is registered with the list helper before the general map
                // check.
                listViewHandler.register((AdapterView<?>)view, (AdapterViewHandler)handler);

                // With a non-zero flag, each candidate is dropped and checking continues, so the
                // view ends with a plain ViewTracker, while the list-helper registration above
                // still stands.
                if(!fallThrough) {
                    registerHandler(view, handler);

                    handler.attach();
                    return handler;
                }
            }

            if (ViewGroupUtil.isGroup(view)) {
                handler = new ViewChildCollector((ViewGroup)view, node, position, this);

                if(!fallThrough) {
                    registerHandler(view, handler);

                    handler.attach();
                    return handler;
                }
            }

            if (ViewMonitor.isLayout(view)) {
                handler = new ViewLayoutCollector(view, node, position, this);

                if(!fallThrough) {
                    registerHandler(view, handler);

                    handler.attach();
                    return handler;
                }
            }

            handler = new ViewTracker(view, node, position, this);

            registerHandler(view, handler);

            handler.attach();
            return handler;
        }

        // An existing handler keeps its type. Only its node and position change, and attach is not
        // called again.
        handler.update(node, position);
        return handler;
    }

    /**
     * Reuse happens only when the existing handler is a TrackingHandler. Any other handler is
     * replaced in the map by a new tracking handler.
     */
    public ViewHandler attachTrackedHandler(View view, Node node, Integer position) {
        final ViewHandler handler = findHandler(view);

        if(handler != null && handler instanceof TrackingHandler) {
            // The position goes to setIndex, while update receives null for it.
            handler.update(node, null);
            ((TrackingHandler)handler).setIndex(position);

            return handler;
        } else {
            // Adapter and group views still get a tracking handler, and the session records the
            // case under its key.
            if(view instanceof AdapterView<?> || ViewGroupUtil.isGroup(view)) {
                context.getSession().record(Keys.ADAPTER_VIEW);
            }

            ViewHandler trackingHandler = new TrackingHandler(view, node, position, this);
            registerHandler(view, trackingHandler);

            trackingHandler.attach();

            return trackingHandler;
        }
    }

    /**
     * Both map methods lock the registry because WeakHashMap is not thread-safe.
     */
    public synchronized void registerHandler(View view, ViewHandler handler) {
        viewHandlers.put(view, handler);
    }

    public synchronized ViewHandler findHandler(View view) {
        return viewHandlers.get(view);
    }

    public PropertyReader getPropertyReader() {
        return propertyReader;
    }
    public Scheduler getScheduler() {
        return scheduler;
    }
    public Registry getRegistry() {
        return registry;
    }
    public ViewMonitor getViewMonitor() {
        return viewMonitor;
    }

    private static final String tag = ViewTrackerRegistry.class.getSimpleName();
    private static final String[] messages;

    // Decodes the XOR-encoded string table.
    static {
        String[] strings = new String[2];
        for(int i = 0; i < strings.length; i++) {
            char[] characters = "".toCharArray();
            int length = characters.length;
            int shift = 0;

            // The length guard makes this do-while match the while loops elsewhere, so nothing
            // runs for a zero-length input.
            if (length > 0) do {
                char shiftCode;
                // Each character is XORed with one of five key values, chosen by its position
                // modulo 5.
                switch(shift % 5) {
                    case 0:
                        shiftCode = 0xC;
                        break;
                    case 1:
                        shiftCode = 0x1B;
                        break;
                    case 2:
                        shiftCode = 0x56;
                        break;
                    case 3:
                        shiftCode = 0x62;
                        break;
                    default:
                        shiftCode = 0x6D;
                        break;
                }

                characters[shift] = (char)(characters[shift] ^ shiftCode);
                shift++;
            } while (length > shift);

            strings[i] = new String(characters).intern();
        }
        messages = strings;
    }
}
