/*
 * Hosts one MainView whose web view shows the app's pages, and links native features to page
 * scripts. onCreate sets window flags and readies the shared AppDataManager. It then loads the
 * intro page under an intro image, routes script alert/confirm to native dialogs, reports keyboard
 * changes, keeps a product code from a VIEW intent and asks for location permission. The context…
 * methods do native work and reply by running bridge.callback… functions through loadUrl, posted
 * to the view's thread. Tokens, push and permission values live in AppDataManager and are shared
 * by these replies.
 */
package com.obtavex.commerce.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.obtavex.commerce.KeyboardUtils;
import com.obtavex.commerce.R;
import com.obtavex.commerce.manager.AppDataManager;
import com.obtavex.commerce.manager.CustomLocationManager;
import com.obtavex.commerce.network.NetworkCheck;
import com.obtavex.commerce.ui.MainView;
import com.obtavex.commerce.utill.ActiveMessageHandler;
import com.obtavex.commerce.utill.CommonUtil;
import com.obtavex.commerce.web.AppConst;
import com.obtavex.commerce.web.ESLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Set in onPause and cleared in onResume, so the view refreshes on every resume that follows a
	 * pause but not on the first start.
	 */
	protected boolean needRefresh = false;
	private boolean onCreated = false;
	/**
	 * initPage sets this before the saved-state check in onCreate, so that check is decided by
	 * savedInstanceState alone.
	 */
	protected String pageUrl = null;
	protected MainView mainView = null;
	AppDataManager adm = null;
	SimpleDateFormat simpleDate = null;

	public static final int DISMISS_STAMP_ACTIVITY = 2000;
	AlertDialog.Builder mDialog;

	/**
	 * Stays true for 2000 ms after a back press on an index page; a second press in that window
	 * ends the process.
	 */
	boolean doubleBackToExitPressedOnce = false;
	/**
	 * Overlay image added by showIntroView and taken off the view by removeIntroView.
	 */
	ImageView introView;
	/**
	 * Builds the screen in a fixed order: window flags, shared data setup, view, offline warning,
	 * intro page and image, then listeners, intent data and the permission request last.
	 */
	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setTheme(R.style.AppTheme);
		// Context and key prefix are handed to the shared manager before any value below is read
		// or saved through it.
		AppDataManager.getInstance().setContext(this.getApplicationContext());
		AppDataManager.getInstance().setPrefix(AppConst.PREFIX);

		adm = AppDataManager.getInstance();
		// The view is created only once; later steps in this method and every bridge method reach
		// the page through mainView._webView.
		if (mainView == null) mainView = new MainView(this);
		mainView.setActivityClass(MainActivity.class);
		mainView.setActivity(this);
		mainView.setClickable(true);
		mainView.setFocusable(true);

		mDialog = new AlertDialog.Builder(this);

		// 네트워크 연결이 원활하지 않는 경우, 표시
		if(!NetworkCheck.isAvailable(this)) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("알림")
					.setMessage("통신상태가 원활하지 않습니다. 네트워크 상태를 확인해 주시기 바랍니다.")
					.setCancelable(false)
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Sends the task back, finishes all activities of the affinity
									// and then kills the process, so nothing is left running.
									moveTaskToBack(true);
									finishAffinity();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							});
			AlertDialog alert = dlg.create();
			alert.show();
		}
		// The intro page is loaded first and the image is laid over it, so the page can load while
		// the image is shown.
		initPage();
		showIntroView(this, this.mainView);

		ESLog.d("MainActivity onCreate(); " + this.pageUrl + " / " + (savedInstanceState == null ? "null" : "not null"));

		// When the activity is recreated with saved state it finishes before setContentView, so no
		// second copy of the web view is shown.
		if (savedInstanceState != null && pageUrl != null) {
			finish();
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(mainView);
		mainView.requestFocus(View.FOCUS_DOWN);
		mainView._webView.requestFocus(View.FOCUS_DOWN);
		mainView._webView.setFocusable(true);
		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		// On a locked screen the keyguard is dismissed so the page is shown at once.
		if (km.inKeyguardRestrictedInputMode()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		mainView.setBackgroundColor(Color.WHITE);

		// Both handlers return true, which tells the web view the dialog is handled; the page's
		// script then waits until its JsResult gets confirm or cancel, which every button and the
		// cancel listener give.
		mainView._webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
				dialog.setTitle(MainActivity.this.getString(R.string.txt_wrd_alarm));
				dialog.setMessage(message);
				dialog.setCancelable(true);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
						dialog.dismiss();

					}
				};
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, MainActivity.this.getString(R.string.txt_wrd_confirm), okListener);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});

				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.show();
				return true;
			}
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
				dialog.setTitle(MainActivity.this.getString(R.string.txt_wrd_alarm));
				dialog.setMessage(message);
				dialog.setCancelable(true);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
						dialog.dismiss();
					}
				};
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, MainActivity.this.getString(R.string.txt_wrd_confirm), okListener);
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
						dialog.dismiss();
					}
				};
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MainActivity.this.getString(R.string.txt_wrd_cancel), cancelListener);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});

				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.show();
				return true;
			}
		});

		//키보드 컨트롤 하기
		KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
			@Override
			public void onToggleSoftKeyboard(boolean isVisible) {
				// The show callback is sent twice, the second time 30 ms later on a new Handler;
				// hiding sends one callback.
				if (isVisible) {
					mainView._webView.loadUrl("javascript:bridge.callbackShowKeyboard();");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mainView._webView.loadUrl("javascript:bridge.callbackShowKeyboard();");
						}
					}, 30);
				} else {
					mainView._webView.loadUrl("javascript:bridge.callbackHideKeyboard();");
				}
			}
		});

		Intent intent = getIntent();
		// Only VIEW intents are checked; a "code" query value is saved as productCode and an
		// intent with no such parameter saves nothing.
		if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri url = intent.getData(); //URL이 들어있는 Data 추출
			//get query parameter
			if(url.getQueryParameter("code") != null) {
				AppDataManager.getInstance().saveData("productCode", url.getQueryParameter("code"));
			}

		}

		// Gives year-month-day and 24-hour time; used only to stamp the permission answers saved
		// in onRequestPermissionsResult.
		simpleDate = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

		requestLocationPermission();
	}

