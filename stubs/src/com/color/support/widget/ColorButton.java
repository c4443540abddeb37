/* Stand-in for the vendor UI library's ColorButton: a plain framework Button. */
package com.color.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ColorButton extends Button {

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
