/*
 * Static helpers for A/B system updates. They read key=value lines from a named entry in an update
 * zip and decide from that metadata whether a package is A/B. They also set POSIX permissions,
 * write the install path for recovery and reboot the device. One integer in Settings.Global
 * records the last update-engine user: readLastInstallFlag, writeInstallFlag and
 * resetLastInstallFlag share it, and checkInstallFlag and clearInstallRecord set it back to 0 when
 * the saved OTA status or user no longer fits a state that uses the update engine. System
 * properties carry the A/B support bit, the merge status and the dialog owner.
 */
package com.oppo.ota.abupdate;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.oppo.ota.db.DbHelper;
import com.oppo.ota.strategy.OTAStrategy;
import com.oppo.ota.util.AppFeature;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.OppoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Holds no instance state; shared state lives only in system properties, Settings.Global and files
 * on disk.
 */
public class ABUpdateUtils {

    private static final String TAG = "ABUpdateUtils";

    /**
     * 读取压缩包中指定条目的内容（按行）
     */
    public static List<String> getZipFileContent(File file, String entryName) {
        // Returns the entry's lines in order. The list is empty when the archive opens but has no
        // entry with that exact name, and the result is null when the file is missing or a plain
        // IOException occurs. A ZipException switches to the stream reader below.
        OppoLog.d(TAG, "getZipFileContent enter");
        // Returns null rather than an empty list, so list2Map yields a null map and isABPackage
        // reports the file as not A/B.
        if (file != null && file.exists() == false) {
            OppoLog.d(TAG, "File not exists");
            return null;
        }
        ZipFile zipFile = null;
        // Set only by a ZipException; the retry runs after finally, so the ZipFile is closed
        // before the file is reopened as a stream.
        boolean shouldRetry = false;
        try {
            zipFile = new ZipFile(file);
            Enumeration<?> entries = zipFile.entries();
            List<String> content = new ArrayList<String>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // Names must match exactly, including case and separators, e.g.
                // META-INF/com/android/metadata.
                if (entry.getName().equals(entryName)) {
                    Scanner scanner = new Scanner(zipFile.getInputStream(entry));
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        OppoLog.d(TAG, "getZipFileContent line = " + line);
                        content.add(line);
                    }
                    scanner.close();
                    // Only the first entry with this name is read.
                    break;
                }
            }
            OppoLog.d(TAG, "getZipFileContent end ");
            return content;
        } catch (ZipException e) {
            e.printStackTrace();
            shouldRetry = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
            }
        }
        if (shouldRetry) {
            return getZipFileContent2(file, entryName);
        }
        return null;
    }

    public static List<String> getZipFileContent2(File file, String entryName) {
        // Walks entries sequentially through their local headers instead of the central directory.
        // Unlike the first reader it returns an empty list, never null, whether the entry is
        // absent or reading failed, so callers cannot tell the two apart.
        OppoLog.d(TAG, "getZipFileContent2 start ");
        List<String> content = new ArrayList<String>();
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(file));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (entryName.equals(ze.getName())) {
                    // zis reports end of data at the end of the current entry, so the Scanner
                    // consumes only this entry; closing the Scanner also closes zis.
                    Scanner scanner = new Scanner(zis);
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        OppoLog.d(TAG, "getZipFileContent2 line = " + line);
                        content.add(line);
                    }
                    scanner.close();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        OppoLog.d(TAG, "getZipFileContent2 end ");
        return content;
    }

    /**
     * Same sequential scan over a caller-supplied stream; closing the wrapper in finally closes
     * that stream too, so the caller cannot reuse it.
     */
    public static List<String> getZipFileContentInputStream(InputStream inputStream, String entryName) {
        List<String> content = new ArrayList<String>();
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(inputStream);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (entryName.equals(ze.getName())) {
                    Scanner scanner = new Scanner(zis);
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        OppoLog.d(TAG, "getZipFileContentInputStream line = " + line);
                        content.add(line);
                    }
                    scanner.close();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * 把 key=value 形式的行转换为映射
     */
    public static Map<String, String> list2Map(List<String> list) {
        // A null list gives a null map, which isABPackage treats as a missing or unreadable
        // package.
        if (list == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String str : list) {
            // Lines without '=' are skipped. The split is at the first '=', so "a=b=c" maps a to
            // "b=c" and "=x" maps the empty key to x; a later duplicate key overwrites the earlier
            // value.
            if (str.contains("=")) {
                int index = str.indexOf("=");
                map.put(str.substring(0, index), str.substring(index + 1));
            }
        }
        return map;
    }

    public static String[] covertListToStringArray(List<String> paramerts) {
        // Null and empty input both give a new zero-length array, never null.
        if (paramerts == null || paramerts.size() < 1) {
            return new String[0];
        }
        return paramerts.toArray(new String[paramerts.size()]);
    }

    public static boolean isDeviceSupportABUpdate(){
        // Defaults to false when the property is unset.
        boolean support = SystemProperties.getBoolean("ro.virtual_ab.enabled", false);
        OppoLog.d(TAG, "isSupportABUpdate support = " + support);
        return support;
    }

    /**
     * 判断Ab包
     */
    public static boolean isABPackage(File file) {
        // Only a null map counts as absent metadata; an empty map falls through to the ota-type
        // check and gives false.
        Map<String, String> metaData = list2Map(getZipFileContent(file, "META-INF/com/android/metadata"));
        if (metaData == null) {
            OppoLog.d(TAG, "META-INF/com/android/metadata not exist");
            return false;
        }
        // Case-insensitive, so ota-type=ab also counts as A/B.
        if (metaData.containsKey("ota-type") && metaData.get("ota-type").equalsIgnoreCase("AB")) {
            OppoLog.d(TAG, "file is AB package");
            return true;
        } else {
            OppoLog.d(TAG, "file is not AB package");
            return false;
        }
    }

    public static void rebootToUpdate(Context context) {
        try {
            // Status is reset and the reboot time recorded first, because a successful
            // PowerManager.reboot does not return.
            CommonUtil.resetOtaAllStatus(context);
            OppoLog.d(TAG, "rebootToUpdate time = " + System.currentTimeMillis());
            CommonUtil.setRebootTime(System.currentTimeMillis());
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (OTAStrategy.isSilenceUpdate()) {
                OppoLog.d(TAG, "rebootToUpdate silence");
                // A silent update stores the elapsed-realtime timestamp under silent_reboot before
                // rebooting with the reason silence; the normal path passes a different reason
                // string.
                Settings.Global.putLong(context.getContentResolver(), "silent_reboot", SystemClock.elapsedRealtime());
                pm.reboot("silence");
            } else {
                OppoLog.d(TAG, "rebootToUpdate normal");
                pm.reboot("System update success");
            }
        } catch (Exception e) {
            // Failures are only printed; the method returns normally, so callers cannot tell
            // whether a reboot was requested.
            e.printStackTrace();
        }
    }

    /**
     * 修改文件权限
     */
    public static boolean chmod(File fileDir) {
        // All nine bits, i.e. mode 0777.
        PosixFilePermission[] list = {
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
                PosixFilePermission.GROUP_READ,
                PosixFilePermission.GROUP_WRITE,
                PosixFilePermission.GROUP_EXECUTE,
                PosixFilePermission.OTHERS_READ,
                PosixFilePermission.OTHERS_WRITE,
                PosixFilePermission.OTHERS_EXECUTE};
        if (!fileDir.exists()) {
            OppoLog.d(TAG, "file " + fileDir.getName() + " not exists");
            return false;
        }
        boolean changePermission = changePermission(fileDir.getAbsolutePath(), list);
        return changePermission;
    }

    public static boolean chmodForInstall(File fileDir) {
        // Owner and group rwx plus read for others, i.e. mode 0774.
        PosixFilePermission[] list = {
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
                PosixFilePermission.GROUP_READ,
                PosixFilePermission.GROUP_WRITE,
                PosixFilePermission.GROUP_EXECUTE,
                PosixFilePermission.OTHERS_READ};
        if (!fileDir.exists()) {
            OppoLog.d(TAG, "file " + fileDir.getName() + " not exists");
            return false;
        }
        boolean changePermission = changePermission(fileDir.getAbsolutePath(), list);
        return changePermission;
    }

    private static boolean changePermission(String filePath, PosixFilePermission... permissions) {
        // Existence is checked again because this takes a path string; both public callers already
        // checked the File.
        if (TextUtils.isEmpty(filePath)) {
            OppoLog.d(TAG, "dir is empty!");
            return false;
        }
        if (!new File(filePath).exists()) {
            OppoLog.d(TAG, "file " + filePath + " not exists");
            return false;
        }
        Set<PosixFilePermission> ps;
        try {
            // The varargs become a set, so duplicates collapse, and an empty argument list would
            // clear every bit (mode 0000).
            ps = new HashSet<PosixFilePermission>();
            Path path = Paths.get(filePath);
            for (PosixFilePermission permission : permissions) {
                ps.add(permission);
            }
            // Replaces the whole mode rather than adding bits; an IOException makes the method
            // return false.
            Files.setPosixFilePermissions(path, ps);
            OppoLog.d(TAG, "change permission success :" + filePath);
            return true;
        } catch (IOException e) {
            OppoLog.d(TAG, "change permission failed !");
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isUpdateEngineMerging() {
        boolean isUpdateEngineMerging = false;
        String status = SystemProperties.get("persist.vendor.oplus.update_status");
        OppoLog.i(TAG, "persist.vendor.oplus.update_status = " + status);
        // Case-insensitive match on Merging; an unset property reads as empty and gives false.
        if ("Merging".equalsIgnoreCase(status)) {
            isUpdateEngineMerging = true;
        }
        return isUpdateEngineMerging;
    }

    public static void setOTAGlobalDialogPopup(boolean allowPopup) {
        OppoLog.d(TAG, "setOTAGlobalDialogPopup = " + allowPopup);
        // On devices without virtual A/B the property is left untouched.
        if (ABUpdateUtils.isDeviceSupportABUpdate() == false) {
            OppoLog.d(TAG, "is not Support AB Update ,ota do not set dialog popup");
            return;
        }
        if (allowPopup) {
            // One property names the dialog owner: ota is set here, sau is read by
            // isSAUGlobalDialogPopup, and empty means none.
            SystemProperties.set("oplus.vab.update.dialog", "ota");
        } else {
            SystemProperties.set("oplus.vab.update.dialog", "");
        }
    }

    public static boolean isOTAGlobalDialogPopup() {
        String value = SystemProperties.get("oplus.vab.update.dialog", "");
        OppoLog.d(TAG, "isOTAGlobalDialogPopup = " + value);
        return value.equalsIgnoreCase("ota");
    }

    public static boolean isSAUGlobalDialogPopup() {
        String value = SystemProperties.get("oplus.vab.update.dialog", "");
        OppoLog.d(TAG, "isSAUGlobalDialogPopup = " + value);
        return value.equalsIgnoreCase("sau");
    }

    public static boolean isSAUGlobalRebootDialogPopup() {
        String value = SystemProperties.get("oplus.vab.update.dialog.reboot", "");
        OppoLog.d(TAG, "isSAUGlobalRebootDialogPopup = " + value);
        // Any non-empty value counts; its content is not checked.
        return TextUtils.isEmpty(value) ? false : true;
    }

    /**
     * 写升级类型
     */
    public static void writeUpdateType(String filePath) {
        try {
            OppoLog.d(TAG, "writeUpdateType filePath = " + filePath);
            // Deleted and recreated each time so the file holds only the latest path.
            File updateTypeFile = new File("/data/cache/recovery/last_install");
            if (updateTypeFile.exists()) {
                updateTypeFile.delete();
            }
            // Creation, chmod and ownership failures are logged and ignored. If creation failed,
            // FileWriter below still creates the file, but chmodForInstall found it missing and
            // applied no mode.
            try {
                updateTypeFile.createNewFile();
            } catch (Exception e) {
                OppoLog.d(TAG, "createNewFile exception: " + e.getMessage());
            }
            try {
                // Sets mode 0774 and passes the cache group to changeOwnerGroup with an empty
                // owner argument.
                chmodForInstall(updateTypeFile);
                CommonUtil.changeOwnerGroup(updateTypeFile.getAbsolutePath(), "", "cache");
            } catch (Exception e) {
                OppoLog.d(TAG, "change permission exception: " + e.getMessage());
            }
            FileWriter fw = new FileWriter(updateTypeFile);
            try {
                // Writes the path with no trailing newline.
                fw.write(filePath);
                fw.flush();
            } catch(Exception e){
                e.printStackTrace();
            }
            // A write failure is printed but the writer is still closed; exceptions from the
            // constructor or close reach the outer handler.
            fw.close();
            OppoLog.d(TAG, "writeLastInstallFlag succ");
        } catch (Exception e) {
            OppoLog.d(TAG, "writeLastInstallFlag ex " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static boolean isSupportNoneStreamingUpdate() {
        // Both checks split A/B devices by the same streaming flag, so at most one of them is
        // true.
        return isDeviceSupportABUpdate() && !AppFeature.sAbStreamingEnabled;
    }

    public static boolean isSupportStreamingUpdate() {
        return isDeviceSupportABUpdate() && AppFeature.sAbStreamingEnabled;
    }

    /**
     * True only on streaming-capable devices whose engine state equals 5; && short-circuits, so
     * the engine is not queried otherwise.
     */
    public static boolean isStreamingFinalizing() {
        // 更新引擎状态 5 为 finalizing
        return isSupportStreamingUpdate() && (ABUpdateManager.getInstance().getUpdateEngineState() == 5 ? true : false);
    }

    /**
     * 判断中断的升级的类型
     * @param curUpdateEngineUser 当前的更新引擎使用者
     * @return 相同返回0；当前值更大或两者都属于OTA返回1；否则返回-1
     */
    public static int getInterruptUpdateEngineUserResult(Context context, int curUpdateEngineUser) {
        // The saved user is 0 when none is recorded. With current 3: saved 3 returns 0 and saved 0
        // returns 1; saved 5 returns 1 only when both 3 and 5 are in the public OTA list, else -1.
        int lastUpdateEngineUser = readLastInstallFlag(context);
        if (curUpdateEngineUser == lastUpdateEngineUser) {
            return 0;
        } else if (curUpdateEngineUser > lastUpdateEngineUser) {
            return 1;
        }
        // Reached only when the current user is lower than the saved one.
        if (ABConstants.UpdateEngineUser.LIST_UPDATE_ENGINE_USER_OTA_PUBLIC.contains(lastUpdateEngineUser)
                && ABConstants.UpdateEngineUser.LIST_UPDATE_ENGINE_USER_OTA_PUBLIC.contains(curUpdateEngineUser)) {
            OppoLog.e(TAG, "UpdateEngineUser");
            return 1;
        }
        return -1;
    }

    /**
     * 当OTA状态不属于使用更新引擎的流包或非流包/本地状态时，
     * 重置对应的updateEngineUser
     */
    public static void checkInstallFlag(Context context) {
        // The OTA status saved in the database decides which saved users are still valid.
        int lastOtaStatus = DbHelper.getOTAUpdateStatus(context);
        if (isSupportStreamingUpdate()) {
            // On streaming devices, a status outside the streaming states clears a streaming user,
            // and a status outside the local and non-streaming states clears user 160. Each reset
            // takes effect only if that user is the one saved.
            if (!ABConstants.LIST_USE_UPDATE_ENGINE_STREAMING_OTA_STATE.contains(lastOtaStatus)) {
                resetLastInstallFlag(context, ABConstants.UpdateEngineUser.LIST_UPDATE_ENGINE_USER_OTA_STREAMING);
            }
            if (!ABConstants.LIST_USE_UPDATE_ENGINE_LOCAL_AND_NONE_STREAMING_OTA_STATE.contains(lastOtaStatus)) {
                resetLastInstallFlag(context,
                        Arrays.asList(160));
            }
        } else {
            // Devices without streaming check only the local and non-streaming states.
            if (!ABConstants.LIST_USE_UPDATE_ENGINE_LOCAL_AND_NONE_STREAMING_OTA_STATE.contains(lastOtaStatus)) {
                resetLastInstallFlag(context,
                        ABConstants.UpdateEngineUser.LIST_UPDATE_ENGINE_USER_OTA_NONE_STREAMING);
            }
        }
    }

    /**
     * 重置更新标志位：上次的标志位在给定列表中时置为0
     */
    public static void resetLastInstallFlag(Context context, List<Integer> updateEngineUsers) {
        // A null list is logged and leaves the flag unchanged.
        if (updateEngineUsers == null) {
            OppoLog.e(TAG, "resetLastInstallFlag error: updateEngineUser == null");
            return;
        }
        int lastUpdateEngineUser = readLastInstallFlag(context);
        OppoLog.d(TAG, "resetLastInstallFlag lastUpdateEngineUser = " + lastUpdateEngineUser + ", updateEngineUser = " + updateEngineUsers);
        // Writes 0 only when the saved user is in the list, so a flag held by any other user is
        // kept.
        if (updateEngineUsers.contains(lastUpdateEngineUser)) {
            Settings.Global.putInt(context.getContentResolver(), "vab_update_user_type", 0);
        }
    }

    /**
     * 读取更新标志位
     */
    public static int readLastInstallFlag(Context context) {
        // Defaults to 0 when the key was never written, which is also the value resets store.
        int flag = Settings.Global.getInt(context.getContentResolver(), "vab_update_user_type", 0);
        OppoLog.d(TAG, "readLastInstallFlag: " + flag);
        return flag;
    }

    /**
     * 写入更新标志位
     */
    public static void writeInstallFlag(Context context, int writeFlag) {
        OppoLog.d(TAG, "writeInstallFlag: " + writeFlag);
        // Overwrites any previous user without comparing; getInterruptUpdateEngineUserResult is
        // where a comparison is available.
        Settings.Global.putInt(context.getContentResolver(), "vab_update_user_type", writeFlag);
    }

    /**
     * 重置ota本地安装状态
     * @param needCancelAndReset 是否需要取消安装、重置更新引擎状态
     */
    public static void clearInstallRecord(Context context, boolean needCancelAndReset) {
        // Does nothing on devices without virtual A/B.
        if (!isDeviceSupportABUpdate()) {
            return;
        }
        int lastUpdateEngineUser = readLastInstallFlag(context);
        OppoLog.w(TAG, "clearInstallRecord updateEngineUser= " + lastUpdateEngineUser + " ,needCancelAndReset = " + needCancelAndReset);
        // Acts only for a public OTA user; because the same list is passed, the reset then always
        // writes 0.
        if (ABConstants.UpdateEngineUser.LIST_UPDATE_ENGINE_USER_OTA_PUBLIC.contains(lastUpdateEngineUser)) {
            resetLastInstallFlag(context, ABConstants.UpdateEngineUser.LIST_UPDATE_ENGINE_USER_OTA_PUBLIC);
            // The engine is cleared only when asked and not while the vendor status reports a
            // merge.
            if (needCancelAndReset && !ABUpdateUtils.isUpdateEngineMerging()) {
                ABUpdateManager.getInstance().clearUpdateEngine();
            }
        }
    }

    /**
     * 更新引擎是否支持切槽功能
     */
    public static boolean hasSwitchSlotMethod() {
        try {
            // The class is found by name at run time and its public methods scanned, so the answer
            // follows the running platform; a missing class is caught and gives false.
            Class<?> clz = Class.forName("android.os.UpdateEngine");
            Method[] methods = clz.getMethods();
            for (Method method : methods) {
                // Matches by name only, whatever the parameter list.
                if (TextUtils.equals(method.getName(), "switchSlot")) {
                    return true;
                }
            }
        } catch (Exception e) {
            OppoLog.w(TAG, "hasSwitchSlotMethod exception: " + e.getMessage());
        }
        return false;
    }

}
