/*
 * Keeps app-wide state in one shared instance. It holds an in-memory string map, string
 * persistence in the private "SaveData2" shared preferences file, and cached device, carrier and
 * version values. It also keeps four last-in-first-out stacks of activities, views, page names and
 * animation names. Persistence depends on setContext having been called: until then saveData skips
 * the write and both loadData forms return their default. The map and stacks are plain collections
 * with no synchronization of their own.
 */
package com.obtavex.commerce.manager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.obtavex.commerce.activity.MainActivity;
import com.obtavex.commerce.ui.MainView;
import com.obtavex.commerce.web.ESLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class AppDataManager {

    /**
     * volatile lets the double-checked lock in getInstance publish only a fully constructed
     * instance to other threads.
     */
    private static volatile AppDataManager _instance = null;
    private Context _context = null;
    private String _prefix = "";
    /**
     * In-memory values, lost when the process ends. Other code writes keys such as "appVersion",
     * "latitude" and "longitude" here.
     */
    HashMap<String, String> mapData = null;
    private String mnc = "";
    private String mcc = "";
    AssetManager assetManager = null;

    private ArrayList<MainActivity> activityStacks = new ArrayList<MainActivity>();
    private ArrayList<MainView> viewStacks = new ArrayList<MainView>();
    private ArrayList<String> pageInfoStacks = new ArrayList<String>();
    private ArrayList<String> aniStacks = new ArrayList<String>();

    public AppDataManager() {
        mapData = new HashMap<String, String>();
    }

    public static AppDataManager getInstance() {
        // The first null check avoids taking the lock once an instance exists. The second check
        // stops two threads that both passed the first one from each creating an instance.
        if (_instance == null) {
            synchronized (AppDataManager.class) {
                if (_instance == null) {
                    _instance = new AppDataManager();
                }
            }
        }
        return _instance;
    }

    public void setContext(Context context) {
        _context = context;
    }

    public void setPrefix(String prefix) {
        _prefix = prefix;
    }

    public String getPrefix() {
        return _prefix;
    }

    public void putData(String key, String value) {
        mapData.put(key, value);
    }

    public String getData(String key) {
        return mapData.get(key);
    }

    /**
     * Treats a missing key and an empty value alike. For example, if "appVersion" maps to "", then
     * getData("appVersion", "1.0") returns "1.0".
     */
    public String getData(String key, String defVal) {
        String ret = mapData.get(key);
        if (ret == null || ret.equals("")) {
            return defVal;
        }
        return ret;
    }


    public void saveData(String key, String data) {

        if (_context == null) {
            ESLog.d("saveData() -- context is null");
            return;
        }

        SharedPreferences pref = _context.getSharedPreferences("SaveData2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(key, data);
        // commit writes to disk synchronously and blocks the caller until the write ends.
        ed.commit();
    }

    /**
     * Returns "" both when the key is missing and when no context is set, so the caller cannot
     * tell the two cases apart.
     */
    public String loadData(String key) {
        if (_context == null) {
            ESLog.d("loadData() -- context is null -- return empty string");
            return "";
        }

        SharedPreferences pref = _context.getSharedPreferences("SaveData2", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public String loadData(String key, String defValue) {
        if (_context == null) {
            ESLog.d("loadData() -- context is null -- return " + defValue);
            return defValue;
        }

        SharedPreferences pref = _context.getSharedPreferences("SaveData2", Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }



    /**
     * The first call derives a UUID and stores it in "device_id.xml". Later calls parse the stored
     * value, so the id stays the same across launches until app data is cleared.
     */
    public String getDeviceId(Context context) {
        final String PREFS_FILE = "device_id.xml";
        final String PREFS_DEVICE_ID = "device_id";
        UUID uuid = null;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final String id = prefs.getString(PREFS_DEVICE_ID, null);

        if (id != null) {
            uuid = UUID.fromString(id);
        } else {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            try {
                // Known broken ANDROID_ID value shared by many devices
                if (!"9774d56d682e549c".equals(androidId)) {
                    // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always yields the
                    // same UUID.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        // A random UUID becomes stable only because it is written to preferences
                        // below.
                        uuid = UUID.randomUUID();
                    } else {
                        final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // The charset is one every Java platform supports, so this wraps a checked
                // exception that is not expected to occur.
                throw new RuntimeException(e);
            }

            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        }

        return uuid.toString();
    }

    public String getMnc(Context ctx) {
        // The network operator string is the MCC followed by the MNC. For example, "45005" gives
        // MNC "05" here and MCC "450" in getMcc. Only a non-empty result is cached, so an empty
        // operator makes later calls query again.
        if (mnc.equals("")) {
            TelephonyManager telephonyMgr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr == null) {
                return "";
            }
            String networkOperator = telephonyMgr.getNetworkOperator();
            if (networkOperator == null || networkOperator.equals("")) {
                return "";
            }
            mnc = networkOperator.substring(3);
        }
        return mnc;
    }

    public String getMcc(Context ctx) {
        if (mcc.equals("")) {
            TelephonyManager telephonyMgr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr == null) {
                return "";
            }
            String networkOperator = telephonyMgr.getNetworkOperator();
            if (networkOperator == null || networkOperator.equals("")) {
                return "";
            }
            mcc = networkOperator.substring(0, 3);
        }
        return mcc;
    }

    /**
     * Cached in mapData under "appVersion". If the package lookup fails, "" is returned and
     * nothing is cached, so the next call tries again.
     */
    public String getAppVersion(Context context) {
        String version = "";
        try {
            String verName = getData("appVersion", "");
            if (!verName.equals("")) return verName;

            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
            putData("appVersion", version);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }






    /**
     * Mirrors an asset path into getFilesDir(). An empty listing is treated as a single file;
     * otherwise the directory is created and each entry is copied recursively. The results of the
     * recursive calls are not checked, so only an exception at this level makes the method return
     * false.
     */
    private boolean copyFileOrDir(Context context, String path) {
        ESLog.i("copyFileOrDir : " + path);
        // Stored in the field because copyFile reads assetManager. copyFile therefore depends on
        // this assignment having run first.
        assetManager = context.getAssets();
        try {
            String assets[] = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(context, path);
            } else {
                String fullPath = context.getFilesDir() + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    ESLog.i("make Directory : " + dir);
                    dir.mkdirs();
                }
                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(context, path + "/" + assets[i]);
                }
            }
        } catch (IOException ex) {
            ESLog.e("I/O Exception", ex);
            return false;
        } catch(Exception e) {
            ESLog.e("Unknown Exception", e);
            return false;
        }

        return true;
    }

    /**
     * Overwrites any existing file of the same name. The parent directory must already exist,
     * which copyFileOrDir ensures before it recurses.
     */
    private void copyFile(Context context, String filename) throws Exception {
        InputStream in = null;
        OutputStream out = null;

        in = assetManager.open(filename);
        String newFileName = context.getFilesDir() + "/" + filename;

        ESLog.i("copyFile : " + filename + " -> " + newFileName);

        out = new FileOutputStream(newFileName);

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Only the bytes actually read are written, so a final chunk shorter than 1024 bytes
            // is not padded.
            out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();
    }


    public void pushActivity(MainActivity a) {

        activityStacks.add(a);
    }

    /**
     * Removes and returns the most recently pushed activity, or null when the stack is empty.
     * popView and popAnimation follow the same rule.
     */
    public MainActivity popActivity() {

        int pos = activityStacks.size() - 1;

        if (pos < 0) {
            return null;
        }

        MainActivity a = activityStacks.get(pos);

        activityStacks.remove(pos);

        return a;
    }


    public void pushView(MainView v) {

        viewStacks.add(v);
    }

    public MainView popView() {

        int pos = viewStacks.size() - 1;

        if (pos < 0) {
            return null;
        }

        MainView v = viewStacks.get(pos);

        viewStacks.remove(pos);

        return v;
    }

    public void pushPageInfo(String pageName, String type) {
        StringBuffer stb = new StringBuffer(pageName);
        // Entries are stored as pageName + "_" + type. For example, ("home", "main") becomes
        // "home_main".
        stb.append("_").append(type);
        pageInfoStacks.add(stb.toString());
    }

    /**
     * Discards the newest entry without returning it, and does nothing when the stack is empty.
     */
    public void popPageInfo() {

        int pos = pageInfoStacks.size() - 1;

        if (pos < 0) {
            return;
        }

        pageInfoStacks.remove(pos);
    }

    public void pushAnimation(String ani) {
        aniStacks.add(ani);
    }

    public String popAnimation() {

        int pos = aniStacks.size() - 1;

        if (pos < 0) {
            return null;
        }

        String a = aniStacks.get(pos);

        aniStacks.remove(pos);

        return a;
    }
}
