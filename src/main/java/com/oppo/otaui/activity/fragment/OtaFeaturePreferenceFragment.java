/*
 * Builds the OTA update settings screen from a preference XML and keeps its rows in step with
 * global system settings. initPreferenceSwitch runs when the screen is created and again on every
 * resume. It copies Settings.Global values into the switches, removes or disables categories
 * according to operator, region feature, network and update state, and registers this fragment as
 * the switches' change listener. onPreferenceChange writes toggled values back to Settings.Global
 * and notifies the OTA service through OtaConnectHelper. The auto-download row opens a
 * single-choice dialog that does the same for the download network type.
 */
package com.oppo.otaui.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import color.support.v7.app.AlertDialog;

import com.color.support.preference.ColorJumpPreference;
import com.color.support.preference.ColorPreference;
import com.color.support.preference.ColorPreferenceFragment;
import com.color.support.preference.ColorSwitchPreference;
import com.oppo.ota.R;
import com.oppo.ota.abupdate.ABUpdateUtils;
import com.oppo.ota.db.DbHelper;
import com.oppo.ota.db.OtaConnectHelper;
import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.OppoLog;
import com.oppo.otaui.activity.EntryActivity;
import com.oppo.otaui.activity.OtaFeatureSelectActivity;
import com.oppo.otaui.util.CommonUtil;
import com.oppo.otaui.util.OTADialogHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the change listener for the night-install and Movistar switches; clickable rows get
 * their own OnlyOneClickListener instances.
 */
