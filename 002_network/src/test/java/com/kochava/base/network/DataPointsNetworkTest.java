/*
 * Checks which network data points DataPointsNetwork.getNew answers on Robolectric's simulated
 * device, including signal bars taken from the telephony cell list. Tests stage state through
 * shadows of the ConnectivityManager, WifiManager and TelephonyManager of the shared application
 * context, plus permission grants, and query only afterwards. The signal bars test depends on call
 * order: permissions are granted step by step between queries, and grants accumulate, so each
 * query sees every earlier grant.
 */
package com.kochava.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DataPointsNetworkTest
{
	private final Application context = RuntimeEnvironment.getApplication();

	private Object get(final String id)
	{
		// Both trailing arguments are null in every query, so the expectations hold only for that
		// pair.
		return DataPointsNetwork.getNew(id, context, null, null);
	}

	private void setActiveNetwork(final int type, final boolean connected)
	{
		// A type below zero leaves no active network; otherwise the connected flag sets the
		// detailed and coarse state together.
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
						connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						type, 0, true,
						connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static CellInfo gsmCell(final boolean registered, final int rssi)
	{
		// Builds a GSM cell whose registered flag and RSSI are the only values the signal bars
		// test varies.
		return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
				.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build()).build();
	}

	@Test
	public void connectionTypeFollowsTheActiveNetwork()
	{
		// With no setup, the default active network answers cellular, and the MMS mobile type maps
		// to cellular as well.
		assertEquals("cellular", get("network_conn_type"));
		setActiveNetwork(ConnectivityManager.TYPE_MOBILE_MMS, true);
		assertEquals("cellular", get("network_conn_type"));
		setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
		assertEquals("wifi", get("network_conn_type"));
		setActiveNetwork(ConnectivityManager.TYPE_ETHERNET, true);
		assertEquals("wired", get("network_conn_type"));
		// Disconnected Wi-Fi and a missing active network both answer none.
		setActiveNetwork(ConnectivityManager.TYPE_WIFI, false);
		assertEquals("none", get("network_conn_type"));
		setActiveNetwork(-1, false);
		assertEquals("none", get("network_conn_type"));
	}

	@Test
	public void meteredIsTrueOnMobileAndFalseOnWifi()
	{
		// Metered is true on the default mobile network and false once Wi-Fi is active.
		assertEquals(true, get("network_metered"));
		setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
		assertEquals(false, get("network_metered"));
	}

	@Test
	public void ssidAndBssidAreThoseOfTheWifiConnection()
	{
		final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("TestNet");
		shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
		shadowOf((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		// The SSID comes back wrapped in double quotes; the BSSID comes back as set.
		assertEquals("\"TestNet\"", get("ssid"));
		assertEquals("02:00:00:00:00:01", get("bssid"));
	}

	@Test
	public void signalBarsScaleTheFirstRegisteredCellOnlyWithLocationGranted()
	{
		// The unregistered cell comes first and has the stronger RSSI of -75. The expected 50
		// therefore shows the answer comes from the registered -100 cell, not from the first cell
		// in the list.
		shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
				.setAllCellInfo(Arrays.asList(gsmCell(false, -75), gsmCell(true, -100)));
		// No bars are answered without location permission, and none with coarse location alone;
		// only fine location unlocks the value.
		assertNull(get("signal_bars"));
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		assertNull(get("signal_bars"));
		// Grants add up, so both location permissions are held at this point.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertEquals(50, get("signal_bars"));
	}

	@Test
	public void unknownIdAnswersNull()
	{
		// cell_id is not an id that getNew knows, so the answer is null.
		assertNull(get("cell_id"));
	}
}
