/*
 * Checks that ColumnGridLayoutManager sets its span count from the RecyclerView's width against
 * the screen's, in portrait and in landscape.
 */
package com.beltalio.djanjingbanget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // A RecyclerView 640 px wide on a screen 320 px wide, 3 columns asked for
    private int columns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);

        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(view, new ViewGroup.LayoutParams(640, 100));
        // Runs the pending layout, so the span count read below reflects the view's width.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void portraitColumnsKeepTheScreensColumnWidth() {
        // In portrait, 640 px holds 6 columns as wide as 3 across the 320 px screen.
        assertEquals(6, columns());

        // After the switch to landscape the same view gives the 3 columns asked for.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(3, columns());
    }
}
