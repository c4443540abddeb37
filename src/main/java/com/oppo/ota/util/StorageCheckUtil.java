package com.oppo.ota.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.oppo.ota.db.AbstractSharePref;
import com.oppo.ota.db.SharedPrefHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StorageCheckUtil {
    private static final String COLUMN_NAME_VERSION = "version";
    private static final String COLUMN_NAME_XML = "xml";
    private static final long DATA_SIZE_128G = 128;
    private static final long DATA_SIZE_16G = 16;
    private static final long DATA_SIZE_256G = 256;
    private static final long DATA_SIZE_32G = 32;
    private static final long DATA_SIZE_512G = 512;
    private static final long DATA_SIZE_64G = 64;
    private static final String EMMC = "/proc/devinfo/emmc";
    private static final String FLASH_LOW_THRESHOLD_KEY = "sys_flash_low_threshold";
    private static final String FLASH_NAME_DEFAULT = "default";
    private static final String FLASH_NAME_HYNIX = "hynix";
    private static final String FLASH_NAME_OLD_SKHYNIX = "SKhynix";
    private static final String SYSTEM_FLASH_THRESHOLD_FILE_NAME = "sys_flash_threshold_config.xml";
    public static final String SYSTEM_FLASH_THRESHOLD_KEY = "sys_flash_threshold_config";
    private static final String TAG = "StorageCheckUtil";
    private static final String TAG_FALSH = "flash";
    private static final String TAG_NAME = "name";
    private static final String TAG_PARAM = "param";
    private static final String TAG_SIZE = "size";
    private static final String TAG_VALUE = "value";
    /**
     * 300 MiB in bytes (300 * 1048576).
     */
    public static final long THRESHOLD_DELTA_DATA_LOW = 314572800;
    private static final String UFS = "/proc/devinfo/ufs";
    private static final Uri CONTENT_URI = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
    private static volatile StorageCheckUtil sStorageCheckUtil = null;
    private Context mContext = null;
    private StatFs mFileStatsData = null;
    private long mTotalDataSize = 0;
    private String mFlashName = "";
    private volatile long mDataLowThreshold = 0;
    private long mDefaultLowThreshold = 0;
    private int mRemoteVersion = 0;

    /**
     * mDataLowThreshold starts as the persisted value, or 0 before any threshold has been stored;
     * updateDataThreshold refreshes it in the background.
     */
    private StorageCheckUtil(Context context) {
        this.mContext = context;
        this.mTotalDataSize = getDataSize();
        this.mFlashName = getFlashName();
        this.mDataLowThreshold = SharedPrefHelper.getHelper().getDefaultSharedPref().readLong("sys_flash_low_threshold", 0);
        OppoLog.d(TAG, "init mTotalDataSize: " + this.mTotalDataSize + ", mFlashName: " + this.mFlashName + ", mDataLowThreshold: " + CommonUtil.formatBytesLocked(this.mDataLowThreshold));
    }

    /**
     * Double-checked locking relies on the volatile field. The application context is kept so the
     * singleton does not hold on to the caller's context.
     */
    public static StorageCheckUtil getInstance(Context context) {
        if (sStorageCheckUtil == null) {
            synchronized (StorageCheckUtil.class) {
                if (sStorageCheckUtil == null) {
                    sStorageCheckUtil = new StorageCheckUtil(context.getApplicationContext());
                }
            }
        }
        return sStorageCheckUtil;
    }

    public void updateDataThreshold() {
        UpdateDataThresholdRunnable updateDataThresholdRunnable = new UpdateDataThresholdRunnable();
        new Thread(updateDataThresholdRunnable).start();
    }

    public long getDataFreeSpace() {
        if (this.mFileStatsData == null) {
            this.mFileStatsData = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        }
        long j;
        try {
            // restat refreshes the cached StatFs so each call sees current free space rather than
            // the figures from construction.
            this.mFileStatsData.restat(Environment.getDataDirectory().getAbsolutePath());
            j = this.mFileStatsData.getAvailableBlocksLong() * this.mFileStatsData.getBlockSizeLong();
        } catch (Exception e) {
            OppoLog.e(TAG, "getDataFreeSpace: fail", e);
            j = -1;
        }
        if (j < 0) {
            // Free space could not be read; report enough space above the low threshold
            OppoLog.d(TAG, "getDataFreeSpace: fileStatsData is null!!!");
            // For example, a 500 MiB threshold yields 500 MiB + 600 MiB (629145600 bytes), so a
            // failed read never looks like low storage.
            j = this.mDataLowThreshold + 629145600;
        }
        OppoLog.d(TAG, "getDataFreeSpace: freeDataSpace: " + CommonUtil.formatBytesLocked(j));
        return j;
    }

    public long getDataLowThreshold() {
        OppoLog.d(TAG, "getDataLowThreshold: mDataLowThreshold: " + CommonUtil.formatBytesLocked(this.mDataLowThreshold));
        return this.mDataLowThreshold;
    }

    public class UpdateDataThresholdRunnable implements Runnable {
        public void run() {
            // This call must come first because it sets mRemoteVersion, which the comparisons
            // below read.
            String dataFromProvider = StorageCheckUtil.this.getDataFromProvider(StorageCheckUtil.SYSTEM_FLASH_THRESHOLD_KEY);
            int localVersion = StorageCheckUtil.this.getLocalVersion(StorageCheckUtil.SYSTEM_FLASH_THRESHOLD_FILE_NAME);
            AbstractSharePref defaultSharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            // The key includes the Android and OS versions, so after an OS change the stored
            // version reads as 0 and the config is applied again.
            String str = CommonUtil.getAndroidVerison() + "_" + CommonUtil.getColorOSVersion() + "_" + "romupdate_xml_version" + "_" + StorageCheckUtil.SYSTEM_FLASH_THRESHOLD_FILE_NAME;
            int readInt = defaultSharedPref.readInt(str, 0);
            OppoLog.d(StorageCheckUtil.TAG, "UpdateDataThresholdRunnable: mRemoteVersion: " + StorageCheckUtil.this.mRemoteVersion + ", spVersion: " + readInt + ", localVersion = " + localVersion);
            // The remote XML is used only when it is non-empty and newer than the bundled asset.
            // If it is not also newer than the stored version, nothing is reapplied, and the local
            // branch is not tried either.
            if (!TextUtils.isEmpty(dataFromProvider) && StorageCheckUtil.this.mRemoteVersion > localVersion) {
                if (StorageCheckUtil.this.mRemoteVersion <= readInt) {
                    return;
                }
                defaultSharedPref.writePref(str, StorageCheckUtil.this.mRemoteVersion);
                OppoLog.d(StorageCheckUtil.TAG, "UpdateDataThresholdRunnable use remote xml");
                StorageCheckUtil.this.parserConfigXmlValue(dataFromProvider);
                StorageCheckUtil.this.checkDataLowThreshold();
            } else if (localVersion > readInt || StorageCheckUtil.this.mDataLowThreshold <= 0) {
                String dataFromAssest = StorageCheckUtil.this.getDataFromAssest(StorageCheckUtil.SYSTEM_FLASH_THRESHOLD_FILE_NAME);
                defaultSharedPref.writePref(str, localVersion);
                OppoLog.d(StorageCheckUtil.TAG, "UpdateDataThresholdRunnable use local xml");
                StorageCheckUtil.this.parserConfigXmlValue(dataFromAssest);
                StorageCheckUtil.this.checkDataLowThreshold();
            }
        }
    }

    /**
     * Prefers a vendor-specific threshold and falls back to the "default" entry. Only a positive
     * value is persisted, so a failed parse never overwrites a stored threshold with 0.
     */
    private void checkDataLowThreshold() {
        OppoLog.d(TAG, "checkDataLowThreshold: mDataLowThreshold: " + CommonUtil.formatBytesLocked(this.mDataLowThreshold) + ", mDefaultLowThreshold: " + CommonUtil.formatBytesLocked(this.mDefaultLowThreshold));
        long j = this.mDataLowThreshold;
        if (j <= 0) {
            j = this.mDefaultLowThreshold;
            if (j > 0) {
                this.mDataLowThreshold = j;
            }
        }
        if (this.mDataLowThreshold > 0) {
            SharedPrefHelper.getHelper().getDefaultSharedPref().writePref(FLASH_LOW_THRESHOLD_KEY, this.mDataLowThreshold);
        }
    }

    /**
     * Prefers the UFS node over the eMMC node and returns "default" when neither exists. "SKhynix"
     * is normalised to "hynix" so it can match the config entry names.
     */
    private String getFlashName() {
        String str = UFS;
        if (!new File(str).exists()) {
            str = new File(EMMC).exists() ? EMMC : "";
        }
        String flashName = FLASH_NAME_DEFAULT;
        if (!TextUtils.isEmpty(str)) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileReader = new FileReader(str);
                bufferedReader = new BufferedReader(fileReader);
                // The flash vendor is the value after ':' on the last line
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    String[] parts = readLine.split(":");
                    if (parts.length > 1) {
                        flashName = parts[1];
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        OppoLog.e(TAG, "getFlashType: fr close fail ", e2);
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                        OppoLog.e(TAG, "getFlashType: br close fail ", e3);
                    }
                }
            }
            flashName = flashName.trim();
            if (flashName.equalsIgnoreCase(FLASH_NAME_OLD_SKHYNIX)) {
                flashName = FLASH_NAME_HYNIX;
            }
        }
        return flashName;
    }

    /**
     * The result is in GB and must equal a param "size" attribute in the config. Example: a 100
     * GiB partition exceeds 64 GiB (68719476736), so it reports 128. Anything at or below 16 GiB
     * reports 16.
     */
    private long getDataSize() {
        if (this.mFileStatsData == null) {
            this.mFileStatsData = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        }
        long blockCountLong = this.mFileStatsData.getBlockCountLong() * this.mFileStatsData.getBlockSizeLong();
        // Round the total data partition size up to the nominal capacity in GB
        if (blockCountLong > 274877906944L) {
            return 512;
        }
        if (blockCountLong > 137438953472L) {
            return 256;
        }
        if (blockCountLong > 68719476736L) {
            return 128;
        }
        if (blockCountLong > 34359738368L) {
            return 64;
        }
        return blockCountLong > 17179869184L ? 32 : 16;
    }

    /**
     * Reads only the first matching row. As a side effect it sets mRemoteVersion, which stays
     * unchanged when no row matches. Returns null on exception or when there are no rows.
     */
    private String getDataFromProvider(String str) {
        Cursor cursor = null;
        String result = null;
        String[] strArr = {"version", COLUMN_NAME_XML};
        try {
            cursor = this.mContext.getContentResolver().query(CONTENT_URI, strArr, "filtername=\"" + str + "\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex("version");
                int columnIndex2 = cursor.getColumnIndex(COLUMN_NAME_XML);
                cursor.moveToNext();
                result = cursor.getString(columnIndex2);
                this.mRemoteVersion = cursor.getInt(columnIndex);
            } else {
                OppoLog.w(TAG, "getDataFromProvider app cursor is null !!!");
            }
        } catch (Exception e) {
            OppoLog.w(TAG, "getDataFromProvider fail, because of " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private String getDataFromAssest(String str) {
        InputStream inputStream = null;
        try {
            inputStream = this.mContext.getResources().getAssets().open(str);
            byte[] bArr = new byte[inputStream.available()];
            inputStream.read(bArr);
            return new String(bArr, Charset.forName("UTF-8"));
        } catch (Exception e) {
            OppoLog.e(TAG, "getDataFromAssest fail:", e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    OppoLog.e(TAG, "getDataFromAssest: close fail ", e2);
                }
            }
        }
    }

    /**
     * Sizes are compared in GB and values are given in MB, converted here to bytes. For example,
     * value 500 becomes 524288000. A vendor match returns at once. A "default" match records
     * mDefaultLowThreshold and mDataLowThreshold and the scan continues, so a later vendor entry
     * still takes precedence.
     */
    private void parserConfigXmlValue(String str) {
        if (TextUtils.isEmpty(str)) {
            OppoLog.e(TAG, "parserConfigXmlValue: xmlValue is null");
            return;
        }
        try {
            XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
            newPullParser.setInput(new StringReader(str));
            newPullParser.nextTag();
            String str2 = "";
            while (true) {
                int next = newPullParser.next();
                // Event code 2 is XmlPullParser.START_TAG, 3 is END_TAG and 1 is END_DOCUMENT.
                if (next == 2) {
                    String name = newPullParser.getName();
                    if (TAG_FALSH.equals(name)) {
                        str2 = newPullParser.getAttributeValue(null, "name");
                    } else if (TAG_PARAM.equals(name) && ((!TextUtils.isEmpty(this.mFlashName) && this.mFlashName.equalsIgnoreCase(str2)) || FLASH_NAME_DEFAULT.equalsIgnoreCase(str2))) {
                        long parseLong = Long.parseLong(newPullParser.getAttributeValue(null, TAG_SIZE));
                        long j = this.mTotalDataSize;
                        if (j == parseLong) {
                            long parseLong2 = Long.parseLong(newPullParser.getAttributeValue(null, TAG_VALUE));
                            if (!FLASH_NAME_DEFAULT.equalsIgnoreCase(str2)) {
                                OppoLog.d(TAG, "parserConfigXmlValue: find right low threshold:  " + parseLong2 + " MB");
                                this.mDataLowThreshold = parseLong2 * 1048576;
                                return;
                            }
                            this.mDefaultLowThreshold = parseLong2 * 1048576;
                            this.mDataLowThreshold = this.mDefaultLowThreshold;
                            OppoLog.d(TAG, "parserConfigXmlValue: find default low threshold:  " + parseLong2 + " MB");
                        } else {
                            continue;
                        }
                    }
                } else if (next == 3 && TAG_FALSH.equals(newPullParser.getName())) {
                    // Clearing the name at </flash> keeps param tags outside any flash element
                    // from matching.
                    str2 = null;
                }
                if (next == 1) {
                    return;
                }
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "failed parsing ", e);
        }
    }

    /**
     * Returns the text of the first version element in the bundled asset, or 0 if the file, the
     * element or its number cannot be read.
     */
    private int getLocalVersion(String str) {
        InputStream inputStream = null;
        int i = 0;
        try {
            XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
            inputStream = this.mContext.getResources().getAssets().open(str);
            newPullParser.setInput(inputStream, null);
            newPullParser.nextTag();
            int eventType = newPullParser.getEventType();
            while (eventType != 1) {
                if (2 == eventType && "version".equals(newPullParser.getName())) {
                    String nextText = newPullParser.nextText();
                    if (nextText != null) {
                        i = Integer.parseInt(nextText);
                    }
                    break;
                }
                eventType = newPullParser.next();
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "getLocalVersion failed!", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    OppoLog.e(TAG, "getLocalVersion close fail", e2);
                }
            }
        }
        return i;
    }
}
