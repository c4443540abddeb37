/*
 * Downloads an update package over HTTP into the download directory, resuming from the saved byte
 * count with a Range header and reporting progress to an observer. When a custom URL is present,
 * one call() runs two phases: the public package first, then, once it is complete and renamed, the
 * custom package, with mPublicFinished switching between them. Each loop pass opens a new
 * connection, and retry budgets, network checks and the volatile cancel and pause flags (set from
 * other threads by cancel() and pause()) decide whether to retry, pause or return a Result. Sizes,
 * counts and paths are written back into the shared DownloadInfo so a later task can resume.
 */
package com.oppo.ota.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.oppo.ota.db.SharedPrefHelper;
import com.oppo.ota.util.BufferedRandomAccessFile;
import com.oppo.ota.util.CommonUtil;
import com.oppo.ota.util.FileManager;
import com.oppo.ota.util.OppoLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

public class DownloadTask implements Callable<DownloadTask.Result> {
    private static final String TAG = "DownloadTask";

    public enum Result {
        SUCCESS, FAILED, FAILED_NO_SPACE, FAILED_FILE_DELETE, PAUSED_NETWORK_ERR, 
        CANCELED, PAUSED_MANUAL, PAUSED_WAIT_WIFI, PAUSED_WAIT_NETWORK, PAUSED_AUTO_JOB
    }

    /**
     * Shared with callers and changed in place: the constructor rewrites its URLs, call() updates
     * sizes and paths, and pause() and cancel() write its state and count.
     */
    private DownloadInfo mDownloadInfo;
    private Context mContext;

    private static final int BLOCK_SIZE = 4096;
    private static final int UPDATE_BLOCK = 204800;
    /**
     * Budget shared by three cases: range-length mismatches, exceptions while the network is
     * unsuitable, and each block read on an unsuitable network. It is set once per call() and
     * never refilled.
     */
    private static final int DOWNLOAD_ERROR_RETRY_TIMES = 3;
    private static final int SLEEP_TIME = 5000;
    /**
     * Return codes of getWaitNetType(): normal lets the download go on, while the two wait codes
     * map to PAUSED_WAIT_WIFI and PAUSED_WAIT_NETWORK once the budget runs out.
     */
    private static final int NET_WAIT_NETWORK = 2;
    private static final int NET_WAIT_WIFI = 1;
    private static final int NET_NORMAL = 0;
    private static final String CHN_UNICOM_WAP = "uniwap";
    private static final String CHN_UNICOM_3GWAP = "3gwap";
    /**
     * Budget for exceptions while the network is suitable; it is refilled after every block read,
     * so only consecutive failures count.
     */
    private static final int NETWORK_ERROR_RETRY_TIMES = 4;
    /**
     * Connect and read timeouts in milliseconds, applied in createConnection().
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int CONNECTION_SO_TIMEOUT = 30000;

    private static final String RANGE = "RANGE";

    /**
     * Volatile because cancel() sets it from another thread while the read loop polls it through
     * isRunning().
     */
    private volatile boolean mCancled = false;

    /**
     * True only when urlCustom is non-empty and not the literal "NULL"; it selects the two-phase
     * flow in call().
     */
    private boolean mCustomUpdate = false;

    /**
     * 这个变量标示是否双包升级的公共部分已经下载完成了
     */
    private boolean mPublicFinished = false;

    /**
     * pause by mannual
     */
    private volatile boolean mPaused = false;

    /**
     * pause requested by a job
     */
    private volatile boolean mAutoJobPaused = false;

    private IProgressObserver mObserver;

    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_WIFI = 1;

    public static final int NETWORK_DISABLE = 0;
    public static final int TYPE_CHN_UNICOM_WAP = 3;
    public static final int TYPE_WIMAX = 4;
    public static final int TYPE_UNKNOWN = 5;

    public static final int TYPE_BLUETOOTH = 6;

