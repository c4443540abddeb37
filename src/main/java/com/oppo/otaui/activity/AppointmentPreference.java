/*
 * Settings row that can show a small red dot beside its title. Each time the row is bound,
 * initCornerMark reads the boolean sp_red_dot_flag through OtaConnectHelper. It then either hides
 * the status text view or draws it as a red circle 6 dp across.
 */
package com.oppo.otaui.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.color.support.preference.ColorJumpPreference;
import com.oppo.ota.R;
import com.oppo.ota.db.OtaConnectHelper;
import com.oppo.ota.util.OppoLog;

public class AppointmentPreference extends ColorJumpPreference {

    public static final String TAG = "AppointmentPreference";
    // 红点大小
    private static final int RED_DOT_SHAPE_SIZE = 6;
    // 角标对象
    private TextView mCornerMark;
    // 上下文
    private final Context mContext;

    public AppointmentPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public AppointmentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AppointmentPreference(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        // Looked up again on every bind, so the field always points at the view currently showing
        // this row.
        mCornerMark = (TextView) viewHolder.findViewById(R.id.color_statusText1);
        initCornerMark(mCornerMark);
    }

    /**
     * 初始化角标
     *
     * @param cornerMark 角标对象
     */
    private void initCornerMark(TextView cornerMark) {
        OppoLog.d(TAG, "initCornerMark");
        // If the layout has no such view, the row is left unchanged.
        if (cornerMark == null) {
            return;
        }
        boolean redFlag = false;
        String spRedDotFlagKey = OtaConnectHelper.appendKeyAndValueType("sp_red_dot_flag", Boolean.class.getName());
        Bundle getBundle = OtaConnectHelper.getInstance().callReadFromSharedPreference(mContext, 0, new String[]{spRedDotFlagKey});
        // A null bundle or a missing key leaves the flag false, which hides the dot.
        if (getBundle != null) {
            redFlag = getBundle.getBoolean("sp_red_dot_flag", false);
        }
        // INVISIBLE rather than GONE keeps the view's space, so the row layout does not shift when
        // the dot toggles.
        mCornerMark.setVisibility(redFlag ? View.VISIBLE : View.INVISIBLE);
        if (redFlag) {
            GradientDrawable drawable = new GradientDrawable();
            int rule = TypedValue.COMPLEX_UNIT_DIP;
            // Converts dp to pixels using the screen density. For example, 6 dp at density 2.75 is
            // 16.5, truncated to 16 px.
            int shapeSize = (int) TypedValue.applyDimension(rule, RED_DOT_SHAPE_SIZE, mContext.getResources().getDisplayMetrics());
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.parseColor("#EA3447"));// ota预约红点颜色
            drawable.setSize(shapeSize, shapeSize);
            cornerMark.setBackground(drawable);
            // Caps the text view at the dot size, so it stays a dot instead of stretching around
            // any text.
            cornerMark.setMaxWidth(shapeSize);
            cornerMark.setMaxHeight(shapeSize);
        }
    }
}
