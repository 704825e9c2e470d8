package com.obtavex.commerce.utill;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CommonUtil {
    public static int PixelFromDP(Context context, int dp) {
        return (int)((float)dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static void timer_once_uithread(final Activity activity, final Runnable runnable, int msec) {
        final Timer timer = new Timer();
        CommonUtil.FlickTimerTask task = new CommonUtil.FlickTimerTask(new Runnable() {
            public void run() {
                activity.runOnUiThread(runnable);
                timer.cancel();
            }
        });

        timer.schedule(task, (long)msec);
    }

    public static boolean loadUrlToWebView(Context context, WebView webView, String url) {
        String url2 = null;
        String url3 = null;
        File file = null;
        Map headers = new HashMap(2);
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-cache");
        if(url.startsWith("http")) {
            webView.loadUrl(url, headers);
        } else if(url.startsWith("/")) {
            webView.loadUrl("file://" + url);
        } else {
            url3 = url;
            if(url.contains("?")) {
                url3 = url.substring(0, url.lastIndexOf(63));
            }

            url2 = "file://" + context.getFilesDir() + "/webApp/" + url;
            file = new File(context.getFilesDir() + "/webApp/" + url3);
            if(file.exists()) {
                webView.loadUrl(url2);
                return true;
            }
            webView.loadUrl("file:///android_asset/webApp/" + url, headers);
        }

        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled("gps");
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled("network");
        } catch (Exception ex) {
        }

        return gps_enabled ||network_enabled;
    }

    public static class FlickTimerTask extends TimerTask {
        public View _view;
        private Runnable _runnable;

        public FlickTimerTask(Runnable runnable) {
            this._runnable = runnable;
        }

        @Override
        public void run() {
            this._runnable.run();
        }
    }
}
