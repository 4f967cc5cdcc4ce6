/*
 * Stand-in for the Intermec AIDC SDK (com.intermec.aidc), which no registry serves: the members that the app calls.
 * The device here is this class: connectService reports the service as connected at once.
 */
package com.intermec.aidc;

import android.content.Context;

public class AidcManager {

	public interface IServiceListener {
		void onConnect();
		void onDisconnect();
	}

	private static IServiceListener listener;

	public static void connectService(Context context, IServiceListener serviceListener) {
		listener = serviceListener;
		serviceListener.onConnect();
	}

	public static void disconnectService() {
		IServiceListener l = listener;
		listener = null;
		if (l != null) l.onDisconnect();
	}
}
