/*
 * Each start shows the ongoing notification and schedules checker, which re-reads
 * myconfig.keepaliveintent_flag every 5 seconds on the main looper and stops the service once the
 * flag is false. The flag is the only link to the activity; no binding is offered.
 */
package dk.zalnonia.telnet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground keep-alive service with its notification. It runs while myconfig.keepaliveintent_flag holds
 * (MainActivity sets it on create and clears it on destroy), then stops itself.
 */
public class myService extends Service {

	static final String CHANNEL_ID = "keepalive";
	static final int NOTIFICATION_ID = 1;
	static final long CHECK_INTERVAL = 5000;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable checker = new Runnable() {
		@Override
		public void run() {
			if (myconfig.keepaliveintent_flag) {
				handler.postDelayed(checker, CHECK_INTERVAL);
			} else {
				stopForeground(true);
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// From Android 8 a notification needs a channel; creating one that already exists
			// changes nothing, so each start can repeat it.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Telnet", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Notification notification = builder.setContentTitle(getString(R.string.app_name))
				.setContentText("Telnet is running")
				.setSmallIcon(R.drawable.picon)
				.build();
		startForeground(NOTIFICATION_ID, notification);
		// A repeated start replaces the pending check instead of adding a second chain.
		handler.removeCallbacks(checker);
		handler.postDelayed(checker, CHECK_INTERVAL);
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(checker);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
