/*
 * Integer codes for a download's state, held in DownloadInfo.state and set by DownloadService when
 * it turns a task's result into a report. Each value is a distinct constant from 0 to 13.
 */
package com.oppo.ota.download;

public class DownloadState {
    public final static int DOWNLOAD_STATE_INIT = 0;
    public final static int DOWNLOAD_STATE_PENDING = 1;
    public final static int DOWNLOAD_STATE_DOWNLOADING = 2;
    /**
     * Used for every kind of pause; DownloadService tells them apart through DownloadInfo.reason,
     * from -5 to -9.
     */
    public final static int DOWNLOAD_STATE_PAUSED = 3;
    public final static int DOWNLOAD_STATE_FINISHED = 4;
    public final static int DOWNLOAD_STATE_FAILED = 5;
    public final static int DOWNLOAD_STATE_FAILED_NETWORK_ERR = 6;
    public final static int DOWNLOAD_STATE_FAILED_FILE_DEL = 7;
    public final static int DOWNLOAD_STATE_FAILED_NO_SPACE = 8;
    public final static int DOWNLOAD_STATE_CANCELED = 9;
    public final static int DOWNLOAD_STATE_FAILED_HASH_MISMATCH_ERROR = 10;
    public final static int DOWNLOAD_STATE_FAILED_OPERATION_EXECUTION_ERROR = 11;
    public final static int DOWNLOAD_STATE_FAILED_VERIFY_PACKAGE = 12;
    public final static int DOWNLOAD_STATE_FAILED_INTERRUPTED = 13;
}
