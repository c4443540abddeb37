/*
 * Holds constants for working with the platform update engine. Integer user codes mark which
 * caller holds the engine, and lists group those codes into public, streaming and non-streaming
 * sets. The class also holds result codes for whether the current user can be interrupted, lists
 * of state values, a recovery path, package component names, and the class and method names used
 * to reach UpdateEngine. All members are static and none change.
 */
package com.oppo.ota.abupdate;

import java.util.Arrays;
import java.util.List;

public class ABConstants {
    /*
     * update_engine对应的用户类型
     */
    public static class UpdateEngineUser {
        //ota backgourd静默 streaming
        public static final int UPDATE_ENGINE_USER_OTA_SILENCE_STREAMING = 40;
        //ota backgourd静默 none streaming
        public static final int UPDATE_ENGINE_USER_OTA_SILENCE_NONE_STREAMING = 60;
        //ota uiservice弹窗 streaming
        public static final int UPDATE_ENGINE_USER_OTA_UI_STREAMING = 120;
        //ota uiservice弹窗 none streaming
        public static final int UPDATE_ENGINE_USER_OTA_UI_NONE_STREAMING = 140;
        //ota uiservice弹窗 本地升级包
        public static final int UPDATE_ENGINE_USER_OTA_UI_LOCAL = 160;
        //ota 企业OTA
        public static final int UPDATE_ENGINE_USER_OTA_ENTERPRISE = 100;

        //接口最终状态沉淀
        public static final int UPDATE_ENGINE_USER_NONE = 0;

        //OTA各使用方 信号量都是ota;其中有一个在使用，其他不能进行
        public static final List<Integer> LIST_UPDATE_ENGINE_USER_OTA_PUBLIC = Arrays.asList(UPDATE_ENGINE_USER_OTA_UI_LOCAL,
                UPDATE_ENGINE_USER_OTA_UI_NONE_STREAMING,UPDATE_ENGINE_USER_OTA_UI_STREAMING,
                UPDATE_ENGINE_USER_OTA_SILENCE_NONE_STREAMING,UPDATE_ENGINE_USER_OTA_SILENCE_STREAMING);

        /**
         * The streaming set is 120 and 40, and the non-streaming set below is 160, 140 and 60.
         * Together they form the public OTA list. Enterprise 100 and the SAU codes 80 and 20
         * belong to none of these lists.
         */
        public static final List<Integer> LIST_UPDATE_ENGINE_USER_OTA_STREAMING = Arrays.asList(
                UPDATE_ENGINE_USER_OTA_UI_STREAMING,UPDATE_ENGINE_USER_OTA_SILENCE_STREAMING);

        public static final List<Integer> LIST_UPDATE_ENGINE_USER_OTA_NONE_STREAMING = Arrays.asList(
                UPDATE_ENGINE_USER_OTA_UI_LOCAL,UPDATE_ENGINE_USER_OTA_UI_NONE_STREAMING,
                UPDATE_ENGINE_USER_OTA_SILENCE_NONE_STREAMING);
        //sau升级中心使用 为了和OTA进行区分
        public static final int UPDATE_ENGINE_USER_SAU_UI = 80;
        /**
         * The SAU codes 80 and 20 differ from every OTA code, so a check against the OTA lists
         * never matches them.
         */
        public static final int UPDATE_ENGINE_USER_SAU_SILENCE = 20;
    }

    /*
     * update_engine使用的升级包本地路径
     */
    public static class UpdateEngineUserPath {
        /**
         * This is an absolute path on the device file system, not a path inside the app.
         */
        public static final String LAST_INSTALL_PATH = "/data/cache/recovery/last_install";
    }

    /**
     * The three results are -1, 1 and 0, so callers can switch on them. A value of 0 means no
     * interruption is needed, not that it failed.
     */
    public static class InterruptUpdateEngineUserResult {
        public static final int CAN_NOT_INTERRUPT = -1;
        public static final int CAN_INTERRUPT = 1;
        public static final int NO_NEED_INTERRUPT = 0;

    }

    //升级引擎可以进行抢占的优先级
    public static final List<Integer> LIST_USE_UPDATE_ENGINE_STREAMING_OTA_STATE = Arrays.asList(2,
            4,5,
            6);

    /**
     * Arrays.asList returns fixed-size lists, so calling add or remove on these lists throws
     * UnsupportedOperationException.
     */
    public static final List<Integer> LIST_USE_UPDATE_ENGINE_LOCAL_AND_NONE_STREAMING_OTA_STATE = Arrays.asList(11,
            12,14,15);

    //使用updateEngine的用户类
    public static final String VAB_UPDATE_USER_TYPE = "vab_update_user_type";

    public static class Component{
        public static final String COMPONENT_PAYLOAD_BIN = "payload.bin";
        public static final String COMPONENT_METADATA = "metadata";
    }

    /**
     * The class and method are given by name as strings, which lets callers look them up by
     * reflection.
     */
    public static final String UPDATE_ENGINE_CLASS_PATH = "android.os.UpdateEngine";
    public static final String UPDATE_ENGINE_METHOD_SWITCH_SLOT = "switchSlot";
    public static final int UPDATE_ENGINE_BIND_WAIT_RESPONSE= -118;

}
