/*
 * Runs the main update screen. It binds to the update service, shows one of five fragments chosen
 * from the stored update status, and passes user and notification actions to the service. Service
 * callbacks arrive in StatusStub, which either posts state numbers to the StateChangeListeners
 * through notifyState or sends messages to UiHandler; both paths end on the main thread in
 * changeFragment or in OTADialogHelper dialogs. A call made while the service is unbound is saved
 * as one pending command string and replayed in onServiceConnected. onCreate must run initWork,
 * which binds the service and creates the fragments, before onResume's initView and intent
 * handling use them.
 */
package com.oppo.otaui.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import color.support.design.widget.ColorAppBarLayout;
import color.support.v7.widget.Toolbar;

import com.oppo.ota.R;
import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.OtaConnectHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.otaTracker.NearmeUpdateUtil;
import com.oppo.ota.query.RequestHttpUrl;
import com.oppo.ota.service.IOTAUICtrl;
import com.oppo.ota.service.IStatusObserver;
import com.oppo.ota.service.OTAService;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.fragment.FragmentBusy;
import com.oppo.otaui.activity.fragment.FragmentIdle;
import com.oppo.otaui.activity.fragment.FragmentLoading;
import com.oppo.otaui.activity.fragment.FragmentLocalUpdateFailed;
import com.oppo.otaui.activity.fragment.FragmentNoWifi;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.ota.util.NoNetworkUtil;
import com.oppo.otaui.util.OTADialogHelper;
import com.oppo.otaui.util.StatusBarUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared state lives in three places: instance fields, static fields that outlive the activity
 * (MANUAL_STOPED, mNetworkOk), and status values read from DbHelper and SharedPrefHelper. Fragment
 * choices are recomputed from storage each time, not kept in fields.
 */
public class EntryActivity extends BaseActivity {
    private static final String TAG = "EntryActivity";

    /**
     * Command names stored in mCache while the service is unbound. onServiceConnected compares the
     * cached string against these to pick the method to replay, so a new command needs both a
     * constant here and a branch there.
     */
    private static final String CMD_DOWNLOAD = "download";
    private static final String CMD_INSTALL = "install";
    private static final String CMD_QUERY = "query";
    private static final String CMD_PAUSE_DOWNLOAD = "pause_download";
    private static final String CMD_RETRY_DOWNLOAD = "retry_download";
    private static final String CMD_LOCAL_FILE_CHECK = "local_udpate_check";
    private static final String CMD_AB_UPDATE_START = "ab_update_start";
    private static final String CMD_AB_UPDATE_REBOOT = "ab_update_reboot";


    /**
     * Delay before MSG_CANCEL_ROTATING fires. If no hasUpdate callback removes the message within
     * 15 s, cancelLoadingFragment swaps the loading fragment for the idle one.
     */
    private static final long TIMEOUT_QUERY_UPDATE = 15000;

    /**
     * Milliseconds that update() sleeps on the calling thread after a manual stop, before it
     * re-reads the stored status.
     */
    private static final int THREAD_SLEEP_TIME = 500;

    /**
     * UiHandler message codes. They share the what space with the verify results 7000 to 7005 sent
     * by showVerifyResult and with the network results -1 to 3 sent by NetWorkAsyncTask, so a new
     * code must avoid those values.
     */
    private static final int MSG_CANCEL_ROTATING = 1001;
    private static final int MSG_SILENCE_UI_CHANGE = 1002;
    private static final int MSG_CANCEL_CHECKDOWN_ROTATING = 1003;

    private Toolbar mToolbar;
    private ColorAppBarLayout mColorAppBarLayout;

    private View mDividerLine;
    private ColorAppBarLayout.LayoutParams mDividerParams;

    private String mUpdateVersionUrl = null;

    /**
     * Set in initView from judgeIfInstallNowFromIntent and passed to the service by startInstall.
     * While it is true, initView skips the network health check.
     */
    private Boolean mInstallFromNotify = false;

    private Context mContext = null;

    private FragmentBusy mFragmentBusy = null;
    private FragmentIdle mFragmentIdle = null;
    private FragmentNoWifi mFragmentNoWifi = null;
    private FragmentLoading mFragmentLoading = null;
    private FragmentLocalUpdateFailed mFragmentLocalUpdateFailed = null;

    private FrameLayout mFrameLayout = null;

    private ImageView mRedDotText = null;

    /**
     * Set by onActivityResult when the version-detail activity (request 0) or the settings
     * activity (request 1) returns. The next initView then keeps the current fragment once instead
     * of resetting it, and clears the flag again.
     */
    private boolean mBackFromVersion = false;

    /**
     * Receivers of notifyState values and of download byte counts; initWork registers only
     * mFragmentBusy. The list is iterated on the main thread inside posted runnables.
     */
    private LinkedList<StateChangeListener> mStateChangeListeners = new LinkedList<>();

    /**
     * Holds at most one pending command, under key 0. Each newly cached command overwrites the
     * previous one, and onServiceConnected clears the array after replaying.
     */
    private SparseArray<String> mCache = new SparseArray<String>();

    /**
     * Uri string kept for a CMD_LOCAL_FILE_CHECK replay, because the cache itself holds only the
     * command name.
     */
    private String mLocalPackagePath;

    /**
     * True from prepareCheckLocalFile until localPackageMatched or localUpdateFailed. While it is
     * set, hasUpdate ignores online query results unless the stored status is -1 or 0.
     */
    private boolean mIgnoreOnlineOTAUIChange = false;

    /**
     * Measured height of the app bar, filled in after layout by initActionBar and applied as the
     * top padding of the fragment container.
     */
    public int mTopPadding;
    /**
     * Network error texts indexed by the NetWorkAsyncTask result: 0 to 3 map to these four strings
     * in order. Index 2 also passes need_login to the no-wifi fragment (see
     * showNetworkErrorFragment).
     */
    private static final int[] SHOW_STRING_ID = {
        R.string.airplane_mode_on_str,
        R.string.mobile_and_wlan_network_not_connect_str,
        R.string.wlan_need_login_str,
        R.string.no_network_connect_str
    };

    /**
     * Looks up a network error text by index. The id must be 0 to 3; any other value makes the
     * array access throw ArrayIndexOutOfBoundsException.
     */
    public static int getShowStringId(int id) {
        return SHOW_STRING_ID[id];
    }

    /**
     * Stored statuses for which initView shows the loading fragment with the 15 s timeout. For
     * these statuses a failed network check also shows the network error fragment instead of the
     * busy one.
     */
    private static final List<Integer> SHOW_ROTATE_STATUS_LIST = new ArrayList<Integer>();
    static {
        SHOW_ROTATE_STATUS_LIST.add(-1);
        SHOW_ROTATE_STATUS_LIST.add(0);
        SHOW_ROTATE_STATUS_LIST.add(1);
        SHOW_ROTATE_STATUS_LIST.add(16);
        SHOW_ROTATE_STATUS_LIST.add(1004);
        SHOW_ROTATE_STATUS_LIST.add(1005);
        SHOW_ROTATE_STATUS_LIST.add(1006);
    }

    private static final List<Integer> SHOW_ROTATE_AND_NET_LIST = new ArrayList<>();
    static {
        SHOW_ROTATE_AND_NET_LIST.add(6);
        SHOW_ROTATE_AND_NET_LIST.add(7);
        SHOW_ROTATE_AND_NET_LIST.add(8);
        SHOW_ROTATE_AND_NET_LIST.add(9);
        SHOW_ROTATE_AND_NET_LIST.add(1000);
        SHOW_ROTATE_AND_NET_LIST.add(1001);
        SHOW_ROTATE_AND_NET_LIST.add(1002);
        SHOW_ROTATE_AND_NET_LIST.add(1003);
    }

