/*
 * Manages on-device storage for update packages. It resolves the download, backup, odex and
 * local-update folders, either under a fixed data root or under a path stored in shared
 * preferences, and creates each folder on demand. It also deletes folder trees recursively, hashes
 * files with MD5, and places boot image files into the download folder. Folder getters only log a
 * failed mkdirs, so callers get the path even when the folder does not exist. copyBootFileToOtaDir
 * extracts a file from the update zip when isFileInZip finds it, using getZipRelativeToFile and
 * outputStreamToStream, and otherwise copies the installed system file.
 */
package com.oppo.ota.util;

import android.content.Context;
import android.os.Environment;
import android.os.FileUtils;
import android.os.StatFs;

import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.strategy.OTAStrategy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileManager {
    public static final String ENCRYPT_FILENAME = "repack.encode";
    public static final String TAG = "FileManager";
    public static final String TMP = ".ota";
    public static final String TARGET_ZIP_SUFFIX = "_repack.zip";
    public static final String ENCRYPT_ZIP_SUFFIX = "_repack_encrypt.zip";
    public static final String ORIGIN_ZIP_SUFFIX = "_origin.zip";
    /**
     * Zip entry names of the boot images, relative to the package root with no leading slash, the
     * same form copyBootFileToOtaDir builds from absolute system paths.
     */
    public static final String FILE_ARM_BOOT_OAT = "system/framework/arm/boot.oat";
    public static final String FILE_ARM_BOOT_ART = "system/framework/arm/boot.art";
    public static final String FILE_ARM64_BOOT_OAT = "system/framework/arm64/boot.oat";
    public static final String FILE_ARM64_BOOT_ART = "system/framework/arm64/boot.art";
    private static final String DOWNLOAD_DIR = ".otaPackage";
    private static final String LOCAL_UPDATE_DIR = ".localUpdatePackage";
    private static final String ODEX_DIR = "odexBox";
    /**
     * Installed framework folders whose entries copyBootFileToOtaDir gathers; the trailing slash
     * keeps them directory paths.
     */
    private static final String SYSTEM_BOOT_ARM_PATH = Environment.getRootDirectory() + "/framework/arm/";
    private static final String SYSTEM_BOOT_ARM64_PATH = Environment.getRootDirectory() + "/framework/arm64/";
    private static final String SEPERATOR = File.separator;
    /**
     * Data root used by every getter below that does not read the preference path; it is static
     * but not final, so those getters follow any reassignment.
     */
    private static String sOtaDataDir = "/data/oppo/coloros/OTA";
    private static String sOtaBackUpDataDir = "/data/oppo/coloros/OTA_Backup";

    /**
     * True only for the mounted read-write state; a read-only mount reports a different state
     * string and yields false.
     */
    public static boolean mounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Resolves the storage base through getDownloadStoragePath, so a stored preference path moves
     * this folder. The File is returned even if mkdirs failed.
     */
    public static File getDownloadDir(Context context) {
        String path = getDownloadStoragePath(context);
        File dir = new File(path + SEPERATOR + DOWNLOAD_DIR);
        boolean res;
        if (!dir.exists()) {
            res = dir.mkdirs();
            if (!res) {
                OppoLog.e(TAG, "download dir mkdirs failed!");
            }
        }
        return dir;
    }

    /**
     * Same folder name as getDownloadDir, but anchored at the fixed data root instead of the
     * preference path, and returned as an absolute path string.
     */
    public static String getOtaDownloadPath() {
        File downloadFile = new File(sOtaDataDir + SEPERATOR + DOWNLOAD_DIR);
        if (!downloadFile.exists()) {
            boolean res = downloadFile.mkdirs();
            if (!res) {
                OppoLog.e(TAG, "download dir mkdirs failed!");
            }
        }
        return downloadFile.getAbsolutePath();
    }

    /**
     * Backup counterpart of getOtaDownloadPath: the download folder name under the backup root,
     * created if absent.
     */
    public static String getOtaBackUpDataDir() {
        File backUpFile = new File(sOtaBackUpDataDir + SEPERATOR + DOWNLOAD_DIR);
        if (!backUpFile.exists()) {
            boolean res = backUpFile.mkdirs();
            if (!res) {
                OppoLog.e(TAG, "download dir mkdirs failed!");
            }
        }
        return backUpFile.getAbsolutePath();
    }

    /**
     * Odex folder under the data root, created if absent; a failed mkdirs is logged with the
     * download-folder message.
     */
    public static String getOdexBoxPath() {
        File downloadFile = new File(sOtaDataDir + SEPERATOR + ODEX_DIR);
        if (!downloadFile.exists()) {
            boolean res = downloadFile.mkdirs();
            if (!res) {
                OppoLog.e(TAG, "download dir mkdirs failed!");
            }
        }
        return downloadFile.getAbsolutePath();
    }

    /**
     * A non-empty stored path wins. A null or empty value falls back to the data root, which
     * getStoragePath creates first.
     */
    public static String getDownloadStoragePath(Context context) {
        String downloadPath = SharedPrefHelper.getHelper().getDefaultSharedPref().readString("ota_download_storage_path");
        if (downloadPath == null || downloadPath.equals("")) {
            return getStoragePath();
        } else {
            return downloadPath;
        }
    }

    /**
     * Creates the data root if needed and returns the root string unchanged rather than an
     * absolute form of it.
     */
    public static String getStoragePath() {
        File downloadFile = new File(sOtaDataDir);
        if (!downloadFile.exists()) {
            boolean res = downloadFile.mkdirs();
            if (!res) {
                OppoLog.e(TAG, "download dir mkdirs failed!");
            }
        }
        return sOtaDataDir;
    }

    /**
     * getDownloadDir recreates the folder if absent just before delete removes the whole tree. The
     * download notification cache is cleared afterwards.
     */
    public static void deleteOTAFile(Context context) {
        OppoLog.w(TAG, "deleteOTAFile!");
        File file = FileManager.getDownloadDir(context);
        FileManager.delete(file);
        OTAStrategy.clearDownloadNotifyCache(context);
    }

    /**
     * Depth-first delete: children go before their parent because File.delete fails on a non-empty
     * directory. Failures are only logged, so a partial delete leaves the remaining entries and
     * the method still returns normally.
     */
    public static void delete(File file) {
        if (!file.exists()) {
            OppoLog.e(TAG, file.getName() + " not exist");
            return;
        }
        if (file.isFile()) {
            boolean res = file.delete();
            if (!res) {
                OppoLog.e(TAG, file.getName() + " delete failed");
            }
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // Both branches delete the directory itself; the split only skips recursion when
            // listFiles gives null or an empty array.
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    delete(files[i]);
                }
                boolean res = file.delete();
                if (!res) {
                    OppoLog.e(TAG, file.getName() + " delete failed");
                }
            } else {
                boolean res = file.delete();
                if (!res) {
                    OppoLog.e(TAG, file.getName() + " delete failed");
                }
            }
        }
    }

    /**
     * Feeds the file through an MD5 digest in 1 KB reads and returns lowercase hex. The result is
     * null if the algorithm is unavailable, the file cannot be opened, or a read fails. A 16-byte
     * digest gives 32 characters.
     */
    public static String md5(File file) {
        MessageDigest digest;
        InputStream is = null;
        byte[] buffer = new byte[1024];
        int numRead;
        try {
            digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        try {
            is = new FileInputStream(file);
            while ((numRead = is.read(buffer)) > 0) {
                // Copies exactly numRead bytes, so a short final read does not push stale buffer
                // bytes into the digest.
                byte[] data = new byte[numRead];
                System.arraycopy(buffer, 0, data, 0, numRead);
                digest.update(data);
            }
            return bytes2hex(digest.digest());
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Two hex digits per byte. Masking with 0xff turns a negative byte such as -1 into ff instead
     * of ffffffff.
     */
    public static final String bytes2hex(byte[] bytes) {
        StringBuilder md5Res = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xff);
            // Left-pads single digits, e.g. byte 10 gives a, which becomes 0a.
            if (hex.length() == 1) {
                md5Res.append("0" + hex);
            } else {
                md5Res.append(hex);
            }
        }
        return md5Res.toString().toLowerCase(Locale.getDefault());
    }


    /**
     * Mirrors every entry of the arm and arm64 framework folders into the download folder at the
     * same absolute path. For example, /system/framework/arm/boot.oat is written to the download
     * folder path followed by /system/framework/arm/boot.oat. Returns false when neither folder
     * exists, when either listing is null, when nothing is gathered, or when a target has no
     * parent.
     */
    public static boolean copyBootFileToOtaDir(Context context, String zipFile) {

        ArrayList bootFiles = new ArrayList();
        File fileArm = new File(SYSTEM_BOOT_ARM_PATH);
        File fileArm64 = new File(SYSTEM_BOOT_ARM64_PATH);

        if (!fileArm.exists() && !fileArm64.exists()) {
            return false;
        }

        // Both listings must succeed; if either is null nothing is added and the size check below
        // returns false.
        if (fileArm.listFiles() != null && fileArm64.listFiles() != null) {
            File[] armfiles = fileArm.listFiles();
            for (File file : armfiles) {
                bootFiles.add(file);
            }

            File[] arm64files = fileArm64.listFiles();
            for (File file : arm64files) {
                bootFiles.add(file);
            }
        }

        int nLen = bootFiles.size();

        if (nLen == 0) {
            return false;
        }

        for (int i = 0; i < nLen; i++) {
            File file = (File) bootFiles.get(i);

            String targetPath = getDownloadDir(context).getAbsolutePath() + file.toString();
            // Drops the leading slash to form the zip entry name, e.g.
            // system/framework/arm64/boot.art, matching the form of the FILE_ constants.
            String relativePath = file.toString().substring(1);

            OppoLog.d(TAG, "file = " + file + " targetPath = " + targetPath
                    + " relativePath =" + relativePath);

            // The copy inside the update zip is preferred; the installed file is used only when
            // the zip lacks the entry.
            if (isFileInZip(relativePath, zipFile)) {
                OppoLog.d(TAG, "copy file from zip to ota dir : " + file);
                getZipRelativeToFile(targetPath, relativePath, zipFile);
            } else {
                File targetFile = new File(targetPath);

                File targetFilePatent = targetFile.getParentFile();

                if (targetFilePatent == null) {
                    return false;
                }

                if (!targetFilePatent.exists()) {
                    targetFilePatent.mkdirs();
                }

                OppoLog.d(TAG, "copy file from  : " + file + " to :" + targetFile.toString());

                FileUtils.copyFile(file, targetFile);
            }
        }

        return true;
    }

    /**
     * True only when fileName exists as a path resolved against the process working directory and
     * also names an entry in zipFile. A zip that cannot be opened or read gives false.
     */
    private static boolean isFileInZip(String fileName, String zipFile) {

        File file = new File(fileName);

        if (!file.exists()) {
            return false;
        }

        ZipFile unzipFile = null;

        try {
            unzipFile = new ZipFile(zipFile);

            ZipEntry entry = unzipFile.getEntry(fileName);

            if (entry == null) {
                OppoLog.d(TAG, "file not in zip : " + fileName);
                return false;
            }

            return true;

        } catch (FileNotFoundException e) {
            OppoLog.e(TAG, "getZipRelativeToFile FileNotFoundException :" + e);
        } catch (IOException e) {
            OppoLog.e(TAG, "getZipRelativeToFile IOException :" + e);
        } finally {
            if (unzipFile != null) {
                try {
                    unzipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Extracts entry fileName from the zip at originFile into targetFile, creating parent folders
     * first. The output stream is opened before the zip, so the target file is created even when
     * the entry is missing. All errors are logged rather than thrown.
     */
    public static void getZipRelativeToFile(String targetFile, String fileName, String originFile) {
        InputStream is = null;
        OutputStream os = null;
        ZipFile unzipFile = null;
        File file = new File(targetFile);
        File file_patch = file.getParentFile();
        if (file_patch == null) {
            return;
        }

        if (!file_patch.exists()) {
            boolean res = file_patch.mkdirs();
            if (!res) {
                OppoLog.e(TAG, "target_file_patch parent mkdirs failed!");
            }
        }

        try {
            os = new FileOutputStream(file);
            unzipFile = new ZipFile(originFile);
            ZipEntry entry = unzipFile.getEntry(fileName);
            if (entry == null) {
                // Sends a missing entry through the FileNotFoundException handler so it is logged
                // like a missing file.
                throw new FileNotFoundException("zipEntry is null!");
            }
            is = unzipFile.getInputStream(entry);
            outputStreamToStream(is, os);
        } catch (FileNotFoundException e) {
            OppoLog.e(TAG, "getZipRelativeToFile FileNotFoundException :" + e);
        } catch (IOException e) {
            OppoLog.e(TAG, "getZipRelativeToFile IOException :" + e);
        } finally {
            if (unzipFile != null) {
                try {
                    unzipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies input to output in 4 KB chunks until read returns -1. Returns false for a null stream
     * or any exception, otherwise true. Neither stream is flushed or closed here; the caller owns
     * both.
     */
    public static boolean outputStreamToStream(InputStream input, OutputStream output) {
        if (input == null || output == null) {
            return false;
        }
        boolean res = false;
        try {
            byte[] buffer = new byte[4096];

            int readedCount = 0;
            while (true) {
                readedCount = input.read(buffer, 0, 4096);
                if (readedCount == -1) {
                    break;
                }
                output.write(buffer, 0, readedCount);
            }
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Opens the file in append mode, creating it if absent, and adds the line plus a newline;
     * closing the buffered writer flushes it. Returns false on an I/O error, including one raised
     * while closing.
     */
    public static boolean appendLineToFile(String LineToAppend, String fileRootPath) {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(new File(fileRootPath), true);
            bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.write(LineToAppend + "\n");
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Valid only when the MD5 matches md5 ignoring case and the length equals size. A missing file
     * is only logged here, then fails because md5 returns null for it.
     */
    public static boolean verifyOrignalPackage(Context context, String srcPackagePath,
                                               String md5, long size) {
        File file = new File(srcPackagePath);

        if (!file.exists()) {
            OppoLog.e(TAG, "origanal File not exist!!");
        }
        String md5Str = FileManager.md5(file);
        if (md5Str == null) {
            return false;
        } else if (!md5Str.equalsIgnoreCase(md5)) {
            OppoLog.e(TAG, "verifyOrignalPackage md5 failed");
            return false;
        }
        if (file.length() != size) {
            OppoLog.e(TAG, "verifyOrignalPackage size failed, database size = " + size + " file size = " + file.length());
            return false;
        }
        return true;
    }

    /**
     * Removes the mirrored system tree that copyBootFileToOtaDir writes under the download folder,
     * then drops the stored odex version preference.
     */
    public static void deleteOdexFile(Context context) {
        OppoLog.i(TAG, "delete boot.*");
        String packageName = "/system";
        String filterFile = getDownloadDir(context).getAbsolutePath() + packageName;
        File deleteOatFile = new File(filterFile);
        if (deleteOatFile.exists()) {
            delete(deleteOatFile);
        }
        SharedPrefHelper.getHelper().getDefaultSharedPref().remove("odex_ota_version");
    }

    /**
     * Bytes available to the app on the file system holding path, computed as available blocks
     * times block size. For example, 1000 blocks of 4096 bytes gives 4096000. StatFs throws
     * IllegalArgumentException for an invalid path.
     */
    public static long getAvailableSize(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        return stat.getAvailableBlocksLong() * blockSize;
    }


    /**
     * Local update folder beside the download folder under the same preference-driven storage
     * path, created if absent.
     */
    public static File getLocalUpdateDir(Context context) {
        String storage = getDownloadStoragePath(context);
        File tmpFile = new File(storage + SEPERATOR + LOCAL_UPDATE_DIR);
        boolean res;
        if (!tmpFile.exists()) {
            res = tmpFile.mkdirs();
            if (!res) {
                OppoLog.e(TAG, "localUpdate dir mkdirs failed!");
            }
        }
        return tmpFile;
    }

    /**
     * getLocalUpdateDir recreates the folder if absent just before delete removes it and
     * everything inside.
     */
    public static void deleteLocalFile(Context context) {
        OppoLog.w(TAG, "deleteLocalFile");
        FileManager.delete(FileManager.getLocalUpdateDir(context));
    }
}
