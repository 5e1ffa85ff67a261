package www.glinkwin.com.netcamera;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi scan for netsetup: the SSIDs around and the security type of each as a position in
 * the PSK spinner array (0 none, 1 WEP 64, 2 WEP 128, 3 WPA TKIP, 4 WPA AES, 5 WPA2 TKIP,
 * 6 WPA2 AES; KEY_UNKNOWN when none of these fits).
 */
public class WIFI {
	public static final int KEY_UNKNOWN = 10;

	private static WIFI instance;
	private WifiManager wifiManager;

	/** Number of entries of the last setSSIDList(). */
	public int wifiListCnt = 0;
	/** Security type of each entry of the last setSSIDList(). */
	public int[] wifiListKeyType = new int[0];

	private WIFI() {
	}

	public static synchronized WIFI getInstance() {
		if (instance == null)
			instance = new WIFI();
		return instance;
	}

	/** handler is not used. */
	public void init(Context context, Handler handler) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void startScan() {
		if (wifiManager != null)
			wifiManager.startScan();
	}

	/** Reads the scan results: returns the SSIDs, sets wifiListCnt and wifiListKeyType. */
	public String[] setSSIDList() {
		List<ScanResult> results = null;
		try {
			if (wifiManager != null)
				results = wifiManager.getScanResults();
		} catch (SecurityException e) {
			results = null;
		}
		List<String> ssids = new ArrayList<String>();
		List<Integer> types = new ArrayList<Integer>();
		if (results != null) {
			for (ScanResult r : results) {
				if (r == null || r.SSID == null || r.SSID.length() == 0)
					continue;
				ssids.add(r.SSID);
				types.add(keyType(r.capabilities));
			}
		}
		int[] kt = new int[ssids.size()];
		for (int i = 0; i < kt.length; i++)
			kt[i] = types.get(i);
		wifiListKeyType = kt;
		wifiListCnt = kt.length;
		return ssids.toArray(new String[0]);
	}

	/** Spinner position for capabilities such as "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]"; WPA2 first. */
	static int keyType(String caps) {
		if (caps == null)
			return 0;
		int wpa2 = -1, wpa = -1;
		boolean wep = false, other = false;
		for (String t : caps.toUpperCase().split("[\\[\\]]")) {
			if (t.startsWith("WPA2-") || t.startsWith("RSN-")) {
				if (t.contains("PSK") && wpa2 < 0)
					wpa2 = aes(t) ? 6 : 5;
				else
					other = true;
			} else if (t.startsWith("WPA-")) {
				if (t.contains("PSK") && wpa < 0)
					wpa = aes(t) ? 4 : 3;
				else
					other = true;
			} else if (t.startsWith("WEP")) {
				wep = true;
			} else if (t.startsWith("WPA") || t.startsWith("RSN") || t.startsWith("EAP")
					|| t.startsWith("SAE") || t.startsWith("WAPI")) {
				other = true;
			}
		}
		if (wpa2 >= 0)
			return wpa2;
		if (wpa >= 0)
			return wpa;
		if (wep)
			return 1; // the key length is not in the scan result
		return other ? KEY_UNKNOWN : 0;
	}

	// AES (CCMP) unless only TKIP is named.
	private static boolean aes(String t) {
		return t.contains("CCMP") || !t.contains("TKIP");
	}
}