    public DownloadTask (Context context, DownloadInfo info, IProgressObserver observer) {
        mDownloadInfo = info;
        mContext = context;
        mObserver = observer;

        // Because mCustomUpdate is decided first, the custom URLs are rewritten only when they
        // take part in the download.
        if(!TextUtils.isEmpty(info.urlCustom) && !info.urlCustom.equals("NULL")){
            mCustomUpdate = true;
        }
        // When the helper asks for plain HTTP, every "https:" in the URLs in use becomes "http:"
        // before any connection is made.
        if(CommonUtil.getOtaAutoDownloadUseHttp(mContext)){
            OppoLog.d(TAG, "we use the http to download!");
            if(!TextUtils.isEmpty(mDownloadInfo.url) && mDownloadInfo.url.contains("https:")){
                mDownloadInfo.url = mDownloadInfo.url.replace("https:", "http:");
            }
            if(!TextUtils.isEmpty(mDownloadInfo.activeUrl) && mDownloadInfo.activeUrl.contains("https:")){
                mDownloadInfo.activeUrl = mDownloadInfo.activeUrl.replace("https:", "http:");
            }
            if(mCustomUpdate){
                if(mDownloadInfo.urlCustom.contains("https:")){
                    mDownloadInfo.urlCustom = mDownloadInfo.urlCustom.replace("https:", "http:");
                }
                if(mDownloadInfo.activeUrlCustom.contains("https:")){
                    mDownloadInfo.activeUrlCustom = mDownloadInfo.activeUrlCustom.replace("https:", "http:");
                }
            }
        }

    }

    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }
    
    @Override
    public Result call() throws Exception{
        // The package is first written to "<name>.ota" and renamed to "<name>" only after its
        // length checks pass.
        File publicFile = new File(FileManager.getDownloadDir(mContext) + File.separator + mDownloadInfo.name + ".ota");
        
        long spaceRequired = 0;
        File customFile = null;
        if(mCustomUpdate){
            spaceRequired = mDownloadInfo.sizeCustom;
            customFile = new File(FileManager.getDownloadDir(mContext) + File.separator + mDownloadInfo.nameCustom + ".ota");
            mDownloadInfo.pathCustom = customFile.getAbsolutePath();
        }else{
            // Without a custom package, customFile aliases the public file, so one path serves
            // both branches.
            customFile = publicFile;
        }
        
        // check sdcard storages
        long spaceNeed = mDownloadInfo.size + spaceRequired;
        if (!publicFile.exists()
                && CommonUtil.getAvailableSize(FileManager.getDownloadStoragePath(mContext)) < spaceNeed) {
            OppoLog.w(TAG, " sd card space not enough, require " + mDownloadInfo.downloadedSize);
            
            if (mDownloadInfo.downloadedSize > 0) { // 已经下载过一点，返回
                return Result.FAILED_FILE_DELETE;
            } else { // 空间不足
                return Result.FAILED_NO_SPACE;
            }
        } else {
            if (mDownloadInfo.downloadedSize == 0 && publicFile.exists()) {
                OppoLog.w(TAG, "residual file from last download:" + publicFile.getAbsolutePath());
            }
        }
        
        mDownloadInfo.path = publicFile.getAbsolutePath();
        long size =0;
        long downloadedSize = 0;
        
        // Both budgets live outside the loop, so retries through continue draw on the same counts.
        int numConnectRetry = NETWORK_ERROR_RETRY_TIMES;
        int numDownloadRetry = DOWNLOAD_ERROR_RETRY_TIMES;
        while(true){
            // Each pass picks the current phase's size, count, URLs, name and file again, so a
            // continue after phase one switches to the custom package.
            size = mDownloadInfo.size;
            downloadedSize = mDownloadInfo.downloadedSize;
            String tmpU = mDownloadInfo.url;
            String tmpActiveU = mDownloadInfo.activeUrl;
            String tmpN = mDownloadInfo.name;
            File downloadFile = publicFile;
            
            if(mPublicFinished && mCustomUpdate){
                //如果公共部分已经下载成功，那么现在应该下载非公共部分。
                size = mDownloadInfo.sizeCustom;
                downloadedSize = mDownloadInfo.downloadedSizeCustom;
                tmpU = mDownloadInfo.urlCustom;
                tmpActiveU = mDownloadInfo.activeUrlCustom;
                tmpN = mDownloadInfo.nameCustom;
                downloadFile = customFile;
                //公共部分下载完后，将标志位写为true
                SharedPrefHelper.getHelper().getDefaultSharedPref().writePref("double_package_public_success", true);
            }
            
            HttpURLConnection connection  = null;
            // speedMode 0 uses the normal URL and any other value uses the active URL; both run at
            // background thread priority.
            if(mDownloadInfo.speedMode == 0){
                connection = createConnection(tmpU);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                OppoLog.w(TAG, "set normal download speed; url="+tmpU);
            }else{
                connection = createConnection(tmpActiveU);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                OppoLog.w(TAG, "set fast download speed; active_url="+tmpActiveU);
            }
            
            //创建文件
            if(!downloadFile.exists()){
                File newToFile = new File(downloadFile.getParent() + File.separator + tmpN); 
                if(newToFile.exists()){
                    downloadFile = newToFile;
                }else{
                    boolean createToFile = downloadFile.createNewFile();
                    OppoLog.d(TAG, "create download file, success=" + createToFile);
                }
            }
            
            // createConnection() returns null for a malformed URL or a failed open; this counts as
            // a network pause, with no retry.
            if (connection == null) {
                OppoLog.d(TAG," download fail, connection==null");
                return Result.PAUSED_NETWORK_ERR;
            } else { // download
                BufferedRandomAccessFile raf = null;
                InputStream in = null;
                try {
                    connection.setRequestMethod("GET");
                    // Resume point is the smaller of the on-disk length and the saved count. A
                    // file of 5000 bytes with a saved count of 8192 resumes at 5000 and lowers the
                    // count. Because raf.setLength(size) preallocates the whole file, on later
                    // passes the saved count usually decides.
                    long rangeStart = Math.min(downloadFile.length(), downloadedSize);
                    String rangeValue = "bytes=" + rangeStart + "-";
                    if(downloadedSize > rangeStart){
                        OppoLog.w(TAG, "something happened to donwloaded file, change downloaded size to 0.");
                        downloadedSize = rangeStart;
                    }
                    OppoLog.d(TAG," rangeValue is:" + rangeValue + " rangeStart:" + rangeStart);
                    connection.setRequestProperty(RANGE, rangeValue);
                    connection.setRequestProperty("Content-type", "application/octet-stream");
                    connection.connect();
                    // getContentLength() gives -1 when the length is unknown or beyond the int
                    // range, and 0 when nothing is left; both paths try to finish the download
                    // from what is on disk.
                    int leftLength = connection.getContentLength();
                    if (leftLength <= 0) {
                        OppoLog.d(TAG, " leftLength < 0: file length:" + downloadFile.length() + " download size is:" + downloadedSize);
                        if(size == downloadedSize && downloadFile.length() == downloadedSize){
                            OppoLog.d(TAG, " download okay,download successfully");
                            File toFile  = new File(downloadFile.getParent() + File.separator + tmpN);
                            if(!mPublicFinished){
                                mDownloadInfo.path = toFile.getAbsolutePath();
                            }else if(mCustomUpdate){
                                mDownloadInfo.pathCustom = toFile.getAbsolutePath();
                            }
                            boolean renamed;
                            if(!toFile.exists()){
                                // The final name is created first and then the temp file is
                                // renamed onto it; if either step fails, control falls through to
                                // the range check.
                                renamed = toFile.createNewFile() && downloadFile.renameTo(toFile);
                            }else{
                                renamed = downloadFile.renameTo(toFile);
                            }
                            if(renamed){
                                if(mCustomUpdate && !mPublicFinished){
                                    mPublicFinished = true;
                                    continue;
                                }else{
                                    return Result.SUCCESS;
                                }
                            }
                        }      
                    }
                    OppoLog.d(TAG, "size =" + size +"; leftLength=" + leftLength + "; downloadedSize=" + downloadedSize);
                    // Above the int range the content length can't be trusted, so a negative value
                    // skips the check. Otherwise the server must send exactly the missing bytes:
                    // size 10000 with 4000 saved needs a length of 6000. If the server ignores
                    // Range and sends all 10000, this is a mismatch, and three mismatches return
                    // PAUSED_NETWORK_ERR; each retry passes through finally and reconnects at
                    // once.
                    if (size >= 2147483647 && leftLength < 0) {
                         // if the left size of package bigger than 2G, the leftlength cannot represent the right value
                        OppoLog.w(TAG, "the left size of package bigger than 2G, skip leftLength check");
                    } else if (size != leftLength + downloadedSize) { // no ranges support
                        OppoLog.w(TAG, " download fail,size != leftLength + downloadedSize;");
                        numDownloadRetry --;
                        if (numDownloadRetry == 0) {
                            return Result.PAUSED_NETWORK_ERR;
                        }
                        continue;
                    }
                    // Mode "rwd" writes content through to storage, and setLength(size) sizes the
                    // file to the full package before seeking to the resume point.
                    raf = new BufferedRandomAccessFile(downloadFile,"rwd");
                    raf.setLength(size);
                    
                    raf.seek(rangeStart);
                    in = connection.getInputStream();
                    byte[] buf = new byte[BLOCK_SIZE];
                    int readed = 0;
                    OppoLog.i(TAG, "before while");
                    // Reading stops at end of stream or as soon as a cancel, pause or interrupt
                    // makes isRunning() false.
                    while (isRunning() && (readed = in.read(buf, 0, BLOCK_SIZE)) != -1) {
                        numConnectRetry = NETWORK_ERROR_RETRY_TIMES;
                        raf.write(buf, 0, readed);
                        rangeStart += readed;
                        downloadedSize = rangeStart;
                        // State is set to 2 on every block; pause() writes 3 and cancel() writes 9
                        // into the same field.
                        mDownloadInfo.state = 2;
                        // Progress is saved into the current phase's count and sent to the
                        // observer only when the buffered file raises needUpdate; clearing the
                        // flag keeps it to one report per raise.
                        if (raf.needUpdate && isRunning()) {
                            if(!mPublicFinished){
                                mDownloadInfo.downloadedSize = rangeStart;
                            }else if(mCustomUpdate){
                                mDownloadInfo.downloadedSizeCustom = rangeStart;
                            }
                            raf.needUpdate = false;
                            mObserver.onDownloadUpdated(mDownloadInfo);
                        }
                        // If the file is deleted mid-download, the task stops at once rather than
                        // writing into a missing file.
                        if (!downloadFile.exists()) {
                            return Result.FAILED_FILE_DELETE;  // 文件被删除
                        }
                        // stop once the network has been unsuitable for too many blocks
                        int waitNetType = getWaitNetType();
                        // Every block read while the network is unsuitable uses up the shared
                        // budget, so three such blocks pause the download even though data is
                        // flowing.
                        if (waitNetType != NET_NORMAL && --numDownloadRetry == 0) {
                            if (waitNetType == NET_WAIT_WIFI) {
                                return Result.PAUSED_WAIT_WIFI;
                            }
                            return Result.PAUSED_WAIT_NETWORK;
                        }
                    }  
                    OppoLog.i(TAG, "run out of  while readed = [" + readed+"]");
                    
                } catch (RemoteException re) { 
                    OppoLog.d(TAG, " download update RemoteException," + re.toString());
                } catch (Exception e) {
                    OppoLog.d(TAG, " download exception " + e.toString());
                    // wait for a period to check network status
                    int netType = getWaitNetType();
                    if (netType != NET_NORMAL) {
                        numDownloadRetry --;
                        if (numDownloadRetry == 0) {
                            OppoLog.e(TAG, "netWaitType=" + netType);
                            if (netType == NET_WAIT_WIFI) {
                                return Result.PAUSED_WAIT_WIFI;
                            } else {
                                return Result.PAUSED_WAIT_NETWORK;
                            }
                        } else {
                            OppoLog.d(TAG, "try other times!");
                        }
                    } else {
                        // if download error, and network available, just retry 5s later
                        numConnectRetry --;
                        if (numConnectRetry == 0) {
                            OppoLog.d(TAG, "network connected but download exception, do not retry anymore");
                            return Result.PAUSED_NETWORK_ERR;
                        } else {
                            OppoLog.d(TAG, "network connected but download exception, retry in 5s, numConnectRetry="
                                    + numConnectRetry);
                            Thread.sleep(SLEEP_TIME);
                        }
                    }
                    continue;
                } finally {
                    // Runs on every exit from the try, including returns and continues, so the
                    // file, the stream and the connection are released before the next pass or the
                    // return.
                    OppoLog.d(TAG, "finally disconnect the connection!");
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                        
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        OppoLog.d(TAG, " close raf ioException,"
                                + e.toString());
                    }
                    connection.disconnect();
                }
            }
            
            OppoLog.d(TAG, "mCancled=" + mCancled + ", mPaused=" + mPaused +", mAutoJobPaused " + mAutoJobPaused);
            // Order of precedence when several flags are set: cancel first, then manual pause,
            // then job pause.
            if (mCancled) {
                return Result.CANCELED;
            } else if(mPaused) {
                return Result.PAUSED_MANUAL;
            }
            else if(mAutoJobPaused){
            	OppoLog.d(TAG, "Auto job pause!");
            	return Result.PAUSED_AUTO_JOB;
            }
            // The count reached so far is stored in the current phase's field so a later task can
            // resume from it.
            if(!mPublicFinished){
                mDownloadInfo.downloadedSize = downloadedSize;
            }else if(mCustomUpdate){
                mDownloadInfo.downloadedSizeCustom = downloadedSize;
            }
            // Finishing needs both the counted bytes and the on-disk length to equal the expected
            // size. After phase one of a two-phase update, the loop goes on to the custom package;
            // a short stream or a failed rename ends in FAILED.
            if (size == downloadedSize && downloadFile.length() == downloadedSize) {
                OppoLog.d(TAG, " download okay,download successfully");
                File toFile  = new File(downloadFile.getParent() + File.separator + tmpN);
                if(!mPublicFinished){
                    mDownloadInfo.path = toFile.getAbsolutePath();
                }else if(mCustomUpdate){
                    mDownloadInfo.pathCustom = toFile.getAbsolutePath();
                }
                OppoLog.d(TAG, " to file is:" + toFile.getAbsolutePath());
                if(!toFile.exists()){
                    if (toFile.createNewFile() && downloadFile.renameTo(toFile)) {
                        OppoLog.d(TAG, " create and rename ok");
                        if(mCustomUpdate && !mPublicFinished){
                            mPublicFinished = true;
                            continue;
                        }
                        return Result.SUCCESS;
                    }
                }else{
                    OppoLog.d(TAG, " toFile exist");
                    if (downloadFile.renameTo(toFile)) {
                        OppoLog.d(TAG, " rename ok ");
                        if(mCustomUpdate && !mPublicFinished){
                            mPublicFinished = true;
                            continue;
                        }
                        return Result.SUCCESS;
                    }
                }
            }
            return Result.FAILED;
        }
    }

    /**
     * Opens an HTTP connection with connect and read timeouts.
     * @param downloadUrl address to download from
     * @return the connection, or null if it could not be created
     */
    public HttpURLConnection createConnection(String downloadUrl) {
        HttpURLConnection connection = null;
        URL url = null;
        try {
            // Any malformed URL returns the still-null connection, which call() treats as a
            // network pause.
            url = new URL(downloadUrl);
        } catch (MalformedURLException e1) {
            return connection;
        }
        try {
            connection = (HttpURLConnection) url.openConnection();
            
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_SO_TIMEOUT);
        } catch (IllegalArgumentException e) {
            OppoLog.d(TAG, "create connection IllegalArgumentException:" + e.toString());
        } catch (IOException e) {
            OppoLog.d(TAG, "create connection IOException:" + e.toString());
        }
        // If opening throws, the connection can still be null and is returned as is.
        return connection;
    }

    /**
     * Pauses the download; checkActivity marks a pause requested by a job.
     */
    public void pause(boolean checkActivity) {
    	// A job pause is recorded only when no manual pause is set; otherwise a manual pause is
    	// set unless a job pause already exists. For example, a job pause followed by pause(false)
    	// leaves the job pause in place, and call() then returns PAUSED_AUTO_JOB.
    	if(checkActivity && !mPaused){
    		OppoLog.d(TAG, "pause is due to job!");
    		mAutoJobPaused = true;
    		mPaused = false;
    	}else if(!mAutoJobPaused){
    		OppoLog.d(TAG, "pause is due to other!");
    		mPaused = true;
    		mAutoJobPaused = false;
    	}
        // State 3 is written even when neither branch changed a flag.
        mDownloadInfo.state = 3;
    }


    public void cancel() {
        OppoLog.d(TAG, "receive cancel request");
        // Resetting the saved count to 0 makes a later download start over; the partial file stays
        // until clean() deletes it.
        mCancled = true;
        mDownloadInfo.downloadedSize = 0;
        mDownloadInfo.state = 9;
    }

    private boolean isRunning() {
        // An interrupted thread stops the read loop the same way as a cancel or pause.
        return !Thread.currentThread().isInterrupted() && !mCancled && !mPaused && !mAutoJobPaused;
    }

    public void clean() {
        // An empty public path makes this return before the custom path is looked at.
        if (TextUtils.isEmpty(mDownloadInfo.path)) {
            return;
        }
        File file = new File (mDownloadInfo.path);
        File customFile = new File(mDownloadInfo.pathCustom) ;
        // The public and custom files are deleted independently, and the results are only logged.
        if (file.exists()) {
            boolean deleted = file.delete();
            OppoLog.d(TAG, "delete downloaded file " + mDownloadInfo.path + ", result=" + deleted);
        }
        if (customFile.exists()) {
            boolean deleted = customFile.delete();
            OppoLog.d(TAG, "delete downloaded file " + mDownloadInfo.pathCustom + ", result=" + deleted);
        }
    }
    

    public boolean isNetEnable() {
        // Any available network type counts as enabled, including unknown ones.
        return getNetType() != NETWORK_DISABLE;
    }

    public int getWaitNetType() {
        int netType = getNetType();
        // Wi-Fi and Bluetooth always allow downloading; mobile allows it only when supportMobile
        // is 0.
        if (netType == TYPE_WIFI || netType == TYPE_BLUETOOTH) {
            return NET_NORMAL;
        }
        if (netType == TYPE_MOBILE) {
            if (mDownloadInfo.supportMobile == 0) {
                return NET_NORMAL;
            }
            return NET_WAIT_WIFI;
        } else {
            if (mDownloadInfo.supportMobile == 0) {
                return NET_WAIT_NETWORK;
            } else {
                return NET_WAIT_WIFI;
            }
        }
    }

    public int getNetType() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A missing or unavailable active network gives NETWORK_DISABLE.
        if (netInfo != null && netInfo.isAvailable()) {
            switch (netInfo.getType()) {
            case ConnectivityManager.TYPE_BLUETOOTH:
                return TYPE_BLUETOOTH;
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case 2: // mobile mms
            case 3: // mobile supl
            case 4: // mobile dun
            case 5: // mobile hipri
                // The APN from the extra info is matched against the two WAP names and reported as
                // its own type, which getWaitNetType() treats as a non-mobile network.
                String apn = netInfo.getExtraInfo();
                if (CHN_UNICOM_WAP.equals(apn) || CHN_UNICOM_3GWAP.equals(apn)) {
                    return TYPE_CHN_UNICOM_WAP;
                } else {
                    return TYPE_MOBILE;
                }
            case ConnectivityManager.TYPE_WIMAX:
                return TYPE_WIMAX;
            default:
                return TYPE_UNKNOWN;
            }
        }
        return NETWORK_DISABLE;
    }
}
