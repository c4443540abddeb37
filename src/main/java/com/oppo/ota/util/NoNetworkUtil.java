/*
 * Answers connectivity questions in two ways: state lookups and live HTTP probes. The lookups
 * cover Wi-Fi, mobile and the active network, plus SIM slots and airplane mode. The two probes
 * fetch a URL with redirects off and two-second timeouts: isNetworkOKByURI reads the page body and
 * compares it with the Wi-Fi gateway and local addresses from DhcpInfo, formatted by long2ip, to
 * spot a login page, while isCaptivePortal returns a normalized status code. A Bluetooth PAN proxy
 * is requested asynchronously; its listener stores the proxy in static state that closeProxy
 * releases before each new request.
 */
package com.oppo.ota.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class NoNetworkUtil {
    public static final String TAG = "NoNetworkUtil";
    /**
     * Used for both the connect and read timeouts of the probes, in milliseconds.
     */
    private static final int SOCKET_TIMEOUT_MS = 2000;
    /**
     * Status codes for callers. Success is -1, so it never collides with the failure values 0 to
     * 3.
     */
    public static final int NETWORK_CONNECT_OK_STR = -1;
    public static final int MOBILE_AND_WLAN_NETWORK_NOT_CONNECT_STR = 1;
    public static final int WLAN_NEED_LOGIN_STR = 2;
    public static final int NO_NETWORK_CONNECT_STR = 3;
    public static final int AIRPLANE_MODE_ON_STR = 0;
    /**
     * Index 0 (200) and index 1 (204) are the success codes the probes compare against. Index 3
     * (599) is the starting value a probe keeps when no response code is read.
     */
    private static final int[] HTTP_RETURN_CODE = {
            200, 204, 399, 599
    };
    private static final String BROWER_PACKAGE_NAME = "com.android.browser";
    private static final String DEFAULT_HTTP_URL = "http://connectivitycheck.gstatic.com/generate_204"; // Android
                                                                                                       // default
                                                                                                       // url
    private static final int THREAD_SLEEP_TIME = 100;

    /**
     * PAN proxy handed to the listener, kept so that closeProxy can release it before another
     * proxy is requested.
     */
    private static BluetoothPan sService;
    private static BluetoothProfile.ServiceListener sProfileServiceListener =
            new ProfileServiceListener();
    /**
     * Set true by the listener when the PAN proxy reports at least one connected device, and reset
     * on service disconnect.
     */
    private static boolean sBluetoothTetherConnected = false;

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager conn =
                (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the CONNECTED state counts; CONNECTING or SUSPENDED return false.
        NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager conn =
                (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null network info for the mobile type is treated as not connected.
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Cheap check with no network traffic: true when the active network is connected.
     */
    public static boolean hasAvaiablelNet(Context context) {
        ConnectivityManager conn =
                (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Checks one SIM slot, by index, through TelephonyManager.hasIccCard(int).
     */
    public static boolean isSimInserted(Context mContext, int index) {
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.hasIccCard(index);
    }

    /**
     * 判断是否有sim卡插入
     */
    private static boolean hasSimCard(Context context) {
        boolean icc_card_exit = false;
        try {
            // Checks slots 0 and 1, the second only if the first is empty. Any exception is logged
            // and the result stays false.
            icc_card_exit = isSimInserted(context, 0) || isSimInserted(context, 1);
        } catch (Exception e) {
            OppoLog.e(TAG, "", e);
        }
        return icc_card_exit;
    }

    /**
     * 通过访问URL来判断网络是否正常
     */
    public static boolean isNetworkOKByURI(Context context, String firstURL) {
        // Defaults to not OK, so any path that does not set a verdict, including an exception,
        // reports failure.
        boolean isNetworkOK = false;
        int httpResponseCode = HTTP_RETURN_CODE[3];
        HttpURLConnection urlConnection = null;
        try {
            // Redirects are disabled, so a redirecting login page shows up as its own 3xx code
            // rather than the status of the page it points to. Caching is off, so each probe
            // reaches the network.
            urlConnection = (HttpURLConnection)new URL(firstURL).openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            // The code is read before the body. For error statuses getInputStream throws
            // IOException, which lands in the catch and yields false.
            httpResponseCode = urlConnection.getResponseCode();
            String url = getStringFromInputStream(urlConnection.getInputStream());
            String getwayIp = gatewayIp(context);
            String localIp = getIpAddress(context);

            OppoLog.d(TAG, "isNetworkOKByURI httpResponseCode =" + httpResponseCode);
            // 解析返回的页面，判断里面是否含有网关、本机ip，有的话就判断被劫持到登录页面了，否则为正常网络。
            if (!TextUtils.isEmpty(url)) {
                if (url != null && (getwayIp != null && url.contains(getwayIp)
                        || localIp != null && url.contains(localIp))) {
                    isNetworkOK = false;
                } else {
                    isNetworkOK = httpResponseCode == HTTP_RETURN_CODE[0];
                }
            } else {
                // An empty body, as from a 204 reply, passes with either 200 or 204.
                isNetworkOK = httpResponseCode == HTTP_RETURN_CODE[0]
                        || httpResponseCode == HTTP_RETURN_CODE[1];
            }
        } catch (IOException e) {
            OppoLog.d(TAG, "Probably not a portal: exception " + e);
            isNetworkOK = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return isNetworkOK;
    }

    /**
     * 解析网络连接结果的返回值
     */
    protected static int isCaptivePortal(String firstURL) {
        // Returns the status after normalization. An empty 200, or a 200 with header Connection:
        // Keep-Alive, becomes 204; any other code is returned as received. An IOException,
        // including a timeout or an error status thrown by getInputStream, returns 599 because the
        // code was never reassigned.
        int httpResponseCode = HTTP_RETURN_CODE[3];
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection)new URL(firstURL).openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            // Opening the input stream sends the request. The stream itself is not read; only the
            // status and headers are used.
            urlConnection.getInputStream();
            httpResponseCode = urlConnection.getResponseCode();
            // a 200 response that is empty or has Connection: Keep-Alive
            // is treated as a 204 response
            boolean isEmptyResponse200 =
                    httpResponseCode == HTTP_RETURN_CODE[0]
                            && urlConnection.getContentLength() == 0;
            if (isEmptyResponse200) {
                OppoLog.d(TAG, "Empty 200 response interpreted as 204 response.");
                httpResponseCode = HTTP_RETURN_CODE[1];
            }

            // Runs after the empty-body conversion, so a response already turned into 204 is not
            // tested again. The header value must equal Keep-Alive exactly, including case.
            if (httpResponseCode == HTTP_RETURN_CODE[0]
                    && urlConnection.getHeaderField("Connection") != null
                    && urlConnection.getHeaderField("Connection").equals("Keep-Alive")) {
                OppoLog.d(TAG, "response 200 Connection - Alive.");
                httpResponseCode = HTTP_RETURN_CODE[1];
            }

            // 状态码204：No Content，即只需要发送头部信息，而不需要发送body信息内容
            // 状态码599:网络连接超时错误
            return httpResponseCode;
        } catch (IOException e) {
            OppoLog.d(TAG, "Probably not a portal: exception " + e);
            return httpResponseCode; // Code 599: network timeout
        } finally {
            // disconnect runs on both the return path and the exception path, after the return
            // value has been computed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * 用来判断sim卡运营商是否是国内
     * 
     * @return false is chinese operator, true is not chinese
     */
    private static boolean isNotChineseOperator(Context context) {
        // An empty operator string returns false, so an unknown operator counts as domestic.
        // Otherwise, any code not starting with 460 is reported as not Chinese.
        String network_operator = TelephonyManager.getDefault().getNetworkOperator();

        if (!TextUtils.isEmpty(network_operator) && !network_operator.startsWith("460")) {
            OppoLog.d(TAG, "isNotChineseOperator:not Chinese operator!");
            return true;
        }
        return false;
    }

    public static Boolean isAirplaneMode(Context context) {
        // Reads the global setting with a default of 0, so a missing value means airplane mode is
        // off. The result is boxed.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Reads line by line and rejoins each line with \n, so line endings are normalized and the
     * final line gets a newline even if the source had none. An IOException while reading is
     * printed and the text read so far is returned. The stream is closed in finally, and an
     * IOException from that close propagates.
     */
    public static String getStringFromInputStream(InputStream is) throws IOException {
        BufferedReader br = null;
        StringBuffer buffer = new StringBuffer();
        String line = "";
        try {
            br = new BufferedReader(new InputStreamReader(new BufferedInputStream(
                    new BufferedInputStream(is))));
            while ((line = br.readLine()) != null) {
                buffer.append(line).append("\n");
            }
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return buffer.toString();
    }

    public static String long2ip(long ip) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf((int)(ip & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int)((ip >> 8) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int)((ip >> 16) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int)((ip >> 24) & 0xff)));
        return sb.toString();
    }

    public static String gatewayIp(Context context) {
        String getwayIp = null;
        WifiManager wifiManager =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Only a null DhcpInfo makes this return null.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            getwayIp = long2ip(dhcpInfo.gateway);
        }
        return getwayIp;
    }

    public static String getIpAddress(Context context) {
        String ipAddress = null;
        WifiManager wifiManager =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            ipAddress = long2ip(dhcpInfo.ipAddress);
        }
        return ipAddress;
    }

    /**
     * Runs only when the adapter is on: it releases any earlier PAN proxy, then asks for a new
     * one. The answer arrives later in ProfileServiceListener, so sBluetoothTetherConnected has
     * not been updated when this method returns.
     */
    public static void getBluetoothTether(Context context) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            int state = btAdapter.getState();
            if (state == BluetoothAdapter.STATE_ON) {
                closeProxy();
                // The binding uses the application context rather than the caller's context.
                btAdapter.getProfileProxy(context.getApplicationContext(),
                        sProfileServiceListener, BluetoothProfile.PAN);
            }
        }
    }

    private static class ProfileServiceListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The proxy is stored in sService for closeProxy, then its connected-device list
            // decides the flag. A null or empty list leaves the flag as it was instead of clearing
            // it.
            AtomicReference<BluetoothPan> ref = new AtomicReference<BluetoothPan>();
            BluetoothPan anPan = (BluetoothPan)proxy;
            ref.set(anPan);
            sService = anPan;
            BluetoothPan btPan = ref.get();
            if (btPan != null) {
                List<BluetoothDevice> btPanDevices = btPan.getConnectedDevices();
                if (btPanDevices != null && btPanDevices.size() > 0) {
                    sBluetoothTetherConnected = true;
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            sBluetoothTetherConnected = false;
        }
    }

    /**
     * Releases the stored PAN proxy and clears sService, so a second call does nothing. If the
     * release throws, the error is logged and sService stays set.
     */
    private static void closeProxy() {
        if (sService != null) {
            try {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(
                        BluetoothProfile.PAN, sService);
                sService = null;
            } catch (Throwable t) {
                OppoLog.e(TAG, "Error cleaning up PAN proxy", t);
            }
        }
    }

    /**
     * Opens the probe URL in whatever activity handles ACTION_VIEW for it, adding BROUGHT_TO_FRONT
     * to the flags. FLAG_ACTIVITY_NEW_TASK is required when the context is not an activity. If no
     * activity can handle the intent, startActivity throws.
     */
    public static void onClickLoginBtn(Context context) {
        Intent loginIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(DEFAULT_HTTP_URL));
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK;
        flag |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
        loginIntent.setFlags(flag);
        context.startActivity(loginIntent);
    }
}
