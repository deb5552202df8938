/*
 * Reads the device's network state on demand for a string id: the active connection type, whether
 * the active network is metered, and the connected Wi-Fi SSID and BSSID. getNew maps each id to
 * one private reader. Each reader first asks hasPermission whether this app holds the permission
 * it needs, then fetches the system service it reads from. A missing permission or service gives
 * null, or false for the metered flag. No state is kept between calls, so each result reflects the
 * system at call time.
 */
package com.kochava.base.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

/**
 * Network related data points, looked up by their id.
 */
@SuppressWarnings("unused")
@Keep
public final class DataPointsNetwork
{
	@Keep
	@WorkerThread
	@Nullable
	@VisibleForTesting
	public static Object getNew(
			@NonNull final String dataPointPrivacyId,
			@NonNull final Context context,
			@Nullable final JSONObject deviceJsonObject,
			@Nullable final Object objectMeta)
	{
		// Ids not listed here return null; deviceJsonObject and objectMeta are not read.
		switch (dataPointPrivacyId) {
			case "network_conn_type":
				return getConnectionType(context);
			
			case "network_metered":
				return isNetworkMetered(context);
			
			case "ssid":
				return getSsid(context);
			
			case "bssid":
				return getBssid(context);
		}
		
		return null;
	}
	
	//////////////////////////////////////////////
	////////// Final Data Point Calls //////////
	////////////////////////////////////////////
	
	/**
	 * @param context Context {@link Context}
	 *
	 * @return String connection type.
	 */
	@AnyThread
	@RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
	@Contract(pure = true)
	@Nullable
	private static String getConnectionType(@NonNull final Context context)
	{
		// Checked before touching ConnectivityManager because the calls below need this
		// permission; null here means unknown, which callers can tell apart from the "none"
		// returned further down.
		if (!hasPermission(context,
						   Manifest.permission.ACCESS_NETWORK_STATE)) {
			return null;
		}
		
		final ConnectivityManager connectivityManager =
				(ConnectivityManager)context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager == null) {
			return null;
		}
		
		final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		
		// No active network, or one that is not yet connected, is reported as "none" rather than
		// null.
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			return "none";
		}
		
		final int type = activeNetwork.getType();
		// All five mobile variants collapse to the single value "cellular".
		if (type == ConnectivityManager.TYPE_MOBILE ||
				type == ConnectivityManager.TYPE_MOBILE_DUN ||
				type == ConnectivityManager.TYPE_MOBILE_HIPRI ||
				type == ConnectivityManager.TYPE_MOBILE_SUPL ||
				type == ConnectivityManager.TYPE_MOBILE_MMS) {
			return "cellular";
		}
		else if (type == ConnectivityManager.TYPE_ETHERNET) {
			return "wired";
		}
		// Any type that is neither mobile nor ethernet lands here, so types such as VPN or
		// Bluetooth are also reported as "wifi".
		return "wifi";
	}
	
	/**
	 * @param context Context {@link Context}
	 *
	 * @return Connection status.
	 */
	@RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
	@AnyThread
	@Contract(pure = true)
	private static boolean isNetworkMetered(@NonNull final Context context)
	{
		// isActiveNetworkMetered exists only from API 16, so older devices always report false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return false;
		}
		
		// Here and below false also stands for unknown, so callers cannot tell it apart from an
		// unmetered network.
		if (!hasPermission(context,
						   Manifest.permission.ACCESS_NETWORK_STATE)) {
			return false;
		}
		
		final ConnectivityManager connectivityManager =
				(ConnectivityManager)context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager == null) {
			return false;
		}
		
		return connectivityManager.isActiveNetworkMetered();
	}
	
	/**
	 * @param context Context {@link Context}
	 *
	 * @return Connected wifi ssid string.
	 */
	@AnyThread
	@RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
	@Contract(pure = true)
	@Nullable
	private static String getSsid(@NonNull final Context context)
	{
		if (!hasPermission(context,
						   Manifest.permission.ACCESS_WIFI_STATE)) {
			return null;
		}
		
		// The Wi-Fi service is fetched through the application context rather than the context
		// passed in.
		final WifiManager wifiManager =
				(WifiManager)context
						.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
		
		if (wifiManager == null) {
			return null;
		}
		
		// Returned exactly as the platform reports it, with any surrounding quotes left in place.
		return wifiManager.getConnectionInfo().getSSID();
	}
	
	/**
	 * @param context Context {@link Context}
	 *
	 * @return Connected wifi bssid string.
	 */
	@AnyThread
	@RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
	@Contract(pure = true)
	@Nullable
	private static String getBssid(@NonNull final Context context)
	{
		if (!hasPermission(context,
						   Manifest.permission.ACCESS_WIFI_STATE)) {
			return null;
		}
		
		final WifiManager wifiManager =
				(WifiManager)context
						.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
		
		if (wifiManager == null) {
			return null;
		}
		
		// Returned unformatted, exactly as WifiManager reports it.
		return wifiManager.getConnectionInfo().getBSSID();
	}
	
	/**
	 * @param context    Context {@link Context}
	 * @param permission Permission {@link String}
	 *
	 * @return true if this context has this permission. False otherwise.
	 */
	@AnyThread
	@Contract(pure = true)
	private static boolean hasPermission(@NonNull final Context context,
										 @NonNull final String permission)
	{
		// Checks the permission against this app's own package name, so the answer describes what
		// this app was granted.
		return context
				.getPackageManager()
				.checkPermission(permission,
								 context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
}
