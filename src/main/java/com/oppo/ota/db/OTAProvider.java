package com.oppo.ota.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OTAProvider extends ContentProvider {

    private static final String TAG = "OTAProvider";

    public static final String DB_NAME = "ota.db";

    private static final int DB_VERSION = 20;

    public static final String TABLE_PATCH = "patch";

    public static final String AUTHORITY = "com.oppo.ota";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

    private static final int PATCH = 1;

    private static final int RAW_SQL = 2;

    private static final UriMatcher URI_MATCHER;

    private static final HashMap<String, String> PATCH_PROJECT_MAP;

    private SQLiteOpenHelper mOpenHelper;

    public static final String CALL_GET_DATABASE_INFO = "callGetDatabaseInfo";

    public static final String CALL_GET_UPDATE_INFO = "callGetUpdateInfo";

    public static final String DATABASE_INFO_QUERY_ITEMS = "database_info_query_items";

    public static final String DATABASE_INFO_RESPONSE_ITEMS = "database_info_response_items";

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, TABLE_PATCH, PATCH);
    }

    static {
        PATCH_PROJECT_MAP = new HashMap<String, String>();
        PATCH_PROJECT_MAP.put("_id", "_id");
        PATCH_PROJECT_MAP.put("name", "name");
        PATCH_PROJECT_MAP.put("type", "type");
        PATCH_PROJECT_MAP.put("old_version", "old_version");
        PATCH_PROJECT_MAP.put("new_version", "new_version");
        PATCH_PROJECT_MAP.put("size", "size");
        PATCH_PROJECT_MAP.put("md5", "md5");
        PATCH_PROJECT_MAP.put("url", "url");
        PATCH_PROJECT_MAP.put("active_url", "active_url");
        PATCH_PROJECT_MAP.put("recommend", "recommend");
        PATCH_PROJECT_MAP.put("description", "description");
        PATCH_PROJECT_MAP.put("share", "share");
        PATCH_PROJECT_MAP.put("latestNews", "latestNews");
        PATCH_PROJECT_MAP.put("rom_version", "rom_version");
        PATCH_PROJECT_MAP.put("downloaded_size", "downloaded_size");
        PATCH_PROJECT_MAP.put("download_reason", "download_reason");
        PATCH_PROJECT_MAP.put("install_pkg_path", "install_pkg_path");
        PATCH_PROJECT_MAP.put("package_encrypt_type", "package_encrypt_type");
        PATCH_PROJECT_MAP.put("ota_status", "ota_status");
        PATCH_PROJECT_MAP.put("silence_update", "silence_update");
        PATCH_PROJECT_MAP.put("notice_type", "notice_type");
        PATCH_PROJECT_MAP.put("google_patch_level", "google_patch_level");
        PATCH_PROJECT_MAP.put("needDataSpace", "needDataSpace");
        PATCH_PROJECT_MAP.put("url_custom", "url_custom");
        PATCH_PROJECT_MAP.put("active_url_custom", "active_url_custom");
        PATCH_PROJECT_MAP.put("name_custom", "name_custom");
        PATCH_PROJECT_MAP.put("new_version_custom", "new_version_custom");
        PATCH_PROJECT_MAP.put("size_custom", "size_custom");
        PATCH_PROJECT_MAP.put("downloaded_size_custom", "downloaded_size_custom");
        PATCH_PROJECT_MAP.put("md5_custom", "md5_custom");
        PATCH_PROJECT_MAP.put("rom_version_custom", "rom_version_custom");
        PATCH_PROJECT_MAP.put("needDataSpace_custom", "needDataSpace_custom");
        PATCH_PROJECT_MAP.put("old_version_custom", "old_version_custom");
        PATCH_PROJECT_MAP.put("install_pkg_path_custom", "install_pkg_path_custom");
        PATCH_PROJECT_MAP.put("os_version", "os_version");
        PATCH_PROJECT_MAP.put("android_version", "android_version");
    }

    @Override
    public boolean onCreate() {
        if (CommonUtil.isPhoneInSecondaryUser()) {
            OppoLog.d(TAG, "isPhoneInSecondaryUser,killMyProcess!! ");
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            mOpenHelper = new DatabaseHelper(getContext());
        }
        return true;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        int count;
        String table;

        switch (URI_MATCHER.match(uri)) {
            case PATCH:
                table = TABLE_PATCH;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            return -1;
        }
        count = db.delete(table, whereClause, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case PATCH:
                return "vnd.android.cursor.dir/vnd.oppo.patch";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (URI_MATCHER.match(uri)) {
            case PATCH:
                // getWritableDatabase may throw SQLiteException, e.g. for a read-only database
                SQLiteDatabase db = null;
                try {
                    db = mOpenHelper.getWritableDatabase();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    OppoLog.d(TAG, "SQLiteReadOnlyDatabaseException happened,");
                }

                if (db == null) {
                    return null;
                }

                long rowId = db.insert(TABLE_PATCH, null, values);
                if (rowId > 0) {
                    Uri patchUri = ContentUris.withAppendedId(OTADb.PatchColumns.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(OTADb.PatchColumns.CONTENT_URI,
                            null);
                    return patchUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case PATCH:
                qb.setTables(TABLE_PATCH);
                qb.setProjectionMap(PATCH_PROJECT_MAP);
                String orderBy;
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "";
                } else {
                    orderBy = sortOrder;
                }
                c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection,
                        selectionArgs, null, null, orderBy);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            case PATCH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                if (db == null) {
                    return -1;
                }
                int count = db.update(TABLE_PATCH, values, where, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private String mName;
        private int mType;
        private String mOldVersion;
        private String mNewVersion;
        private long mSize;
        private String mMd5;
        private String mUrl;
        private String mActiveUrl;
        private int mRecommend;
        private String mDescription;
        private String mShare;
        private String mNews;
        private String mRomVersion;// 版本号
        private long mDownloadSize; // 已下载大小
        private int mDownloadReason;
        private String mInstallPkgPath;
        private int mPkgEncryptType;
        private int mOtaStatus;
        private int mSilenceUpdate;
        private int mNoticeType;
        private int mGoolgePatch;

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_PATCH + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "type INTEGER, "
                    + "old_version TEXT, "
                    + "new_version TEXT, "
                    + "size BIGINT, "
                    + "md5 TEXT, "
                    + "url TEXT, "
                    + "active_url TEXT, "
                    + "recommend INTEGER, "
                    + "description TEXT, "
                    + "share TEXT, "
                    + "latestNews TEXT, "
                    + "rom_version TEXT, "
                    + "downloaded_size BIGINT DEFAULT 0, "
                    + "download_reason INTEGER DEFAULT 0, "
                    + "install_pkg_path TEXT, "
                    + "package_encrypt_type INTEGER DEFAULT 0, "
                    + "ota_status INTEGER DEFAULT 0, "
                    + "silence_update INTEGER DEFAULT 0, "
                    + "notice_type INTEGER DEFAULT 0, "
                    + "google_patch_level INTEGER DEFAULT 0, "
                    + "needDataSpace BIGINT DEFAULT 0,"
                    + "url_custom TEXT, "
                    + "active_url_custom TEXT, "
                    + "needDataSpace_custom BIGINT DEFAULT 0,"
                    + "size_custom BIGINT, "
                    + "name_custom TEXT, "
                    + "md5_custom TEXT, "
                    + "rom_version_custom TEXT, "
                    + "new_version_custom TEXT, "
                    + "old_version_custom TEXT, "
                    + "install_pkg_path_custom TEXT, "
                    + "downloaded_size_custom BIGINT DEFAULT 0, "
                    + "os_version TEXT, "
                    + "android_version TEXT  " + ");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            OppoLog.i(TAG, "SQLiteOpenHelper.onUpgrade oldVersion=" + oldVersion + ", newVersion="
                    + newVersion);
            if (newVersion > oldVersion) {
                Cursor cursor = getSQLiteDatabaseCursor(db, OTA_DATABASE_INFO_PROJECTION);
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.execSQL("DROP TABLE if EXISTS " + TABLE_PATCH + ";");
                    this.onCreate(db);
                } else {
                    copyDataBaseInformation(db, cursor, oldVersion);
                    db.execSQL("DROP TABLE if EXISTS " + TABLE_PATCH + ";");
                    this.onCreate(db);
                    reWriteDataBaseInformation(db, oldVersion);
                }

            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            OppoLog.i(TAG, "SQLiteOpenHelper.onDowngrade oldVersion=" + oldVersion + ", newVersion="
                    + newVersion);
            if (newVersion < oldVersion) {
                db.execSQL("DROP TABLE if EXISTS " + TABLE_PATCH + ";");
                this.onCreate(db);
            }
        }

        private Cursor getSQLiteDatabaseCursor(SQLiteDatabase db, String[] columns) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_PATCH);
            qb.setProjectionMap(PATCH_PROJECT_MAP);
            return qb.query(db, columns, "type=0 or type=1", null, null, null, null);
        }

        private void copyDataBaseInformation(SQLiteDatabase db, Cursor cursor, int version) {
            try {
                while (cursor != null && cursor.moveToNext()) {
                    mName = cursor.getString(1);
                    mType = cursor.getInt(2);
                    mOldVersion = cursor.getString(3);
                    mNewVersion = cursor.getString(4);
                    mSize = cursor.getLong(5);
                    mMd5 = cursor.getString(6);
                    mUrl = cursor.getString(7);
                    mActiveUrl = cursor.getString(8);
                    mRecommend = cursor.getInt(9);
                    mDescription = cursor.getString(10);
                    mShare = cursor.getString(11);
                    mNews = cursor.getString(12);
                    mRomVersion = cursor.getString(13);// 版本号
                    mDownloadSize = cursor.getLong(14); // 已下载大小
                    mDownloadReason = cursor.getInt(15);
                    mInstallPkgPath = cursor.getString(16);
                    mPkgEncryptType = cursor.getInt(17);
                    mOtaStatus = cursor.getInt(18);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            if (version >= 16) {
                Cursor silenceCursor = getSQLiteDatabaseCursor(db,
                        OTA_SILENCE_UPDATE_PROJECTION);
                if (silenceCursor != null) {
                    while (silenceCursor.moveToNext()) {
                        mSilenceUpdate = silenceCursor.getInt(1);
                        mNoticeType = silenceCursor.getInt(2);
                    }
                }
                if (silenceCursor != null) {
                    silenceCursor.close();
                }
            }

            if (version >= 17) {
                Cursor patchCursor = getSQLiteDatabaseCursor(db, OTA_GOOGLE_PATCH_PROJECTION);
                if (patchCursor != null) {
                    while (patchCursor.moveToNext()) {
                        mGoolgePatch = patchCursor.getInt(1);
                    }
                }
                if (patchCursor != null) {
                    patchCursor.close();
                }
            }
        }

        private void reWriteDataBaseInformation(SQLiteDatabase db, int version) {

            ContentValues values = new ContentValues();
            values.put("name", mName);
            values.put("type", mType);
            values.put("old_version", mOldVersion);
            values.put("new_version", mNewVersion);
            values.put("size", mSize);
            values.put("md5", mMd5);
            values.put("url", mUrl);
            values.put("active_url", mActiveUrl);
            values.put("recommend", mRecommend);
            values.put("description", mDescription);
            values.put("share", mShare);
            values.put("latestNews", mNews);
            values.put("rom_version", mRomVersion);
            values.put("downloaded_size", mDownloadSize);
            values.put("download_reason", mDownloadReason);
            values.put("install_pkg_path", mInstallPkgPath);
            values.put("package_encrypt_type", mPkgEncryptType);
            values.put("ota_status", mOtaStatus);
            if (version >= 16) {
                values.put("silence_update", mSilenceUpdate);
                values.put("notice_type", mNoticeType);
            }
            if (version >= 17) {
                values.put("google_patch_level", mGoolgePatch);
            }

            db.insert(OTAProvider.TABLE_PATCH, null, values);

        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String callingPackage = getCallingPackage();
        OppoLog.d(TAG, "method=" + method + ", arg=" + arg + " from " + callingPackage);

        CommonUtil.enforcePermission(getContext(), "oppo.permission.OPPO_COMPONENT_SAFE",
                callingPackage);

        if (TextUtils.isEmpty(callingPackage) || TextUtils.isEmpty(method)) {
            return null;
        }

        if (extras == null) {
            OppoLog.d(TAG, "extras is wrong!!");
            return null;
        }

        if (method.equals(CALL_GET_DATABASE_INFO)) {
            Bundle bundle = callGetDatabaseInfo(extras);
            if (bundle != null) {
                OppoLog.d(TAG, "result: " + bundle.toString());
                return bundle;
            }
        }

        if (method.equals(CALL_GET_UPDATE_INFO)) {
            Bundle result = new Bundle();
            String callingPackageName = extras.getString("GetUpdateInfo");
            result = DbHelper.getUpdateInfo(getContext(), callingPackageName);
            if (result != null) {
                OppoLog.d(TAG, "result: " + result.toString());
                return result;
            }
        }
        return super.call(method, arg, extras);
    }

    private Bundle callGetDatabaseInfo(Bundle extras) {
        OppoLog.d(TAG, "get database info");

        SerializableMap map = (SerializableMap) extras
                .getSerializable(DATABASE_INFO_QUERY_ITEMS);
        if (map == null) {
            OppoLog.d(TAG, "serializableMap is null");
            return null;
        }

        OppoLog.d(TAG, "database info items: " + map.toString());

        Map<String, Object> itemMap = map.getDataItemMap();
        if ((itemMap == null) || (itemMap.size() < 1)) {
            OppoLog.d(TAG, "the size of map is 0");
            return null;
        }

        List<String> projectionList = new ArrayList<String>();
        for (String key : itemMap.keySet()) {
            if (PATCH_PROJECT_MAP.containsKey(key)) {
                projectionList.add(key);
            }
        }

        if (projectionList.size() == 0) {
            OppoLog.d(TAG, "all columns are invalid");
            return null;
        }

        String[] projection = new String[projectionList.size()];
        projection = projectionList.toArray(projection);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_PATCH);
        qb.setProjectionMap(PATCH_PROJECT_MAP);
        Cursor cursor = qb
                .query(mOpenHelper.getReadableDatabase(), projection, "type=0 or type=1", null, null, null, null);
        try {
            if (cursor != null) {
                Map<String, Object> returnMap = new HashMap<String, Object>();
                // holds null when the requested type is not recognized
                Object value = null;
                while (cursor.moveToNext()) {
                    for (int index = 0; index < projection.length; index++) {
                        value = null;
                        String key = projection[index];
                        Object type = itemMap.get(key);
                        if (String.class.getName().equals(type)) {
                            value = cursor.getString(index);
                        } else if (Long.class.getName().equals(type)) {
                            value = cursor.getLong(index);
                        } else if (Integer.class.getName().equals(type)) {
                            value = cursor.getInt(index);
                        }
                        returnMap.put(key, value);
                    }
                }
                OppoLog.d(TAG, returnMap.toString());
                map.getDataItemMap().clear();
                map.getDataItemMap().putAll(returnMap);

                Bundle result = new Bundle();
                result.putSerializable(DATABASE_INFO_RESPONSE_ITEMS, map);
                return result;
            }
        } catch (Exception e) {
            OppoLog.d(TAG, "query error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static final String[] OTA_DATABASE_INFO_PROJECTION = new String[] {
            "_id",
            "name",
            "type",
            "old_version",
            "new_version",
            "size",
            "md5",
            "url",
            "active_url",
            "recommend",
            "description",
            "share",
            "latestNews",
            "rom_version",
            "downloaded_size",
            "download_reason",
            "install_pkg_path",
            "package_encrypt_type",
            "ota_status"
    };

    private static final String[] OTA_SILENCE_UPDATE_PROJECTION = new String[] {
            "_id",
            "silence_update",
            "notice_type"};

    private static final String[] OTA_GOOGLE_PATCH_PROJECTION = new String[] {
            "_id",
            "google_patch_level"};
}
