/*
 * Checks the adaptive-columns setting from both ends. The settings screen's first row shows a
 * wrapping title and switches the stored value off when clicked. ColumnGridLayoutManager takes its
 * span count from the view's width while the setting is on and keeps the given count once it is
 * off.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndGridTest {

    @Test
    public void settingsScreenShowsAWrappingCheckboxThatSwitchesAdaptiveColumns() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Runs posted work so that the preference list has its rows before the first one is read.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        View row = fragment.getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.adaptive_columns_title), title.getText().toString());
        assertFalse(title.isSingleLine());
        // The setting is on before any click in a fresh test.
        assertTrue(ScreenUtils.useAdaptiveColumns(activity));

        // One click on the row turns the setting off.
        row.performClick();
        assertFalse(ScreenUtils.useAdaptiveColumns(activity));
    }

    /** Width 1080 and target 480 with 2 columns: 5 columns of 216 come nearest to 240, also when attached again. */
    @Test
    public void gridTakesTheColumnCountOfItsWidthOnlyWithTheSettingOn() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        assertEquals(480, ScreenUtils.getTargetWidth(activity));
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // These layout params give the grid its width of 1080 once the activity is shown and laid
        // out.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1080, 400));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCount(recyclerView));
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        // Detaching and attaching again keeps the count at 5.
        assertEquals(5, spanCount(recyclerView));

        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // A new manager on the already sized view gets 5 at once, with no further layout pass.
        assertEquals(5, spanCount(recyclerView));

        // commit() writes the preference before returning, so the next manager already reads it as
        // off.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(ScreenUtils.PREF_ADAPTIVE_COLUMNS, false).commit();
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // With the setting off, the given count of 2 is kept.
        assertEquals(2, spanCount(recyclerView));
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }
}
