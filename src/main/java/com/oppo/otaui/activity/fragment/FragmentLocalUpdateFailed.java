/*
 * Shows the screen for a failed local update by reading the stored update status and error code
 * from the status shared preferences and turning them into a headline and a subtitle. Both are
 * passed as query parameters to a bundled HTML page shown in a WebView. The URL is built in
 * onCreateView and loaded in onViewCreated, so that order must hold. Two throttled buttons either
 * ask the host activity to pick a file again, or clear the local-update flags and ask it to query
 * again.
 */
package com.oppo.otaui.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.color.support.widget.ColorInstallLoadProgress;
import com.oppo.ota.R;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.EntryActivity;

import java.util.Calendar;
import java.util.HashMap;

public class FragmentLocalUpdateFailed extends Fragment {
    private static final String TAG = "FragmentLocalUpdateFailed";
    /**
     * Page bundled in the app's assets; the bigTitle and smallTitle query parameters are appended
     * in onCreateView.
     */
    private static final String LOCAL_H5_WEBVIEW_LOCAL_UPDATE = "file:///android_asset/WhitePage_h5/local_update.html";

    private EntryActivity mActivity;
    private View mLoadingView = null;
    private View mRootView;
    private WebView mWebView;
    private String mLocalUrl;

    private ColorInstallLoadProgress mTryAgain;
    private ColorInstallLoadProgress mCheckUpdate;

    /**
     * Values passed to ColorInstallLoadProgress.setState: the try-again button starts in 0 and the
     * give-up button in 1.
     */
    private static final int DEFAULT_UP_OR_DOWN = 0;
    private static final int UPING_OR_DOWNING = 1;

    // local update error code -> description string
    private static final HashMap<Integer, Integer> ERROR_MAP = new HashMap();

    static {
        // Several codes share one string (-100 and -101 both give not_match, -102 and -105 both
        // give read_exception); a code missing from this map falls back to the headline chosen in
        // onCreateView.
        ERROR_MAP.put(-101, R.string.local_update_failed_not_match);
        ERROR_MAP.put(-100, R.string.local_update_failed_not_match);
        ERROR_MAP.put(-102, R.string.local_update_failed_read_exception);
        ERROR_MAP.put(-103, R.string.local_update_failed_not_exist);
        ERROR_MAP.put(-104, R.string.local_update_low_memory);
        ERROR_MAP.put(-105, R.string.local_update_failed_read_exception);
    }