    /**
     * Static, so it outlives a single activity instance. pauseDownload sets it and startDownload
     * clears it. While it is set, update() drops progress unless the stored status has gone back
     * to 2.
     */
    public static final AtomicBoolean MANUAL_STOPED = new AtomicBoolean(false);
    /**
     * Result of the last health check, written by UiHandler: what -1 gives true, 0 to 3 give
     * false. prepareDownload refuses to start when the network state is 0, the status is 1, 4 or
     * 5, and this flag is false.
     */
    private static AtomicBoolean mNetworkOk = new AtomicBoolean(false);

    /**
     * Main-thread handler that turns verify results, network check results and timeouts into
     * fragment changes and dialogs.
     */
    private Handler mUiHandler = new UiHandler(this);

    private static final int REQUEST_ID = 100;

    /**
     * Remote control interface of the update service. It is null until onServiceConnected and
     * again after a disconnect. Each method that calls it checks for null first, and most of them
     * cache the command when it is null.
     */
    private IOTAUICtrl mBackWorkService = null;

    private ServiceConnection mConnection = new ServiceConnection() {
        // On a lost connection the stub is dropped and the activity binds again. Commands issued
        // in the meantime go to mCache until the new onServiceConnected.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            OppoLog.d(TAG, "onServiceDisconnected");
            mBackWorkService = null;
            bindOtaService();
        }

