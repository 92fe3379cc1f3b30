/*
 * Robolectric tests that drive activities through their lifecycle and check what the activity
 * tracker and the experiment manager observe. They cover the count of active activities, stored
 * events, visual changes on live views, the JSON view tree, restricted mode and impressions.
 * Almost every test starts the SDK first and then builds activities, idling the main looper so
 * posted callbacks run. State is read through static fields, and the active count is read by
 * reflection on a private field.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Activities and views: lifecycle, visual changes, the view tree, impressions, method hooks. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /** A plain activity whose views are built in code. */
    public static class PlainActivity extends Activity {
        TextView text;
        View[] widgets;

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            LinearLayout root = new LinearLayout(this);
            text = new TextView(this);
            text.setText("hello");
            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
            Spinner spinner = new Spinner(this);
            spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{"c"}));
            // Every child of root, in order, is kept so the visual-change test can check the
            // properties of each widget kind; the list and spinner get adapters with items.
            widgets = new View[]{text, new ImageView(this), list, new ProgressBar(this), new CheckBox(this), spinner, new SeekBar(this)};
            for (View widget : widgets) {
                root.addView(widget);
            }
            setContentView(root);
        }
    }

    /** The same, explicitly enabled for restricted mode. */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends PlainActivity {
    }

    /**
     * The experiment manager the activity tracker reports to; the tests read its event store and
     * its active count from here.
     */
    private static ExperimentManager manager() {
        return Apptimize.activityTracker.connector;
    }

    /**
     * Reads the private pendingCount by reflection. The lifecycle tests expect 1 after an activity
     * resumes and 0 after it stops.
     */
    private static int activeCount() throws Exception {
        Field field = ExperimentManager.class.getDeclaredField("pendingCount");
        field.setAccessible(true);
        return field.getInt(manager());
    }

    /** Idles the main looper until the condition holds (at most 5 s). */
    private static void await(Check check) throws Exception {
        // Idling before each sleep lets callbacks posted from other threads run. The assertion
        // after the loop turns a timeout into a test failure instead of a silent pass.
        for (int i = 0; i < 100 && !check.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    /**
     * Like a Runnable, but it returns a boolean and may throw, so lambdas can call activeCount.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    @Test
    public void foregroundAndBackgroundReachTheManager() throws Exception {
        TestSdk.start(null);
        TestSdk.drainEventStream(); // the event stream stamps events on its own executor
        // A baseline, so the later count is measured against whatever setup had already stored.
        int stored = manager().eventStore.getPending().size();
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        // Lifecycle callbacks reach the manager asynchronously, so the test waits instead of
        // asserting at once.
        await(() -> activeCount() == 1);
        controller.pause().stop();
        await(() -> activeCount() == 0);
        // Drained again so the events from pause and stop are stamped and stored before they are
        // counted.
        TestSdk.drainEventStream();
        // session start, the impression on pause and session stop are stored
        assertEquals(stored + 3, manager().eventStore.getPending().size());
        // Restarting the same activity must bring the count back to exactly 1, not to 2.
        controller.restart().start().resume();
        await(() -> activeCount() == 1);
        // a destroyed activity stays stopped
        controller.pause().stop().destroy();
        await(() -> activeCount() == 0);
        // Both the SDK thread and the looper are drained before the last check, so a late callback
        // that raised the count again would show up here.
        TestSdk.drainSdkThread();
        ShadowLooper.idleMainLooper();
        assertEquals(0, activeCount());
    }

    @Test
    public void activityRunningAtSetupIsReplayed() throws Exception {
        // The activity is created and resumed before the SDK exists, so setup has to pick it up as
        // already running.
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        TestSdk.reset();
        Apptimize.setup(activity, "test-app-key", null, new Properties());
        // Setup does not finish synchronously: both the instance and the active count have to
        // appear.
        await(() -> Apptimize.instance != null && activeCount() == 1);
        assertSame(activity, Apptimize.activityTracker.dispatcher.getCurrentActivity());
    }

    @Test
    public void visualChangesReachTheLiveViews() throws Exception {
        TestSdk.start(null);
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        PlainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // the binders give each widget its own properties, and each writes back what it reads
        PropertyReader reader = Apptimize.activityTracker.bridge.getPropertyReader();
        // The property count of a plain View. Each widget must report more, that is, at least one
        // property beyond those of View.
        int plain = reader.getSources(new View(activity)).size();
        for (View widget : activity.widgets) {
            List<MethodSource<?, ?, ?>> sources = reader.getSources(widget);
            assertTrue(widget.getClass().getName(), sources.size() > plain);
            for (MethodSource<?, ?, ?> source : sources) {
                Object value = source.getValue(widget);
                // Only writable properties that have a value are written back. Writing back what
                // was read must leave the read value unchanged, which catches a getter and setter
                // that disagree.
                if (source.getFlags().isWritable() && value != null) {
                    source.setValue(widget, value);
                    assertEquals(widget.getClass().getName(), value, source.getValue(widget));
                }
            }
        }
        // a change set (with the hidden names, one value for the first property: visibility)
        JSONObject changes = new JSONObject().put("", new JSONArray().put(new JSONObject().put("", View.GONE)));
        // applyConfig takes effect asynchronously, so the test waits for the visibility.
        Apptimize.activityTracker.applyConfig(changes);
        await(() -> activity.text.getVisibility() == View.GONE);
        // applied again when the activity starts again
        activity.text.setVisibility(View.VISIBLE);
        controller.pause().stop().restart().start().resume();
        await(() -> activity.text.getVisibility() == View.GONE);
        // a live session's reset reaches the tracker and drops the changes
        Tracker.reset();
        // Waits until the render state holds no outcomes, which is what the reset leaves behind.
        await(() -> Apptimize.activityTracker.renderState.getOutcomes().isEmpty());
    }

    @Test
    public void viewTreeAsJson() throws Exception {
        TestSdk.start(null);
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Hiding the decor view makes the first property value in the descriptor INVISIBLE, which
        // the last assertion checks.
        activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        JSONArray json = Apptimize.activityTracker.collectActivityJson(activity);
        assertEquals(1, json.length());
        // with the hidden names the descriptor keeps one entry: the properties with their values
        JSONArray properties = json.getJSONObject(0).getJSONArray("");
        // More than one property means the descriptor lists the view's properties, not only
        // visibility.
        assertTrue(properties.length() > 1);
        assertEquals(View.INVISIBLE, properties.getJSONObject(0).getInt(""));
    }

    @Test
    public void restrictedModeTracksOnlyExplicitlyEnabledActivities() throws Exception {
        TestSdk.start(null);
        // the restricted rollout state has a zero share and a hidden persisted file, so this
        // tracker is built here from setup's parts
        ActivityTracker started = Apptimize.activityTracker;
        // Reuses the started tracker's config, connector, dispatcher and cache manager and passes
        // true last, so the comparison below turns on that flag and on the activity class.
        ActivityTracker restricted = new ActivityTracker(getClass().getClassLoader(), null, null,
                Apptimize.imageCacheManager.config, started.connector, started.dispatcher, Apptimize.imageCacheManager, true);
        PlainActivity plain = Robolectric.buildActivity(PlainActivity.class).setup().get();
        PlainActivity enabled = Robolectric.buildActivity(EnabledActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The restricted tracker returns nothing for the plain activity and one entry for the
        // annotated subclass, while the started tracker still describes the plain one.
        assertEquals(0, restricted.collectActivityJson(plain).length());
        assertEquals(1, restricted.collectActivityJson(enabled).length());
        assertEquals(1, started.collectActivityJson(plain).length());
    }

    @Test
    public void impressionsGoToTheManager() throws Exception {
        TestSdk.start(null);
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        PlainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        ActivityTracker tracker = Apptimize.activityTracker;
        // the tracker and the binding list stand under one key
        CacheValue value = tracker.getActivityTracker(activity);
        List<Rule> bindings = tracker.getActivityBindings(activity);
        // Repeated lookups return the same objects, so both are kept per activity rather than
        // rebuilt.
        assertSame(value, tracker.getActivityTracker(activity));
        assertSame(bindings, tracker.getActivityBindings(activity));
        TestSdk.drainEventStream();
        int stored = manager().eventStore.getPending().size();
        // Pausing stores exactly one new event, the impression, and its text names the activity
        // class.
        controller.pause();
        TestSdk.drainEventStream();
        List<JSONObject> events = manager().eventStore.getPending();
        assertEquals(stored + 1, events.size());
        assertTrue(events.get(events.size() - 1).toString().contains(PlainActivity.class.getName()));
    }

    @Test
    public void hookingIsRefusedAndTrackingRunsWithout() throws Exception {
        TestSdk.start(null);
        // Method hooking is neither enabled nor active here, and the session records this under
        // HOOKING_DISABLED.
        assertFalse(HookRegistry.isEnabled());
        assertFalse(HookRegistry.isActive());
        boolean reported = false;
        for (Session.Entry entry : Apptimize.imageCacheManager.config.getSession().getEntries()) {
            reported |= entry.key == Keys.HOOKING_DISABLED;
        }
        assertTrue(reported);
        // without hooks, the Application callbacks still reach the activity tracker
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Being the current activity and having a cache value shows that the tracker received the
        // lifecycle callbacks without any hooks.
        assertSame(activity, Apptimize.activityTracker.dispatcher.getCurrentActivity());
        assertNotNull(Apptimize.activityTracker.getActivityTracker(activity));
    }
}
