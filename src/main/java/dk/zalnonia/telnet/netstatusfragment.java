/*
 * Shows a plain-text summary of the device's network state in one TextView: whether the active
 * network is connected and its kind, then one line per address of every interface that is up.
 * onCreateView keeps the TextView, and onResume, which runs after it, rebuilds the text from
 * get_status so it is read again each time the screen returns.
 */
package dk.zalnonia.telnet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network status (menu item 7): whether the device is connected, over what, and the addresses of its network
 * interfaces. Read again each time the screen is shown.
 */
public class netstatusfragment extends Fragment {

	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.netstatus, container, false);
		text = (TextView) view.findViewById(R.id.netstatus);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		text.setText(get_status());
	}

	/**
	 * Known connection types get a short label; any other type falls back to the name NetworkInfo
	 * gives it.
	 */
	private static String type_name(NetworkInfo info) {
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI: return "Wi-Fi";
			case ConnectivityManager.TYPE_MOBILE: return "Mobile";
			case ConnectivityManager.TYPE_ETHERNET: return "Ethernet";
			case ConnectivityManager.TYPE_BLUETOOTH: return "Bluetooth";
			case ConnectivityManager.TYPE_VPN: return "VPN";
			default: return info.getTypeName();
		}
	}

	String get_status() {
		StringBuilder s = new StringBuilder();
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network (null) and one not yet connected both give "Connected: no" with no
		// network line.
		if (info != null && info.isConnected()) {
			s.append("Connected: yes\n");
			s.append("Network: " + type_name(info) + "\n");
		} else {
			s.append("Connected: no\n");
		}
		s.append("\nAddresses:\n");
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Down interfaces are skipped; an up interface adds one "name: address" line per
				// address, IPv4 and IPv6 alike.
				if (!ni.isUp()) continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					s.append(ni.getName() + ": " + a.getHostAddress() + "\n");
			}
		} catch (SocketException e) {
			// A failure to list interfaces ends the text with the exception instead of throwing,
			// so the connection lines still show.
			s.append(e.toString() + "\n");
		}
		return s.toString();
	}
}