    @Override
    public void onAttach(Activity activty) {
        super.onAttach(activty);
        // The host must be an EntryActivity or this cast throws ClassCastException; the reference
        // supplies strings and the button callbacks.
        mActivity = (EntryActivity) activty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        OppoLog.d(TAG, "onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_local_update_failed,
                container, false);
        mLoadingView = mRootView.findViewById(R.id.progress_bar);
        mTryAgain = mRootView.findViewById(R.id.btn_select_again);
        mTryAgain.setLongClickable(false);
        mTryAgain.setOnClickListener(new ButtonClickListener());
        mTryAgain.setState(DEFAULT_UP_OR_DOWN);
        mTryAgain.setTextId(R.string.local_update_choice);
        mTryAgain.setGravity(Gravity.CENTER_VERTICAL);
        mCheckUpdate = mRootView.findViewById(R.id.btn_check_update);
        mCheckUpdate.setLongClickable(false);
        mCheckUpdate.setOnClickListener(new ButtonClickListener());
        mCheckUpdate.setState(UPING_OR_DOWNING);
        mCheckUpdate.setTextId(R.string.local_update_give_up);
        mCheckUpdate.setGravity(Gravity.CENTER_VERTICAL);
        mCheckUpdate.setProgress(0);
        AbstractSharePref pref = SharedPrefHelper.getHelper().getStatusSharedPref();
        // When nothing is stored the default is -1; only the exact value 18 selects the
        // verify-failed headline, and every other value, -1 included, gives the generic failed
        // headline.
        int status = pref.readInt("ota_update_status", -1);
        int string1 = status == 18 ? R.string.local_update_verify_failed
                : R.string.local_update_failed;
        int errorReason = pref.readInt("local_update_failed_error_code");
        // For example, a stored code of -104 gives the low_memory subtitle, while a code not in
        // ERROR_MAP, such as 0, makes the subtitle repeat the headline string.
        int string2 = ERROR_MAP.getOrDefault(errorReason, string1);

        mWebView = mRootView.findViewById(R.id.webview);

        mWebView.setVerticalScrollBarEnabled(false);
        // JavaScript is on while content and file access are off, and the view draws with a
        // software layer until the page finishes loading.
        WebSettings wSet = mWebView.getSettings();
        wSet.setAppCacheEnabled(false);
        wSet.setPluginState(WebSettings.PluginState.ON);
        wSet.setJavaScriptEnabled(true);
        wSet.setAllowContentAccess(false);
        wSet.setAllowFileAccess(false);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Titles are appended as percent-encoded resolved text, giving
        // "...local_update.html?bigTitle=<headline>&smallTitle=<subtitle>".
        mLocalUrl = LOCAL_H5_WEBVIEW_LOCAL_UPDATE + "?bigTitle="
                + Uri.encode(mActivity.getString(
                string1))+"&smallTitle="+Uri.encode(mActivity.getString(string2));
        // The spinner stays visible while the page loads, and the WebViewClient below hides it.
        mLoadingView.setVisibility(View.VISIBLE);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                OppoLog.d(TAG, "onPageFinished ");
                // Once the page has loaded, the view switches to a hardware layer and is shown,
                // and the spinner is hidden 100 ms later through postDelayed on the loading view
                // itself.
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                view.setVisibility(View.VISIBLE);
                mLoadingView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }, 100);
                super.onPageFinished(view, url);
            }
        };

        mWebView.setWebViewClient(webViewClient);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        OppoLog.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // This load depends on mLocalUrl and the WebViewClient, both set in onCreateView, so
        // onPageFinished will reach the client.
        mWebView.loadUrl(mLocalUrl);
    }

    @Override
    public void onStart() {
        OppoLog.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        OppoLog.d(TAG, "onResume");
        // Each resume puts the give-up button back in state 1 with progress 0, undoing the state 0
        // that its click handler sets.
        mCheckUpdate.setState(UPING_OR_DOWNING);
        mCheckUpdate.setProgress(0);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        OppoLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        OppoLog.d(TAG, "onDetach");
        super.onDetach();
        // The activity reference is held only from attach to detach.
        mActivity = null;
    }

    /**
     * Each instance keeps its own last-click time, and onCreateView gives each button its own
     * instance, so the one-second limit applies per button.
     */
    private abstract class OnlyOneClickListener implements View.OnClickListener {
        private static final int MIN_CLICK_DELAY_TIME = 1000;
        private long mLastClickTime = 0;

        @Override
        public void onClick(View v) {
            long lastClickTime = mLastClickTime;
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The gap must be strictly over 1000 ms, and rejected clicks leave mLastClickTime
            // unchanged: after a click accepted at t=5000, clicks at 5600 and 6000 are ignored and
            // one at 6001 is accepted.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                mLastClickTime = currentTime;
                onlyOneClick(v);
            }
        }

        protected abstract void onlyOneClick(View v);
    }

    class ButtonClickListener extends OnlyOneClickListener {
        @Override
        protected void onlyOneClick(View v) {
            // Only the two button ids do anything; any other id falls through to the default and
            // nothing happens.
            switch (v.getId()) {
                case R.id.btn_select_again: {
                    ColorInstallLoadProgress tryAgain = (ColorInstallLoadProgress) v;
                    tryAgain.setState(DEFAULT_UP_OR_DOWN);
                    // The button is put in state 0 before the activity's openDocumentUI is called.
                    mActivity.openDocumentUI();
                    break;
                }
                case R.id.btn_check_update: {
                    mCheckUpdate.setState(UPING_OR_DOWNING);
                    mCheckUpdate.setProgress(0);
                    ColorInstallLoadProgress checkUpdate = (ColorInstallLoadProgress) v;
                    checkUpdate.setState(DEFAULT_UP_OR_DOWN);
                    // The flags are written before clearAndQueryAgain runs: is_local_update
                    // becomes false and ota_update_status becomes -1, the same value onCreateView
                    // reads as "nothing stored", so a rebuilt fragment would show the generic
                    // headline.
                    AbstractSharePref p = SharedPrefHelper.getHelper().getStatusSharedPref();
                    p.writePref("is_local_update", false);
                    p.writePref("ota_update_status", -1);
                    mActivity.clearAndQueryAgain();
                    break;
                }
                default:
                    break;
            }
        }

    }

    @Override
    public String toString() {
        // Returns fixed text with no field values.
        return "FragmentLocalUpdateFailed{"
                +
                '}';
    }
}
