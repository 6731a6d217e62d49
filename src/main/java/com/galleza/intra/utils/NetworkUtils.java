/*
 * Static helpers that fetch the download, Wi-Fi and telephony system services through App.i(), and
 * report whether the device has a usable connection. The connection check uses the
 * NetworkCapabilities API on Android 6.0 (API 23) and later and the NetworkInfo API below that.
 * Both paths accept only cellular, Wi-Fi or VPN links.
 */
package com.galleza.intra.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galleza.intra.App;

public class NetworkUtils {

	/**
	 * 다운로드 매니저 가져오기
	 * @return DownloadManager
	 */
	public static DownloadManager downloadManager() {
		return (DownloadManager) App.i().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * 와이파이 매니저 가져오기
	 * @return WifiManager
	 */
	@SuppressLint("WifiManagerLeak")
	public static WifiManager wifiManager() {
		// Wi-Fi is looked up on the application context, which is what the suppressed lint warning
		// asks for.
		return (WifiManager) App.i().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 텔레폰 매니저 가져오기
	 * @return TelephonyManager
	 */
	public static TelephonyManager telephonyManager() {
		return (TelephonyManager) App.i().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 인터넷 연결 여부 반환
	 * @param context 컨텍스트
	 * @return 인터넷 연결 여부
	 */
	public static boolean hasNetwork(Context context) {
		if (context == null) return false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;

		// SDK 23 이상 적용
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network nw = cm.getActiveNetwork();
			NetworkCapabilities caps = cm.getNetworkCapabilities(nw);
			// Null capabilities, as for a missing or unknown network, mean no connection.
			if (caps == null) return false;

			// Transport type alone decides the result; capabilities such as
			// NET_CAPABILITY_INTERNET are not consulted here.
			return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					|| caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
		}
		else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) return false;

			int networkType = ni.getType();
			// On older releases the link must be connected, available and of mobile, Wi-Fi or VPN
			// type; an Ethernet link, for instance, yields false.
			return ni.isConnected() && ni.isAvailable()
					&& (networkType == ConnectivityManager.TYPE_MOBILE
					|| networkType == ConnectivityManager.TYPE_WIFI
					|| networkType == ConnectivityManager.TYPE_VPN);
		}
	}
}
