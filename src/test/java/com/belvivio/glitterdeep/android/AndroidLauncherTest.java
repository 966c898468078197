/*
 * Builds the Android launcher activity under Robolectric, where the shadow makes the GL check pass
 * and no GL thread ever runs. Because the game's create() never runs, login fills BaseGame's
 * instance, deserializer and settings by reflection, and runPosted drains the launcher's queued
 * runnables in place of the render loop. The tests check the billing store and back-key capture,
 * unpaid purchases for normal and admin players, the advertising id falling back to the Android
 * id, and the energy alarm and notification across pause and resume.
 */
package com.belvivio.glitterdeep.android;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.GlitterdeepApp;
import com.belvivio.glitterdeep.android.billing.GooglePlayBilling;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.net.ServerStateDeserializer;
import com.belvivio.store.PurchaseStore;
import com.belvivio.util.Localization;
import com.belvivio.util.Preferences;
import com.belvivio.util.async.Deferred;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLauncherTest.ShadowAndroidGraphics.class)
public class AndroidLauncherTest {

	/** Robolectric has no EGL: the GL check passes, and the GL thread never starts. */
	@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
	public static class ShadowAndroidGraphics {
		@Implementation
		protected boolean checkGL20() {
			return true;
		}
	}

	private AndroidLauncher launcher;
	private GlitterdeepApp game;

	private void start() {
		// This has to be set before the activity builds the libGDX backend, so that the backend
		// does not try to load native libraries.
		GdxNativesLoader.disableNativesLoading = true;
		// setup() takes the activity through its create, start and resume callbacks, which is
		// where the launcher hands its ApplicationListener to the backend.
		launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
		game = (GlitterdeepApp) launcher.getApplicationListener();
	}

	/** Does what the game's create() does on the GL thread, which never runs here, and logs in as that player. */
	private void login(String player) throws Exception {
		set(null, "instance", game);
		// A fresh deserializer with Player registered under the name "Player" replaces the one
		// create() would have built, so the game's later lookups find the player parsed below.
		ServerStateDeserializer deserializer = new ServerStateDeserializer();
		deserializer.registerClass(Player.class, "Player");
		set(game, "deserializer", deserializer);
		set(game, "settings", new Preferences("test", Gdx.files.classpath("settings.ini")));
		Localization.load(Gdx.files.classpath("strings.ini"));
		deserializer.fromJson(Player.class, player);
	}

	private static void set(Object game, String name, Object value) throws Exception {
		// The lookup is made on BaseGame itself because getDeclaredField only sees fields that
		// class declares, so every name passed here must be one of BaseGame's own fields; a null
		// target, as for "instance", works only for a static field.
		Field field = BaseGame.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(game, value);
	}

	/** Runs what was posted to the game's thread, as its render loop would. */
	private void runPosted() {
		Array<Runnable> posted = new Array<Runnable>();
		// The queue is copied and cleared while holding its lock, and the copy runs after the lock
		// is released. A runnable that posts more work therefore adds to the emptied queue, and
		// that work waits for the next call.
		synchronized (launcher.getRunnables()) {
			posted.addAll(launcher.getRunnables());
			launcher.getRunnables().clear();
		}
		for (Runnable runnable : posted) {
			runnable.run();
		}
	}

	private static Object result(Deferred deferred) {
		Object[] result = new Object[1];
		// The callback hands input back as its return value and stores it. Since the slot is read
		// right after addCallback, this returns null unless the callback ran during addCallback
		// itself.
		deferred.addCallback((input, extra) -> result[0] = input);
		return result[0];
	}

	@Test
	public void theLauncherHandsGooglePlayBillingToTheGameAndKeepsTheBackKey() {
		start();
		assertTrue(game.createIapManager() instanceof GooglePlayBilling);
		assertTrue(Gdx.input.isCatchKey(Input.Keys.BACK));
	}

	@Test
	public void aPurchaseEndsUnpaidAndCanBeTriedAgain() throws Exception {
		start();
		login("{id:1,admin:false}");
		PurchaseStore store = game.createIapManager();
		// Two rounds show that a purchase ending unpaid leaves the store able to start another one
		// for the same SKU.
		for (int attempt = 0; attempt < 2; attempt++) {
			Deferred purchase = store.beginPurchase("tavern_shop", "gd_gems_499");
			// The purchase's steps are posted to the game thread and run only here, so the result
			// has to be read after this call.
			runPosted();
			Object result = result(purchase);
			assertTrue(result instanceof PurchaseStore.PurchaseException);
			assertEquals("Not paid: gd_gems_499", ((Exception) result).getMessage());
		}
	}

	@Test
	public void anAdminPurchasePicksItsSkuInTheTestPurchaseDialog() throws Exception {
		start();
		login("{id:1,admin:true}");
		Deferred purchase = game.createIapManager().beginPurchase("tavern_shop", "gd_gems_499");
		// For an admin player, beginPurchase opens a test dialog whose list offers five SKUs; item
		// 1 leads to the android.test.purchased message checked below.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(1);
		// This is drained twice because runnables run by the first call may post further steps,
		// which the snapshot in runPosted leaves for the second call.
		runPosted();
		runPosted();
		assertEquals("Not paid: android.test.purchased", ((Exception) result(purchase)).getMessage());
	}

	@Test
	public void theAdvertisingIdTaskFallsBackToTheAndroidId() throws Exception {
		// The Android id is written before start so that the advertising-id task, which begins
		// with the launch, finds it when it falls back.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
		start();
		// The loop polls for up to 20 seconds and idles the main looper on each round, because
		// work posted to that looper runs only when the test idles it.
		long end = System.currentTimeMillis() + 20000;
		while (!launcher.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).contains("id") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("android-7", launcher.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).getString("id", null));
	}

	@Test
	public void pausingWithEnergyToComeSchedulesTheNotificationAndResumingCancelsIt() throws Exception {
		start();
		// With full_energy_time at 600 the alarm is expected 600 × 1000 = 600000 ms from now, and
		// the assertion allows 5000 ms of slack.
		login("{id:1,energy:2,full_energy_time:600}");
		ShadowAlarmManager alarms = shadowOf(launcher.getSystemService(AlarmManager.class));
		game.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 600000, alarm.getTriggerAtMs(), 5000);
		// The alarm's saved intent is delivered straight to the receiver, standing in for the
		// alarm firing.
		new AndroidLauncher.NotificationReceiver().onReceive(launcher, shadowOf(alarm.operation).getSavedIntent());
		NotificationManager notifications = launcher.getSystemService(NotificationManager.class);
		assertEquals("Energy full", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

		// Resuming has to cancel the pending alarm and also clear the notification already posted.
		game.resume();
		assertNull(alarms.getNextScheduledAlarm());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
