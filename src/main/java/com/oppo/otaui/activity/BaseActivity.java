/*
 * Base activity that logs back presses under a tag that subclasses can change. After the default
 * back handling it calls finish() itself, so an override of finish, such as AppointmentActivity's,
 * also sees the back key.
 */
package com.oppo.otaui.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.oppo.ota.util.OppoLog;

public class BaseActivity extends AppCompatActivity {

    private String mTAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        OppoLog.d(mTAG, "onBackPressed");
        super.onBackPressed();
        finish();
    }


    public void setTag(String tag) {
        // A null or empty tag is ignored, and the previous tag is kept.
        if (!TextUtils.isEmpty(tag)) {
            mTAG = tag;
        }
    }
}
