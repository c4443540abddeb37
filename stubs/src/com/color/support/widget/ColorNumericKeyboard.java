/* Stand-in for the vendor UI library's ColorNumericKeyboard: an on-screen PIN keypad (rows 1-9, then
 * left key, 0, right key) reporting taps to an OnClickItemListener; the right key can be a delete key. */
package com.color.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorNumericKeyboard extends LinearLayout {
    private static final int STYLE_NONE = 0;
    private static final int STYLE_DELETE = 1;

    /** Right-key style showing a delete key, for setRightStyle. */
    public int mDeleteStyle = STYLE_DELETE;

    private final Button mRightKey;
    private boolean mTactileFeedbackEnabled;
    private OnClickItemListener mListener;

    public interface OnClickItemListener {
        void onClickNumber(int number);

        void onClickLeft();

        void onClickRight();
    }

    public ColorNumericKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 1; i <= 9; i++) {
            if (i % 3 == 1) {
                row = addRow();
            }
            addKey(row, String.valueOf(i), i);
        }
        row = addRow();
        addKey(row, "", -1).setVisibility(INVISIBLE);
        addKey(row, "0", 0);
        mRightKey = addKey(row, "", -2);
        setRightStyle(STYLE_NONE);
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Adds a key; code is the digit, -1 for the left key or -2 for the right key. */
    private Button addKey(LinearLayout row, String label, final int code) {
        Button key = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        key.setText(label);
        key.setTextSize(24);
        key.setFocusable(false);
        key.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTactileFeedbackEnabled) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                if (mListener == null) {
                    return;
                }
                if (code >= 0) {
                    mListener.onClickNumber(code);
                } else if (code == -1) {
                    mListener.onClickLeft();
                } else {
                    mListener.onClickRight();
                }
            }
        });
        row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return key;
    }

    public void setRightStyle(int style) {
        mRightKey.setText(style == STYLE_DELETE ? "Delete" : "");
        mRightKey.setVisibility(style == STYLE_DELETE ? VISIBLE : INVISIBLE);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedbackEnabled = enabled;
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        mListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout row = (LinearLayout) getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                row.getChildAt(j).setEnabled(enabled);
            }
        }
    }
}
