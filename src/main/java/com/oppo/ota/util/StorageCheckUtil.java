/*
 * Works out a low-storage threshold for the data partition, chosen by the partition's nominal size
 * tier and the flash vendor, and reports free space on that partition. The singleton constructor
 * measures the size tier, reads the vendor from a device node, and loads the threshold persisted
 * by an earlier run. updateDataThreshold then starts a thread that reads a threshold XML from a
 * content provider or from a bundled asset, comparing versions kept in shared preferences. That
 * thread parses the matching entry into mDataLowThreshold, and checkDataLowThreshold persists it.
 * getDataLowThreshold and getDataFreeSpace read the current values, and getDataSize and
 * getDataFreeSpace share one StatFs instance.
 */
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
    public static final long THRESHOLD_DELTA_DATA_LOW = 314572800;
    private static final String UFS = "/proc/devinfo/ufs";
    /**
     * Content provider table queried for a remotely delivered copy of the threshold XML, selected
     * by filter name.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
    private static volatile StorageCheckUtil sStorageCheckUtil = null;
    private Context mContext = null;
    /**
     * Created by whichever of getDataSize and getDataFreeSpace runs first, then reused;
     * getDataFreeSpace restats it on each call so the figures are current.
     */
    private StatFs mFileStatsData = null;
    /**
     * Nominal capacity tier in GB, from 16 to 512, as computed by getDataSize and compared with
     * the size attribute of XML param entries.
     */
    private long mTotalDataSize = 0;
    private String mFlashName = "";
    /**
     * Threshold in bytes, written by the updater thread and read by callers. It is 0 until a value
     * is loaded from preferences or parsed.
     */
    private volatile long mDataLowThreshold = 0;
    /**
     * Byte threshold from a matching "default" XML entry, used by checkDataLowThreshold when no
     * vendor-specific entry set mDataLowThreshold.
     */
    private long mDefaultLowThreshold = 0;
    /**
     * Version of the provider XML, set as a side effect of getDataFromProvider, so the runnable
     * reads it only after that call.
     */
    private int mRemoteVersion = 0;

    /**
     * Size tier and vendor are read once here. Loading the persisted threshold means
     * getDataLowThreshold has a value before the updater thread finishes.
     */
    private StorageCheckUtil(Context context) {
        this.mContext = context;
        this.mTotalDataSize = getDataSize();
        this.mFlashName = getFlashName();
        this.mDataLowThreshold = SharedPrefHelper.getHelper().getDefaultSharedPref().readLong("sys_flash_low_threshold", 0);
        OppoLog.d(TAG, "init mTotalDataSize: " + this.mTotalDataSize + ", mFlashName: " + this.mFlashName + ", mDataLowThreshold: " + CommonUtil.formatBytesLocked(this.mDataLowThreshold));
    }

    /**
     * Double-checked locking on the volatile field builds one instance. The application context is
     * kept, so the caller's own context is not retained.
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

    /**
     * The version check and XML parse run on a new thread, so mDataLowThreshold may change after
     * this returns; each call starts another thread.
     */
    public void updateDataThreshold() {
        UpdateDataThresholdRunnable updateDataThresholdRunnable = new UpdateDataThresholdRunnable();
        new Thread(updateDataThresholdRunnable).start();
    }

    /**
     * Free bytes are available blocks times block size. In the fallback, a threshold of 0 yields
     * 600 MB, and a 500 MB threshold yields 1100 MB.
     */
    public long getDataFreeSpace() {
        if (this.mFileStatsData == null) {
            this.mFileStatsData = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        }
        long freeSpace;
        try {
            this.mFileStatsData.restat(Environment.getDataDirectory().getAbsolutePath());
            freeSpace = this.mFileStatsData.getAvailableBlocksLong() * this.mFileStatsData.getBlockSizeLong();
        } catch (Exception e) {
            OppoLog.e(TAG, "getDataFreeSpace: fail", e);
            freeSpace = -1;
        }
        if (freeSpace < 0) {
            // Free space could not be read; report enough space above the low threshold
            OppoLog.d(TAG, "getDataFreeSpace: fileStatsData is null!!!");
            freeSpace = this.mDataLowThreshold + 600 * CommonUtil.MB_BYTES;
        }
        OppoLog.d(TAG, "getDataFreeSpace: freeDataSpace: " + CommonUtil.formatBytesLocked(freeSpace));
        return freeSpace;
    }

    public long getDataLowThreshold() {
        OppoLog.d(TAG, "getDataLowThreshold: mDataLowThreshold: " + CommonUtil.formatBytesLocked(this.mDataLowThreshold));
        return this.mDataLowThreshold;
    }

    /**
     * Chooses between the remote and bundled XML by comparing three versions: remote, from the
     * provider; local, from the asset; and stored, the version last applied. For example, with
     * local 3, stored 3 and remote 5, the remote XML is parsed and 5 is stored. On the next run
     * remote 5 is not above stored 5, so nothing is re-parsed. With no provider data, local 3,
     * stored 5 and a positive threshold, neither branch runs.
     */
    public class UpdateDataThresholdRunnable implements Runnable {
        public void run() {
            String dataFromProvider = StorageCheckUtil.this.getDataFromProvider(StorageCheckUtil.SYSTEM_FLASH_THRESHOLD_KEY);
            int localVersion = StorageCheckUtil.this.getLocalVersion(StorageCheckUtil.SYSTEM_FLASH_THRESHOLD_FILE_NAME);
            AbstractSharePref defaultSharedPref = SharedPrefHelper.getHelper().getDefaultSharedPref();
            // The key includes the Android and OS versions, so after a system upgrade the stored
            // version reads as 0 and an XML is applied again.
            String versionKey = CommonUtil.getAndroidVerison() + "_" + CommonUtil.getColorOSVersion() + "_" + "romupdate_xml_version" + "_" + StorageCheckUtil.SYSTEM_FLASH_THRESHOLD_FILE_NAME;
            int storedVersion = defaultSharedPref.readInt(versionKey, 0);
            OppoLog.d(StorageCheckUtil.TAG, "UpdateDataThresholdRunnable: mRemoteVersion: " + StorageCheckUtil.this.mRemoteVersion + ", spVersion: " + storedVersion + ", localVersion = " + localVersion);
            if (!TextUtils.isEmpty(dataFromProvider) && StorageCheckUtil.this.mRemoteVersion > localVersion) {
                // This remote version was already applied; its threshold is in preferences and was
                // loaded by the constructor.
                if (StorageCheckUtil.this.mRemoteVersion <= storedVersion) {
                    return;
                }
                defaultSharedPref.writePref(versionKey, StorageCheckUtil.this.mRemoteVersion);
                OppoLog.d(StorageCheckUtil.TAG, "UpdateDataThresholdRunnable use remote xml");
                StorageCheckUtil.this.parserConfigXmlValue(dataFromProvider);
                StorageCheckUtil.this.checkDataLowThreshold();
            } else if (localVersion > storedVersion || StorageCheckUtil.this.mDataLowThreshold <= 0) {
                String dataFromAssest = StorageCheckUtil.this.getDataFromAssest(StorageCheckUtil.SYSTEM_FLASH_THRESHOLD_FILE_NAME);
                defaultSharedPref.writePref(versionKey, localVersion);
                OppoLog.d(StorageCheckUtil.TAG, "UpdateDataThresholdRunnable use local xml");
                StorageCheckUtil.this.parserConfigXmlValue(dataFromAssest);
                StorageCheckUtil.this.checkDataLowThreshold();
            }
        }
    }

    /**
     * If parsing matched only a default entry, or left the threshold at 0, the default value is
     * taken. Only a positive threshold is written, so a parse that found nothing does not replace
     * a stored value with 0.
     */
    private void checkDataLowThreshold() {
        OppoLog.d(TAG, "checkDataLowThreshold: mDataLowThreshold: " + CommonUtil.formatBytesLocked(this.mDataLowThreshold) + ", mDefaultLowThreshold: " + CommonUtil.formatBytesLocked(this.mDefaultLowThreshold));
        long threshold = this.mDataLowThreshold;
        if (threshold <= 0) {
            threshold = this.mDefaultLowThreshold;
            if (threshold > 0) {
                this.mDataLowThreshold = threshold;
            }
        }
        if (this.mDataLowThreshold > 0) {
            SharedPrefHelper.getHelper().getDefaultSharedPref().writePref(FLASH_LOW_THRESHOLD_KEY, this.mDataLowThreshold);
        }
    }

    /**
     * Reads the vendor from the UFS node, or else from the eMMC node. With neither node, or no
     * line containing ':', it returns "default", which matches only the default XML entries. The
     * old vendor spelling is mapped to the current name so it matches the XML.
     */
    private String getFlashName() {
        String nodePath = UFS;
        if (!new File(nodePath).exists()) {
            nodePath = new File(EMMC).exists() ? EMMC : "";
        }
        String flashName = FLASH_NAME_DEFAULT;
        if (!TextUtils.isEmpty(nodePath)) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileReader = new FileReader(nodePath);
                bufferedReader = new BufferedReader(fileReader);
                // The flash vendor is the value after ':' on the last line
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Lines without ':' leave the earlier value unchanged.
                    String[] parts = line.split(":");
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
     * Each step compares against a power-of-two GiB bound. For example, a partition of 119 GiB
     * exceeds 64 GiB but not 128 GiB, so it returns 128; anything at or below 16 GiB returns 16.
     */
    private long getDataSize() {
        if (this.mFileStatsData == null) {
            this.mFileStatsData = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        }
        long totalBytes = this.mFileStatsData.getBlockCountLong() * this.mFileStatsData.getBlockSizeLong();
        // Round the total data partition size up to the nominal capacity in GB
        if (totalBytes > 274877906944L) {
            return 512;
        }
        if (totalBytes > 137438953472L) {
            return 256;
        }
        if (totalBytes > 68719476736L) {
            return 128;
        }
        if (totalBytes > 34359738368L) {
            return 64;
        }
        return totalBytes > 17179869184L ? 32 : 16;
    }

    /**
     * Returns the xml column of the first row for filterName and records that row's version in
     * mRemoteVersion. With no row, a null cursor or an exception, it returns null and leaves
     * mRemoteVersion unchanged.
     */
    private String getDataFromProvider(String filterName) {
        Cursor cursor = null;
        String result = null;
        String[] projection = {"version", COLUMN_NAME_XML};
        try {
            cursor = this.mContext.getContentResolver().query(CONTENT_URI, projection, "filtername=\"" + filterName + "\"", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int versionIndex = cursor.getColumnIndex("version");
                int xmlIndex = cursor.getColumnIndex(COLUMN_NAME_XML);
                cursor.moveToNext();
                result = cursor.getString(xmlIndex);
                this.mRemoteVersion = cursor.getInt(versionIndex);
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

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Any
     * failure returns null, which parserConfigXmlValue rejects as empty.
     */
    private String getDataFromAssest(String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = this.mContext.getResources().getAssets().open(fileName);
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            return new String(bytes, Charset.forName("UTF-8"));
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
    private void parserConfigXmlValue(String xmlValue) {
        if (TextUtils.isEmpty(xmlValue)) {
            OppoLog.e(TAG, "parserConfigXmlValue: xmlValue is null");
            return;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xmlValue));
            // Moves to the root element; the loop then visits everything inside it until the end
            // of the document.
            parser.nextTag();
            String flashName = "";
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (TAG_FALSH.equals(name)) {
                        // Kept until the matching end tag, so each param is judged by the flash
                        // element that encloses it.
                        flashName = parser.getAttributeValue(null, "name");
                    } else if (TAG_PARAM.equals(name) && ((!TextUtils.isEmpty(this.mFlashName) && this.mFlashName.equalsIgnoreCase(flashName)) || FLASH_NAME_DEFAULT.equalsIgnoreCase(flashName))) {
                        long dataSize = Long.parseLong(parser.getAttributeValue(null, TAG_SIZE));
                        // Entries for other size tiers are skipped. A missing or non-numeric size
                        // or value throws and ends parsing through the catch, keeping whatever was
                        // recorded so far.
                        if (this.mTotalDataSize == dataSize) {
                            long thresholdMb = Long.parseLong(parser.getAttributeValue(null, TAG_VALUE));
                            if (!FLASH_NAME_DEFAULT.equalsIgnoreCase(flashName)) {
                                OppoLog.d(TAG, "parserConfigXmlValue: find right low threshold:  " + thresholdMb + " MB");
                                this.mDataLowThreshold = thresholdMb * CommonUtil.MB_BYTES;
                                return;
                            }
                            // For example, with mFlashName "hynix" and tier 128, a default entry
                            // of 400 followed by a hynix entry of 500 for size 128 records 400 MB
                            // here. The hynix entry then sets 500 MB and returns.
                            this.mDefaultLowThreshold = thresholdMb * CommonUtil.MB_BYTES;
                            this.mDataLowThreshold = this.mDefaultLowThreshold;
                            OppoLog.d(TAG, "parserConfigXmlValue: find default low threshold:  " + thresholdMb + " MB");
                        } else {
                            continue;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && TAG_FALSH.equals(parser.getName())) {
                    // A param outside any flash element then matches neither the vendor nor the
                    // default, since the name is null.
                    flashName = null;
                }
                if (event == XmlPullParser.END_DOCUMENT) {
                    return;
                }
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "failed parsing ", e);
        }
    }

    /**
     * Returns the number in the first version element of the bundled asset, or 0 if that element
     * is missing, unreadable or not an integer.
     */
    private int getLocalVersion(String fileName) {
        InputStream inputStream = null;
        int version = 0;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            inputStream = this.mContext.getResources().getAssets().open(fileName);
            parser.setInput(inputStream, null);
            parser.nextTag();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (XmlPullParser.START_TAG == eventType && "version".equals(parser.getName())) {
                    String text = parser.nextText();
                    if (text != null) {
                        version = Integer.parseInt(text);
                    }
                    break;
                }
                eventType = parser.next();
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
        return version;
    }
}
