/*
 * Reads and writes the OTA patch rows behind OTADb.PatchColumns.CONTENT_URI through the content
 * resolver, and keeps the update status in the status shared preference under "ota_update_status".
 * Most queries select rows whose type is 0 or 1, walk the whole cursor so the last matching row
 * wins, and close the cursor in a finally block even when reading throws. Getters that return a
 * status read the table's ota_status column but then overwrite it with the preference value,
 * defaulting to -1, so the preference is the single source of the status. Each projection array
 * fixes column positions, and its reader pulls values by index from those positions.
 */
package com.oppo.ota.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.oppo.ota.download.DownloadInfo;
import com.oppo.ota.install.PackageInstallInfo;
import com.oppo.ota.preodex.Dex2OatInfo;
import com.oppo.ota.query.OtaUpdateInfo;
import com.oppo.ota.query.QueryResponseInfo;
import com.oppo.ota.util.OppoLog;

public class DbHelper {
    private static final String TAG = "DbHelper";

    private static final Uri RAW_URI = Uri.parse("content://com.oppo.ota/raw_sql");

    /**
     * Cursor positions within a projection: position 0 is always _id, so ONE_COL is the first data
     * column and the rest count on from there.
     */
    private static final int ONE_COL = 1;
    private static final int TWO_COL = 2;
    private static final int THREE_COL = 3;
    private static final int FOUR_COL = 4;
    private static final int FIVE_COL = 5;
    private static final int SIX_COL = 6;
    private static final int SEVEN_COL = 7;
    private static final int EIGHT_COL = 8;
    private static final int NIGHT_COL = 9;
    private static final int TEN_COL = 10;
    private static final int ELEVEN_COL = 11;
    private static final int TWELVE_COL = 12;
    private static final int THIRTEEN_COL = 13;
    private static final int FOURTEEN_COL = 14;
    private static final int FIFTEEN_COL = 15;

    /**
     * getOTADownloadInfo reads this by position, so the order here must match its index reads: 1
     * to 8 for the main package and 9 to 15 for the custom package; inserting a column shifts
     * every later read.
     */
    private static final String[] OTA_DOWLOAD_INFO_PROJECTION = {
        "_id", //0
        "url", //1
        "active_url", //2
        "name", //3
        "new_version", //4
        "size", //5
        "downloaded_size", //6
        "md5", //7
        "ota_status", //8
        "url_custom", //9
        "active_url_custom", //10
        "name_custom", //11
        "new_version_custom", //12
        "size_custom", //13
        "downloaded_size_custom", //14
        "md5_custom", //15
    };
    private static final String[] OTA_UPDATE_TYPE_PROJECTION = {
        "_id", //0
        "type", //1
    };
    private static final String[] OTA_UPDATE_STATUS_PROJECTION = {
        "_id", //0
        "ota_status", //1
    };
    private static final String[] OTA_UPDATE_NAME_PROJECTION = {
        "_id", //0
        "name", //1
    };
    private static final String[] OTA_UPDATE_SILENCE_UPDATE_PROJECTION = {
        "_id", //0
        "silence_update", //1
        "notice_type", //2
    };
    private static final String[] OTA_SILENCE_AND_STATE_PROJECTION = {
            "_id", //0
            "silence_update", //1
            "ota_status", //2
    };
    private static final String[] OTA_UPDATE_STATUS_TYPE = {
            "_id", //0
            "ota_status", //1
            "type", //2
    };
    /**
     * Read by getOTADataUpdateSize at position 1.
     */
    private static final String[] OTA_NEED_DATA_SPACE = {
        "_id",
        "needDataSpace",
    };
    /**
     * getDownloadPauseReason reads only download_reason at position 2; name is fetched but not
     * read.
     */
    private static final String[] OTA_DOWNLOAD_PAUSE_REASON_PROJECTION = {
            "_id", //0
            "name", //1
            "download_reason", //2
    };
    /**
     * getOTAUpdateInfo reads positions 1 to 11 with literal indices, and getNewAndroidVersionInfo
     * reads android_version at position 11, so both depend on this exact order.
     */
    private static final String[] OTA_UPDATE_INFO_PROJECTION = {
        "_id", //0
        "rom_version", //1
        "type", //2
        "size", //3
        "url", //4
        "recommend", //5
        "description", //6
        "ota_status", //7
        "downloaded_size", //8
        "latestNews", //9
        "os_version", //10
        "android_version", //11
    };

