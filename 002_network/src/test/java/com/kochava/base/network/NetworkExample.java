/*
 * Stages Wi-Fi, cell and permission state on Robolectric's device, then prints the answer for each
 * data point id by calling DataPointsNetwork.getNew in a loop, with no assertions. Every shadow is
 * configured before the loop, because the printed values can only reflect state staged before the
 * calls.
 */
package com.kochava.base.network;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the host SDK: connects one Wi-Fi network, puts up one registered cell and grants location
 * on Robolectric's device, then prints every data point that getNew answers.
 * Run with: mvn -q -pl 002_network test -Dtest=NetworkExample
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkExample
{
	@Test
	public void printDataPoints()
	{
		final Application context = RuntimeEnvironment.getApplication();
		// Replaces the default mobile active network with a connected Wi-Fi one, so the connection
		// type and metered values print their Wi-Fi answers.
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("ExampleNet");
		shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
		shadowOf((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		// A single registered GSM cell at an RSSI of -75 gives signal_bars a cell to read. The
		// unit tests show that unregistered cells are passed over.
		shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
				.setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
						.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build()).build()));
		// Fine location is granted because the unit tests expect null for signal_bars when only
		// coarse location is held.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		// The ids match the state staged above, one printed line each.
		for(final String id : new String[]{"network_conn_type", "network_metered", "ssid", "bssid", "signal_bars"})
			System.out.println(id + "=" + DataPointsNetwork.getNew(id, context, null, null));
	}
}