/**
 * 	인트로 뷰 추가하기
 * -기동 페이지 연동하기
 */
	public void initPage() {
		// The server base comes from the "server" system property, with a built-in default; the
		// intro path is added to it.
		String server = System.getProperty("server", "http://203.0.113.10:11080");
		this.pageUrl = server + "/v1/intro";
		this.mainView.loadUrl(this.pageUrl);
	}

	public void showIntroView(Activity activity, ViewGroup viewGroup) {
		// A null activity or view group makes this do nothing, so introView stays unset.
		if (activity == null || viewGroup == null) {
			return;
		}

		introView = new ImageView(activity);
		introView.setImageResource(R.mipmap.intro);
		introView.setScaleType(ImageView.ScaleType.FIT_XY);
  		// A Z of 1 draws the image above siblings at the default Z of 0, so it covers the web view
  		// until removed.
  		introView.setZ(1.0f);
		viewGroup.addView(introView);
	}

	/**
	 * Counts polling ticks in contextRemoveIntroView; it is static and only ever increased.
	 */
	static int counter = 0;

	/**
	 * Removes the intro once a device token is stored. If none is stored yet it polls every
	 * second: ticks with counter 0 and 1 remove only when a token has appeared, and the tick with
	 * counter 2 (about three seconds) removes in any case, passing "" if the token is still
	 * missing.
	 */
	public void contextRemoveIntroView() {

		// deviceToken 이 있는 지 체크 후 처리
		if(!"".equals(AppDataManager.getInstance().loadData("deviceToken"))) {
			removeIntroView(AppDataManager.getInstance().loadData("deviceToken"));
		} else {
			//deviceToken instance check 하는 부분
			final Timer timer = new Timer();
			final TimerTask taskMain = new TimerTask() {
				@Override
				public void run() {
					if(counter < 2) {
						if(!"".equals(AppDataManager.getInstance().loadData("deviceToken"))) {
							removeIntroView(AppDataManager.getInstance().loadData("deviceToken"));
							timer.cancel();
						}
					} else {
						if(!"".equals(AppDataManager.getInstance().loadData("deviceToken"))) {
							removeIntroView(AppDataManager.getInstance().loadData("deviceToken"));
						} else {
							removeIntroView("");
						}
						timer.cancel();
					}
					counter++;
				}

			};
			// First run after 1000 ms, then every 1000 ms on the timer's own thread until cancel.
			timer.schedule(taskMain,1000,1000);
		}

	}

	public void removeIntroView(String deviceToken) {
		// Posted to the view because the call can come from the timer thread, and views and the
		// web view must be touched on the UI thread.
		mainView.post(new Runnable() {
			@Override
			public void run() {
				mainView.removeView(introView);

				try {
					//json으로 담기
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("deviceToken",deviceToken);
					jsonObject.put("pushCustomType", AppDataManager.getInstance().loadData("pushCustomType"));
					jsonObject.put("pushCustomId", AppDataManager.getInstance().loadData("pushCustomId"));
					//autoLogin 여부 파악해서
					if(AppDataManager.getInstance().loadData("autoLogin").equals("Y")) {
						jsonObject.put("accessToken", AppDataManager.getInstance().loadData("accessToken"));
						jsonObject.put("refreshToken", AppDataManager.getInstance().loadData("refreshToken"));
					}
					mainView._webView.loadUrl("javascript:bridge.callbackIntroView('"+jsonObject+"');");
					//벡으로 정보 넘기고 나서 다시 초기화
					AppDataManager.getInstance().saveData("pushCustomType", "");
					AppDataManager.getInstance().saveData("pushCustomId", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	// 로그아웃
	public void contextLogout() {
		// Blanks the stored tokens and login type first, then tells the page by
		// bridge.callbackLogout.
		mainView.post(new Runnable() {
			@Override
			public void run() {
				AppDataManager.getInstance().saveData("accessToken", "");
				AppDataManager.getInstance().saveData("refreshToken", "");
				AppDataManager.getInstance().saveData("loginType", "");
				mainView._webView.loadUrl("javascript:bridge.callbackLogout();");
			}
		});

	}

	@Override
	protected void onDestroy() {

		// The view gets onFinish before the activity's own teardown in super.onDestroy.
		if (this.mainView != null) this.mainView.onFinish();
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Back handling follows the web page, not the activity stack: a null URL does nothing at
		// all.
		String currentUrl = mainView._webView.getUrl(); // 현재 페이지의 URL 가져오는 메소드(WebView)

		Log.d("currentUrl : ", String.valueOf(currentUrl)); // 현재 페이지 url 로그

		if(currentUrl != null) {
			// Any URL holding "/index" counts as the first screen. The first press shows a toast
			// and arms the flag, and a second press within 2000 ms kills the process.
			if(currentUrl.contains("/index")) { // index 즉, 첫 화면일 경우
				if (doubleBackToExitPressedOnce) {
					moveTaskToBack(true);
					android.os.Process.killProcess(android.os.Process.myPid());
					return;
				}
				doubleBackToExitPressedOnce = true;
				Toast.makeText(this, "한번 더 누르면 티그 커머스 앱이 종료됩니다", Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() { // 2초안에 더블 클릭 안할시 false
					@Override
					public void run() {
						doubleBackToExitPressedOnce = false;
					}
				}, 2000);
			} else { // 첫 화면이 아닐때는 뒤로가기
				// Elsewhere the page's own history goes back one step by script, so the activity
				// itself never finishes here.
				mainView._webView.loadUrl("javascript:history.go(-1)");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ESLog.d("onStart() : " + ((this.pageUrl != null) ? this.pageUrl : "none") );
	}

	@Override
	protected void onPause() {
		ESLog.d("onPause()");
		// Marked before super.onPause so that the next onResume reloads the view.
		this.needRefresh = true;
		super.onPause();
		// Message handling is detached while paused and attached again at the end of onResume.
		ActiveMessageHandler.instance(this).setActivity(null);
		if (this.mainView._webView != null) this.mainView._webView.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (this.mainView._webView != null) this.mainView._webView.onResume();
		mainView._webView.requestFocus(View.FOCUS_DOWN);
		if (this.needRefresh) {
			ESLog.d("refresh()");

			// Runs only after a pause, never on the first resume after onCreate.
			this.mainView.refresh();

		}
		this.needRefresh = false;
		ActiveMessageHandler.instance(this).setActivity(this);
	}

	// 외부 scheme 관련 작업
	public void contextLoadScheme(String scheme){
		// Opens any URI the page passes with a VIEW intent; NEW_TASK makes the target start in its
		// own task.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.setData(Uri.parse(scheme));
		startActivity(intent);
	}

	//디바이스 정보 리턴 하기
	public void callbackInitDeviceToken() {
		mainView.post(new Runnable() {
			@Override
			public void run() {
				// The stored token is placed as-is inside the quoted argument of the script call.
				mainView._webView.loadUrl("javascript:bridge.callbackInitDeviceToken('"+AppDataManager.getInstance().loadData("deviceToken")+"');");
			}
		});

	}

	//전화 걸기
	public void contextCallTel(String tel) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call, so no call permission is needed.
		Uri uri = Uri.parse("tel:" + tel);
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(dialIntent);
	}

	// 위치 정보 제공
	public void contextUserLocation() {
		mainView.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					// Coordinates come from getData, while the permission values in
					// contextLocationPermission come from loadData.
					jsonObject.put("latitude",AppDataManager.getInstance().getData("latitude"));
					jsonObject.put("longitude", AppDataManager.getInstance().getData("longitude"));

					mainView._webView.loadUrl("javascript:bridge.callbackUserLocation('"+jsonObject+"');");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	//위치 정보 조회
	public void contextLocationPermission() {
		mainView.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					// Sends the saved permission answer ("Y" or "N"), its time and the current
					// coordinates in one JSON object to the page.
					jsonObject.put("value",AppDataManager.getInstance().loadData("locationPermission"));
					jsonObject.put("time", AppDataManager.getInstance().loadData("locationPermissionTime"));
					jsonObject.put("latitude",AppDataManager.getInstance().getData("latitude"));
					jsonObject.put("longitude", AppDataManager.getInstance().getData("longitude"));

					mainView._webView.loadUrl("javascript:bridge.callbackLocationPermission('"+jsonObject+"');");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	//위치정보 요청
	public void requestLocationPermission() {
		// From Android M, location needs a runtime grant. When granted and location is on, the
		// location manager starts. Otherwise the prompt appears only while PermissionNotDetermined
		// is not "false"; both answers set it to "false", so after one answer the user is not
		// asked again here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//단말에서 위치정보 권한체크
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				//위치정보 사용 체크
				if(CommonUtil.isLocationEnabled(this)) {
					CustomLocationManager.getInstance(this).setLocation();
				}
			} else {
				if(!AppDataManager.getInstance().loadData("PermissionNotDetermined").equals("false")) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},100);
				}

			}

		} else {
			//위치정보 사용 체크
			if(CommonUtil.isLocationEnabled(this)) {
				CustomLocationManager.getInstance(this).setLocation();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers to request code 100 from requestLocationPermission. A cancelled request gives an
		// empty grantResults, the loop never runs and nothing is saved, so the prompt can come
		// back at the next start.
		switch (requestCode) {
			case 100: {
				// If request is cancelled, the result arrays are empty.
				for (int i = 0; i < grantResults.length; i++) {
					// A grant saves "Y" with a time, starts location if it is on, and tells the
					// page at once only when its URL holds "/shop"; other pages learn of it
					// through contextLocationPermission.
					if (grantResults.length > 0	&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						String time = simpleDate.format(new Date());
						AppDataManager.getInstance().saveData("PermissionNotDetermined", "false");
						AppDataManager.getInstance().saveData("locationPermission", "Y");
						AppDataManager.getInstance().saveData("locationPermissionTime", time);
						if(CommonUtil.isLocationEnabled(this)) {
							CustomLocationManager.getInstance(this).setLocation();
						}

						try {
							if(mainView._webView.getUrl().contains("/shop")) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("value",AppDataManager.getInstance().loadData("locationPermission"));
								jsonObject.put("time", AppDataManager.getInstance().loadData("locationPermissionTime"));
								jsonObject.put("latitude",AppDataManager.getInstance().getData("latitude"));
								jsonObject.put("longitude", AppDataManager.getInstance().getData("longitude"));

								mainView._webView.loadUrl("javascript:bridge.callbackLocationPermission('"+jsonObject+"');");
							}


						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						// A denial saves "N" with a time and starts nothing.
						String time = simpleDate.format(new Date());
						AppDataManager.getInstance().saveData("PermissionNotDetermined", "false");
						AppDataManager.getInstance().saveData("locationPermission", "N");
						AppDataManager.getInstance().saveData("locationPermissionTime", time);
					}
				}
			}
			break;
		}
	}
}