        // Registers mObserver first so that service callbacks reach StatusStub, then replays the
        // single cached command, if any. A cached download is replayed as startDownload(0) because
        // its flag is not stored. A cached local check uses mLocalPackagePath.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBackWorkService = IOTAUICtrl.Stub.asInterface(service);
            try {
                mBackWorkService.registerUpdateObserver(mObserver);
            } catch (RemoteException e) {
                OppoLog.d(TAG, e.getMessage());
            }
            OppoLog.d(TAG, "onServiceConnected");
            String cmd = mCache.get(0);
            if (cmd == null || cmd.isEmpty()) {
                return;
            }
            OppoLog.w(TAG, "do cached cmd : " + cmd);
            if (cmd.equals(CMD_DOWNLOAD)) {
                startDownload(0);
            } else if (cmd.equals(CMD_INSTALL)) {
                startInstall();
            } else if (cmd.equals(CMD_QUERY)) {
                prepareCheckUpdate();
            } else if (cmd.equals(CMD_PAUSE_DOWNLOAD)) {
                pauseDownload();
            } else if (cmd.equals(CMD_RETRY_DOWNLOAD)) {
                retryDownload();
            } else if (cmd.equals(CMD_LOCAL_FILE_CHECK)) {
                prepareCheckLocalFile(mLocalPackagePath);
            } else if (cmd.equals(CMD_AB_UPDATE_START)) {
                startABUpdate();
            } else if (cmd.equals(CMD_AB_UPDATE_REBOOT)) {
                rebootToSwitchSlot();
            }
            // Cleared so that the same command is not replayed on a later reconnection.
            mCache.clear();
        }
    };

    private static final int RED_DOT_SHAPE_SIZE = 6;

    /**
     * Receives callbacks from the update service. For a remote binder these run on binder threads;
     * notifyState and mUiHandler carry the results to the main thread.
     */
    private class StatusStub extends IStatusObserver.Stub {
        /**
         * Maps the query result to UI. 1, -1 and 2 send MSG_SILENCE_UI_CHANGE so that UiHandler
         * picks idle or busy from the stored status; -2 shows the no-wifi fragment; 0 only removes
         * the rotating dialog; 3 shows idle; any other value changes nothing. Results that arrive
         * while the activity is finishing or destroyed are dropped.
         */
        @Override
        public void hasUpdate(final int needUpdate) throws RemoteException {
            OppoLog.i(TAG, "hasUpdate=" + needUpdate);
            if (EntryActivity.this.isFinishing() || EntryActivity.this.isDestroyed()) {
                OppoLog.d(TAG, "the activity is recoveryed, don`t handle this");
                return;
            }

            // A result has arrived, so the 15 s loading timeout and the update rotating dialog are
            // no longer needed.
            mUiHandler.removeMessages(MSG_CANCEL_ROTATING);
            OTADialogHelper.getInstance().removeUpdateRotatingDialog();
            AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
            int dbState = statusSharedPref.readInt(
                    "ota_update_status");
            // During a local package update, online results are ignored unless the stored status
            // is -1 or 0. For example, status 17, which is written when a local file is picked,
            // makes this return before any fragment change.
            if(statusSharedPref.readBoolean("is_local_update") || mIgnoreOnlineOTAUIChange) {
                if(dbState == -1 || dbState == 0) {
                    // do nothing
                } else {
                    OppoLog.d(TAG, "local update do not response on-line OTA results");
                    return;
                }
            }
            if (1 == needUpdate) {
                mUiHandler.sendEmptyMessage(MSG_SILENCE_UI_CHANGE);
            } else if ((-2) == needUpdate) {
                changeFragment(mFragmentNoWifi);
            } else if (0 == needUpdate) {
                OTADialogHelper.getInstance().removeRotatingDialog();
            } else if ((-1) == needUpdate) {
                mUiHandler.sendEmptyMessage(MSG_SILENCE_UI_CHANGE);
            } else if (2 == needUpdate) {
                mUiHandler.sendEmptyMessage(MSG_SILENCE_UI_CHANGE);
            } else if (3 == needUpdate) {
                changeFragment(mFragmentIdle);
            }
        }

        /**
         * Causes -8, -6 and -7 also show a network error toast, posted to the main thread. Cause
         * -5 reports listener state 4, and every other cause reports state 5.
         */
        @Override
        public void downloadPause(int cause) throws RemoteException {
            OppoLog.i(TAG, "downloadPause reason = " + cause);
            if (cause == -8
                    || cause == -6
                    || cause == -7) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,
                                mContext.getString(R.string.upgrade_network_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if(cause == -5)
                notifyState(4);
            else
                notifyState(5);
        }

        @Override
        public void downloadFailed() throws RemoteException {
            notifyState(3);
        }

        @Override
        public void downloadError() throws RemoteException {
            notifyState(3);
        }

        @Override
        public void downloadCancel() throws  RemoteException {
            notifyState(4);
        }

        /**
         * Only the transferred byte count is forwarded, to each listener's transactNetWorkSpeed on
         * the main thread, after state 2 has been posted through notifyState. The progress and
         * total arguments are not used.
         */
        @Override
        public void update(int progress, final long transfered, long total)
                throws RemoteException {
            // After a manual pause, late progress callbacks are ignored. The thread sleeps 500 ms,
            // re-reads the status and returns unless the status is 2. If it is 2, a download is
            // running again, so the flag is cleared and progress is shown.
            if (MANUAL_STOPED.get()) {
                try {
                    Thread.sleep(THREAD_SLEEP_TIME);
                } catch (InterruptedException e) {
                    OppoLog.d(TAG, e.getMessage());
                }
                int curState = DbHelper
                        .getOTAUpdateStatus(getApplicationContext());
                if (curState != 2) {
                    OppoLog.w(TAG,
                            "already manu stopped download, do not update progress any more.");
                    return;
                } else {
                    OppoLog.w(
                            TAG,
                            "manual stopped download before, but the 8 hours comes, so it has begin downloading!");
                    MANUAL_STOPED.set(false);
                }
            }
            notifyState(2);
            if (!mStateChangeListeners.isEmpty()) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Iterator iterator = mStateChangeListeners.iterator(); iterator
                                .hasNext();) {
                            StateChangeListener listener = (StateChangeListener) iterator
                                    .next();
                            listener.transactNetWorkSpeed(transfered);
                        }
                    }
                });
            }
        }

        @Override
        public void downLoadFinished(boolean success) throws RemoteException {
            notifyState(6);
        }

        /**
         * The verify outcome becomes the message what, and the reason travels in the bundle.
         * UiHandler shows a dialog for what 7000, 7001, 7004 or 7005. For 7002 it re-sends the
         * reason as a new message, unless the reason is 7002 itself.
         */
        @Override
        public void showVerifyResult(int isOver, int reason)
                throws RemoteException {
            OppoLog.d(TAG, "show verify result what: " + isOver + " reason: " + reason);
            Message msg = mUiHandler.obtainMessage(isOver);
            Bundle bundle = new Bundle();
            bundle.putInt("reason", reason);
            msg.setData(bundle);
            mUiHandler.sendMessage(msg);
        }

        @Override
        public void preProcessResult(int result, boolean success) throws RemoteException {

        }

        /**
         * The ab update callbacks map to listener states: waiting 10, loading 11, progress 12,
         * error 13, finalizing 14, success 15. The progress and delay values are only logged.
         */
        @Override
        public void abUpdateWaiting() throws RemoteException {
            OppoLog.d(TAG, "abUpdateWaiting: ");
            notifyState(10);
        }

        @Override
        public void updateLoading() throws RemoteException {
            OppoLog.d(TAG, "updateLoading");
            notifyState(11);
        }

        @Override
        public void abUpdateProgress(int progress) throws RemoteException {
            OppoLog.d(TAG, "abUpdateProgress: " + progress);
            notifyState(12);
        }

        @Override
        public void abUpdateFinalizing(int delay) throws RemoteException {
            OppoLog.d(TAG, "abUpdateFinalizing: " + delay);
            notifyState(14);
        }

        @Override
        public void abUpdateSuccess() throws RemoteException {
            OppoLog.d(TAG, "abUpdateSuccess: ");
            notifyState(15);
        }

        @Override
        public void abUpdateError(int error) throws RemoteException {
            OppoLog.d(TAG, "abUpdateError: " + error);
            OTADialogHelper.getInstance().removeRotatingDialog();
            notifyState(13);
        }

        @Override
        public void reportHistory(int code, int from) throws RemoteException {

        }

        /**
         * Switches to the busy fragment and posts, on the main thread, the same alert id that the
         * local_update_low_memory_view_details notification action shows.
         */
        @Override
        public void abUpdateLowMemory() throws RemoteException {
            OppoLog.d(TAG, "abUpdateLowMemory: ");
            changeFragment(mFragmentBusy);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    OTADialogHelper.getInstance().showAlertDialog(20201217,
                            mContext);
                }
            });
        }

        /**
         * Ends the local-check phase started by prepareCheckLocalFile, so online results are
         * handled again, and shows the busy fragment.
         */
        @Override
        public void localPackageMatched() throws RemoteException {
            OppoLog.d(TAG, "localPackageMatched: ");
            mIgnoreOnlineOTAUIChange = false;
            changeFragment(mFragmentBusy);
        }

        /**
         * Ends the local-check phase like localPackageMatched, but shows the local-failure
         * fragment. In test mode only, it also toasts the error name.
         */
        @Override
        public void localUpdateFailed(int error) throws RemoteException {
            OppoLog.d(TAG, "localUpdateFailed: ");
            mIgnoreOnlineOTAUIChange = false;
            OTADialogHelper.getInstance().removeRotatingDialog();
            changeFragment(mFragmentLocalUpdateFailed);
            toastVerifyError(error);
        }
    }

    /**
     * Single observer instance, registered on each connection and unregistered in onDestroy.
     */
    private IStatusObserver mObserver = new StatusStub();

    /**
     * Order matters: initWork binds the service and creates the fragments that onResume's initView
     * passes to changeFragment. ota_ui_is_running is set to true here and back to false in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OppoLog.d(TAG, "onCreate");
        setContentView(R.layout.entry_activity);

        mContext = this;
        initActionBar();

        // Stores the launch intent again through onNewIntent, which only calls setIntent, so
        // onResume reads the same extras.
        Intent intent = getIntent();
        if (intent != null) {
            onNewIntent(intent);
        }
        initWork();
        SharedPrefHelper.getHelper().getStatusSharedPref().writePref("ota_ui_is_running", true);
        NearmeUpdateUtil.sendEnterOtaApplication(this, "foreground_enter_ota");

        setTag(TAG);
    }

    /**
     * Gives the app bar a transparent background and inserts a status-bar-sized view at index 0.
     * The divider is hidden under the immersive theme.
     */
    public void initActionBar() {
        StatusBarUtil.setStatusBarTransparentAndBlackFont(this);

        mDividerLine = findViewById(R.id.divider_line);
        mDividerParams = (ColorAppBarLayout.LayoutParams) mDividerLine.getLayoutParams();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.new_app_label);
        }
        mColorAppBarLayout = (ColorAppBarLayout) findViewById(R.id.colorAppBarLayout);
        mColorAppBarLayout.setBackground(null);
        View fakeStatusBar =  CommonUtil.getStatusBarView(this);
        mColorAppBarLayout.addView(fakeStatusBar, 0, fakeStatusBar.getLayoutParams());
        View view = findViewById(R.id.divider_line);
        if (CommonUtil.getImmersiveTheme(this)) {
            view.setVisibility(View.GONE);;
        }

        mFrameLayout = (FrameLayout) findViewById(R.id.fragment_place);
        // Posted so that it runs after the first layout pass, when getMeasuredHeight returns the
        // real app bar height. Read any earlier, the height would be 0 and the fragments would sit
        // under the bar.
        mColorAppBarLayout.post(new Runnable() {
            @Override
            public void run() {
                mTopPadding = mColorAppBarLayout.getMeasuredHeight();
                if (mFrameLayout != null) {
                    mFrameLayout.setPaddingRelative(0, mTopPadding, 0, 0); // plus padding top
                } else {
                    OppoLog.w(TAG, "frame null");
                }
            }
        });
    }

    /**
     * Inflates the settings action view, which opens OtaFeatureSelectActivity with request 1 so
     * that returning sets mBackFromVersion. The red dot shows when the shared flag sp_red_dot_flag
     * is true; it is read through OtaConnectHelper with a key that encodes the Boolean type, and a
     * null bundle counts as false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_action_icon, menu);
        mRedDotText = (ImageView) menu.findItem(R.id.settings).getActionView()
                .findViewById(R.id.red_dot_text);
        menu.findItem(R.id.settings).getActionView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, OtaFeatureSelectActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        boolean needShowRedDot = false;
        String spKey = OtaConnectHelper.appendKeyAndValueType(
                "sp_red_dot_flag", Boolean.class.getName());
        Bundle bundle = OtaConnectHelper.getInstance().callReadFromSharedPreference(
                mContext, 0, spKey);
        if (bundle != null) {
            needShowRedDot = bundle.getBoolean("sp_red_dot_flag", false);
        }
        mRedDotText.setVisibility(needShowRedDot ? View.VISIBLE : View.INVISIBLE);
        if (needShowRedDot) {
            GradientDrawable drawable = new GradientDrawable();
            // 6 dp converted to pixels and truncated to int. On a display with density 3.0 this
            // gives 18 px for both sides of the oval.
            int shapeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    RED_DOT_SHAPE_SIZE,
                    getResources().getDisplayMetrics());
            drawable.setColor(Color.parseColor("#EA3447"));
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setSize(shapeSize, shapeSize);
            mRedDotText.setImageDrawable(drawable);
        }

        return true;
    }

    /**
     * Static accessors for the health check result, which all instances share.
     */
    public static void setNetworkOk(boolean networkOk) {
        mNetworkOk.set(networkOk);
    }

    public static boolean isNetworkOk() {
        return mNetworkOk.get();
    }

    /**
     * Runs on the 15 s timeout. It switches to idle only if the loading fragment is still
     * attached, so a fragment already chosen by a callback is kept. mFragmentLoading must already
     * exist; initWork creates it.
     */
    private void cancelLoadingFragment() {
        if (mFragmentIdle == null) {
            mFragmentIdle = new FragmentIdle();
        }
        if (mFragmentLoading.isAdded()) {
            changeFragment(mFragmentIdle);
        }
    }

    /**
     * Does nothing when the no-wifi fragment is already attached, so arguments are only set on a
     * detached fragment. which selects the text: for example, 1 gives
     * mobile_and_wlan_network_not_connect_str, and 2 also passes need_login.
     */
    private void showNetworkErrorFragment(int which) {
        if (!mFragmentNoWifi.isAdded()) {
            Bundle args = new Bundle();
            args.putInt("showStringId", SHOW_STRING_ID[which]);
            if (2 == which) {
                args.putBoolean("need_login", true);
            }
            mFragmentNoWifi.setArguments(args);
            changeFragment(mFragmentNoWifi);
        }
    }

    /**
     * bindService delivers onServiceConnected later on the main thread, so a replayed command that
     * changes fragments finds them created even though binding starts first. Only the busy
     * fragment listens for state changes.
     */
    private void initWork() {
        bindOtaService();
        mFragmentBusy = new FragmentBusy();
        mFragmentIdle = new FragmentIdle();
        mFragmentNoWifi = new FragmentNoWifi();
        mFragmentLoading = new FragmentLoading();
        mFragmentLocalUpdateFailed = new FragmentLocalUpdateFailed();
        mStateChangeListeners.add(mFragmentBusy);
    }

    /**
     * initView picks the fragment from the stored status before the intent extras are handled, so
     * an action carried by the intent can then override that choice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OppoLog.d(TAG, "onResume");

        initView();

        Intent intent = getIntent();
        getExtraStringFromIntent(intent);

        // Refreshes only the red dot's visibility. The dot drawable is created in
        // onCreateOptionsMenu, and mRedDotText stays null until the menu has been built.
        if (mRedDotText != null) {
            boolean needShowRedDot = false;
            String spKey = OtaConnectHelper.appendKeyAndValueType(
                    "sp_red_dot_flag", Boolean.class.getName());
            Bundle bundle = OtaConnectHelper.getInstance().callReadFromSharedPreference(
                    mContext, 0, spKey);
            if (bundle != null) {
                needShowRedDot = bundle.getBoolean("sp_red_dot_flag", false);
            }
            mRedDotText.setVisibility(needShowRedDot ? View.VISIBLE : View.INVISIBLE);
        }

        // A recruit id that is non-empty and differs from the one remembered in the static
        // CommonUtil.LAST_RECRUITED_ID shows the loading fragment once. Storing it makes later
        // resumes skip this until the saved id changes.
        String recordRecruitId = SharedPrefHelper.getHelper().getDefaultSharedPref()
                .readString("record_recruitId", "");
        OppoLog.d(TAG, "recordRecruitId = " + recordRecruitId + " LAST_RECRUITED_ID = "
                + CommonUtil.LAST_RECRUITED_ID);

        // change to the loading fragment
        if (!CommonUtil.LAST_RECRUITED_ID.equals(recordRecruitId) && !TextUtils.isEmpty(recordRecruitId)) {
            changeFragment(mFragmentLoading);
            CommonUtil.LAST_RECRUITED_ID = recordRecruitId;
        }
    }

    /**
     * Takes one of two paths. In local-update mode the fragment comes straight from the stored
     * status: 17 loading, 18 or 19 local failure, -1 or 0 idle, anything else busy. Otherwise a
     * network check may start, and the fragment comes from the status and the silence settings.
     */
    private void initView() {
        int dbState = DbHelper.getOTAUpdateStatus(mContext);
        if(SharedPrefHelper.getHelper().getStatusSharedPref().readBoolean("is_local_update")) {
            if(dbState == 17) {
                changeFragment(mFragmentLoading);
            } else if(dbState == 19) {
                changeFragment(mFragmentLocalUpdateFailed);
            } else if(dbState == 18) {
                changeFragment(mFragmentLocalUpdateFailed);
            } else if(dbState == 0 || dbState == -1) {
                changeFragment(mFragmentIdle);
            } else {
                changeFragment(mFragmentBusy);
            }
        } else {
            // An install request from the intent skips the health check, so no network result
            // message will query for updates or switch fragments.
            mInstallFromNotify = judgeIfInstallNowFromIntent(getIntent());
            if (!mInstallFromNotify) {
                checkNetWorkFirst();
            }
            if (mBackFromVersion) {
                mBackFromVersion = false;
            } else {
                // Statuses in SHOW_ROTATE_STATUS_LIST show loading and arm the 15 s timeout. Other
                // statuses use the silence pair: silenceUpdate[0] == 1 with bit 0x02 of
                // silenceUpdate[1] clear means idle. For example, {1, 0x01} gives idle, while {1,
                // 0x03} or {0, 0} gives busy.
                if (SHOW_ROTATE_STATUS_LIST.contains(dbState)) {
                    changeFragment(mFragmentLoading);
                    mUiHandler.sendEmptyMessageDelayed(MSG_CANCEL_ROTATING, TIMEOUT_QUERY_UPDATE);
                } else {
                    int[] silenceUpdate = DbHelper.getOTASilenceUpdate(this);
                    if ((silenceUpdate[0] == 1) && ((silenceUpdate[1] & 0x02) != 0x02)) {
                        changeFragment(mFragmentIdle);
                    } else {
                        changeFragment(mFragmentBusy);
                    }
                }
            }
        }
    }

    /**
     * Opens the system document picker for any openable file. The chosen uri comes back to
     * onActivityResult under REQUEST_ID.
     */
    public void openDocumentUI() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_ID);
    }

    /**
     * Binds by explicit component with BIND_AUTO_CREATE, so the service is created if needed, and
     * the result arrives in mConnection.
     */
    private void bindOtaService() {
        ComponentName componentName = new ComponentName(
        "com.oppo.ota", "com.oppo.ota.service.OTAService");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindOtaService() {
        unbindService(mConnection);
        OppoLog.d(TAG, "unbindService");
    }

    /**
     * Unregisters the observer before unbinding so that the service stops calling into this
     * activity. It then clears ota_ui_is_running and passes 0 to setOtaKillSelfWhenIdleAlarm.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        OppoLog.e(TAG, "onDestroy");
        if (mBackWorkService != null) {
            try {
                mBackWorkService.unRegisterUpdateObserver();
            } catch (RemoteException e) {
                OppoLog.d(TAG, e.getMessage());
            }
        }
        unbindOtaService();
        SharedPrefHelper.getHelper().getStatusSharedPref().writePref("ota_ui_is_running", false);
        NearmeUpdateUtil.sendLeaveOta(this);
        OTAStrategy.setOtaKillSelfWhenIdleAlarm(mContext, 0);
    }

    /**
     * Posts rather than calls, so listeners run on the main thread whichever thread the state
     * comes from. With no listeners, nothing is posted.
     */
    private void notifyState(final int state) {
        OppoLog.w(TAG, "notifyState " + state);
        if (!mStateChangeListeners.isEmpty()) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Iterator iterator = mStateChangeListeners.iterator(); iterator.hasNext();) {
                        StateChangeListener listener = (StateChangeListener) iterator.next();
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Acts only in test mode 1. Known verify codes from -110 to -100 are shown by name in a toast.
     * Other codes give an empty name, which is logged but not shown.
     */
    private void toastVerifyError(int error) {
        if (CommonUtil.getTestMode() != 1) {
            return;
        }
        final String szError;
        switch (error) {
            case -110:
                szError = "NOT_MATCH_PREFIX";
                break;
            case -109:
                szError = "NOT_MATCH_NUMBER_VERSION";
                break;
            case -108:
                szError = "NOT_MATCH_NV";
                break;
            case -107:
                szError = "NOT_MATCH_PRODUCT_NAME";
                break;
            case -106:
                szError = "NOT_MATCH_GOOGLE_PATCH";
                break;
            case -103:
                szError = "FILE_NOT_EXIST";
                break;
            case -102:
                szError = "READ_EXCEPTION";
                break;
            case -100:
                szError = "NOT_INSTALL_PKG";
                break;
            default:
                szError = "";
                break;
        }
        if (!szError.isEmpty()) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, szError, Toast.LENGTH_SHORT).show();
                }
            });
        }
        OppoLog.d(TAG, "toastVerifyError:" + szError);
    }

    /**
     * Replaces whatever is in fragment_place with the target. If the target is already attached,
     * no transaction runs; instead the busy fragment, when attached, redraws through updateView.
     * Exceptions, such as the IllegalStateException that commit throws after the state is saved,
     * are logged and leave the fragment unchanged.
     */
    private void changeFragment(Fragment to) {
        try {
            if (!to.isAdded()) {
                OppoLog.d(TAG, "try to changeFragment ...." + to.toString());
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_place, to);
                ft.show(to);
                ft.commit();
            } else {
                if (mFragmentBusy.isAdded()) {
                    mFragmentBusy.updateView();
                }
            }
        } catch (Exception e) {
            OppoLog.d(TAG, e.getMessage());
        }
    }

    /**
     * Only stores the intent; its extras are handled in the following onResume. Callers pass an
     * empty Intent to mark the extras as handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        OppoLog.d(TAG, "onNewIntent");
        setIntent(intent);
    }

    /**
     * Resets the query-info click marker and removes the pending check rotation message and
     * dialog, so neither outlasts the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        clearClickQueryInfoButtonInfo();
        mUiHandler.removeMessages(MSG_CANCEL_CHECKDOWN_ROTATING);
        OTADialogHelper.getInstance().removeUpdateRotatingDialog();
    }

    /**
     * Writes "0" back only when the stored value is something else. A null result skips the write.
     */
    private void clearClickQueryInfoButtonInfo() {
        String clickKey = OtaConnectHelper.appendKeyAndValueType(
                "click_query_info_button", String.class.getName());
        Bundle result = OtaConnectHelper.getInstance().callReadFromSharedPreference(
                this, 1, clickKey);
        if (result != null && !"0".equals(result.getString(
                "click_query_info_button", "0"))) {
            OtaConnectHelper.getInstance().callWriteToSharedPreference(
                    this, 1, "click_query_info_button", "0");
        }
    }

    /*helpers to support install right now when checking update*/
    private boolean judgeIfInstallNowFromIntent(Intent intent){
        // Returns true when button_click is install_right_now or either install flag is set; a
        // null intent gives false. An exception while reading button_click is logged and treated
        // as no value.
        if(intent != null){
            String notify = null;
            try{
                notify = intent.getStringExtra("button_click");
            }catch(Exception e){
                OppoLog.d(TAG, " the exception is " + e.getMessage());
            }
            if(!TextUtils.isEmpty(notify) && notify.equals("install_right_now")){
                return true;
            }

            boolean fromRootInstall = intent.getBooleanExtra("install_from_rootActivity", false);
            boolean fromTestInstall = intent.getBooleanExtra("install_immediately", false);
            fromTestInstall = fromTestInstall | intent.getBooleanExtra("install_from_pay_security ", false);

            if(fromRootInstall || fromTestInstall){
                return true;
            }

        }
        return false;
    }

    /**
     * Handles one-shot requests carried by the intent. After handling, each branch replaces the
     * activity's intent with an empty one through onNewIntent, so the next onResume does not
     * repeat the action. The checks further down still read the original intent passed in.
     */
    private void getExtraStringFromIntent(final Intent intent) {
        if (intent != null) {
            String notify = null;
            String localFileUri = null;

            try {
                localFileUri = intent.getStringExtra("local_file_uri");
            } catch (Exception e) {
                OppoLog.d(TAG, "get local_file_uri error!");
            }
            OppoLog.d(TAG, "getExtraStringFromIntent local_file_uri = " + localFileUri);
            // A local file uri wins over every other extra: the file check starts, and the method
            // returns without looking at the rest.
            if (localFileUri != null && !localFileUri.isEmpty()) {
                prepareCheckLocalFile(localFileUri);
                Intent updateIntent = new Intent();
                onNewIntent(updateIntent);
                return;
            }

            try {
                notify = intent.getStringExtra("button_click");
            } catch (Exception e) {
                OppoLog.d(TAG, "get button_click error!");
            }
            OppoLog.w(TAG, "getExtraStringFromIntent notify=" + notify);
            // Notification actions: install, download, pause, retry, show the local failure, show
            // the low-memory alert, or restart the ab update. An unknown value does nothing, but
            // the intent is still consumed.
            if (notify != null) {
                if (notify.equals("install_right_now")) {
                    OppoLog.d(TAG, "intent from notification: notifyInstallNewVersion");
                    CommonUtil.uploadButtonClickData(mContext, "55");
                    OtaConnectHelper.getInstance().callWriteToSharedPreference(
                            this, 1, "install_entry", "notification_install");
                    prepareInstall();
                } else if (notify.equals("download_right_now")) {
                    OppoLog.d(TAG, "intent from notification: notifyDownloadStart");
                    int result = DbHelper.getOTAUpdateStatus(mContext);
                    if (1 == result) {
                        CommonUtil.uploadButtonClickData(mContext, "59");
                    }
                    prepareDownload();
                } else if ("download_stop".equals(notify)) {
                    OppoLog.d(TAG, "intent from notification: notifyDownloadStop");
                    pauseDownload();
                } else if ("download_retry".equals(notify)) {
                    OppoLog.d(TAG, "intent from notification: notifyDownloadRetry");
                    retryDownload();
                } else if ("local_update_view_details".equals(notify)) {
                    OppoLog.d(TAG, "intent from notification: notifyABUpdateFail, local update");
                    changeFragment(mFragmentLocalUpdateFailed);
                } else if ("local_update_low_memory_view_details".equals(notify)) {
                    OppoLog.d(TAG, "intent from notification: notifyABUpdateLowMemory");
                    OTADialogHelper.getInstance().showAlertDialog(20201217, mContext);
                } else if ("ab_update_retry".equals(notify)) {
                    OppoLog.d(TAG, "intent from notification: notifyABUpdateFail");
                    startABUpdate();
                }
                Intent newIntent = new Intent();
                onNewIntent(newIntent);
            } else {
                // Without a notification action, launch_from 2 and 4 each upload a different click
                // statistic; other values upload nothing.
                int launchMode = intent.getIntExtra("launch_from", 0);
                if (launchMode == 2) {
                    CommonUtil.uploadButtonClickData(mContext, "61");
                } else if (launchMode == 4) {
                    CommonUtil.uploadButtonClickData(mContext, "60");
                }
            }
            // The root-activity flag also records ui_root_repair as the install entry before the
            // install step below runs.
            boolean fromRootActivity = intent.getBooleanExtra("install_from_rootActivity", false);
            if (fromRootActivity) {
                OtaConnectHelper.getInstance().callWriteToSharedPreference(
                        this, 1, "install_entry", "ui_root_repair");
            }
            boolean fromTestInstall = intent.getBooleanExtra("install_immediately", false);
            fromTestInstall = fromTestInstall | intent.getBooleanExtra("install_from_pay_security ", false);
            // A root or test flag starts the install through the same prepareInstall guards that a
            // notification install uses.
            if (fromRootActivity || fromTestInstall) {
                OppoLog.d(TAG, "root install now");
                prepareInstall();
                Intent newIntent = new Intent();
                onNewIntent(newIntent);
            }

            // query_again_immediately asks the service to clear its data and query again. When no
            // explicit service intent can be resolved, nothing starts, but the extra is still
            // consumed.
            boolean clearAndquery = intent.getBooleanExtra("query_again_immediately", false);
            if (clearAndquery) {
                Intent action = new Intent("oppo.intent.action.OTA_CLEAR_DATA_QUERY_AGAIN");
                Intent queryIntent = CommonUtil.getServiceExplicitIntent(
                        mContext, action);
                if (queryIntent != null) {
                    this.startService(queryIntent);
                }
                Intent newIntent = new Intent();
                onNewIntent(newIntent);
            }
        }
    }

    /**
     * Called from UiHandler after a successful health check. While the service is unbound, the
     * query is cached and replayed on connection.
     */
    private void prepareCheckUpdate() {
        if (mBackWorkService != null) {
            try {
                OppoLog.i(TAG, "startQueryUpdate from activity");
                mBackWorkService.startQueryUpdate();
            } catch (RemoteException e) {
                OppoLog.d(TAG, e.getMessage());
            }
        } else {
            OppoLog.d(TAG,
                    "mBackWorkService is null, so need wait connection operation over to install!");
            mCache.put(0, CMD_QUERY);
        }
    }

    /**
     * Posts listener state 11 right after the remote call succeeds; a RemoteException skips the
     * state change. While the service is unbound, the request is cached.
     */
    public void startABUpdate() {
        if (mBackWorkService != null) {
            try {
                OppoLog.i(TAG, "startABUpdate from activity");
                mBackWorkService.startABUpdate();
                notifyState(11);
            } catch (RemoteException e) {
                OppoLog.d(TAG, e.getMessage());
            }
        } else {
            OppoLog.d(TAG,
                    "mBackWorkService is null, so need wait connection operation");
            mCache.put(0, CMD_AB_UPDATE_START);
        }
    }

    /**
     * Shows the verify rotating dialog, then asks the service to reboot. If the service is
     * unbound, only the command is cached and no dialog is shown.
     */
    public void rebootToSwitchSlot() {
        if (mBackWorkService != null) {
            try {
                OppoLog.i(TAG, "rebootToSwitchSlot from activity");
                OTADialogHelper.getInstance().showVerifyRotatingDialog(mContext);
                mBackWorkService.rebootToSwitchSlot();
            } catch (RemoteException e) {
                OppoLog.d(TAG, e.getMessage());
            }
        } else {
            OppoLog.d(TAG,
                    "mBackWorkService is null, so need wait connection operation");
            mCache.put(0, CMD_AB_UPDATE_REBOOT);
        }
    }
    /**
     * Shows loading, sends the clear-and-query action to OTAService in this package, and empties
     * the intent so that no stored extra is handled again on resume.
     */
    public void clearAndQueryAgain() {
        changeFragment(mFragmentLoading);
        Intent intent = new Intent("oppo.intent.action.OTA_CLEAR_DATA_QUERY_AGAIN");
        intent.setComponent(new ComponentName(this.getPackageName(), OTAService.class.getName()));
        startService(intent);
        Intent newIntent = new Intent();
        onNewIntent(newIntent);
    }

    /**
     * Runs the health check off the main thread; its result arrives as a UiHandler message.
     */
    public void checkNetWorkFirst() {
        NetWorkAsyncTask netWorker = new NetWorkAsyncTask(mUiHandler);
        netWorker.execute();
    }

    /**
     * Request 0 (version details) and request 1 (settings) only set mBackFromVersion. A successful
     * document pick takes persistable read access so the uri stays readable after this activity
     * ends. Then, unless local update is disabled, it records local mode, the uri and status 17,
     * and starts the file check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 || requestCode == 1) {
            mBackFromVersion = true;
        } else if (requestCode == REQUEST_ID && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            OppoLog.e(TAG, "uri = " + uri);
            try {
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                OppoLog.d(TAG, "uri is granted");
            } catch (SecurityException e) {
                OppoLog.e(TAG, "takePersistableUriPermission ex");
            }
            if (!OTAStrategy.isLocalUpdateDisabled(mContext)) {
                AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                statusSharedPref.writePref("is_local_update", true);
                statusSharedPref.writePref("local_pkg_uri", uri.toString());
                statusSharedPref.writePref("ota_update_status", 17);
                prepareCheckLocalFile(uri.toString());
            } else {
                OppoLog.e(TAG, "isLocalUpdateDisabled is true");
            }
        }
    }

    /**
     * Sets the ignore flag and shows loading before the remote call, so online query results
     * arriving meanwhile do not replace the loading fragment. While the service is unbound, the
     * uri is saved in mLocalPackagePath for the replay.
     */
    private void prepareCheckLocalFile(String uri) {
        mIgnoreOnlineOTAUIChange = true;
        changeFragment(mFragmentLoading);
        if (mBackWorkService != null) {
            try {
                OppoLog.i(TAG, "prepareCheckLocalFile from activity");
                mBackWorkService.checkLocalFile(uri);
            } catch (RemoteException e) {
                OppoLog.d(TAG, e.getMessage());
            }
        } else {
            OppoLog.d(TAG,
                    "mBackWorkService is null, so need wait connection");
            mLocalPackagePath = uri;
            mCache.put(0, CMD_LOCAL_FILE_CHECK);
        }
    }

    /**
     * An empty url, or no handler for the version-info action, ends in the no_version_info toast.
     * Otherwise the url is passed as an extra and the activity starts with request 0, so returning
     * sets mBackFromVersion.
     */
    public void launchVersionDetailActivity(String url, Context context) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, R.string.no_version_info, Toast.LENGTH_LONG).show();
        } else {
            Bundle args = new Bundle();
            args.putString("url", url);
            OppoLog.d(TAG, "description url: " + url);
            Intent intent = new Intent();
            intent.setAction("com.oppo.otaui.action.showVersionInfo");
            Intent newIntent = CommonUtil.getActivityExplicitIntent(context, intent);
            if (newIntent != null) {
                newIntent.putExtras(args);
                startActivityForResult(newIntent, 0);
            } else {
                OppoLog.d(TAG, "version info application does not exist!");
                Toast.makeText(context, R.string.no_version_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the verify rotating dialog and asks the service to install, passing whether the
     * request came from the intent. The stored status is posted to listeners in every case,
     * including when the command was only cached.
     */
    private void startInstall() {
        if (mBackWorkService != null) {
            try {
                OTADialogHelper.getInstance().showVerifyRotatingDialog(mContext);
                mBackWorkService.startInstall(mInstallFromNotify);
            } catch (RemoteException e) {
                OppoLog.e(TAG, " " + e);
            }
        } else {
            OppoLog.d(TAG,
                    "mBackWorkService is null, so need wait connection operation over to install!");
            mCache.put(0, CMD_INSTALL);
        }
        notifyState(DbHelper.getOTAUpdateStatus(mContext));
    }

    /**
     * Guards, then dispatches. Update type 0 on a rooted device records the reason and stops.
     * Otherwise the manual-install strategy result decides: 4 dispatches on the stored status (15
     * reboots to switch slot, 10 starts the ab update, 6 starts the install), and 1 to 3 toast why
     * installing is not possible. A null bundle or any other result does nothing.
     */
    public void prepareInstall() {
        if (mContext == null) {
            return;
        }
        int downloadType = DbHelper.getOTAUpdateType(mContext);
        if (downloadType == 0 && CommonUtil.hasRooted()) {
            OppoLog.d(TAG, "phone has been rooted, maybe need to re-query!");
            OtaConnectHelper.getInstance().callWriteToSharedPreference(
                    mContext,
                    4,
                    "download_finish_no_install",
                    "download_patch_pkg_but_root");
            // The dialog shows when silenceUpdate[0] is 0, or when it is 1 with bit 0x02 set. For
            // example, {1, 0x02} shows it and {1, 0x01} does not.
            int[] silenceUpdate = DbHelper.getOTASilenceUpdate(mContext);
            if (silenceUpdate[0] == 0
                    || ((silenceUpdate[0] == 1) && ((silenceUpdate[1] & 0x02) == 0x02))) {
                OTADialogHelper.getInstance().showAlertDialog(123478, mContext);
            }
            return;
        }

        Bundle bundle = OtaConnectHelper.getInstance().callToOtaStrategyInterface(
                this, "ALLOW_MANUAL_INSTALL_STRATEGY", null);
        if (bundle != null) {
            int result = bundle.getInt("ALLOW_MANUAL_INSTALL_STATE", -1);
            if (result == 4) {
                int state = DbHelper.getOTAUpdateStatus(this);
                if (state == 15) {
                    rebootToSwitchSlot();
                } else if (state == 10) {
                    AbstractSharePref statusSharedPref = SharedPrefHelper.getHelper().getStatusSharedPref();
                    boolean isLocalUpdate = statusSharedPref.readBoolean("is_local_update");
                    OppoLog.d(TAG, "isLocalUpdate:" + isLocalUpdate);
                    if (isLocalUpdate) {
                        // A local package whose stored local_pkg_wipe is "1" returns here without
                        // starting the ab update.
                        boolean isWipeMode = statusSharedPref.readString("local_pkg_wipe")
                                .compareTo("1") == 0;
                        OppoLog.d(TAG, "isWipeMode:" + isWipeMode);
                        if (isWipeMode) {
                            OppoLog.d(TAG, "isWipeMode return");
                            return;
                        }
                    }
                    startABUpdate();
                } else if (state == 6) {
                    startInstall();
                } else {
                    OppoLog.i(TAG, "prepareInstall, error state = " + state);
                }
            } else if (result == 1) {
                Toast.makeText(mContext, R.string.lower_battery, Toast.LENGTH_SHORT).show();
            } else if (result == 2) {
                Toast.makeText(mContext, R.string.sdcard_maybe_unmounted,
                        Toast.LENGTH_SHORT).show();
            } else if (result == 3) {
                Toast.makeText(mContext, R.string.data_space_intall_noenough,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks run in order, and each may stop the download. First, network state 0 with status 1, 4
     * or 5 and a failed health check. Second, the operator roaming rule. Third, the
     * manual-download strategy. When the download is allowed, network state 2 needs a dialog
     * first, and any other state starts with flag 1.
     */
    public void prepareDownload() {
        OppoLog.i(TAG, "prepareDownload");
        if (OTAStrategy.getNetworkState(this) == 0) {
            int dbStatus = DbHelper.getOTAUpdateStatus(mContext);
            if (((1 == dbStatus) || (5 == dbStatus) || (4 == dbStatus)) && !mNetworkOk.get()) {
                OppoLog.d(TAG, "network is not OK!");
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // For one operator string, roaming on the main SIM blocks the download with a dialog, and
        // listeners are sent the stored status again.
        if ("ALTICE".equals(CommonUtil.getOperator())
                && isMainSimRoaming()) {
            OppoLog.d(TAG, "ALTICE Operator,under roaming popup can not download dialog");
            OTADialogHelper.getInstance().showCouldNotDownloadUnderRoaming(mContext);
            notifyState(DbHelper.getOTAUpdateStatus(mContext));
            return;
        }

        OppoLog.d(TAG, "next step!!");
        Bundle bundle = OtaConnectHelper.getInstance().callToOtaStrategyInterface(
                this, "ALLOW_MANUAL_DOWNLOAD_STRATEGY", null);
        if (bundle != null) {
            // Only ALLOW_MANUAL_DOWNLOAD_STATE 1 allows the download. A missing key gives -1 and
            // shows alert 123476, the same alert UiHandler shows for verify result 7004.
            boolean state = 1 == bundle.getInt(
                    "ALLOW_MANUAL_DOWNLOAD_STATE", -1) ? true : false;
            if (state) {
                if (2 == OTAStrategy.getNetworkState(mContext)) {
                    if ("ALTICE".equals(CommonUtil.getOperator())
                            && isMainSimRoaming()) {
                        OppoLog.d(TAG, "ALTICE Operator,popup 2G can not download dialog");
                        OTADialogHelper.getInstance().showCouldNotDownloadUnder2GNetwork(mContext);
                        notifyState(DbHelper.getOTAUpdateStatus(mContext));
                        return;
                    }
                    // Where the operator-specific notify rule applies, the global switch setting
                    // read here picks between two dialogs, and this method calls neither
                    // startDownload variant on that path.
                    if (OTAStrategy.isOperatorSpecialMovistarNotify(mContext)) {
                        int isOn = Settings.Global.getInt(mContext.getContentResolver(), "data_download_notify_movistar_switch", 0);
                        if (isOn == 1) {
                            OTADialogHelper.getInstance().showDataNetworkForMovistarAlertDialog(mContext, false, true);
                        } else {
                            OTADialogHelper.getInstance().showOpenFlagsForMovistarAlertDialog(mContext);
                        }
                    } else {
                        // The dialog's click listener records
                        // ota_user_agree_download_in_mobile_flag and then starts the download with
                        // flag 0.
                        OTADialogHelper.getInstance().showNotInWifiDialog(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPrefHelper.getHelper().getStatusSharedPref()
                                        .writePref("ota_user_agree_download_in_mobile_flag", true);
                                startDownload(0);
                            }
                        });
                    }
                } else {
                    startDownload(1);
                }
            } else {
                OTADialogHelper.getInstance().showAlertDialog(123476, mContext);
            }
        } else {
            OppoLog.d(TAG, "the bundle is null!!");
        }
    }

    /**
     * The flag is passed to the service unchanged. After the call, even if it threw, the
     * manual-stop flag is cleared and listeners get state 2. While the service is unbound, only
     * the command name is cached.
     */
    public void startDownload(int flag) {
        if (mBackWorkService != null) {
            try {
                OppoLog.i(TAG, "real start download");
                mBackWorkService.startDownload(flag);
            } catch (RemoteException e) {
                OppoLog.e(TAG, " " + e);
            }
            MANUAL_STOPED.set(false);
            notifyState(2);
        } else {
            OppoLog.w(TAG,
                    "mBackWorkService is null, so need wait connection operation over to download!");
            mCache.put(0, CMD_DOWNLOAD);
        }
    }

    /**
     * Sets MANUAL_STOPED so that update() ignores progress callbacks still in flight, and posts
     * state 4.
     */
    public void pauseDownload() {
        if (mBackWorkService != null) {
            try {
                mBackWorkService.pauseDownload();
            } catch (RemoteException e) {
                OppoLog.e(TAG, " " + e);
            }
            MANUAL_STOPED.set(true);
            notifyState(4);
        } else {
            OppoLog.w(TAG,
                    "pauseDownload, mBackWorkService is null, so need wait connection operation over to download!");
            mCache.put(0, CMD_PAUSE_DOWNLOAD);
        }
    }

    /**
     * Cancels first, which posts state 1, then runs all of the prepareDownload checks again.
     */
    public void retryDownload() {
        if (mBackWorkService != null) {
            cancelDownload();
            prepareDownload();
        } else {
            OppoLog.w(TAG,
                    "retryDownload, mBackWorkService is null, so need wait connection operation over to download!");
            mCache.put(0, CMD_RETRY_DOWNLOAD);
        }
    }

    /**
     * Posts state 1 even when the service is not bound and no cancel was sent.
     */
    public void cancelDownload() {
        if (mBackWorkService != null) {
            try {
                mBackWorkService.cancelDownload();
            } catch (RemoteException e) {
                OppoLog.e(TAG, " " + e);
            }
        }
        notifyState(1);
    }

    /**
     * Asks the service. An unbound service or a failing call counts as not roaming, so the
     * operator roaming rules block nothing in that case.
     */
    public boolean isMainSimRoaming() {
        boolean isMainSimRoaming = false;
        if (mBackWorkService != null) {
            try {
                isMainSimRoaming = mBackWorkService.isMainSimRoaming();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            OppoLog.w(TAG, "mBackWorkService == null");
        }
        OppoLog.d(TAG, "isMainSimRoaming = " + isMainSimRoaming);
        return isMainSimRoaming;
    }

    private void getUpdateVersionUrl() {
        String spKey = OtaConnectHelper.appendKeyAndValueType(
                "new_version_description_info", String.class.getName());
        Bundle result = OtaConnectHelper.getInstance().callReadFromSharedPreference(
                mContext, 3, spKey);
        if (result != null) {
            mUpdateVersionUrl = result.getString("new_version_description_info", "");
            OppoLog.d(TAG, "we use H5 updateVersionUrl = " + mUpdateVersionUrl);
        } else {
            OppoLog.d(TAG, "newDescrip result is null! so we use normal UI");
            mUpdateVersionUrl = "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public void cancelScrollEvent(boolean isCanceled) {
    }

    /**
     * Static, with a weak reference, so that queued messages, including the 15 s timeout, do not
     * keep a finished activity reachable. A message that arrives after the reference is cleared is
     * dropped.
     */
    static class UiHandler extends Handler {
        WeakReference<EntryActivity> mWeak = null;

        public UiHandler(EntryActivity activity) {
            mWeak = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EntryActivity activity = mWeak.get();
            if (activity == null) {
                OppoLog.d(TAG, "weak get is null!");
                return;
            }
            // Status and silence settings are re-read for every message, so decisions follow the
            // stored values at handling time. isSlience holds when silenceUpdate[0] is 1 and bit
            // 0x02 of silenceUpdate[1] is clear.
            int state = DbHelper.getOTAUpdateStatus(activity);
            int[] silenceUpdate = DbHelper.getOTASilenceUpdate(activity);
            boolean isSlience = (silenceUpdate[0] == 1)
                    && ((silenceUpdate[1] & 0x02) != 0x02);

            OppoLog.d(TAG, "UiHandler state = " + state);

            switch (msg.what) {
            // -1: network reachable; 0..3: index of the network error text
            case -1:
                // Statuses 1004 and 16 skip the update query entirely, cancel the loading timeout
                // and show idle.
                if (state == 1004 || state == 16) {
                    removeMessages(MSG_CANCEL_ROTATING);
                    OppoLog.d(TAG, "Reboot from recovery, user enter OtaUI, show FargmentIdle!");
                    activity.changeFragment(activity.mFragmentIdle);
                    break;
                }
                // Under the operator roaming rule, no query is sent and the network counts as ok.
                // The fragment comes from the status: below 1 gives idle; otherwise silent gives
                // idle and not silent gives busy.
                if ("ALTICE".equals(CommonUtil.getOperator())
                        && activity.isMainSimRoaming()) {
                    OppoLog.d(TAG, "ALTICE Operator,do not query update under roaming");
                    setNetworkOk(true);
                    removeMessages(MSG_CANCEL_ROTATING);
                    if (state < 1) {
                        activity.changeFragment(activity.mFragmentIdle);
                    } else {
                        if (isSlience) {
                            OppoLog.d(TAG, "ALTICE Operator,hide in slience");
                            activity.changeFragment(activity.mFragmentIdle);
                        } else {
                            activity.changeFragment(activity.mFragmentBusy);
                        }
                    }
                } else {
                    // Normal path. The query result later arrives in hasUpdate, which removes the
                    // loading timeout.
                    activity.prepareCheckUpdate();
                    setNetworkOk(true);
                }
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                // msg.what is the error text index. Silent mode shows idle instead of the error.
                // Statuses in SHOW_ROTATE_STATUS_LIST show the network error, and other statuses
                // keep the busy fragment. For example, what 2 with status 0 and no silence shows
                // the login variant.
                if (isSlience) {
                    activity.changeFragment(activity.mFragmentIdle);
                } else {
                    if (SHOW_ROTATE_STATUS_LIST.contains(state)) {
                        activity.showNetworkErrorFragment(msg.what);
                    } else {
                        activity.changeFragment(activity.mFragmentBusy);
                    }
                }
                OTADialogHelper.getInstance().removeUpdateRotatingDialog();
                setNetworkOk(false);
                break;
            case 7004:
                // Shows alert 123476 when silenceUpdate[0] is 0, or when it is 1 with bit 0x4 of
                // silenceUpdate[1] set.
                if (silenceUpdate[0] == 0
                        || ((silenceUpdate[0] == 1) && ((silenceUpdate[1] & 0x4) == 0x4))) {
                    OTADialogHelper.getInstance().showAlertDialog(123476,
                            activity);
                }
                break;
            case 7005:
                OppoLog.d(TAG, "show delete dialog!");
                OTADialogHelper.getInstance().showAlertDialog(123474,
                        activity);
                break;
            case 7000:
                OppoLog.d(TAG, "show broken dialog!");
                OTADialogHelper.getInstance().showAlertDialog(123472, activity);
                break;
            case 7001:
                OppoLog.d(TAG, "show delete dialog!");
                OTADialogHelper.getInstance().showAlertDialog(123473,
                        activity);
                break;
            case 7002:
                OppoLog.d(TAG, "remove verify rotating dialog!");
                OTADialogHelper.getInstance().removeRotatingDialog();
                // A reason other than 7002 is re-sent as its own message, so a reason of 7000
                // reaches the 7000 branch when that message is handled. A missing reason defaults
                // to 7002 and stops here.
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    OppoLog.d(TAG, "bundle is empty!");
                    bundle = new Bundle();
                }
                final int reason = bundle.getInt("reason", 7002);
                if (7002 != reason) {
                    sendEmptyMessage(reason);
                } else {
                    OppoLog.d(TAG, "UiHandler verify reason: " + reason);
                }
                break;
            case MSG_CANCEL_ROTATING:
                activity.cancelLoadingFragment();
                break;
            // Follows the same rule as the roaming branch of -1. Statuses 1004, 16 or anything
            // below 1 show idle; otherwise silence picks idle and the rest get busy.
            case MSG_SILENCE_UI_CHANGE:
                if (state == 1004 || state == 16) {
                    OppoLog.d(TAG, "Reboot from recovery, user enter OtaUI, show FargmentIdle!");
                    activity.changeFragment(activity.mFragmentIdle);
                    break;
                }
                if (state < 1) {
                    activity.changeFragment(activity.mFragmentIdle);
                } else if (isSlience) {
                    activity.changeFragment(activity.mFragmentIdle);
                } else {
                    activity.changeFragment(activity.mFragmentBusy);
                }
                break;
            case MSG_CANCEL_CHECKDOWN_ROTATING:
                OTADialogHelper.getInstance().removeUpdateRotatingDialog();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Holds the handler it reports to. The check itself uses the outer activity's mContext.
     */
    class NetWorkAsyncTask extends AsyncTask<Integer, Void, Integer> {
        private Handler mUiHandler = null;

        private NetWorkAsyncTask(Handler handler) {
            mUiHandler = handler;
        }
          /**
           * Tries the health-check url up to three times and stops at the first success. Returns
           * -1 on success, otherwise 3, which UiHandler uses as index 3 of SHOW_STRING_ID,
           * no_network_connect_str. Indices 0 to 2 are never produced here.
           */
          @Override
          protected Integer doInBackground(Integer... params) {
              String url = RequestHttpUrl.getHealthCheckUrl();
              OppoLog.d(TAG, "The url: " + url);
              int state = 3;
              for (int retry = 0; retry < 3; retry++) {
                  if (state != -1) {
                      if (NoNetworkUtil.isNetworkOKByURI(mContext, url)) {
                          state = -1;
                      }
                  } else {
                      break;  // network ok, stop retrying
                  }
              }
              return state;
          }

          /**
           * Runs on the main thread and hands the result to UiHandler as the message what.
           */
          @Override
          protected void onPostExecute(Integer result) {
              OppoLog.d(TAG, "the networkState: " + result);
              Message msg = mUiHandler.obtainMessage(result);
              mUiHandler.sendMessage(msg);
          }
    }
}
