/*
 * Static helpers that give a view's parent offset within its window and its id's resource name, in
 * forms ready for a JSON description.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;

import org.json.JSONObject;

/**
 * Geometry and identity of a view for its description.
 */
public class ViewGeometry {
    /**
     * Offset of the view's parent in its window, to add to the view's own position.
     */
    public static Point getRenderOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The window position minus the position in the parent gives the parent's origin. For
        // example, window (120, 300) minus left and top (20, 50) gives (100, 250).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    /**
     * The resource name of the view's id, or null when it has none.
     */
    public static Object getIdName(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            // Returns JSONObject.NULL rather than Java null, so the result can be put into a JSON
            // object as an explicit null.
            return JSONObject.NULL;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return JSONObject.NULL;
        }
    }
}
