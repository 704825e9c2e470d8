/*
 * Checks the real launch path: the manifest's launcher entry must resolve to MainActivity, which
 * is then taken through the full lifecycle with that same intent. One test checks the first page
 * load and the intro image placed over the WebView. The other removes the network and expects a
 * dialog whose button finishes the activity and kills the process. Singletons.reset runs first so
 * that no manager state from an earlier test carries over.
 */
package com.obtavex.commerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;

import com.obtavex.commerce.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Starts the app as the launcher does: `mvn -B test -Dtest=LaunchTest`. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Singletons.reset();
	}

	private MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolving the intent first proves the manifest filter, not only that the class can be
		// started.
		String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		assertEquals(MainActivity.class.getName(), name);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void startOpensIntroPageUnderIntroImage() {
		MainActivity activity = launch();
		System.out.println("MainActivity started: " + activity.mainView._webView.getUrl());
		// The expected page is the JVM system property server plus /v1/intro, loaded with a
		// no-cache header as the next assert checks.
		assertEquals(System.getProperty("server") + "/v1/intro", shadowOf(activity.mainView._webView).getLastLoadedUrl());
		assertEquals("no-cache", shadowOf(activity.mainView._webView).getLastAdditionalHttpHeaders().get("Cache-Control"));
		// The intro image must be mainView's last child, have a drawable, and sit above the
		// WebView on the z axis.
		ImageView intro = (ImageView) activity.mainView.getChildAt(activity.mainView.getChildCount() - 1);
		assertTrue(intro.getDrawable() != null && intro.getZ() > activity.mainView._webView.getZ());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startWithoutNetworkShowsDialogThatClosesTheApp() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("통신상태가 원활하지 않습니다. 네트워크 상태를 확인해 주시기 바랍니다.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click left queued on the main looper before finishing and the kill are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
