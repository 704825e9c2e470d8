/*
 * Starts the push service as the system would: it resolves the MESSAGING_EVENT action through the
 * manifest and builds the service with that intent, then calls its callbacks directly. Results are
 * read from the SaveData2 preferences, the shadow NotificationManager, and the WebView of a
 * running MainActivity. Singletons.reset runs first so that no manager left by an earlier test
 * answers for this one.
 */
package com.obtavex.commerce.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.obtavex.commerce.Singletons;
import com.obtavex.commerce.activity.MainActivity;
import com.obtavex.commerce.ui.MainView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The push service as the push host starts it, through the manifest's MESSAGING_EVENT. */
@RunWith(RobolectricTestRunner.class)
public class FireBaseMessagingServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences saved = app.getSharedPreferences("SaveData2", Context.MODE_PRIVATE);
	private FireBaseMessagingService service;

	@Before
	public void setUp() throws Exception {
		Singletons.reset();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		// Fails if the manifest routes the event to a different service.
		assertEquals(FireBaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
		service = Robolectric.buildService(FireBaseMessagingService.class, event).create().get();
	}

	private static RemoteMessage message(String alert, String custom) {
		Bundle data = new Bundle();
		data.putString("alert", alert);
		data.putString("custom", custom);
		// Builds the message straight from a data bundle, so alert and custom arrive as data
		// entries with no notification part.
		return new RemoteMessage(data);
	}

	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void newTokenIsSavedAndSentToRunningPage() {
		// With no activity running, the token is still saved.
		service.onNewToken("tok-early");
		assertEquals("tok-early", saved.getString("deviceToken", null));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The MainView is the content's first child, and its WebView receives the callback.
		WebView webView = ((MainView) content.getChildAt(0))._webView;
		service.onNewToken("tok-1");
		// Idling lets any page call posted to the main looper run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tok-1", saved.getString("deviceToken", null));
		assertEquals("javascript:bridge.callbackInitDeviceToken('tok-1');", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void messageSavesPushInfoAndPostsNotificationOpeningTheApp() {
		// custom is a JSON string whose type and id are saved as pushCustomType and pushCustomId.
		service.onMessageReceived(message("세일 시작", "{\"type\":\"event\",\"id\":\"42\"}"));
		assertEquals("event", saved.getString("pushCustomType", null));
		assertEquals("42", saved.getString("pushCustomId", null));
		assertEquals(1, posted().size());
		Notification notification = posted().get(0);
		assertEquals("세일 시작", notification.extras.getString(Notification.EXTRA_TEXT));
		// The notification's content intent wraps an intent for MainActivity, so tapping it opens
		// the app.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void malformedCustomOrEmptyAlertPostsNothing() {
		// Custom that does not parse, or that parses without an id, saves nothing at all.
		service.onMessageReceived(message("세일 시작", "{\"type\":\"event\""));
		service.onMessageReceived(message("세일 시작", "{\"type\":\"event\"}"));
		assertTrue(saved.getAll().isEmpty());

		// An empty alert still saves type and id but posts no notification.
		service.onMessageReceived(message("", "{\"type\":\"event\",\"id\":\"42\"}"));
		assertEquals("event", saved.getString("pushCustomType", null));
		assertEquals("42", saved.getString("pushCustomId", null));
		assertTrue(posted().isEmpty());
	}
}