    /**
     * getDex2OatInfo reads positions 1 to 7; package_encrypt_type at position 6 is the value
     * written by setPackageEncryptType.
     */
    private static final String[] OTA_DEX2OAT_INFO_PROJECTION = {
        "_id", //0
        "name", //1
        "type", //2
        "old_version", //3
        "new_version", //4
        "install_pkg_path", //5
        "package_encrypt_type", //6
        "ota_status", //7
    };
    /**
     * getPackageInstallInfo reads positions 1 to 14: 1 to 8 for the main package and 9 to 14 for
     * the custom package.
     */
    private static final String[] OTA_INSTALL_INFO_PROJECTION = {
        "_id", //0
        "name", //1
        "type", //2
        "old_version", //3
        "new_version", //4
        "size", //5
        "md5", //6
        "install_pkg_path", //7
        "ota_status", //8
        "name_custom", //9
        "old_version_custom", //10
        "new_version_custom", //11
        "size_custom", //12
        "md5_custom", //13
        "install_pkg_path_custom", //14
    };

    private static final String[] OTA_VERSION_DES_INFO = {
        "_id", //0
        "description", //1
    };
    /**
     * Shared by getTotalSize, which reads size at position 1, and getDownloadedSize, which reads
     * downloaded_size at position 2.
     */
    private static final String[] OTA_DOWNLOAD_SIZE_DES_INFO = {
        "_id", //0
        "size", //1
        "downloaded_size", //2
        "ota_status", //3
    };
    private static final String[] OTA_INSTALL_PATH_PROJECTION = {
        "_id", //0
        "install_pkg_path", //1
    };

    /**
     * getOtaUpdateStatusAndPatchLevel reads positions 1 and 2 from this projection.
     */
    private static final String[] OTA_UPDATE_STATUS_PATCH_LEVEL_PROJECTION = {
        "_id", //0
        "ota_status", //1
        "google_patch_level", //2
        "silence_update",  // 3
        "notice_type",  // 4
    };

    /**
     * Returns the description column of the last row with type 0 or 1. The result is null when the
     * context is null, when no row matches, or when the column holds NULL.
     */
    public static String getOTAVersionDescritionUrl(Context context) {
        String ota_version = null;
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return ota_version;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_VERSION_DES_INFO,
                    where, null, null);
            if(cursor != null) {
                // With several matching rows, each pass overwrites the result, so the last row the
                // provider returns decides the value.
                while(cursor.moveToNext()) {
                    ota_version = cursor.getString(ONE_COL);
                }
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ota_version;
    }

