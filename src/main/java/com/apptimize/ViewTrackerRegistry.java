package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewTrackerRegistry {
    private final PropertyReader configuration;
    private final Scheduler eventBus;
    private final Registry settings;
    private final ExecutionContext storage;
    private final Map<View, ViewHandler> viewHandlers;
    private final ListViewHandler listViewHandler;
    private final ViewGroupUtil viewTypeDetector;
    private final ViewEventHooks visitorFactory;
    private final PageTracker pageTracker;
    private final ViewMonitor viewMonitor;

    // Control flag; when non-zero, handler selection falls through to the generic tracker.
    public static int loopFlag;

    public ViewTrackerRegistry(ClassLoader classLoader, PropertyReader configuration, Scheduler eventBus,
                               Registry settings, ExecutionContext storage) {
        viewHandlers = new WeakHashMap<>();
        this.configuration = configuration;
        this.eventBus = eventBus;
        this.settings = settings;
        listViewHandler = new ListViewHandler(this, storage);
        viewTypeDetector = new ViewGroupUtil(storage);
        visitorFactory = new ViewEventHooks(this);
        pageTracker = new PageTracker(this);
        viewMonitor = new ViewMonitor(this, classLoader, storage);
        this.storage = storage;

        if(Counters.enabled != 0) {
            loopFlag++;
        }
    }

    public boolean isMissingClass(View view) {
        try {
            Class<?> viewClass = Class.forName(messages[0]);
            return !(viewClass.isInstance(view));
        } catch (ClassNotFoundException e) {
            Logger.error(tag, messages[1], e);
        }

        return true;
    }

    public ViewHandler attachHandler(View view, Node node, Integer viewId) {
        boolean secondFlag = loopFlag != 0;

        viewMonitor.observe(view);

        ViewHandler handler = findHandler(view);
        if(handler == null) {
            if(view instanceof AdapterView<?>) {
                handler = new AdapterViewHandler((AdapterView<?>) view, node, viewId, this);
                listViewHandler.register((AdapterView<?>)view, (AdapterViewHandler)handler);

                if(!secondFlag) {
                    registerHandler(view, handler);

                    handler.attach();
                    return handler;
                }
            }

            if (ViewGroupUtil.isGroup(view)) {
                handler = new ViewChildCollector((ViewGroup)view, node, viewId, this);

                if(!secondFlag) {
                    registerHandler(view, handler);

                    handler.attach();
                    return handler;
                }
            }

            if (ViewMonitor.isLayout(view)) {
                handler = new ViewLayoutCollector(view, node, viewId, this);

                if(!secondFlag) {
                    registerHandler(view, handler);

                    handler.attach();
                    return handler;
                }
            }

            handler = new ViewTracker(view, node, viewId, this);

            registerHandler(view, handler);

            handler.attach();
            return handler;
        }

        handler.update(node, viewId);
        return handler;
    }

    public ViewHandler attachTrackedHandler(View view, Node node, Integer viewId) {
        final ViewHandler handler = findHandler(view);

        if(handler != null && handler instanceof TrackingHandler) {
            handler.update(node, null);
            ((TrackingHandler)handler).setIndex(viewId);

            return handler;
        } else {
            if(view instanceof AdapterView<?> || ViewGroupUtil.isGroup(view)) {
                storage.getSession().record(Keys.ADAPTER_VIEW);
            }

            ViewHandler trackingHandler = new TrackingHandler(view, node, viewId, this);
            registerHandler(view, trackingHandler);

            trackingHandler.attach();

            return trackingHandler;
        }
    }

    public synchronized void registerHandler(View view, ViewHandler handler) {
        viewHandlers.put(view, handler);
    }

    public synchronized ViewHandler findHandler(View view) {
        return viewHandlers.get(view);
    }

    public PropertyReader getConfiguration() {
        return configuration;
    }
    public Scheduler getEventBus() {
        return eventBus;
    }
    public Registry getSettings() {
        return settings;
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

            if (length > 0) do {
                char shiftCode;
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
