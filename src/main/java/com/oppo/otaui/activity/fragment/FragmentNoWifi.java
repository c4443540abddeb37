/*
 * Shows a no-network screen inside EntryActivity, where the fragment arguments give the message
 * text and decide whether a login button appears. Tapping the message area calls the activity's
 * checkNetWorkFirst, and the login button hands off to NoNetworkUtil. Views are looked up in
 * onViewCreated, before onResume restarts the image animation and calls the activity's
 * cancelScrollEvent with false.
 */
package com.oppo.otaui.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.color.support.widget.ColorButton;
import com.oppo.ota.R;
import com.oppo.ota.util.NoNetworkUtil;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.EntryActivity;

public class FragmentNoWifi extends Fragment {

    private static final String TAG = "FragmentWifi";

    // 没有网络的text
    private TextView mNoWifiView = null;

    // 登录认证
    private ColorButton mCertify = null;

    // 所属界面的上下文
    private Context mContext = null;

    // 布局加载
    private View mRootView = null;


    // 显示的没有网络的文字
    private int mShowStringId = 0;

    // 是否需要登录
    private boolean mNeedLogin = false;
    private ImageView mImageview;
    private EntryActivity mActivity = null;

    @Override
    public void onAttach(Activity activty) {
        super.onAttach(activty);
        mContext = activty;
        // Both fields hold the same host object, which must be an EntryActivity for the cast to
        // succeed.
        mActivity = (EntryActivity) activty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_nowifi, container,
                false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View mRootView, Bundle savedInstanceState) {
        super.onViewCreated(mRootView, savedInstanceState);
        // The image view is found here so that playAnimation, called from onResume, has it.
        mImageview = mRootView.findViewById(R.id.img);
        initView(mRootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        OppoLog.d(TAG, "onResume");
        // The animation restarts on every resume, not only the first.
        playAnimation();
        mActivity.cancelScrollEvent(false);
    }

    public void playAnimation() {
        Drawable drawable = mImageview.getDrawable();
        // Drawables that are not AnimatedVectorDrawable are left untouched.
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) drawable;
            // Stopping first makes the following start begin the animation again from its
            // beginning.
            animatedVectorDrawable.stop();
            animatedVectorDrawable.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both references point to the host, so both are dropped at detach.
        mContext = null;
        mActivity = null;
    }

    /**
     * 初始化界面
     */
    private void initView(View mRootView) {
        View show = mRootView.findViewById(R.id.ll_show);
        // The click handler casts mContext back to EntryActivity, so it needs the host set in
        // onAttach.
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EntryActivity)mContext).checkNetWorkFirst();
            }
        });
        mNoWifiView = (TextView) mRootView.findViewById(R.id.info_nowifi);
        Bundle argsBundle = getArguments();
        if (null != argsBundle) {
            // Without arguments both values keep their defaults, 0 and false, so the layout's own
            // text stays and the login button is hidden.
            mShowStringId = argsBundle.getInt("showStringId");
            mNeedLogin = argsBundle.getBoolean("need_login");
        }

        // A value of 0 means no string resource was given, and the text from the layout is left in
        // place.
        if (0 != mShowStringId) {
            mNoWifiView.setText(mShowStringId);
        }


        mCertify = (ColorButton) mRootView
                .findViewById(R.id.register);
        mCertify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NoNetworkUtil.onClickLoginBtn(mContext);
            }
        });

        // The login button is shown only when the need_login argument is true; otherwise it is
        // GONE and takes no space.
        if (mNeedLogin) {
            mCertify.setVisibility(View.VISIBLE);
        } else {
            mCertify.setVisibility(View.GONE);
        }

    }

    @Override
    public String toString() {
        // Returns fixed text with no field values.
        return "FragmentNoWifi{" +
                '}';
    }
}
