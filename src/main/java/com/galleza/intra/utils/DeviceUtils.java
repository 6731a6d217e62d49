/*
 * Provides device helpers: an airplane-mode check, a lookup of the first local IP address, and a
 * device id that is built once and then cached in app preferences. getDeviceID takes a 64-bit seed
 * from the first non-zero source in order: telephony id, SIM serial, ANDROID_ID, then the clock.
 * It formats that seed as a UUID and appends the line-1 number to make the stored id. Telephony
 * reads go through NetworkUtils and return fixed fallbacks when they throw.
 */
package com.galleza.intra.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galleza.intra.App;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class DeviceUtils {
    public static boolean isAirplaneModeOn(Context context) {
        // When the device has a network it is reported as not in airplane mode, without reading
        // settings. Otherwise the setting is read from Settings.Global from API 17 on and from
        // Settings.System before that.
        if (App.hasNetwork()) {
            return false;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			/* Build.VERSION_CODES.JELLY_BEAN_MR1 (17) version */
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        } else {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Returns the first non-loopback address of the requested family across all interfaces, or an
     * empty string if none is found or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();

                        // IPv6 text always contains a colon, so a missing colon marks IPv4.
                        boolean isIPv4 = sAddr.indexOf(':')<0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;

                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                // For example, fe80::1%wlan0 becomes FE80::1.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        return "";
    }

    @SuppressLint("HardwareIds")
    private static String getTelephonyId() {
        TelephonyManager telMgr = NetworkUtils.telephonyManager();
        try {
            // String concatenation turns a null id into the text null rather than a null
            // reference.
            return "" + telMgr.getDeviceId();

        } catch (Exception e) {
            Timber.e(e);
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings("unused")
    private static String getSimSerialNumber() {
        TelephonyManager telMgr = NetworkUtils.telephonyManager();
        try {
            return "" + telMgr.getSimSerialNumber();

        } catch (Exception e) {
            Timber.e(e);
            return "";
        }
    }

    @SuppressWarnings("unused")
    @SuppressLint("HardwareIds")
    private static String getLine1Number(UUID uuid) {
        TelephonyManager telMgr = NetworkUtils.telephonyManager();
        try {
            return telMgr.getLine1Number().trim();

        } catch (Exception e) {
            Timber.e(e);
            // A failed read yields eleven zeros, so the id still ends in a _P suffix made of
            // digits.
            return "00000000000";
        }
    }

    public static String getDeviceID() {
        // A non-empty stored id is returned unchanged, so the seed chain below runs only until an
        // id has been saved.
        String savedDeviceID = App.prefs.getDeviceId();
        if (savedDeviceID.length() > 0)
            return savedDeviceID;

        long MSB = 0;

        // Telephony device id, read as hex
        String deviceIMEI = getTelephonyId();
        if (deviceIMEI.length() > 0) {
            MSB = NumberUtils.getLongOrZeroFromHex(deviceIMEI);
        }

        // Fall back to the SIM serial number
        if (MSB == 0) {
            String deviceIMSI = getSimSerialNumber();
            if (deviceIMSI.length() > 0) {
                // A purely numeric serial is read as decimal; any other serial is read as hex.
                MSB = NumberUtils.isNumeric(deviceIMSI) ? NumberUtils.getLongOrZero(deviceIMSI)
                        : NumberUtils.getLongOrZeroFromHex(deviceIMSI);
            }
        }

        // Fall back to ANDROID_ID, ignoring the fixed value 9774d56d682e549c
        if (MSB == 0) {
            String deviceID = "" + Settings.Secure.getString(App.i().getContentResolver(),
                Settings.Secure.ANDROID_ID);

            if (!deviceID.equals("9774d56d682e549c")) {
                MSB = NumberUtils.getLongOrZeroFromHex(deviceID);
            }
        }

        // Last resort: current time
        if (MSB == 0) {
            MSB = System.currentTimeMillis();
        }

        // The seed fills the low 64 bits directly and the high 64 bits after an XOR with a fixed
        // constant; toString gives the 36-character hyphenated form.
        UUID proposedID = new UUID(MSB ^ 0x7d7aedeb, MSB);
        String deviceLine1Number = getLine1Number(proposedID);

        // The result has the shape V3_<uuid>_P<line number>, for example ending in _P00000000000
        // when the number cannot be read.
        String deviceID = "V3_" + proposedID.toString() + "_P" + deviceLine1Number;

        App.prefs.setDeviceId(deviceID);
        return deviceID;
    }
}
