package com.dormeria.lagu_tiktok_2020_lengkap;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings that ColumnGridLayoutManager lays its grid out by.
 */
public final class ScreenUtils {

    /**
     * The key of the CustomCheckboxPreference in res/xml/preferences.xml.
     */
    static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    private ScreenUtils() {
    }

    /**
     * The user's setting: whether the grid adapts its column count to its width. On by default.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }

    /**
     * The width, in pixels, that the grid aims at.
     */
    public static int getTargetWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_target_width);
    }
}
