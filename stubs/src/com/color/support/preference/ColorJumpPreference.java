/* Stand-in for the vendor UI library's ColorJumpPreference: an androidx Preference row ending in a
 * status text (id color_statusText1) and a "jump" arrow. */
package com.color.support.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ColorJumpPreference extends Preference {

    public ColorJumpPreference(Context context) {
        super(context);
    }

    public ColorJumpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorJumpPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView status = ColorPreference.getEndText(holder, com.oppo.ota.R.id.color_statusText1);
        if (status != null && status.getParent() instanceof ViewGroup) {
            ViewGroup widgetFrame = (ViewGroup) status.getParent();
            if (widgetFrame.getChildCount() == 1) {
                TextView arrow = new TextView(getContext());
                arrow.setText("\u203A");
                arrow.setTextSize(20);
                arrow.setPadding(Math.round(8 * getContext().getResources().getDisplayMetrics().density), 0, 0, 0);
                widgetFrame.addView(arrow);
            }
        }
    }
}
