/*
 * Runs the game on Android with Google Play billing as its purchase store and acts as the game's
 * event listener. scheduleNotification packs an id, title and message into an intent and sets an
 * RTC alarm. When the alarm fires, NotificationReceiver posts the notification on the "game"
 * channel, and tapping it opens this activity. cancelNotification rebuilds a PendingIntent with
 * the same id to cancel the alarm, and also removes any notification already shown under that id.
 */
package com.belvivio.glitterdeep.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.belvivio.EventListener2;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.glitterdeep.android.billing.GooglePlayBilling;
import com.belvivio.store.PurchaseStore;
import com.jallazo.id.AdvertisingIdTask;

import java.text.DecimalFormat;

/**
 * Starts the game on Android with Google Play billing, keeps the back key for the game, looks up
 * the advertising id, and shows the energy-full notification while the game is paused.
 */
public class AndroidLauncher extends AndroidApplication implements EventListener2
{
	/**
	 * Android platform hooks: the purchase store passed in, number formatting, and the app's store
	 * page.
	 */
	public static class AndroidGame extends GlitterdeepApp
	{
		private final PurchaseStore store;

		public AndroidGame(PurchaseStore store)
		{
			this.store = store;
		}

		@Override
		public PurchaseStore createIapManager()
		{
			return store;
		}

		@Override
		public String formatFloat(String format, float value)
		{
			// Builds a new DecimalFormat on each call; it uses the default locale's symbols, so
			// the decimal separator can differ by device.
			return new DecimalFormat(format).format(value);
		}

		/** The game's page in the Play store. */
		@Override
		public String getPlatformInfo()
		{
			// Gdx.app is this activity, so the cast gives the installed package name for the store
			// page.
			return "market://details?id=" + ((Context)Gdx.app).getPackageName();
		}
	}

	/** Posts the notification an alarm of scheduleNotification brings. */
	public static class NotificationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that already exists only updates it, so this runs on every
			// notification; the channel's name comes from the title.
			manager.createNotificationChannel(new NotificationChannel("game", intent.getStringExtra("title"), NotificationManager.IMPORTANCE_DEFAULT));
			Notification notification = new Notification.Builder(context, "game")
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, AndroidLauncher.class), PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true)
				.build();
			// The id decides which shown notification is replaced; a missing extra gives 0.
			manager.notify(intent.getIntExtra("id", 0), notification);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The billing object gets this activity; the game uses it as its store and calls back to
		// this activity as its event listener.
		AndroidGame game = new AndroidGame(new GooglePlayBilling(this));
		game.setEventListener(this);
		initialize(game, new AndroidApplicationConfiguration());
		// Catching the back key keeps Android from acting on it, so the game handles it.
		Gdx.input.setCatchKey(Input.Keys.BACK, true);

		if (Build.VERSION.SDK_INT >= 33)
		{
			// From API 33 on, posting notifications needs this runtime permission.
			requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
		}
		new AdvertisingIdTask(this).execute();
	}

	private PendingIntent notificationIntent(int id, Intent intent)
	{
		// The request code is the notification id, and matching ignores extras. So scheduling an
		// id again replaces its alarm, with FLAG_UPDATE_CURRENT refreshing the extras, and cancel
		// matches it using an empty intent.
		return PendingIntent.getBroadcast(this, id, intent.setClass(this, NotificationReceiver.class),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onProgress(int percent)
	{
	}

	@Override
	public void onProgressDetail(int step, String stepName, String detail, float progress)
	{
	}

	@Override
	public void scheduleNotification(int id, String title, String message, float delaySeconds)
	{
		// The delay becomes milliseconds from now; for example, 90.5 s gives 90500 ms. RTC uses
		// wall-clock time and does not wake the device.
		Intent intent = new Intent().putExtra("id", id).putExtra("title", title).putExtra("message", message);
		((AlarmManager)getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC,
			System.currentTimeMillis() + (long)(delaySeconds * 1000), notificationIntent(id, intent));
	}

	@Override
	public void cancelNotification(int id)
	{
		((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(notificationIntent(id, new Intent()));
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(id);
	}
}
