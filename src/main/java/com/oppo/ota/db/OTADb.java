/*
 * Declares the content authority and the column names, content URI and MIME types for a patch
 * table exposed through a content provider. Callers build queries and content values by referring
 * to these constants rather than to literal strings.
 */
package com.oppo.ota.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class OTADb {
    /**
     * This must match the authority segment inside CONTENT_URI below, because that URI is written
     * out as a literal rather than built from this field.
     */
    public static final String AUTHORITY = "com.oppo.ota";

    /**
     * Extending BaseColumns adds the standard _ID and _COUNT names to these columns. Many entries
     * come in pairs in which a second column carries the suffix _custom, so code that reads one of
     * these values may need to read its counterpart too.
     */
    public static final class PatchColumns implements BaseColumns {
        public static final String ACTIVE_URL = "active_url";
        public static final String ACTIVE_URL_CUSTOM = "active_url_custom";
        public static final String ANDROID_VERSION = "android_version";
        /**
         * Rows live under the path "patch" of the authority above, so a single row is addressed by
         * appending its _ID to this URI.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.oppo.ota/patch");
        /**
         * This type describes a single row and CONTENT_TYPE below describes a set of rows,
         * following the Android cursor MIME convention.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.oppo.patch";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.oppo.patch";
        public static final String DESCRIPTION = "description";
        public static final String DOWNLOADED_SIZE = "downloaded_size";
        public static final String DOWNLOADED_SIZE_CUSTOM = "downloaded_size_custom";
        public static final String DOWNLOAD_REASON = "download_reason";
        public static final String GOOGLE_PATCH_LEVEL = "google_patch_level";
        public static final String INSTALL_PKG_PATH = "install_pkg_path";
        public static final String INSTALL_PKG_PATH_CUSTOM = "install_pkg_path_custom";
        public static final String MD5 = "md5";
        public static final String MD5_CUSTOM = "md5_custom";
        public static final String NAME = "name";
        public static final String NAME_CUSTOM = "name_custom";
        /**
         * This column name is camelCase while most others are snake_case, so code must use the
         * constant and not rebuild the name.
         */
        public static final String NEED_DATA_SPACE = "needDataSpace";
        public static final String NEED_DATA_SPACE_CUSTOM = "needDataSpace_custom";
        /**
         * The constant name differs from the stored column name "latestNews".
         */
        public static final String NEWS = "latestNews";
        public static final String NEW_VERSION = "new_version";
        public static final String NEW_VERSION_CUSTOM = "new_version_custom";
        public static final String NOTICE_TYPE = "notice_type";
        public static final String OLD_VERSION = "old_version";
        public static final String OLD_VERSION_CUSTOM = "old_version_custom";
        public static final String OS_VERSION = "os_version";
        public static final String OTA_STATUS = "ota_status";
        public static final String PACKAGE_ENCRYPT_TYPE = "package_encrypt_type";
        public static final String RECOMMEND = "recommend";
        public static final String ROM_VERSION = "rom_version";
        public static final String ROM_VERSION_CUSTOM = "rom_version_custom";
        public static final String SHARE = "share";
        public static final String SILENCE_UPDATE = "silence_update";
        public static final String SIZE = "size";
        public static final String SIZE_CUSTOM = "size_custom";
        public static final String TYPE = "type";
        public static final String URL = "url";
        public static final String URL_CUSTOM = "url_custom";
    }
}
