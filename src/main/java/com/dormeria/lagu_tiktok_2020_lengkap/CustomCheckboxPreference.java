/*
 * A checkbox preference whose constructors only forward to the superclass, and which, each time
 * its row is bound, finds the title text view and lets it wrap over several lines.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title may span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference{

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {

        // The superclass binds the row first, so the multi-line setting made after it is not
        // overwritten.
        super.onBindViewHolder(holder);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A layout without the android.R.id.title view yields null, and the title is then left
        // unchanged.
        if(title != null) {
            title.setSingleLine(false);
        }
    }

}
