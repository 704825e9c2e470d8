/*
 * Holds a FrameLayout that fills its parent with one WebView. The WebView has JavaScript on, a
 * plain WebViewClient so navigation stays inside the view, and the bridge object added before any
 * page is loaded. Loading goes through CommonUtil with whatever activity was set last, and refresh
 * reloads the page. onFinish removes and destroys the WebView; after that, refresh and a repeated
 * onFinish do nothing because _webView is null.
 */
package com.obtavex.commerce.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obtavex.commerce.utill.CommonUtil;
import com.obtavex.commerce.web.EchossJSInterface;

/**
 * The activity's content: a full-page WebView whose pages reach the native side through
 * EchossJSInterface, registered under JS_INTERFACE_NAME.
 */
public class MainView extends FrameLayout {
	public static final String JS_INTERFACE_NAME = "echoss";

	public WebView _webView;
	private Activity _activity;
	private Class<?> _activityClass;

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public MainView(Activity activity) {
		super(activity);
		_activity = activity;
		_webView = new WebView(activity);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new WebViewClient());
		_webView.addJavascriptInterface(new EchossJSInterface(activity, _webView), JS_INTERFACE_NAME);
		addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setActivityClass(Class<?> activityClass) {
		_activityClass = activityClass;
	}

	public void setActivity(Activity activity) {
		_activity = activity;
	}

	public void loadUrl(String url) {
		CommonUtil.loadUrlToWebView(_activity, _webView, url);
	}

	public void refresh() {
		if (_webView != null) _webView.reload();
	}

	public void onFinish() {
		if (_webView == null) return;
		removeView(_webView);
		_webView.destroy();
		// Cleared so that a second onFinish returns early instead of destroying the view twice.
		_webView = null;
	}
}
