/*
 * Static helpers around Android network state: Wi-Fi and location switches, the location settings
 * screen, local IPv4 and broadcast addresses, the active network, and whether the current Wi-Fi
 * link is on 5 GHz. Each call reads system services or java.net interfaces afresh and keeps no
 * state.
 */
package com.melbebex.www.jcprintersdk.util;

import app.wiring.ListStringHelper;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

public class WifiSupport
{
	//判断wifi是否打开
	public static boolean isOpenWifi ( Context context )
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService ( Context.WIFI_SERVICE );
		return wifiManager != null && wifiManager.isWifiEnabled ();
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static boolean isWifiEnable ( Context context ) {
		// Unlike isOpenWifi, a missing Wi-Fi service throws NullPointerException here instead of
		// returning false.
		WifiManager wifiManager = (WifiManager) Objects.requireNonNull ( context.getSystemService ( Context.WIFI_SERVICE ) );
		return wifiManager.isWifiEnabled ();
	}

	public static boolean isGpsOpen ( Context context ) {
		LocationManager locationManager = (LocationManager) context.getSystemService ( Context.LOCATION_SERVICE );
		if ( locationManager == null ) {
			return false;
		} else {
			boolean gps = locationManager.isProviderEnabled ( LocationManager.GPS_PROVIDER );
			boolean network = locationManager.isProviderEnabled ( LocationManager.NETWORK_PROVIDER );
			// Location counts as on if either the GPS or the network provider is enabled.
			return gps || network;
		}
	}

	public static void openGps(Context context) {
		Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		context.startActivity(intent);
	}

	public static String getBroadcast ()throws SocketException
	{
		// Sets the property for the whole JVM, not just for this lookup.
		System.setProperty("java.net.preferIPv4Stack", "true");
		for(Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements();) {
			NetworkInterface ni = niEnum.nextElement();
			if(!ni.isLoopback()){
				for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
					if (interfaceAddress.getBroadcast() != null) {
						// Returns the first broadcast address of the first non-loopback interface
						// that has one, or null. InetAddress.toString has the form host/address,
						// so dropping the first character leaves only the address when the host
						// part is empty.
						return interfaceAddress.getBroadcast().toString().substring(1);
					}
				}
			}
		}
		return null;
	}


	public static void openWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService ( Context.WIFI_SERVICE );
		if (wifiManager == null)
			return;

		// setWifiEnabled is called only when Wi-Fi is off, and its result is not checked.
		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);
	}

	public static String getIpAddressString() {
		try {
			for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
				NetworkInterface netI = enNetI.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "0.0.0.0";

	}

	public static NetworkInfo getActiveNetwork(Context context)
	{
		// Returns null instead of throwing when the context or the connectivity service is
		// missing.
		if (null == context)
			return null;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE
		);
		if (null == connectivityManager)
			return null;
		return connectivityManager.getActiveNetworkInfo();
	}

	//当前连接是否为5G频段
	public static boolean isWifi5G(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		int freq = 0;

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// From API 22 the frequency is read directly; older versions look it up by SSID among the
		// last scan results.
		if (Build.VERSION.SDK_INT > 21) {
			freq = wifiInfo.getFrequency();
		} else {
			String connSSID = wifiInfo.getSSID();

			// SSIDs of two characters or fewer skip the lookup, leaving freq at 0.
			if (connSSID != null && connSSID.length() > 2) {
				String ssid = ListStringHelper.trimChars(1, 1, connSSID);

				List<ScanResult> scanResults = wifiManager.getScanResults();
				for (ScanResult tmpInfo : scanResults) {
					if (tmpInfo.SSID.equals(ssid)) {
						freq = tmpInfo.frequency;
						break;
					}
				}
			}
		}
		// The bounds are exclusive and in MHz, so 5180 counts as 5 GHz and 2437 does not, and a
		// freq of 0 (no match) gives false.
		return freq > 4900 && freq < 5900;

	}



}
