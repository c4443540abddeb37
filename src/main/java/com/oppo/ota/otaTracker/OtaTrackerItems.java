/*
 * Holds only public static final String codes, one lower-snake-case value per condition. Comments
 * group them into install-time conditions, problems found during download or upgrade, in-progress
 * and waiting states, download results, patch failures and odex failures. The class has no methods
 * or instance state, and callers refer to the constants by name. Because these are compile-time
 * constants, Java copies their values into each class that uses them, so a changed value only
 * takes effect in a caller after that caller is recompiled.
 */
package com.oppo.ota.otaTracker;

public class OtaTrackerItems {

    public static final String INSTALL_INTERFACE_EXCEPTION = "install_interface_exception"; // 安装接口异常
    public static final String INSTALL_INFO_ERROR = "install_info_error"; // 安装时，发现升级信息有问题
    public static final String IN_PERSON_WIFI = "in_person_wifi"; // WiFi处于热点、共享状态
    public static final String PHONE_CALLING = "phone_calling"; // 通话状态
    public static final String SET_ALARM_NOT_TRIGGER = "set_alarm_not_trigger"; // 设定的静默安装时间没有被触发
    public static final String PUSH_CLEAR_THE_DATA = "push_clear_the_data"; // PUSH自动触发已被清除
    public static final String SET_PUSH_ALARM_NOT_TRIGGER = "set_push_alarm_not_trigger";
    public static final String SCREEN_OFF_NO_ENOUGH_TIME = "screen_off_no_enough_time"; // 息屏时间不满足阈值
    public static final String COPY_BOOT_ART_ERROR = "copy_boot_art_error"; // 拷贝boot art 错误
    public static final String OTA_VERSION_NOT_MATCH = "ota_version_not_match"; // 安装时发现版本号不对
    public static final String OTA_VERIFY_PACKAGE_ERROR = "ota_verify_package_error"; // 升级包校验失败

    // 下载升级时检查到异常
    public static final String PATCH_ROMUPDATE_CLOSE = "patch_romupdate_close"; // 差分包中开关未打开
    public static final String ODEX_ROMUPDATE_CLOSE = "odex_romupdate_close"; // 触发odex时开关未打开
    public static final String PIN_MODE = "pin_mode"; // PIN模式
    public static final String PACKAGE_NO_EXIST = "package_no_exist"; // 包不存在
    public static final String ORIGIN_FILE_NO_EXIST = "origin_file_no_exist"; // 原始文件不存在
    /**
     * Unlike OTA_VERSION_NOT_MATCH above, this value has no ota_ prefix, so the two are distinct
     * codes.
     */
    public static final String WRONG_VERSION = "wrong_version";
    public static final String SECONDARY_USER = "secondary_user"; // 非主用户
    public static final String START_PATCH_BUT_ROOT = "start_patch_but_root"; // 触发差分时判断出用户已经root
    public static final String START_ODEX_BUT_ROOT = "start_odex_but_root"; // 触发odex时判断用户已经root
    public static final String UPDATE_PATCH_BUT_ROOT = "update_patch_but_root"; // 定时查询到有差分包，但是此时用户已经root
    public static final String DOWNLOAD_PATCH_PKG_BUT_ROOT = "download_patch_pkg_but_root"; // 下载差分包时用户已经root
    /**
     * The value contains a capital I, unlike every other code here, so any exact string comparison
     * must keep that case.
     */
    public static final String PATCH_FILE_INFO_EXCEPTION = "patch_file_Info_exception"; // 差分包信息异常

    // 下载升级过程中的状态
    public static final String DOWNLOAD_IN_PROCESS = "download_in_process";
    public static final String DOWNLOAD_FINISH_WAIT_TRIGGER_INSTALL = "download_finish_wait_trigger_install";
    public static final String DOWNLOAD_SUCCESS_AND_START_PATCH = "download_success_and_start_patch";
    public static final String PATCH_SUCCESS_AND_START_ODEX = "patch_success_and_start_odex";
    public static final String PATCHING_NOW = "patching_now";
    public static final String ODEXING_NOW = "odexing_now";
    public static final String AUTO_DOWNLOAD_NO_TO_TIME = "auto_download_no_to_time";
    public static final String ODEX_FAIL_WAIT_TRIGGER_INSTALL = "odex_fail_wait_trigger_install";
    public static final String PATCH_FAIL_WAIT_TRIGGER_INSTALL = "patch_fail_wait_trigger_install";
    public static final String ODEX_SUCCESS_WAIT_TRIGGER_INSTALL = "odex_success_wait_trigger_install";
    public static final String ORIGIN_FILE_NAME_EXCEPTION = "origin_file_name_exception";
    public static final String PATCH_FILE_NO_EXIST = "patch_file_no_exist";
    /**
     * The constant's name says NO_MOUNT while its value says not_mount; anything matching on the
     * stored text must use the value.
     */
    public static final String FILE_SYSTEM_NO_MOUNT = "file_system_not_mount";

    // 下载状态
    public static final String DOWNLOAD_ALL_SIZE_ERROR = "download_all_size_error"; // 总的文件大小异常
    public static final String DOWNLOAD_ALL_MD5_ERROR = "download_all_md5_error";
    public static final String DOWNLOAD_AUTO_PAUSE = "download_auto_pause";
    public static final String DOWNLOAD_USER_PAUSE = "download_user_pause";
    public static final String DOWNLOAD_FAIL = "download_fail";

    // 差分失败
    public static final String PATCH_FAIL = "patch_fail"; // 差分失败
    public static final String NO_IN_WIFI = "no_in_wifi"; // WiFi不可用

    // odex失败
    public static final String ODEX_TIME_IS_OVER = "odex_time_is_over"; // Odex时间已经超过了超时时间阈值
    public static final String ODEX_FAIL = "odex_fail"; // Odex失败
    public static final String SPACE_NOT_ENOUGH = "space_not_enough";
    public static final String REMOVE_FILE_ERROR = "remove_file_error";

    /**
     * Placed after the odex group, with no group comment of its own.
     */
    public static final String LOW_POWER = "low_power";
}
