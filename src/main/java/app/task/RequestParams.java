/*
 * Builds the key/value parameters sent with statistics calls, grouped into app, network, system
 * and device maps. Each synchronized getter creates its static map on first use and then
 * overwrites that map's entries on every call, so callers share one map object per group. init and
 * getNetParams start a background fetch of the remote IP through requestRemoteIp. Until that IP
 * arrives, _dev_ip falls back to a configured IP or a local interface address. Operator and
 * country lookups fall back from the default SIM to per-slot SIM and network values.
 */
package app.task;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class RequestParams {
    /**
     * Each of these four maps is created by its getter and then reused, so a value put on an
     * earlier call stays until a later call overwrites it.
     */
    private static ConcurrentHashMap<String, String> appParamsCache;
    private static ConcurrentHashMap<String, String> netParamsCache;
    private static ConcurrentHashMap<String, String> systemParamsCache;
    private static ConcurrentHashMap<String, String> deviceParamsCache;
    
    /**
     * Written by RemoteIpFetcher on its own thread, and volatile so getNetParams sees the new
     * value. Empty means no successful fetch yet, and a fetch that throws leaves the old value
     * unchanged.
     */
    static volatile String remoteIp = "";
    /**
     * Set inside synchronized requestRemoteIp before the thread starts and cleared by
     * RemoteIpFetcher when it finishes. This keeps requestRemoteIp from starting a second fetch
     * while one runs.
     */
    static volatile boolean remoteIpFetching = false;

    /**
     * Calls getGoogleAdId and discards the result, then starts the first remote IP fetch so it may
     * finish before getNetParams needs it.
     */
    public static void init() {
        DeviceInfo.getGoogleAdId(AppContext.mApp);
        requestRemoteIp();
    }

    /**
     * _pid comes from AdConstants.pid, else the stored "_pid" preference, else empty. _uid is the
     * MD5 of the device id followed by that pid, so an empty pid still gives a hash of the device
     * id alone. App name, package, key and version are added only when AppContext.mApp is set.
     */
    public synchronized static ConcurrentHashMap<String, String> getAppParams() {
        if (appParamsCache == null) appParamsCache = new ConcurrentHashMap<>();
        try {
            String pid = AdConstants.pid;
            
            if (TextUtils.isEmpty(pid) ) {
                if (AppContext.prefs != null) {
                    pid = AppContext.prefs.getString("_pid", "");
                } else {
                    pid = "";
                }
            }
            appParamsCache.put("_pid", pid);
            appParamsCache.put("_uid", Md5Util.md5(DeviceInfo.getDeviceId() + pid));
            appParamsCache.put("_pubid", AdConstants.pubId);
            appParamsCache.put("_sdkv", String.valueOf(3152));
            appParamsCache.put("_ver", "v3");

            if (AppContext.mApp != null) {
                appParamsCache.put("_app_name", DeviceInfo.getAppName(AppContext.mApp));
                appParamsCache.put("_app_pkg", DeviceInfo.getPackageName(AppContext.mApp));
                // A configured app key wins. Otherwise the APP_KEY value from AppUtils.getMetaData
                // is used, and a null or empty result is stored as an empty string.
                String appkey = TextUtils.isEmpty(AdConstants.appKey) ?
                        AppUtils.getMetaData("APP_KEY") : AdConstants.appKey;
                appParamsCache.put("_appkey", TextUtils.isEmpty(appkey) ? "" : appkey);
                appParamsCache.put("_appv", DeviceInfo.getAppVersion(AppContext.mApp));
            } else {
                AdLog.debug("Statistics RequestParams getAppInfo AppStart.mApp is null");
            }
        } catch (Exception e) {
            // ConcurrentHashMap rejects null values, so a helper returning null throws here. The
            // keys after it then keep whatever they held from the previous call.
            AdLog.debug("Statistics RequestParams getAppInfo error");
        }
        return appParamsCache;
    }

    /**
     * _dev_ip prefers the fetched remoteIp. While remoteIp is still empty, each call asks for a
     * fetch, which is ignored if one is already running. Meanwhile it uses AdConstants.deviceIp
     * or, if that is empty, the first local IPv4 address.
     */
    public synchronized static ConcurrentHashMap<String, String> getNetParams() {
        if (netParamsCache == null) netParamsCache = new ConcurrentHashMap<>();
        try {
            netParamsCache.put("_cell_ip", getCellIp());

            if(TextUtils.isEmpty(remoteIp)) {
                requestRemoteIp();
                String ip = TextUtils.isEmpty(AdConstants.deviceIp) ? getCellIp() : AdConstants.deviceIp;
                netParamsCache.put("_dev_ip", ip);
            } else {
                netParamsCache.put("_dev_ip", remoteIp);
            }

            if (AppContext.mApp != null) {
                // These carrier and Wi-Fi values need the application context, so they are skipped
                // when AppContext.mApp is null.
                netParamsCache.put("_net_type", String.valueOf(AppUtils.getNetworkType(AppContext.mApp)));
                netParamsCache.put("_wifi_ip", getWifiIp(AppContext.mApp));
                netParamsCache.put("_operator", getOperatorName());
                netParamsCache.put("_pcode", getCountryCode());
                netParamsCache.put("_mcode", getOperatorCode());
            } else {
                AdLog.debug("Statistics RequestParams getNetInfo error");
            }
        } catch (Exception e) {
            AdLog.debug("Statistics RequestParams getNetInfo AppStart.mApp is null");
        }
        return netParamsCache;
    }

    /**
     * _reg is the configured region or else DeviceInfo.getCountry(), lowercased, so "US" is stored
     * as "us". A null country makes toLowerCase throw, and the catch then leaves the later keys at
     * their previous values.
     */
    public synchronized static ConcurrentHashMap<String, String> getSystemParams() {
        if (systemParamsCache == null) systemParamsCache = new ConcurrentHashMap<>();
        try {
            String region = TextUtils.isEmpty(AdConstants.region) ?
                    DeviceInfo.getCountry() : AdConstants.region;
            systemParamsCache.put("_reg", region.toLowerCase());
            systemParamsCache.put("_lang", AdConstants.language);
            systemParamsCache.put("_osv",  DeviceInfo.getOsVersion());
            systemParamsCache.put("_tzone", DeviceInfo.getTimeZone());
            // The OS type is a fixed "1" on every call.
            systemParamsCache.put("_os_type", "1");
        } catch (Exception e) {
            AdLog.debug("Statistics RequestParams getSystemInfo error");
        }
        return systemParamsCache;
    }

    /**
     * _model joins manufacturer and model with one space, so "M" and "X" give "M X". _user_agent
     * comes from the http.agent system property. Resolution, advertising ID and Android ID need
     * AppContext.mApp, and null or empty ids are stored as empty strings because the map refuses
     * null.
     */
    public synchronized static ConcurrentHashMap<String, String> getDeviceParams() {
        if (deviceParamsCache == null) deviceParamsCache = new ConcurrentHashMap<>();
        try {
            deviceParamsCache.put("_model",  DeviceInfo.getManufacturer() + " " + DeviceInfo.getModel());
            deviceParamsCache.put("_tid", DeviceInfo.getDeviceId());
            String ua = System.getProperty("http.agent");
            deviceParamsCache.put("_user_agent", TextUtils.isEmpty(ua) ? "" : ua);
            if (AppContext.mApp != null) {
                deviceParamsCache.put("_resolution", DeviceInfo.getResolution(AppContext.mApp));
                String googleId = DeviceInfo.getGoogleAdId(AppContext.mApp);
                deviceParamsCache.put("_gid", TextUtils.isEmpty(googleId) ? "" : googleId);
                String androidId = DeviceInfo.getAndroidId(AppContext.mApp);
                deviceParamsCache.put("_android_id", TextUtils.isEmpty(androidId) ? "" : androidId);
            } else {
                AdLog.debug("Statistics RequestParams getDeviceInfo AppStart.mApp is null");
            }
        } catch (Exception e) {
            AdLog.debug("Statistics RequestParams getDeviceInfo error");
        }
        return deviceParamsCache;
    }

    /**
     * Reads the current Wi-Fi connection's address. A zero address, or any exception such as a
     * null manager or context, returns an empty string.
     */
    private static String getWifiIp(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddressInt = wm.getConnectionInfo().getIpAddress();
            if (ipAddressInt != 0) {
                // The int keeps the first octet in its lowest byte, so bytes are read low to high.
                // For example, 0x0100A8C0 gives 192.168.0.1. Masking with 0xFF after each shift
                // keeps every octet in 0..255 even when the int is negative.
                return (ipAddressInt & 0xFF) + "." + ((ipAddressInt >> 8) & 0xFF)
                        + "." + ((ipAddressInt >> 16) & 0xFF) + "."
                        + (ipAddressInt >> 24 & 0xFF);
            }
        } catch (Exception e) {
            AdLog.debug("Statistics RequestParams getWifiIp error");
        }
        return "";
    }

    /**
     * Walks the network interfaces in the order the system lists them and returns the first
     * non-loopback IPv4 address with a non-empty text form. IPv6 addresses are skipped.
     */
    public static String getCellIp() {
        String hostIp = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        hostIp = ip.getHostAddress();
                        if (!TextUtils.isEmpty(hostIp)) return hostIp;
                    }
                }
            }
            // Reached only when no interface gave a usable IPv4 address, so the Wi-Fi address is
            // the fallback. That fallback is empty when it fails.
            hostIp = RequestParams.getWifiIp(AppContext.mApp);
        } catch (SocketException e) {
            AdLog.debug("Statistics RequestParams getCellIp error");
            hostIp = "";
        }
        return hostIp;
    }

    /**
     * synchronized so that checking and setting remoteIpFetching happen as one step. A call made
     * while a fetch is running only logs.
     */
    public synchronized static void requestRemoteIp() {
        if(remoteIpFetching) {
            AdLog.debug("Statistics RequestParams getRemoteIping...");
        } else {
            remoteIpFetching = true;
            new Thread(new RemoteIpFetcher()).start();
        }
    }

    /**
     * Validates only _pid: a missing or empty value logs and returns false. No other key is
     * checked.
     */
    public static boolean checkParams(ConcurrentHashMap<String, String> params) {
        boolean check = true;
        if (!params.containsKey("_pid") || TextUtils.isEmpty(params.get("_pid"))) {
            check = false;
            AdLog.info("Statistics [checkParams] _pid is empty");
        }
        return check;
    }

    /**
     * Applies the same pid fallback and _uid hash as getAppParams, but to a map the caller
     * supplies.
     */
    public static void fillPidAndUid(ConcurrentHashMap<String, String> params) {
        String pid = AdConstants.pid;
        if (TextUtils.isEmpty(pid)) {
            if (AppContext.prefs != null) {
                pid = AppContext.prefs.getString("_pid", "");
            } else {
                pid = "";
            }
        }
        params.put("_pid", pid);
        params.put("_uid", Md5Util.md5(DeviceInfo.getDeviceId() + pid));
    }

    /**
     * Tries the default SIM operator name first. It then tries the SIM names for slots 0 and 1,
     * then the network operator names for slots 0 and 1, and returns the first non-empty one, else
     * empty. AppContext.mApp must be set, because it is used before the manager null check.
     */
    private static String getOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.mApp.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimOperatorName())) {
                return telephonyManager.getSimOperatorName();
            } else {
                try {
                    String op = SimInfo.getSimOperatorName(AppContext.mApp, 0);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getSimOperatorName(AppContext.mApp, 1);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getNetworkOperatorName(AppContext.mApp, 0);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getNetworkOperatorName(AppContext.mApp, 1);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                } catch (Exception e) {
                    AdLog.debug("Statistics get_operator fail");
                }
            }
        } else {
            AdLog.debug("Statistics RequestParams getNetInfo TelephonyManager is Null");
        }
        return "";
    }

    /**
     * Same fallback order as getOperatorName, applied to ISO country codes from the SIM and then
     * the network.
     */
    private static String getCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.mApp.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                return telephonyManager.getSimCountryIso();
            } else {
                try {
                    String op = SimInfo.getSimCountryIso(AppContext.mApp, 0);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getSimCountryIso(AppContext.mApp, 1);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getNetworkCountryIso(AppContext.mApp, 0);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getNetworkCountryIso(AppContext.mApp, 1);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                } catch (Exception e) {
                    AdLog.debug("Statistics get_pcode fail");
                }
            }
        } else {
            AdLog.debug("Statistics RequestParams getNetInfo TelephonyManager is Null");
        }
        return "";
    }

    /**
     * Same fallback order again, applied to the numeric operator code from getSimOperator and its
     * per-slot SIM and network variants.
     */
    private static String getOperatorCode() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.mApp.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimOperator())) {
                return telephonyManager.getSimOperator();
            } else {
                try {
                    String op = SimInfo.getSimOperator(AppContext.mApp, 0);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getSimOperator(AppContext.mApp, 1);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getNetworkOperator(AppContext.mApp, 0);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                    op = SimInfo.getNetworkOperator(AppContext.mApp, 1);
                    if (!TextUtils.isEmpty(op)) {
                        return op;
                    }
                } catch (Exception e) {
                    AdLog.debug("Statistics get_mcode fail");
                }
            }
        } else {
            AdLog.debug("Statistics RequestParams getNetInfo TelephonyManager is Null");
        }
        return "";
    }

}
