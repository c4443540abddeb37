/* Stand-in for the vendor UI library's ColorEditText: a plain framework EditText. */
package com.color.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorEditText extends EditText {

    public ColorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
