/*
 * Registry of view properties. Binders add MethodSources, every one-parameter method of a source
 * gets a hook, and queries filter the list by view. When a hooked setter runs on a view that the
 * registry tracks, that view's handler is told which property changed. describe and find serve
 * callers that list a view's properties or look one up by name. Until setRegistry is called, the
 * hooks do nothing.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view properties that visual changes can read and set, declared by the binders.
 */
public class PropertyReader {
    private static final String TAG = PropertyReader.class.getSimpleName();
    // names of a property's fields (string table entries, kept empty)
    private static final String[] KEYS = {"", ""};

    /**
     * Guarded by this object's monitor: add and getSources are synchronized, and callers only ever
     * receive filtered copies.
     */
    private final List<MethodSource<?, ?, ?>> sources = new ArrayList<MethodSource<?, ?, ?>>();
    /**
     * Volatile because hooks read it on whichever thread called the setter, while setRegistry may
     * run on another.
     */
    private volatile ViewTrackerRegistry registry;

    /**
     * Adds a property. With method hooks on, its setter is hooked: when app code sets the property
     * of a tracked view, the view's handler applies the override again.
     */
    public synchronized void add(MethodSource<?, ?, ?> source) {
        sources.add(source);
        for (Method method : source.getMethods()) {
            // Only one-argument methods are treated as setters. Getters, having no parameters, are
            // never hooked.
            if (method.getParameterTypes().length == 1) {
                // Each setter gets its own hook, bound to this source so the handler learns which
                // property was set.
                HookRegistry.ensureListener(method, new SetterHook(source));
            }
        }
    }

    private final class SetterHook extends MethodHook {
        private final MethodSource<?, ?, ?> source;

        SetterHook(MethodSource<?, ?, ?> source) {
            this.source = source;
        }

        @Override
        public void onCall(Method method, Object target, Object[] args, Object result) {
            // Calls made while no registry is set, and calls on receivers that are not Views, are
            // ignored.
            if (registry == null || !(target instanceof View)) {
                return;
            }
            // Views without a handler are untracked and are skipped.
            ViewHandler handler = registry.findHandler((View) target);
            if (handler != null) {
                handler.onPropertySet(source, method);
            }
        }
    }

    public void setRegistry(ViewTrackerRegistry registry) {
        this.registry = registry;
    }

    public synchronized List<MethodSource<?, ?, ?>> getSources(View view) {
        // Builds a fresh list on each call, so callers can iterate it without holding the lock
        // while add runs.
        List<MethodSource<?, ?, ?>> found = new ArrayList<MethodSource<?, ?, ?>>();
        for (MethodSource<?, ?, ?> source : sources) {
            if (source.appliesTo(view)) {
                found.add(source);
            }
        }
        return found;
    }

    /**
     * The properties of the view with their current values.
     */
    public JSONArray describe(View view) throws JSONException {
        JSONArray properties = new JSONArray();
        for (MethodSource<?, ?, ?> source : getSources(view)) {
            JSONObject property = new JSONObject();
            property.put(KEYS[0], source.getName());
            try {
                Object value = source.getValue(view);
                // Values that JSONObject.wrap cannot convert fall back to their toString text, so
                // every listed property gets a value.
                Object wrapped = JSONObject.wrap(value);
                property.put(KEYS[1], wrapped != null ? wrapped : value == null ? JSONObject.NULL : value.toString());
            } catch (ConfigurationException e) {
                // A property whose read fails is logged and left out of the array entirely, so one
                // failing getter does not abort the whole description.
                Logger.warn(TAG, source.getName(), e);
                continue;
            }
            properties.put(property);
        }
        return properties;
    }

    /**
     * The property of the view with the given name, or null.
     */
    public MethodSource<?, ?, ?> find(View view, String name) {
        // Searches only the properties that apply to this view, in registration order; if names
        // repeat, the first match wins.
        for (MethodSource<?, ?, ?> source : getSources(view)) {
            if (source.getName().equals(name)) {
                return source;
            }
        }
        return null;
    }
}
