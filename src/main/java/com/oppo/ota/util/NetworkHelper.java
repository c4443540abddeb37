/*
 * Classifies the device's active network into this class's own TYPE_* codes, builds HTTP
 * connections with timeouts, and runs static checks on Wi-Fi addresses and configuration. An
 * instance holds one ConnectivityManager obtained in the constructor. getNetType queries it on
 * every call, and each is* predicate compares a fresh result against one code, so two predicates
 * called in a row may see different network states. The IP-range checks split a dotted address and
 * compare its four numbers with fixed bounds. isPersonalWifi and getCurrentWifiConfiguration both
 * match the current connection's network id against the configured network list.
 */
package com.oppo.ota.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * Fetched once in the constructor and reused by every getNetType call.
     */
    private ConnectivityManager connectManager;

    /**
     * Result codes returned by getNetType. They are this class's own numbering and do not equal
     * ConnectivityManager's type constants, so compare results only against these fields.
     */
    public static final int NETWORK_DISABLE = 0;

    public static final int TYPE_WIFI = 1;

    public static final int TYPE_MOBILE = 2;

    public static final int TYPE_CHN_UNICOM_WAP = 3;

    /**
     * On a mobile connection, these extra-info strings turn the result into TYPE_CHN_UNICOM_WAP.
     * Matching uses equals, so it is exact and case-sensitive.
     */
    private static final String CHN_UNICOM_WAP = "uniwap";

    private static final String CHN_UNICOM_3GWAP = "3gwap";

    public static final int TYPE_WIMAX = 4;

    public static final int TYPE_UNKNOWN = 5;

    /**
     * Defaults in milliseconds for the one-argument createHTTPConnection: 10 000 ms to connect and
     * 30 000 ms to read.
     */
    public static final int CONNECTION_TIMEOUT = 10 * 1000;

    public static final int CONNECTION_SO_TIMEOUT = 30 * 1000;

    public NetworkHelper(Context context) {
        // Retrieve a ConnectivityManager for handling management of network connections

        connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Maps the active network to a TYPE_* code. No active network, or one that is not available,
     * gives NETWORK_DISABLE. Any mobile subtype gives TYPE_MOBILE unless its extra info equals one
     * of the two WAP strings; for example, extra info "3gwap" on TYPE_MOBILE_HIPRI yields
     * TYPE_CHN_UNICOM_WAP. Wi-Fi and WiMAX map directly, and every other type yields TYPE_UNKNOWN.
     */
    public int getNetType() {
        NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
        int result = NETWORK_DISABLE;
        if (activeNetInfo != null) {
            if (activeNetInfo.isAvailable()) {
                switch (activeNetInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        // Extra info may be null. Calling equals on the constant side keeps the
                        // comparison from throwing, and a null falls through to TYPE_MOBILE.
                        String mNetworkInfo = activeNetInfo.getExtraInfo();
                        if (CHN_UNICOM_WAP.equals(mNetworkInfo)
                                || CHN_UNICOM_3GWAP.equals(mNetworkInfo)) {
                            result = TYPE_CHN_UNICOM_WAP;
                        } else {
                            result = TYPE_MOBILE;
                        }
                        break;

                    case ConnectivityManager.TYPE_WIFI:
                        result = TYPE_WIFI;
                        break;

                    case ConnectivityManager.TYPE_WIMAX:
                        result = TYPE_WIMAX;
                        break;
                    default:
                        result = TYPE_UNKNOWN;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * True for every code except NETWORK_DISABLE, including TYPE_UNKNOWN.
     */
    public boolean isNetEnable() {
        return getNetType() != NETWORK_DISABLE;
    }

    /**
     * The WAP case has its own code, so a mobile connection with a WAP extra info makes this false
     * and isChinaUniocomWap true.
     */
    public boolean isMobileActive() {
        return getNetType() == TYPE_MOBILE;
    }

    public boolean isWifiActive() {
        return getNetType() == TYPE_WIFI;
    }

    public boolean isChinaUniocomWap() {
        return getNetType() == TYPE_CHN_UNICOM_WAP;
    }

    /**
     * The returned connection has its timeouts set but has not connected yet; the caller connects
     * it by reading or asking for the response code. A malformed url surfaces as
     * MalformedURLException, a subclass of IOException.
     */
    public static HttpURLConnection createHTTPConnection(String url) throws IOException {
        return createHTTPConnection(url, CONNECTION_TIMEOUT, CONNECTION_SO_TIMEOUT);
    }

    public static HttpURLConnection createHTTPConnection(String url, int connectionTimeout,
            int readTimeout) throws IOException {
        HttpURLConnection urlConn = (HttpURLConnection)new URL(url).openConnection();
        urlConn.setConnectTimeout(connectionTimeout);
        urlConn.setReadTimeout(readTimeout);
        return urlConn;
    }

    /**
     * Number of dot-separated parts a dotted IPv4 string must have for the range checks to parse
     * it.
     */
    private static final int IP_ARRAY_LENGTH = 4;

    private static boolean isAndroidPersonalWifiIp(String personalWifiIp) {
        boolean isPersonalIp = true;
        final int[] ANDROID_PERSON_IP = {192,168,42,48, 1, 255};
        if (null != personalWifiIp) {
            // split drops trailing empty strings, so "192.168.43." yields three parts and fails
            // the length check.
            String[] ips = personalWifiIp.split("\\.");
            if (ips.length == IP_ARRAY_LENGTH) {
                int one = Integer.parseInt(ips[0]);
                int two = Integer.parseInt(ips[1]);
                int three = Integer.parseInt(ips[2]);
                int four = Integer.parseInt(ips[3]);
                if (one != ANDROID_PERSON_IP[0] || two != ANDROID_PERSON_IP[1] || three < ANDROID_PERSON_IP[2]
                        || three > ANDROID_PERSON_IP[3] || four <= ANDROID_PERSON_IP[4]
                        || four >= ANDROID_PERSON_IP[5]) {
                    isPersonalIp = false;
                }
            } else {
                isPersonalIp = false;
            }
        } else {
            isPersonalIp = false;
        }
        OppoLog.d(TAG, " is " + (isPersonalIp ? "yes " : "not ") + "an android PersonalWifiIp range");
        return isPersonalIp;
    }

    private static boolean isIOSPersonalWifiIp(String personalWifiIp) {
        boolean isPersonalIp = true;
        final int[] IOS_PERSON_IP = {172, 20, 10, 1, 255};
        if (null != personalWifiIp) {
            String[] ips = personalWifiIp.split("\\.");
            System.out.println(ips.length);
            if (ips.length == IP_ARRAY_LENGTH) {
                int one = Integer.parseInt(ips[0]);
                int two = Integer.parseInt(ips[1]);
                int three = Integer.parseInt(ips[2]);
                int four = Integer.parseInt(ips[3]);
                if (one != IOS_PERSON_IP[0] || two != IOS_PERSON_IP[1] || three != IOS_PERSON_IP[2]
                        || four <= IOS_PERSON_IP[3] || four >= IOS_PERSON_IP[4]) {
                    isPersonalIp = false;
                }
            } else {
                isPersonalIp = false;
            }
        } else {
            isPersonalIp = false;
        }
        OppoLog.d(TAG, " is " + (isPersonalIp ? "yes " : "not ") + "an ios PersonalWifiIp range");
        return isPersonalIp;
    }

    /**
     * 当前连接是否是个人热点
     */
    public static boolean isPersonalWifi(Context context) {
        // Finds the configured network whose networkId equals the current connection's id,
        // stopping at the first match. With no connection info, no list or no match, the
        // configuration stays null. The answer is whatever WifiConfiguration.isMetered reports for
        // that configuration and connection info; no address range is tested.
        WifiManager mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        WifiConfiguration mWifiConfiguration = null;
        if (mWifiInfo != null) {
            int netId = mWifiInfo.getNetworkId();
            List<WifiConfiguration> mWifiConfigurationList = mWifiManager.getConfiguredNetworks();
            if (mWifiConfigurationList != null) {
                for (WifiConfiguration config : mWifiConfigurationList) {
                    if (config.networkId == netId) {
                        mWifiConfiguration = config;
                        break;
                    }
                }
            }
        }
        final boolean isPersonalWifi = WifiConfiguration.isMetered(mWifiConfiguration, mWifiInfo);
        return isPersonalWifi;
    }

    /**
     * Gets the local IP address from the network interfaces.
     * 
     * @return local IP address
     */
    public static String getLocalIpAddress() {
        // Walks interfaces in the order the platform enumerates them and returns the first
        // non-loopback address whose text form is IPv4, so IPv6 and loopback addresses are
        // skipped. Returns null when there are no interfaces, no such address, or a
        // SocketException while listing.
        try {
            final Enumeration<NetworkInterface> netEnum;
            netEnum = NetworkInterface.getNetworkInterfaces();
            if (netEnum == null) {
                return null;
            }

            final List<NetworkInterface> netList = Collections.list(netEnum);
            if (netList == null) {
                return null;
            }

            for (NetworkInterface intf : netList) {
                final List<InetAddress> netAddrList = Collections.list(intf.getInetAddresses());
                if (netAddrList == null) {
                    continue;
                }

                // The first IPv4 match ends the whole search, not only the scan of this interface.
                for (InetAddress addr : netAddrList) {
                    if (!addr.isLoopbackAddress()) {
                        String ipAddr = addr.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ipAddr)) {
                            return ipAddr;
                        }
                    }
                }

            }
        } catch (SocketException e) {
        }
        return null;
    }

    /**
     * 获取当前连接的wifi的相关配置信息
     */
    private static WifiConfiguration getCurrentWifiConfiguration(Context context) {
        // Same lookup as isPersonalWifi. Returns the first configured network whose id matches the
        // current connection, or null when the connection info, the list or a match is missing.
        WifiManager mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        WifiConfiguration mWifiConfiguration = null;
        if (mWifiInfo != null) {
            int netId = mWifiInfo.getNetworkId();
            List<WifiConfiguration> mWifiConfigurationList = mWifiManager.getConfiguredNetworks();
            if (mWifiConfigurationList != null) {
                for (WifiConfiguration config : mWifiConfigurationList) {
                    if (config.networkId == netId) {
                        mWifiConfiguration = config;
                        return mWifiConfiguration;
                    }
                }
            }
        }
        return null;
    }
}
