/*
 * Drives MainActivity under Robolectric through the same entry points a page or a user would use:
 * the WebChromeClient dialogs, the bridge found by its registered name, key events, lifecycle
 * calls, permission results and location updates. Answers from the native side to the page are
 * read as the WebView's last loaded URL, usually a javascript:bridge.NAME(...) call. Tests
 * therefore read sent() right after each action, idling the main looper wherever the activity
 * posts its work. setUp resets the singletons and builds a fresh activity for every test.
 */
package com.obtavex.commerce.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obtavex.commerce.Singletons;
import com.obtavex.commerce.manager.AppDataManager;
import com.obtavex.commerce.ui.MainView;
import com.obtavex.commerce.utill.ActiveMessageHandler;
import com.obtavex.commerce.web.EchossJSInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The web shell, driven as the page and the user drive it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private EchossJSInterface bridge;

	@Before
	public void setUp() throws Exception {
		Singletons.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.mainView._webView;
		// The bridge is taken from the interfaces registered on the shadow, so tests call the very
		// object that pages see.
		bridge = (EchossJSInterface) shadowOf(webView).getJavascriptInterface(MainView.JS_INTERFACE_NAME);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String sent() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The JSON that the last javascript:bridge.NAME('…') call handed the page. */
	private JSONObject sentJson(String name) throws Exception {
		String prefix = "javascript:bridge." + name + "('";
		assertTrue(sent(), sent().startsWith(prefix));
		// Drops the prefix and the last three characters (quote, parenthesis, semicolon): for
		// javascript:bridge.cb('{"a":1}'); this leaves {"a":1}.
		return new JSONObject(sent().substring(prefix.length(), sent().length() - 3));
	}

	private void waitForSent(String prefix) throws Exception {
		// Polls for up to 8 s, idling the main looper every 50 ms, for work that another thread
		// posts; on timeout it returns quietly and leaves the assert to the caller.
		for (long end = System.currentTimeMillis() + 8000; !sent().startsWith(prefix) && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			idle();
		}
	}

	private void press(int keyCode) {
		// Sends both down and up so the activity sees a whole press, whichever half it acts on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void deepLinkSavesProductCode() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tiigcommerce://product?code=A123"));
		// Resolving the VIEW link checks that the manifest's data filter routes it to
		// MainActivity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Robolectric.buildActivity(MainActivity.class, link).setup();
		// The link's code query parameter ends up stored under productCode.
		assertEquals("A123", AppDataManager.getInstance().loadData("productCode"));
	}

	@Test
	public void jsAlertAndConfirmAnswerThePage() {
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		final boolean[] confirmed = new boolean[1];
		// The receiver writes the result into an array because a lambda cannot assign a local
		// variable.
		JsResult alertResult = new JsResult(result -> confirmed[0] = result.getResult());
		chrome.onJsAlert(webView, sent(), "saved", alertResult);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("알림", shadowOf(alert).getTitle().toString());
		assertEquals("saved", shadowOf(alert).getMessage().toString());
		assertEquals("확인", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button must confirm the JsResult so that the page gets its answer.
		assertTrue(confirmed[0]);
		assertFalse(alert.isShowing());

		JsResult confirmResult = new JsResult(result -> { });
		chrome.onJsConfirm(webView, sent(), "delete?", confirmResult);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("취소", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(confirmResult).wasCancelled());

		JsResult backedOut = new JsResult(result -> { });
		chrome.onJsAlert(webView, sent(), "saved", backedOut);
		// Cancelling the dialog without pressing a button, as a back press would, must cancel the
		// result as well.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(shadowOf(backedOut).wasCancelled());
	}

	@Test
	public void keyboardShownAndHiddenAreSentOnlyOnChange() {
		View content = activity.findViewById(android.R.id.content);
		int height = content.getRootView().getHeight();
		assertTrue(height > 0);
		// Shrinking content to a third of the root leaves a gap of two thirds of the height (for
		// example, 667 px of a 1000 px root), which is taken as the keyboard showing.
		content.layout(0, 0, content.getWidth(), height / 3);
		content.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("javascript:bridge.callbackShowKeyboard();", sent());

		// Loading about:blank marks the URL, so a second layout with no change can be shown to
		// send nothing.
		webView.loadUrl("about:blank");
		content.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("about:blank", sent());

		// Restoring full height closes the gap, so hide is sent once.
		content.layout(0, 0, content.getWidth(), height);
		content.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("javascript:bridge.callbackHideKeyboard();", sent());
	}

	@Test
	public void backGoesBackInHistoryOrExitsFromIndexOnSecondPress() {
		// Away from the index page, back becomes history.go(-1) inside the page rather than a
		// WebView history step.
		webView.loadUrl("http://127.0.0.1/v1/shop/item");
		press(KeyEvent.KEYCODE_BACK);
		assertEquals("javascript:history.go(-1)", sent());

		webView.loadUrl("http://127.0.0.1/v1/index");
		press(KeyEvent.KEYCODE_BACK);
		// On the index page the first press only shows the exit toast.
		assertEquals("한번 더 누르면 티그 커머스 앱이 종료됩니다", ShadowToast.getTextOfLatestToast());
		// Waiting 2.1 s makes the next press count as a new first press, so only the press after
		// that one kills the process.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void resumeAfterPauseReloadsThePage() {
		// setup already resumed the activity once without a reload, so the count starts at 0.
		assertEquals(0, shadowOf(webView).getReloadInvocations());
		controller.pause();
		// Pause detaches the activity from ActiveMessageHandler, and resume attaches it again.
		assertNull(ActiveMessageHandler.instance(activity).getActivity());
		controller.resume();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		assertEquals(activity, ActiveMessageHandler.instance(activity).getActivity());
	}

	@Test
	public void bridgeStorageKeepsSavedAndPutData() {
		// contextSaveData lands in the SaveData2 preferences, echossLoadData reads saved values
		// back, and a missing key loads as an empty string rather than null.
		bridge.echossSaveData("memberId", "m-1");
		bridge.contextSaveData("autoLogin", "Y");
		assertEquals("m-1", bridge.echossLoadData("memberId"));
		assertEquals("Y", app.getSharedPreferences("SaveData2", Context.MODE_PRIVATE).getString("autoLogin", null));
		assertEquals("", bridge.echossLoadData("missing"));

		// Put and get keep their value away from SaveData2, so cart never appears there.
		bridge.echossPutData("cart", "3");
		assertEquals("3", bridge.echossGetData("cart"));
		assertFalse(app.getSharedPreferences("SaveData2", Context.MODE_PRIVATE).contains("cart"));
	}

	@Test
	public void bridgeLinksStartBrowserSchemeAndDialer() {
		// Both external-browser calls start a VIEW intent with the URL as its data, and the first
		// one also marks it browsable.
		bridge.echossOpenLinkExternally("https://shop.example/event");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("https://shop.example/event", browser.getDataString());

		bridge.contextOpenExtBrowser("https://shop.example/notice");
		assertEquals("https://shop.example/notice", shadowOf(activity).getNextStartedActivity().getDataString());

		// A scheme link is started as a VIEW of that URI in a new task.
		bridge.contextLoadScheme("payapp://pay?id=9");
		Intent scheme = shadowOf(activity).getNextStartedActivity();
		assertEquals("payapp://pay?id=9", scheme.getDataString());
		assertTrue((scheme.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Calling a number only opens the dialer with a tel: URI; it does not place the call.
		bridge.contextCallTel("0212345678");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
	}

	@Test
	public void loadingIndicatorShowsAndHides() throws Exception {
		// showLoading and hideLoading are called from another thread, as bridge calls arrive off
		// the main thread; the dialog changes only after idle runs what they posted.
		Thread page = new Thread(bridge::showLoading);
		page.start();
		page.join();
		idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		page = new Thread(bridge::hideLoading);
		page.start();
		page.join();
		idle();
		assertFalse(loading.isShowing());
	}

	@Test
	public void introHandOffSendsTokenPushInfoAndLoginTokens() throws Exception {
		AppDataManager data = AppDataManager.getInstance();
		data.saveData("deviceToken", "tok-1");
		data.saveData("pushCustomType", "event");
		data.saveData("pushCustomId", "42");
		data.saveData("autoLogin", "Y");
		data.saveData("accessToken", "acc");
		data.saveData("refreshToken", "ref");
		ImageView intro = activity.introView;
		assertEquals(activity.mainView, intro.getParent());

		// With a token already saved, the hand-off sends the token, the pending push type and id,
		// and both login tokens. It then detaches the intro image and clears pushCustomType.
		bridge.contextRemoveIntroView();
		idle();
		JSONObject json = sentJson("callbackIntroView");
		assertEquals("tok-1", json.getString("deviceToken"));
		assertEquals("event", json.getString("pushCustomType"));
		assertEquals("42", json.getString("pushCustomId"));
		assertEquals("acc", json.getString("accessToken"));
		assertEquals("ref", json.getString("refreshToken"));
		assertNull(intro.getParent());
		assertEquals("", data.loadData("pushCustomType"));
	}

	@Test
	public void introHandOffWaitsForTokenAndSendsOnce() throws Exception {
		// With no token yet, the hand-off waits; saving one afterwards lets it send within the 8 s
		// poll.
		bridge.contextRemoveIntroView();
		AppDataManager.getInstance().saveData("deviceToken", "late");
		waitForSent("javascript:bridge.callbackIntroView(");
		assertEquals("late", sentJson("callbackIntroView").getString("deviceToken"));
		webView.loadUrl("about:blank");
		// 2.5 s later nothing has replaced about:blank, so the callback went out only once.
		Thread.sleep(2500);
		idle();
		assertEquals("about:blank", sent());

		// An empty token still leads to a send within the poll, carrying deviceToken as an empty
		// string. With no saved login tokens, the accessToken key is left out.
		AppDataManager.getInstance().saveData("deviceToken", "");
		bridge.contextRemoveIntroView();
		waitForSent("javascript:bridge.callbackIntroView(");
		JSONObject json = sentJson("callbackIntroView");
		assertEquals("", json.getString("deviceToken"));
		assertFalse(json.has("accessToken"));
	}

	@Test
	public void logoutClearsTokens() {
		AppDataManager.getInstance().saveData("accessToken", "acc");
		AppDataManager.getInstance().saveData("refreshToken", "ref");
		// Logout blanks both tokens, which then read back as empty strings, and tells the page.
		bridge.contextLogout();
		idle();
		assertEquals("javascript:bridge.callbackLogout();", sent());
		assertEquals("", AppDataManager.getInstance().loadData("accessToken"));
		assertEquals("", AppDataManager.getInstance().loadData("refreshToken"));
	}

	@Test
	public void grantedLocationIsSentOnShopPageWithProviderCoordinates() throws Exception {
		// Starting the activity already asked for location permission with request code 100.
		assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled and fine location is granted before the result arrives,
		// so location updates can start.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		webView.loadUrl("http://127.0.0.1/v1/shop/list");
		// Calling the callback directly plays the system dialog's answer; on a shop list page, a
		// grant is reported to the page as value Y.
		activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Y", sentJson("callbackLocationPermission").getString("value"));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the shadow LocationManager and is delivered on idle;
		// contextUserLocation then sends its coordinates as strings.
		shadowOf(lm).simulateLocation(fix);
		idle();
		bridge.contextUserLocation();
		idle();
		JSONObject json = sentJson("callbackUserLocation");
		assertEquals("37.5665", json.getString("latitude"));
		assertEquals("126.978", json.getString("longitude"));
	}

	@Test
	public void deniedLocationIsSavedAsN() throws Exception {
		// contextLocationSetting asks again with the same request code, 100.
		bridge.contextLocationSetting();
		assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
		webView.loadUrl("http://127.0.0.1/v1/shop/list");
		activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		// A denial sends nothing at once, so the loaded URL is unchanged.
		assertEquals("http://127.0.0.1/v1/shop/list", sent());
		bridge.contextLocationPermission();
		idle();
		JSONObject json = sentJson("callbackLocationPermission");
		// The stored answer is N, with a non-empty time alongside it.
		assertEquals("N", json.getString("value"));
		assertFalse(json.getString("time").isEmpty());
	}
}
