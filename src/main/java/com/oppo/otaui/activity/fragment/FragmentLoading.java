/*
 * Shows a fixed loading layout and, each time it resumes, calls cancelScrollEvent(false) on the
 * host EntryActivity, which is held only while the fragment is attached.
 */
package com.oppo.otaui.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oppo.ota.R;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.EntryActivity;

/**
 *  To handle the screen while loading
 */
public class FragmentLoading extends Fragment {

    private static final String TAG = "FragmentLoading";
    private View mRootView = null;
    private EntryActivity mActivity = null;

    public FragmentLoading() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        OppoLog.d(TAG, "onResume");
        // Called with false, whereas the idle fragment passes true; mActivity is set only between
        // onAttach and onDetach.
        mActivity.cancelScrollEvent(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an EntryActivity, or this cast fails.
        mActivity = (EntryActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_loading, container, false);
        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FragmentLoading{");
        sb.append('}');
        return sb.toString();
    }
}
