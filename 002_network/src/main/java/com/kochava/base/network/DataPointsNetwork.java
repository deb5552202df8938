/*
 * Collects network-related values on request: getNew maps a string key to one of five private
 * readers covering connection type, metered state, Wi-Fi SSID and BSSID, and cell signal level,
 * and returns null for any other key. Each reader checks the permission it needs and that the
 * system service exists before querying, and returns null (or false for the metered flag) when a
 * check fails. The signal reader also requires location permission and a minimum API level, then
 * scales the first registered cell's 0-4 level to 0-100. No state is kept between calls, so calls
 * can come in any order.
 */
package com.kochava.base.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import androidx.annotation.AnyThread;
import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

@Keep
public final class DataPointsNetwork
{
	/**
	 * objectParams and objectMeta are not read. The result is a String, Boolean or Integer
	 * depending on the key, or null when the reader yields null.
	 */
	@Keep
	@Nullable
	@WorkerThread
	@VisibleForTesting
	public static Object getNew(@NonNull final String key, @NonNull final Context context, @Nullable final JSONObject objectParams, @Nullable final Object objectMeta)
	{
		switch(key)
		{
			case "network_conn_type":
				return getConnectionType(context);

			case "network_metered":
				return isNetworkMetered(context);

			case "ssid":
				return getWifiSsid(context);

			case "bssid":
				return getWifiBssid(context);

			case "signal_bars":
				return getSignalLevel(context);
		}

		// Reached for any key not matched above, including differently cased spellings, since the
		// switch compares strings exactly.
		return null;
	}

	@AnyThread
	@RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
	@Contract(pure = true)
	@Nullable
	private static String getConnectionType(@NonNull final Context context)
	{
		// A missing permission gives null, which is distinct from "none", meaning no connected
		// network.
		if(!hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE))
			return null;

		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager == null)
			return null;

		@SuppressLint("MissingPermission")
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// An active network that exists but is still connecting also counts as "none".
		if((networkInfo == null) || !networkInfo.isConnected())
			return "none";

		// Mobile subtypes map to "cellular" and Ethernet to "wired". Every other type falls
		// through to "wifi", including types such as Bluetooth or VPN.
		switch(networkInfo.getType())
		{
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return "cellular";

			case ConnectivityManager.TYPE_ETHERNET:
				return "wired";

			default:
				return "wifi";
		}
	}

	/**
	 * Returns false both when the network is unmetered and when the state cannot be read (old API,
	 * no permission, no service), so callers cannot tell these apart.
	 */
	@RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
	@AnyThread
	@Contract(pure = true)
	private static boolean isNetworkMetered(@NonNull final Context context)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return false;

		if(!hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE))
			return false;

		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager == null)
			return false;

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && connectivityManager.isActiveNetworkMetered();
	}

	@AnyThread
	@RequiresPermission(android.Manifest.permission.ACCESS_WIFI_STATE)
	@Contract(pure = true)
	@Nullable
	private static String getWifiSsid(@NonNull final Context context)
	{
		if(!hasPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE))
			return null;

		// The WifiManager is fetched from the application context rather than from the given
		// context.
		final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null)
			return null;

		// The SSID is returned unmodified, so any surrounding quotes the platform adds are kept.
		@SuppressLint("MissingPermission")
		final String wifiSsid = wifiManager.getConnectionInfo().getSSID();

		return wifiSsid;
	}

	@AnyThread
	@RequiresPermission(android.Manifest.permission.ACCESS_WIFI_STATE)
	@Contract(pure = true)
	@Nullable
	private static String getWifiBssid(@NonNull final Context context)
	{
		if(!hasPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE))
			return null;

		final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null)
			return null;

		// The BSSID is returned without validation or reformatting.
		@SuppressLint("MissingPermission") final String wifiBssid = wifiManager.getConnectionInfo().getBSSID();

		return wifiBssid;
	}

	@SuppressLint("Range")
	@AnyThread
	@Contract(pure = true)
	@Nullable
	private static Integer getSignalLevel(@NonNull final Context context)
	{
		// Returns a number between 0-100 or null.

		Integer cellLevel = -1;

		// Check for sufficient permissions.
		final boolean readyToUseApi = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && isPermissionGranted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)) ||
				isPermissionGranted(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
		// Fine location is enough, and before API 29 coarse location is too; without either, no
		// signal level is reported.
		if(!readyToUseApi)
			return null;

		// Check for sufficient API support.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return null;

		final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager == null)
			return null;

		// A null cell list, as well as an empty one, leads to a null result.
		final List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
		if(cellInfos == null)
			return null;

		// Only registered cells are considered, and the first one of a recognised type decides the
		// level. Cells of other types are skipped, so if no cell matches, cellLevel stays -1.
		for(final CellInfo cellInfo : cellInfos)
		{
			// Use the level of the first registered cell.
			if(!cellInfo.isRegistered())
				continue;

			if(cellInfo instanceof CellInfoGsm)
			{
				cellLevel = ((CellInfoGsm)cellInfo).getCellSignalStrength().getLevel();
				break;
			}
			else if(cellInfo instanceof CellInfoCdma)
			{
				cellLevel = ((CellInfoCdma)cellInfo).getCellSignalStrength().getLevel();
				break;
			}
			else if(cellInfo instanceof CellInfoLte)
			{
				cellLevel = ((CellInfoLte)cellInfo).getCellSignalStrength().getLevel();
				break;
			}
			else
			{
				// The WCDMA cell class exists only from API 18, so its instanceof test is guarded
				// separately.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					if(cellInfo instanceof CellInfoWcdma)
					{
						cellLevel = ((CellInfoWcdma)cellInfo).getCellSignalStrength().getLevel();
						break;
					}
				}
			}
		}

		// Value of 0 through 4. By default -1, which is a null state.
		if(cellLevel == -1)
			return null;

		// Scales a range of 0-4 to a range of 0-100.
		final int output = cellLevel * 25;
		// Worked examples: a level of 3 gives 75 and a level of 4 gives 100. The clamp bounds any
		// level outside 0-4 to the 0-100 range.
		return clamp(output, 0, 100);
	}

	@AnyThread
	@Contract(pure = true)
	private static boolean hasPermission(@NonNull final Context context, @NonNull final String permission)
	{
		// Asks the package manager about this app's own package. Any status other than
		// PERMISSION_GRANTED gives false.
		final int permissionStatus = context.getPackageManager().checkPermission(permission, context.getPackageName());
		return permissionStatus == PackageManager.PERMISSION_GRANTED;
	}

	@AnyThread
	@Contract(pure = true)
	private static boolean isPermissionGranted(@NonNull final Context context, @NonNull final String permission)
	{
		// First check if the permission exists in the manifest.
		if(!hasPermission(context, permission))
			return false;

		// Only perform the runtime check on devices that require it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

		// The runtime permissions system was not in place before Android 23.
		return true;
	}

	@AnyThread
	@CheckResult
	@Contract(pure = true)
	private static int clamp(final int value, final int min, final int max)
	{
		// Worked examples with min 0 and max 100: a value of 125 returns 100, -25 returns 0, and
		// 50 is returned unchanged.
		if(value < min)
			return min;
		else if(value > max)
			return max;
		else
			return value;
	}
}
