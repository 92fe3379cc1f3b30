/*
 * Robolectric tests for the image cache and for the drawable wrappers used by visual changes. The
 * first test feeds a base64 PNG through onImageResponse, then runs downloads through
 * ImageCacheManager.downloader against a local ServerStub, checking both the disk set and the
 * drawablesByUri map. The second wraps a color drawable and a state-list drawable, merges each
 * with itself, and checks that ResponseModel.collectOutcomes returns the outcome held by a filter.
 * Both start the SDK through TestSdk, which first resets the static SDK state.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerStub;

/** Images of visual changes, drawable elements and declared styles. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /** Waits until the download of the URI has ended (at most 5 s): on disk and in memory, or failed. */
    private static void await(ImageCacheManager images, URI uri, boolean loaded) throws Exception {
        // Checks every 50 ms, at most 100 times, until the map's membership matches loaded; the
        // loop itself never fails the test.
        for (int i = 0; i < 100 && images.drawablesByUri.containsKey(uri) != loaded; i++) {
            Thread.sleep(50);
        }
        if (!loaded) {
            // When a failure is expected, the loop may exit at once because the URI was never in
            // the map. This pause lets a pending download end before its absence is asserted.
            Thread.sleep(500);
        }
        assertEquals(loaded, images.downloader.contains(uri));
        assertEquals(loaded, images.drawablesByUri.containsKey(uri));
    }

    @Test
    public void imagesAreCachedOnDiskAndInMemory() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        ServerStub stub = ServerStub.start(0);
        try {
            // GETs now get 200 with an empty object, rather than the 404 served while config is
            // null.
            stub.setConfig("{}");
            TestSdk.start(null);
            ImageCacheManager images = Apptimize.imageCacheManager;
            // an image sent by the live editor, base64 under the hidden key, goes to the disk cache
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 2x2 bitmap compressed to PNG at quality 100 gives a small real image to send.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // NO_WRAP keeps line breaks out of the text, which the URI built from it below would
            // reject.
            String data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
            images.onImageResponse(new JSONObject().put("", data));
            URI sent = new URI(data);
            assertTrue(images.downloader.contains(sent));
            images.diskCache.awaitLoad(sent); // already complete: returns at once
            // a download finds it on disk and puts the drawable in memory for the binders
            images.downloader.startDownload(sent, 1);
            await(images, sent, true);
            assertNotNull(((DrawableVisitorImpl) images.createDrawableVisitor()).getDrawable(sent));
            // a download from the server stand-in (it serves text, which Robolectric decodes as a bitmap)
            URI remote = URI.create(stub.url() + "/image.png");
            images.downloader.startDownload(remote, 2);
            await(images, remote, true);
            images.diskCache.awaitLoad(remote);
            // a failed download is neither cached nor kept
            stub.stop();
            URI gone = URI.create(stub.url() + "/other.png");
            images.downloader.startDownload(gone, 3);
            await(images, gone, false);
        } finally {
            // Also reached on success, after the stub was already stopped above.
            stub.stop();
        }
    }

    @Test
    public void drawableElementsAndDeclaredStyles() throws Exception {
        TestSdk.start(null);
        DrawableStateBase color = DrawableWrapper.wrap(new ColorDrawable(Color.RED));
        assertTrue(color instanceof ColorElement);
        assertEquals(Color.RED, ((ColorDrawable) color.merge(color)).getColor());
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.BLUE));
        DrawableStateBase list = DrawableWrapper.wrap(states);
        assertTrue(list instanceof StateDrawableWrapper);
        assertSame(states, list.merge(list)); // no state sets to replace
        list.accept(Apptimize.imageCacheManager.createDrawableVisitor()); // state accessors are hidden names: logged only
        // the outcomes that a configuration declares are collected
        Outcome outcome = new Outcome(Collections.<Resource>singletonList(new ValueResource("", 1)));
        List<TargetingCondition> none = Collections.emptyList();
        ResponseModel model = new ResponseModel(4, "k", 0, Collections.<String>emptyList(), Collections.singletonList("k"),
                new RuleSet(none), new ConditionSet(none), Collections.<ModelAction>emptyList(), Collections.<Payload>emptyList(),
                Collections.singletonList(new Filter(none, none, outcome)), Collections.<ConditionGroup>emptyList());
        // The outcome sits only in the filter list, so this equality shows that collectOutcomes
        // gathers outcomes from filters.
        assertEquals(Collections.singletonList(outcome), model.collectOutcomes());
    }
}