public class OtaFeaturePreferenceFragment extends ColorPreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Keys and group names passed to findPreference; they only resolve after the preference XML
     * has been inflated.
     */
    private static final String APPOINTMENT_UPDATE_ENTRY = "appointment_update";
    private static final String AT_NIGHT_SWITCH_KEY = "at_night_switch_key";
    private static final String AUTO_DOWNLOAD_NETWORK_GROUP = "auto_download_network_item";
    private static final String AUTO_DOWNLOAD_NETWORK_KEY = "auto_download_network_key";
    private static final String DIVIDER_ENTERPRISE = "divider_enterprise";
    private static final String DIVIDER_ONE = "divider_one";
    private static final String DIVIDER_ZERO = "divider_zero";
    private static final String ENTERPRISE_PRE_GROUP = "enterprise_key";
    /**
     * System feature name checked through PackageManager; when present, the appointment-update
     * entry is removed from the screen.
     */
    private static final String FEATURE_EU = "oppo.ota.postdomain.eu";
    private static final String MOVISTAR_DATA_SWITCH_KEY = "movistar_data_switch_key";
    private static final String OPERATOR_PRE_GROUP = "oppo_operator";
    private static final String TAG = "OtaFeatureSelectActivity";
    /**
     * Set in onAttach and cleared in onDetach; every settings read and write below dereferences it
     * without a null check, so these paths must run while the fragment is attached.
     */
    private Activity mActivity = null;
    /**
     * Looked up lazily on the first initAutoDownloadNetworkPreference call, so its click listener
     * is attached only once across resumes.
     */
    private ColorPreference mAutoDownloadPreference = null;
    private ColorSwitchPreference mAtNightSwitch = null;
    private ColorSwitchPreference mMovistarSwitch = null;
    /**
     * Holds the most recently built network-type dialog so its item listener and dismiss listener
     * can reach it.
     */
    private AlertDialog mSingleListAlertDialog;

    /** Ignores clicks that follow the previous handled click within one second. */
    private abstract class OnlyOneClickListener implements Preference.OnPreferenceClickListener {
        private static final int MIN_CLICK_DELAY_TIME = 1000;
        /**
         * Starts at 0, so the first click always passes, because current epoch millis far exceed
         * one second.
         */
        private long mLastClickTime;

        private OnlyOneClickListener() {
            this.mLastClickTime = 0;
        }

        public boolean onPreferenceClick(Preference preference) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Measured from the last handled click, not the last attempt: a click at t is handled,
            // one at t+600 is ignored, and one at t+1200 is handled. A click exactly 1000 ms later
            // is ignored because the test is strict.
            if (currentTime - this.mLastClickTime > 1000) {
                this.mLastClickTime = currentTime;
                onlyOneClick();
            }
            // Returns true even for an ignored click, so a swallowed click still counts as
            // handled.
            return true;
        }

        protected abstract void onlyOneClick();
    }

    /**
     * Inflation must come first, because initPreferenceSwitch finds rows by key in the loaded
     * hierarchy.
     */
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.ota_feature_select_preferences);
        initPreferenceSwitch();
    }

    public void onResume() {
        super.onResume();
        // Re-reading on resume picks up settings changed while the screen was hidden; on repeat
        // passes findPreference returns null for categories already removed, and the null checks
        // skip them.
        initPreferenceSwitch();
        RecyclerView listView = getListView();
        if (listView != null) {
            // Without an item animator, the full rebind below redraws rows without change
            // animations; the top padding is in pixels.
            listView.setItemAnimator(null);
            listView.setPadding(listView.getPaddingLeft(), 18, listView.getPaddingRight(), listView.getPaddingBottom());
        }
        // Rebinds every row so the checked states and assignment texts set during initialisation
        // are drawn.
        getListView().getAdapter().notifyDataSetChanged();
    }

    public void onAttach(Activity activity) {
        OppoLog.d(TAG, "onAttach");
        super.onAttach(activity);
        this.mActivity = activity;
    }

    public void onDetach() {
        OppoLog.d(TAG, "onDetach");
        super.onDetach();
        this.mActivity = null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Works in three stages: the night switch, then an operator-dependent branch that picks which
     * categories stay, then the local-update section. The local-update row stays only on
     * A/B-capable devices whose stored update status is below 1 and whose network check reports
     * not OK.
     */
    private void initPreferenceSwitch() {
        boolean showLocalUpdate = true;
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        this.mAtNightSwitch = (ColorSwitchPreference) findPreference(AT_NIGHT_SWITCH_KEY);
        if (this.mAtNightSwitch != null) {
            // A missing setting reads as 0, so the switch starts unchecked.
            if (1 == Settings.Global.getInt(this.mActivity.getContentResolver(), "can_update_at_night", 0)) {
                this.mAtNightSwitch.setChecked(true);
                OppoLog.d(TAG, "at night set switch true");
            } else {
                this.mAtNightSwitch.setChecked(false);
                OppoLog.d(TAG, "at night switch false");
            }
            this.mAtNightSwitch.setOnPreferenceChangeListener(this);
        }
        this.mMovistarSwitch = (ColorSwitchPreference) findPreference(MOVISTAR_DATA_SWITCH_KEY);
        // Movistar devices keep the operator category and drop the auto-download network category;
        // all other devices drop the operator category and go on to the region and auto-download
        // checks.
        if (OTAStrategy.isOperatorSpecialMovistarNotify(this.mActivity)) {
            if (this.mMovistarSwitch != null) {
                PreferenceCategory autoDownloadNetwork = (PreferenceCategory) findPreference(AUTO_DOWNLOAD_NETWORK_GROUP);
                if (autoDownloadNetwork != null) {
                    preferenceScreen.removePreference(autoDownloadNetwork);
                }
                if (1 == Settings.Global.getInt(this.mActivity.getContentResolver(), "data_download_notify_movistar_switch", 0)) {
                    this.mMovistarSwitch.setChecked(true);
                    OppoLog.d(TAG, "movistar set switch true");
                } else {
                    this.mMovistarSwitch.setChecked(false);
                    OppoLog.d(TAG, "movistar set switch false");
                }
                this.mMovistarSwitch.setOnPreferenceChangeListener(this);
            }
        } else {
            PreferenceCategory operatorGroup = (PreferenceCategory) findPreference(OPERATOR_PRE_GROUP);
            if (operatorGroup != null) {
                preferenceScreen.removePreference(operatorGroup);
            }
            // An EU-feature device or the TELSTRA_PREPAID operator loses both the
            // appointment-update category and its divider.
            if (this.mActivity.getPackageManager().hasSystemFeature(FEATURE_EU) || "TELSTRA_PREPAID".equals(CommonUtil.getOperator())) {
                PreferenceCategory appointmentUpdate = (PreferenceCategory) findPreference(APPOINTMENT_UPDATE_ENTRY);
                PreferenceCategory dividerZero = (PreferenceCategory) findPreference(DIVIDER_ZERO);
                if (appointmentUpdate != null) {
                    preferenceScreen.removePreference(appointmentUpdate);
                    preferenceScreen.removePreference(dividerZero);
                }
            }
            // When the data-notify feature is closed through the provider, the auto-download row
            // is kept only if persist.sys.ota.tmobile_dt is true; otherwise it and its divider are
            // removed. When the feature is not closed, the row is always initialised.
            if (CommonUtil.isCloseDataNotifyFeatureThroughProvider(this.mActivity)) {
                boolean isTMobileDT = SystemProperties.getBoolean("persist.sys.ota.tmobile_dt", false);
                OppoLog.d(TAG, "isTMobile_DT_REQ = " + isTMobileDT);
                if (isTMobileDT) {
                    initAutoDownloadNetworkPreference(getContext());
                } else {
                    PreferenceCategory autoNetworkGroup = (PreferenceCategory) findPreference(AUTO_DOWNLOAD_NETWORK_GROUP);
                    PreferenceCategory dividerOne = (PreferenceCategory) findPreference(DIVIDER_ONE);
                    if (autoNetworkGroup != null) {
                        preferenceScreen.removePreference(autoNetworkGroup);
                        preferenceScreen.removePreference(dividerOne);
                    }
                }
            } else {
                initAutoDownloadNetworkPreference(getContext());
            }
        }
        // Any stored status of 1 or more hides local update. For example, status 0 on an A/B
        // device with no usable network shows it, while status 2 hides it.
        int transOperateStatus = SharedPrefHelper.getHelper().getStatusSharedPref().readInt("ota_update_status");
        if (!ABUpdateUtils.isDeviceSupportABUpdate() || transOperateStatus >= 1) {
            showLocalUpdate = false;
        } else if (EntryActivity.isNetworkOk()) {
            showLocalUpdate = false;
        }
        if (showLocalUpdate) {
            ColorJumpPreference clickToUpdateSwitch = (ColorJumpPreference) findPreference("local_update_switch_key");
            if (clickToUpdateSwitch != null) {
                // The row opens the document picker when local update is not disabled or re-choice
                // is allowed; otherwise its category and divider stay visible but are disabled.
                if (!OTAStrategy.isLocalUpdateDisabled(this.mActivity) || OTAStrategy.allowLocalUpdateReChoice()) {
                    clickToUpdateSwitch.setOnPreferenceClickListener(new OnlyOneClickListener() {
                        // Casts the host, so this screen must be hosted by
                        // OtaFeatureSelectActivity; repeated taps within a second open only one
                        // picker.
                        protected void onlyOneClick() {
                            ((OtaFeatureSelectActivity) OtaFeaturePreferenceFragment.this.mActivity).openDocumentUI();
                        }
                    });
                } else {
                    PreferenceCategory localUpdateGroup = (PreferenceCategory) findPreference("local_update_key");
                    PreferenceCategory dividerLocalUpdateGroup = (PreferenceCategory) findPreference("divider_local_update");
                    if (localUpdateGroup != null) {
                        localUpdateGroup.setEnabled(false);
                    }
                    if (dividerLocalUpdateGroup != null) {
                        dividerLocalUpdateGroup.setEnabled(false);
                    }
                }
            }
            // Returning here skips the removal below, which applies only when local update is
            // hidden.
            return;
        }
        PreferenceCategory localUpdateFromStorage = (PreferenceCategory) findPreference("local_update_key");
        PreferenceCategory dividerUpdateLocalKey = (PreferenceCategory) findPreference("divider_local_update");
        if (localUpdateFromStorage != null) {
            preferenceScreen.removePreference(localUpdateFromStorage);
        }
        if (dividerUpdateLocalKey != null) {
            preferenceScreen.removePreference(dividerUpdateLocalKey);
        }
    }

    /**
     * Writes the assignment text on the auto-download row from the stored network type. The
     * context is used only for the resolver, while the strings come from the fragment's resources.
     */
    private void initAutoDownloadNetworkPreference(Context context) {
        if (this.mAutoDownloadPreference == null) {
            // Assumes the key exists whenever this runs; callers reach it only on branches that
            // keep the auto-download category.
            this.mAutoDownloadPreference = (ColorPreference) findPreference(AUTO_DOWNLOAD_NETWORK_KEY);
            this.mAutoDownloadPreference.setOnPreferenceClickListener(new OnlyOneClickListener() {
                protected void onlyOneClick() {
                    OtaFeaturePreferenceFragment.this.createSingleListDialog();
                }
            });
        }
        // An unset value defaults to 1, so a fresh device shows the WLAN-only text; values outside
        // 0 to 3 leave the previous text unchanged.
        switch (Settings.Global.getInt(context.getContentResolver(), "auto_download_network_type", 1)) {
            case 0:
                this.mAutoDownloadPreference.setAssignment(getString(R.string.wlan_and_data_auto_download_show));
                return;
            case 1:
                this.mAutoDownloadPreference.setAssignment(getString(R.string.wlan_auto_download_show));
                return;
            case 2:
                this.mAutoDownloadPreference.setAssignment(getString(R.string.data_auto_download_show));
                return;
            case 3:
                this.mAutoDownloadPreference.setAssignment(getString(R.string.download_none_size));
                return;
            default:
                return;
        }
    }

    /**
     * Returning true accepts the new value so the switch toggles; a preference without a key is
     * rejected. needSwitch holds the new checked state for switch rows and stays false for any
     * other row.
     */
    public boolean onPreferenceChange(Preference preference, Object obj) {
        String key = preference.getKey();
        if (key == null) {
            return false;
        }
        OppoLog.d(TAG, "preference key : " + key);
        boolean needSwitch = false;
        if (preference instanceof ColorSwitchPreference) {
            needSwitch = ((Boolean) obj).booleanValue();
        }
        Map<String, Object> map;
        String flag;
        int[] result;
        int current_state;
        switch (key) {
            case MOVISTAR_DATA_SWITCH_KEY:
                // Turning Movistar off also stores false for the user's agreement to auto-download
                // over data, through the service's shared preferences; turning it on only writes
                // the setting.
                if (!needSwitch) {
                    OppoLog.d(TAG, "movistar set movistar_data_switch_key 0");
                    Settings.Global.putInt(this.mActivity.getContentResolver(), "data_download_notify_movistar_switch", 0);
                    OtaConnectHelper.getInstance().callWriteToSharedPreference(this.mActivity, 1, "data_network_notify_user_agree_auto_download", Boolean.valueOf(false));
                    break;
                }
                OppoLog.d(TAG, "movistar set movistar_data_switch_key 1");
                Settings.Global.putInt(this.mActivity.getContentResolver(), "data_download_notify_movistar_switch", 1);
                break;
            case AT_NIGHT_SWITCH_KEY:
                if (needSwitch) {
                    OppoLog.d(TAG, "fragment set can_update_at_night 1");
                    Settings.Global.putInt(this.mActivity.getContentResolver(), "can_update_at_night", 1);
                } else {
                    OppoLog.d(TAG, "fragment set can_update_at_night 0");
                    Settings.Global.putInt(this.mActivity.getContentResolver(), "can_update_at_night", 0);
                }
                // Every night-switch change is reported to the upload interface, whatever the
                // update state.
                OtaConnectHelper.getInstance().callToDcsUploadInterface(this.mActivity, "at_night_flags_state", null);
                flag = "";
                String str = "install_entry";
                // The key carries its value type so the service can read a String; a null bundle
                // leaves the flag empty.
                Bundle bundle = OtaConnectHelper.getInstance().callReadFromSharedPreference(this.mActivity, 1, OtaConnectHelper.appendKeyAndValueType(str, String.class.getName()));
                if (bundle != null) {
                    flag = bundle.getString(str, "");
                }
                // Element 0 is the silence type and element 1 the update state, as used in the
                // test below.
                result = DbHelper.getOTASilenceTypeAndStatus(this.mActivity);
                current_state = result[1];
                int type = result[0];
                // The strategy is told only for an update in progress (state 1 or more) of a type
                // other than 1. The flag must also name the night install entry, or be empty with
                // a state of 6 or more. Example: type 0, state 6 and no flag sends
                // AT_NIGHT_FLAGS_STATE=needSwitch, while type 1 never does.
                if (current_state >= 1 && type != 1) {
                    if (flag.equals("at_night_install_entry") || (TextUtils.isEmpty(flag) && current_state >= 6)) {
                        OppoLog.d(TAG, "user not choose install at night and it is not silence update");
                        map = new HashMap<>();
                        map.put("AT_NIGHT_FLAGS_STATE", Boolean.valueOf(needSwitch));
                        OtaConnectHelper.getInstance().callToOtaStrategyInterface(this.mActivity, "AT_NIGHT_STRATEGY", map);
                        break;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Preselects the stored type and captures it once as currentType, so picking the already
     * selected item only logs.
     */
    private void createSingleListDialog() {
        int autoDownloadNetworkType = Settings.Global.getInt(getContext().getContentResolver(), "auto_download_network_type", 1);
        AlertDialog.Builder singleListDialogBuilder = new AlertDialog.Builder(getContext());
        final int currentType = autoDownloadNetworkType;
        this.mSingleListAlertDialog = singleListDialogBuilder.setDialogType(1).setSingleChoiceItems(R.array.data_network_switch_array, autoDownloadNetworkType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OppoLog.i(OtaFeaturePreferenceFragment.TAG, "onSingleClick whick = " + which);
                // Choices 0 to 2 are written at once and the strategy is notified. Choice 3 first
                // shows a confirmation dialog and writes only on button -1, which is
                // DialogInterface.BUTTON_POSITIVE; it then also clears the cached download
                // notification.
                switch (which) {
                    case 0:
                        if (currentType != 0) {
                            OppoLog.d(OtaFeaturePreferenceFragment.TAG, "we change other to wlan_data keys!");
                            Settings.Global.putInt(OtaFeaturePreferenceFragment.this.mActivity.getContentResolver(), "auto_download_network_type", which);
                            OtaConnectHelper.getInstance().callToOtaStrategyInterface(OtaFeaturePreferenceFragment.this.mActivity, "AUTO_DOWNLOAD_STATE", null);
                            OtaFeaturePreferenceFragment.this.initAutoDownloadNetworkPreference(OtaFeaturePreferenceFragment.this.mActivity);
                            break;
                        }
                        OppoLog.d(OtaFeaturePreferenceFragment.TAG, "already choose this type: " + which + " do nothing!");
                        break;
                    case 1:
                        if (currentType != 1) {
                            OppoLog.d(OtaFeaturePreferenceFragment.TAG, "we change other to wlan keys!");
                            Settings.Global.putInt(OtaFeaturePreferenceFragment.this.mActivity.getContentResolver(), "auto_download_network_type", which);
                            OtaConnectHelper.getInstance().callToOtaStrategyInterface(OtaFeaturePreferenceFragment.this.mActivity, "AUTO_DOWNLOAD_STATE", null);
                            break;
                        }
                        OppoLog.d(OtaFeaturePreferenceFragment.TAG, "already choose this type: " + which + " do nothing!");
                        break;
                    case 2:
                        if (currentType != 2) {
                            OppoLog.d(OtaFeaturePreferenceFragment.TAG, "we change other to data keys!");
                            Settings.Global.putInt(OtaFeaturePreferenceFragment.this.mActivity.getContentResolver(), "auto_download_network_type", which);
                            OtaConnectHelper.getInstance().callToOtaStrategyInterface(OtaFeaturePreferenceFragment.this.mActivity, "AUTO_DOWNLOAD_STATE", null);
                            OtaFeaturePreferenceFragment.this.initAutoDownloadNetworkPreference(OtaFeaturePreferenceFragment.this.mActivity);
                            break;
                        }
                        OppoLog.d(OtaFeaturePreferenceFragment.TAG, "already choose this type: " + which + " do nothing!");
                        break;
                    case 3:
                        if (currentType != 3) {
                            OppoLog.d(OtaFeaturePreferenceFragment.TAG, "we change other to no auto download keys!");
                            OTADialogHelper.getInstance().showCloseAutoDownloadDialog(OtaFeaturePreferenceFragment.this.mActivity, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface confirmDialog, int button) {
                                    if (button == -1) {
                                        Settings.Global.putInt(OtaFeaturePreferenceFragment.this.mActivity.getContentResolver(), "auto_download_network_type", which);
                                        OtaConnectHelper.getInstance().callToOtaStrategyInterface(OtaFeaturePreferenceFragment.this.mActivity, "AUTO_DOWNLOAD_STATE", null);
                                        OtaFeaturePreferenceFragment.this.initAutoDownloadNetworkPreference(OtaFeaturePreferenceFragment.this.mActivity);
                                        OTAStrategy.clearDownloadNotifyCache(OtaFeaturePreferenceFragment.this.mActivity);
                                    }
                                }
                            });
                            break;
                        }
                        OppoLog.d(OtaFeaturePreferenceFragment.TAG, "already choose this type: " + which + "do nothing!");
                        break;
                }
                // The list closes after every pick; for choice 3 the confirmation callback runs
                // later, after this dismissal.
                OtaFeaturePreferenceFragment.this.mSingleListAlertDialog.dismiss();
            }
        }).setTitle(R.string.auto_download_show).create();
        // Refreshing on every dismissal keeps the row text matching the stored type whether the
        // user picked, backed out, or is still answering the confirmation. The pick of item 1
        // relies on this refresh, since that branch does not call it itself.
        this.mSingleListAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                OtaFeaturePreferenceFragment.this.initAutoDownloadNetworkPreference(OtaFeaturePreferenceFragment.this.mActivity);
            }
        });
        this.mSingleListAlertDialog.show();
    }

    /**
     * Returns false so the default click handling continues; the rows that react to taps use
     * OnlyOneClickListener instead.
     */
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