    /**
     * Reads the name column of the last row with type 0 or 1. It defaults to an empty string, not
     * null, when the context is null or no row matches.
     */
    public static String getOTAUpdateName(Context context) {
        String ota_version = "";
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return ota_version;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_UPDATE_NAME_PROJECTION,
                    where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    ota_version = cursor.getString(ONE_COL);
                }
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ota_version;
    }

    /**
     * Element 0 is silence_update and element 1 is notice_type, taken from the last matching row.
     * Both stay 0 when the context is null or no row matches. This is the same layout that
     * setOTASilenceUpdate writes.
     */
    public static int[] getOTASilenceUpdate(Context context) {
        int[] silence = new int[2];
        silence[0] = 0;
        silence[1]= 0;
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return silence;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI,
                    OTA_UPDATE_SILENCE_UPDATE_PROJECTION, where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    silence[0] = cursor.getInt(ONE_COL);
                    silence[1] = cursor.getInt(TWO_COL);
                }
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        OppoLog.d(TAG, "silence[0]: " + silence[0] + " silence[1]: " + silence[1]);
        return silence;
    }

    /**
     * Element 0 is silence_update from the last matching row, or 0 if none. Element 1 is the
     * preference status, defaulting to -1. For example, with no rows and no stored status the
     * result is {0, -1}. The context must not be null, because there is no guard before
     * getContentResolver.
     */
    public static int[] getOTASilenceTypeAndStatus(Context context) {
        int[] silenceAndState = new int[2];
        silenceAndState[0] = 0;
        silenceAndState[1] = 0;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_SILENCE_AND_STATE_PROJECTION,
                    where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    silenceAndState[0] = cursor.getInt(ONE_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // The status comes from the preference, not from the ota_status column fetched above, so
        // it matches the value that changeUpdateStatus and addOTAUpdateInfo write.
        silenceAndState[1] = SharedPrefHelper.getHelper().getStatusSharedPref().readInt("ota_update_status",
                -1);
        OppoLog.d(TAG, "silenceAndState[0]: " + silenceAndState[0]
                + " silenceAndState[1]: " + silenceAndState[1]);
        return silenceAndState;
    }

    /**
     * The silence array must hold at least two elements. Every row with type 0 or 1 is updated.
     */
    public static void setOTASilenceUpdate(Context context, int[] silence) {
        // Index 0 goes to silence_update and index 1 to notice_type, the layout
        // getOTASilenceUpdate returns, so a value read there can be written back unchanged.
        ContentValues values = new ContentValues();
        values.put("silence_update", silence[0]);
        values.put("notice_type", silence[1]);
        ContentResolver cr = context.getContentResolver();
        Uri uri = OTADb.PatchColumns.CONTENT_URI;
        String where = "type=0 or type=1";
        cr.update(uri, values, where, null);
    }

    /**
     * Element 0 is the status: ota_status from the table, replaced afterwards by the preference
     * status, which defaults to -1. Element 1 is the type from the table.
     */
    public static int[] getOTAPackageTypeAndStatus(Context context) {
        int[] packageTypeAndStatus = new int[2];
        packageTypeAndStatus[0] = 0;
        packageTypeAndStatus[1] = 0;
        // A null context returns {0, 0} without reading the preference, so the caller sees status
        // 0 here rather than the -1 returned when the context is valid but no status is stored.
        if(context == null) return packageTypeAndStatus;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_UPDATE_STATUS_TYPE,
                    where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    packageTypeAndStatus[0] = cursor.getInt(ONE_COL);
                    packageTypeAndStatus[1] = cursor.getInt(TWO_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        packageTypeAndStatus[0] = SharedPrefHelper.getHelper().getStatusSharedPref().readInt("ota_update_status",
                -1);
        return packageTypeAndStatus;
    }

    /**
     * Returns the needDataSpace column of the last row with type 0 or 1. The value is read as an
     * int and widened to the long result, and it is 0 when the context is null or no row matches.
     */
    public static long getOTADataUpdateSize(Context context) {
        long dataSize = 0;
        if(context == null) return dataSize;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_NEED_DATA_SPACE,
                    where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    dataSize = cursor.getInt(ONE_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return dataSize;
    }

    /**
     * Element 1 is google_patch_level from the last row with type 0 or 1. Element 0 ends up as the
     * preference status, defaulting to -1. A null context returns {0, 0} without reading the
     * preference.
     */
    public static int[] getOtaUpdateStatusAndPatchLevel(Context context) {
        int[] statusAndPatchLevel = new int[2];
        if (context == null) {
            return statusAndPatchLevel;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_UPDATE_STATUS_PATCH_LEVEL_PROJECTION,
                    where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    statusAndPatchLevel[0] = cursor.getInt(ONE_COL);
                    statusAndPatchLevel[1] = cursor.getInt(TWO_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        statusAndPatchLevel[0] = SharedPrefHelper.getHelper().getStatusSharedPref().readInt(
                "ota_update_status", -1);
        return statusAndPatchLevel;
    }

    /**
     * Writes the patch level to every row with type 0 or 1; getOtaUpdateStatusAndPatchLevel reads
     * it back as element 1.
     */
    public static void setOtaPatchLevel(Context context, int patchLevel) {
        OppoLog.d(TAG, "update google patch level: " + patchLevel);
        ContentValues values = new ContentValues();
        values.put("google_patch_level", patchLevel);
        ContentResolver cr = context.getContentResolver();
        Uri uri = OTADb.PatchColumns.CONTENT_URI;
        String where = "type=0 or type=1";
        cr.update(uri, values, where, null);
    }

    /**
     * Reads only the preference; the context is not consulted. The result is -1 until a status has
     * been written.
     */
    public static int getOTAUpdateStatus(Context context) {
        return SharedPrefHelper.getHelper().getStatusSharedPref().readInt("ota_update_status",
                -1);
    }

    /**
     * Inserts only when the values carry a non-empty name, and only then sets the preference
     * status to 1; with a missing or empty name neither the table nor the status changes. The name
     * must be stored as a String, or the cast throws ClassCastException.
     */
    public static void addOTAUpdateInfo(Context context, Uri uri, ContentValues values) {
        String name = (String)values.get("name");
        if(name != null && !"".equals(name)) {
            ContentResolver cr = context.getContentResolver();
            cr.insert(uri, values);
            SharedPrefHelper.getHelper().getStatusSharedPref().writePref(
                "ota_update_status", 1);
        }
    }

    /**
     * Fills the info from the last row with type 0 or 1, then lets the preference take over. The
     * state always comes from "ota_update_status". The description and news come from their
     * preference keys, with the table values passed as the fallbacks. A null context returns an
     * empty info object.
     */
    public static OtaUpdateInfo getOTAUpdateInfo(Context context) {
        OtaUpdateInfo ui = new OtaUpdateInfo();
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return ui;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI,
                    OTA_UPDATE_INFO_PROJECTION, where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    ui.versionName = cursor.getString(1);
                    ui.type = cursor.getInt(2);
                    ui.size = cursor.getLong(3);
                    ui.url = cursor.getString(4);
                    ui.recommonad = cursor.getString(5);
                    ui.descripstion = cursor.getString(6);
                    ui.state = cursor.getInt(7);
                    ui.downloadedSize = cursor.getLong(8);
                    ui.news = cursor.getString(9);
                    ui.osVersion = cursor.getString(10);
                    ui.androidVersion = cursor.getString(11);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        AbstractSharePref pref = SharedPrefHelper.getHelper().getStatusSharedPref();
        ui.state = pref.readInt("ota_update_status", -1);
        // Preference values take priority: a description stored under
        // "ota_new_version_descripstion" replaces the table's description column, and the table
        // value serves only as the default.
        ui.descripstion = pref.readString("ota_new_version_descripstion", ui.descripstion);
        ui.news = pref.readString("ota_new_version_news", ui.news);
        return ui;
    }

    /**
     * Returns android_version, position 11 of OTA_UPDATE_INFO_PROJECTION, from the last matching
     * row. Any exception during the query is logged and swallowed, so the caller gets "" or
     * whatever was read before the failure. A NULL column yields null.
     */
    public static String getNewAndroidVersionInfo(Context context) {
        String result = "";
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return result;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = resolver.query(OTADb.PatchColumns.CONTENT_URI, OTA_UPDATE_INFO_PROJECTION, where, null, null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    result = cursor.getString(11);
                }
            }
        } catch (Exception e) {
            OppoLog.d(TAG, "getUpdateInfo error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads one caller-named column from the rows with type 0 or 1 into a Bundle keyed by that
     * column name. Later rows overwrite earlier ones under the same key. The Bundle is empty when
     * the context is null, no row matches, or the query throws, since exceptions are only logged.
     */
    public static Bundle getUpdateInfo(Context context, String projection) {
        Bundle result = new Bundle();
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return result;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            // The query always includes _id at position 0, so the requested column is read at
            // position 1.
            String[] projectionStr = {"_id", projection};
            cursor = resolver.query(OTADb.PatchColumns.CONTENT_URI, projectionStr, where, null, null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    result.putString(projection, cursor.getString(1));
                }
            }
        } catch (Exception e) {
            OppoLog.d(TAG, "getUpdateInfo error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the type column of the last matching row: 0 or 1 when a row exists, and -1 when none
     * exists or the context is null.
     */
    public static int getOTAUpdateType(Context context) {
        int type = -1;
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return type;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_UPDATE_TYPE_PROJECTION,
                    where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    type = cursor.getInt(ONE_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return type;
    }

    /**
     * Removes every row with type 0 or 1. The "ota_update_status" preference is left as it was, so
     * getters that read the preference still report the previous status afterwards.
     */
    public static void deleteOTAItem(Context context) {
        OppoLog.w(TAG, "deleteOTAItem!");
        Uri uri = OTADb.PatchColumns.CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        String whereClause = "type=0 or type=1";
        resolver.delete(uri, whereClause, null);
    }

    public static DownloadInfo getOTADownloadInfo(Context context) {
        DownloadInfo di = new DownloadInfo();
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return di;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_DOWLOAD_INFO_PROJECTION,
                    where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    di.url = cursor.getString(ONE_COL);
                    di.activeUrl = cursor.getString(TWO_COL);
                    di.name = cursor.getString(THREE_COL);
                    di.newVer = cursor.getString(FOUR_COL);
                    di.size = cursor.getLong(FIVE_COL);
                    di.downloadedSize = cursor.getLong(SIX_COL);
                    di.md5 = cursor.getString(SEVEN_COL);
                    di.state = cursor.getInt(EIGHT_COL);

                    // Set to 1 on every matching row regardless of table content; the table has no
                    // column for it in this projection.
                    di.supportMobile = 1;
                    di.urlCustom = cursor.getString(9);
                    di.activeUrlCustom = cursor.getString(10);
                    di.nameCustom = cursor.getString(11);
                    di.newVerCustom = cursor.getString(12);
                    di.sizeCustom = cursor.getLong(13);
                    di.downloadedSizeCustom = cursor.getLong(14);
                    di.md5Custom = cursor.getString(15);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // The table's ota_status read into state above is replaced by the preference status,
        // defaulting to -1, even when no row matched.
        di.state = SharedPrefHelper.getHelper().getStatusSharedPref().readInt("ota_update_status",
                -1);
        return di;
    }


    /**
     * Writes only the preference; the context is not used. Every getter that reports a status
     * reads this value.
     */
    public static void changeUpdateStatus(Context context, int status) {
        SharedPrefHelper.getHelper().getStatusSharedPref().writePref(
                "ota_update_status", status);
    }

    /**
     * When isInit is true, both downloaded counters on every row with type 0 or 1 are reset to 0
     * and info is not read, so it may be null in that case. Otherwise the main and custom
     * downloaded sizes are copied from info.
     */
    public static void setDownloadProcess(Context context, DownloadInfo info, boolean isInit) {
        ContentValues cv = new ContentValues();
        if(isInit) {
            cv.put("downloaded_size", 0L);
            cv.put("downloaded_size_custom", 0L);
        } else {
            cv.put("downloaded_size", info.downloadedSize);
            cv.put("downloaded_size_custom", info.downloadedSizeCustom);
        }
        context.getContentResolver().update(OTADb.PatchColumns.CONTENT_URI, cv,
                "type=0 or type=1", null);
    }

    /**
     * Stores the reason in download_reason on every row with type 0 or 1; getDownloadPauseReason
     * reads it back.
     */
    public static void setDownloadPauseReason(Context context, int pauseReason) {
        ContentValues cv = new ContentValues();
        cv.put("download_reason", pauseReason);
        context.getContentResolver().update(OTADb.PatchColumns.CONTENT_URI, cv,
                "type=0 or type=1", null);
    }

    /**
     * Returns download_reason from the last row with type 0 or 1, or 0 when the context is null or
     * no row matches.
     */
    public static int getDownloadPauseReason(Context context) {
        int downloadPauseReason = 0;
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return downloadPauseReason;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OTADb.PatchColumns.CONTENT_URI,
                    OTA_DOWNLOAD_PAUSE_REASON_PROJECTION, "type=0 or type=1", null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    downloadPauseReason = cursor.getInt(TWO_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return downloadPauseReason;
    }

    /**
     * Unlike most writers here, this matches rows by name rather than by type, so only rows whose
     * name equals the argument get both install paths.
     */
    public static void setInstallPath(Context context, String name, String filePath,
            String filePathCustom) {
        String where = "name=?";
        ContentValues values = new ContentValues();
        values.put("install_pkg_path", filePath);
        values.put("install_pkg_path_custom", filePathCustom);
        // String.valueOf on a null name yields the text "null", which then becomes the bound
        // selection argument.
        context.getContentResolver().update(OTADb.PatchColumns.CONTENT_URI, values, where,
                new String[]{String.valueOf(name)});
    }

    // set PACKAGE_ENCRYPT_TYPE
    public static void setPackageEncryptType(Context context, String name, int packageEncryptType) {
        // The value is written to every row with type 0 or 1 and read back by getDex2OatInfo from
        // position 6.
        ContentValues values = new ContentValues();
        values.put("package_encrypt_type", packageEncryptType);
        ContentResolver cr = context.getContentResolver();
        Uri uri = OTADb.PatchColumns.CONTENT_URI;
        String where = "type=0 or type=1";
        cr.update(uri, values, where, null);
    }

    /**
     * Looks up install_pkg_path by name, returning the last match or null when none. The query
     * runs before the try block, and the context must not be null.
     */
    public static String getInstallFilePath(Context context, String name) {
        ContentResolver cr = context.getContentResolver();
        String where = "name=?";
        Cursor cursor = cr.query(OTADb.PatchColumns.CONTENT_URI, OTA_INSTALL_PATH_PROJECTION,
                where, new String[]{String.valueOf(name)}, null);
        String patchPath = null;
        try {
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    patchPath = cursor.getString(ONE_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return patchPath;
    }

    /**
     * Fills the main and custom install fields from the last row with type 0 or 1. The status then
     * comes from the preference, defaulting to -1. A null context returns the info object without
     * querying.
     */
    public static PackageInstallInfo getPackageInstallInfo(Context context) {
        PackageInstallInfo info = new PackageInstallInfo();
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return info;
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI,
                    OTA_INSTALL_INFO_PROJECTION, where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    info.name = cursor.getString(ONE_COL);
                    info.type = cursor.getInt(TWO_COL);
                    info.oldVersion = cursor.getString(THREE_COL);
                    info.newVersion = cursor.getString(FOUR_COL);
                    info.size = cursor.getLong(FIVE_COL);
                    info.md5 = cursor.getString(SIX_COL);
                    info.path = cursor.getString(SEVEN_COL);
                    info.status = cursor.getInt(EIGHT_COL);
                    info.nameCustom = cursor.getString(NIGHT_COL);
                    info.oldVersionCustom = cursor.getString(TEN_COL);
                    info.newVersionCustom = cursor.getString(ELEVEN_COL);
                    info.sizeCustom = cursor.getLong(TWELVE_COL);
                    info.md5Custom = cursor.getString(THIRTEEN_COL);
                    info.pathCustom = cursor.getString(FOURTEEN_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        info.status = SharedPrefHelper.getHelper().getStatusSharedPref().readInt("ota_update_status",
                -1);
        return info;
    }

    /**
     * Fills the dex2oat fields from the last row with type 0 or 1, with install_pkg_path stored as
     * patchPath. The status is then replaced by the preference value, defaulting to -1. A null
     * context returns the info object without querying.
     */
    public static Dex2OatInfo getDex2OatInfo(Context context) {
        Dex2OatInfo info = new Dex2OatInfo();
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return info;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            String where = "type=0 or type=1";
            cursor = cr.query(OTADb.PatchColumns.CONTENT_URI,
                    OTA_DEX2OAT_INFO_PROJECTION, where, null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    info.name = cursor.getString(ONE_COL);
                    info.type = cursor.getInt(TWO_COL);
                    info.oldVersion = cursor.getString(THREE_COL);
                    info.newVersion = cursor.getString(FOUR_COL);
                    info.patchPath = cursor.getString(FIVE_COL);
                    info.packageEncryptType = cursor.getInt(SIX_COL);
                    info.status = cursor.getInt(SEVEN_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        info.status = SharedPrefHelper.getHelper().getStatusSharedPref().readInt("ota_update_status",
                -1);
        return info;
    }

    /**
     * Updates the row whose name equals info.name; if no row has that name, nothing changes. The
     * description and latestNews written here are the table values getOTAUpdateInfo falls back to
     * when the preference lacks them.
     */
    public static void addOTADescriptionInfo(Context context, QueryResponseInfo info) {
        String where = "name=?";
        ContentValues values = new ContentValues();
        values.put("recommend", info.recommonad);
        values.put("share", info.share);
        values.put("latestNews", info.latestNews);
        values.put("description", info.description);

        ContentResolver cr = context.getContentResolver();
        cr.update(OTADb.PatchColumns.CONTENT_URI, values, where, new String[]{String.valueOf(info.name)});
    }

    /**
     * Returns downloaded_size (position 2) from the last row with type 0 or 1, or 0 when the
     * context is null or no row matches.
     */
    public static long getDownloadedSize(Context context) {
        long downloadedSize = 0;
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return downloadedSize;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OTADb.PatchColumns.CONTENT_URI,
                    OTA_DOWNLOAD_SIZE_DES_INFO, "type=0 or type=1", null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    downloadedSize = cursor.getLong(TWO_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return downloadedSize;
    }

    /**
     * Returns size (position 1) from the last row with type 0 or 1, or 0 when the context is null
     * or no row matches.
     */
    public static long getTotalSize(Context context) {
        long totalSize = 0;
        if(context == null) {
            OppoLog.d(TAG, "the context is null");
            return totalSize;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OTADb.PatchColumns.CONTENT_URI,
                    OTA_DOWNLOAD_SIZE_DES_INFO, "type=0 or type=1", null, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    totalSize = cursor.getLong(ONE_COL);
                }
            }
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return totalSize;
    }
}
