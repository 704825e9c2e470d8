/*
 * Static helpers for a web-view app: dp-to-pixel conversion, a one-shot delayed task run on an
 * activity's UI thread, loading a URL into a WebView from the network, an absolute path,
 * downloaded files or bundled assets, and a location-provider check.
 */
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
        // Adding 0.5 before the int cast rounds to nearest, e.g. 10 dp at density 2.75 gives 27.5
        // + 0.5 = 28 px.
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static void timer_once_uithread(final Activity activity, final Runnable runnable, int msec) {
        // Each call gets its own Timer thread; the task cancels it after its one run so the thread
        // does not linger.
        final Timer timer = new Timer();
        FlickTimerTask task = new FlickTimerTask(new Runnable() {
            public void run() {
                activity.runOnUiThread(runnable);
                timer.cancel();
            }
        });

        timer.schedule(task, msec);
    }

    public static boolean loadUrlToWebView(Context context, WebView webView, String url) {
        String fileUrl = null;
        String filePath = null;
        File file = null;
        Map<String, String> headers = new HashMap<String, String>(2);
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-cache");
        if(url.startsWith("http")) {
            webView.loadUrl(url, headers);
        } else if(url.startsWith("/")) {
            webView.loadUrl("file://" + url);
        } else {
            filePath = url;
            // The query is cut off only for the existence check, so "page.html?x=1" checks
            // files/webApp/page.html but loads the URL with "?x=1" kept.
            if(url.contains("?")) {
                filePath = url.substring(0, url.lastIndexOf('?'));
            }

            fileUrl = "file://" + context.getFilesDir() + "/webApp/" + url;
            file = new File(context.getFilesDir() + "/webApp/" + filePath);
            if(file.exists()) {
                webView.loadUrl(fileUrl);
                return true;
            }
            // Falls back to the copy bundled in assets and returns false, so true means a
            // downloaded file under files/webApp was used.
            webView.loadUrl("file:///android_asset/webApp/" + url, headers);
        }

        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Any exception from a provider query counts as that provider being off.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled ||network_enabled;
    }

    /**
     * Adapts a Runnable to a TimerTask; _view is never read here.
     */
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
