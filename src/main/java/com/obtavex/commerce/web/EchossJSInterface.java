/*
 * Bridge object exposed to page JavaScript in a WebView: its annotated methods store and fetch
 * key/value data through AppDataManager, show or hide a loading dialog, open URIs in an outside
 * app, and forward intro, logout, scheme, phone and location requests to the hosting MainActivity.
 * The context passed in must be that MainActivity, since most methods cast to it. The loading
 * dialog is its only mutable state, created on show and dropped on hide.
 */
package com.obtavex.commerce.web;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obtavex.commerce.activity.MainActivity;
import com.obtavex.commerce.manager.AppDataManager;
import com.obtavex.commerce.ui.ProgressDlg;

public class EchossJSInterface {

	/**
	 * Built lazily by getLoadingDlg and set back to null on hide, so each show after a hide gets a
	 * fresh dialog.
	 */
	Dialog loadingDlg = null;
	private Context _context;
	private WebView _webview;
	private SharedPreferences _pref;
    private MainActivity activity;

	public EchossJSInterface(Context context, WebView webview) {
		_context = context;
		_webview = webview;
		_pref = _context.getSharedPreferences(_context.getPackageName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Web 에서 값을 로딩함.
	 * 
	 * @param key
	 * @return String
	 */
	@JavascriptInterface
	public String echossLoadData(String key) {
		ESLog.d("echossLoadData : " + key);
		// Returns whatever AppDataManager holds for the key; this class neither caches nor checks
		// it.
		return AppDataManager.getInstance().loadData(key);
	}

	/**
	 * Web 에서 값을 세이브함.
	 * 
	 * @param key
	 * @param value
	 */
	@JavascriptInterface
	public void echossSaveData(String key, String value) {
		ESLog.d("echossSaveData : " + key);
		AppDataManager.getInstance().saveData(key, value);
	}

	/**
	 *
	 * Web에서 별도로 저장이된 값을 key로 로딩함.
	 *
	 * @param key
	 * @return String
	 */
	@JavascriptInterface
	public String echossGetData(String key) {
		ESLog.d("echossGetData : " + key);
		return AppDataManager.getInstance().getData(key);
	}

	/**
	 * Web에서 별도로 값을 저장함.
	 *
	 * @param key
	 * @param value
	 */
	@JavascriptInterface
	public void echossPutData(String key, String value) {
		ESLog.d("echossPutData : " + key);
		AppDataManager.getInstance().putData(key, value);
	}

	@JavascriptInterface
	public void echossOpenLinkExternally(String uri) {
		ESLog.d("echossOpenLinkExternally : " + uri);
		// The browsable category plus cleared component and selector make the system resolve the
		// intent only by the URI, handing it to whichever outside app handles that link.
		Uri target = Uri.parse(uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, target);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		_context.startActivity(intent);
	}

	private Dialog getLoadingDlg() {
		if (loadingDlg == null)
			loadingDlg = ProgressDlg.progressDlgImage(_context);
		return loadingDlg;
	}

	@JavascriptInterface
	public void showLoading() {
		ESLog.d("showLoading()");
		((MainActivity)_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getLoadingDlg().show();
			}
		});
	}

	@JavascriptInterface
	public void hideLoading() {
		ESLog.d("hideLoading()");
		((MainActivity)_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismiss before clearing the field; a hide with no prior show creates a dialog
				// just to dismiss it.
				getLoadingDlg().dismiss();
				loadingDlg = null;
			}
		});
	}

	@JavascriptInterface
	public void echossInitJavaScriptContext() {
		ESLog.d("echossInitJavaScriptContext()");
	}

	/**
	 * 클라이언트에서 intro 뷰를 제거함
	 */
	@JavascriptInterface
	public void contextRemoveIntroView() {
		ESLog.d("contextRemoveIntroView()");
        ((MainActivity)_context).contextRemoveIntroView();
	}

	/**
	 * Web에서 값 저장 요청
	 * @param key
	 * @param value
	 */
	@JavascriptInterface
	public void contextSaveData(String key, String value) {
		ESLog.d("contextSaveData()");
		// Same store as echossSaveData, only with a different name on the JavaScript side.
		AppDataManager.getInstance().saveData(key, value);
	}

	/**
	 * Web에서 로그아웃 필요시 호출 하는 메소드
	 */
	@JavascriptInterface
	public void contextLogout() {
		ESLog.d("contextLogout()");
        ((MainActivity)_context).contextLogout();
	}

    /**
     * scheme 호출 메소드
     * @param key
     */
	@JavascriptInterface
	public void contextLoadScheme(String key) {
		ESLog.d("contextLoadScheme()");
        ((MainActivity)_context).contextLoadScheme(key);
	}
    
    /*===============================================*/
    // 외부 웹을 눌렀을때 내부브라우져가 아닌 외부 기본브라우져를 오픈함.
    /*===============================================*/
    @JavascriptInterface
    public void contextOpenExtBrowser(String uri) {
        ESLog.d("contextOpenExtBrowser()");
        // Same intent as echossOpenLinkExternally.
        Uri target = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, target);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        _context.startActivity(intent);
    }
    
    /*===============================================*/
    // 전화앱을 호출하기 위함
    /*===============================================*/
    @JavascriptInterface
    public void contextCallTel(String telNumber) {
        ESLog.d("contextCallTel()");
        ((MainActivity)_context).contextCallTel(telNumber);
    }
    
    /*===============================================*/
    // 위치 권한 처리를 액티비티에 요청함.
    /*===============================================*/
    @JavascriptInterface
    public void contextLocationPermission() {
        ESLog.d("contextLocationPermission()");
        ((MainActivity)_context).contextLocationPermission();
    }
    
    
    /*===============================================*/
    // 사용자의 위치 정보를 액티비티에 요청함.
    /*===============================================*/
    @JavascriptInterface
    public void contextUserLocation() {
        ESLog.d("contextUserLocation()");
        ((MainActivity)_context).contextUserLocation();
    }
    
    
    /*===============================================*/
    // 위치 권한을 요청함.
    /*===============================================*/
    @JavascriptInterface
    public void contextLocationSetting() {
        ESLog.d("contextLocationSetting()");
        // Request code 100 identifies this request when the result returns to the activity's
        // permission callback.
        ActivityCompat.requestPermissions(((MainActivity) _context),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},100);
    }
}
