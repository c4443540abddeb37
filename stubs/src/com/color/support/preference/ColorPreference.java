/* Stand-in for the vendor UI library's ColorPreference: an androidx Preference row that shows an
 * assigned value as text at its right-hand end. */
package com.color.support.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ColorPreference extends Preference {
    private CharSequence mAssignment;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAssignment(String assignment) {
        mAssignment = assignment;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView value = getEndText(holder, 0);
        if (value != null) {
            value.setText(mAssignment);
        }
    }

    /**
     * Returns the text view at the end of the row (in the widget frame), creating it with the
     * given id on first bind; null when the row layout has no widget frame.
     */
    static TextView getEndText(PreferenceViewHolder holder, int id) {
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (!(frame instanceof ViewGroup)) {
            return null;
        }
        ViewGroup widgetFrame = (ViewGroup) frame;
        widgetFrame.setVisibility(View.VISIBLE);
        if (widgetFrame instanceof LinearLayout) {
            ((LinearLayout) widgetFrame).setOrientation(LinearLayout.HORIZONTAL);
        }
        if (widgetFrame.getChildAt(0) instanceof TextView) {
            return (TextView) widgetFrame.getChildAt(0);
        }
        TextView text = new TextView(widgetFrame.getContext());
        if (id != 0) {
            text.setId(id);
        }
        widgetFrame.addView(text, 0);
        return text;
    }
}
