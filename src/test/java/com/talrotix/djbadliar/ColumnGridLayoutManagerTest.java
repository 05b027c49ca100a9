/*
 * Checks that ColumnGridLayoutManager, built asking for 2 columns, sets its span count from the
 * laid-out width of the list on a 600dp-wide mdpi screen. It then checks that the count holds
 * after the list is detached and attached again at the same size.
 */
package com.talrotix.djbadliar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp-mdpi")
    public void adaptiveLayoutKeepsColumnsNearTheScreenShareOnAWiderList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(1200, 400));
        activity.setContentView(root);
        // Idling the main looper runs the pending measure and layout pass; the span count is only
        // settled after it.
        shadowOf(Looper.getMainLooper()).idle();

        // columns of 600 / 2 px: a 1200 px list takes four
        assertEquals(4, layoutManager.getSpanCount());

        // Removing and re-adding the same list at the same 1200 px width checks that a second
        // attach and layout keeps four spans.
        root.removeView(list);
        root.addView(list, new FrameLayout.LayoutParams(1200, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
