/*
 * Runs one blocking POST on its own thread and reports back only through the handler, so results
 * reach the thread that owns the handler's looper. The params map becomes the JSON body, and the
 * whole response is buffered before it is parsed as one JSON object. The finally block always
 * disconnects the connection, even after the early return on an error status.
 */
package com.obtavex.commerce.network;

import android.os.Handler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts the params as a JSON object to the url and hands the handler what 1 with the answer as a
 * JSONObject, -1 for an HTTP error status, or -2 when the request fails.
 */
public class NetworkThread extends Thread {
	private static final int TIMEOUT_MS = 15000;

	private final String _url;
	private final Map<String, String> _params;
	private final Handler _handler;

	public NetworkThread(String url, Map<String, String> params, Handler handler) {
		_url = url;
		_params = params;
		_handler = handler;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(_url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// A null map sends an empty object, {}.
			JSONObject body = _params == null ? new JSONObject() : new JSONObject(_params);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				// The status code goes in arg1 so the receiver can read it, and the body is never
				// read.
				_handler.sendMessage(_handler.obtainMessage(-1, status, 0));
				return;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] chunk = new byte[4096];
				for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
			}
			// A body that is not a JSON object throws JSONException here, which is then reported
			// as what -2 rather than 1.
			_handler.sendMessage(_handler.obtainMessage(1, new JSONObject(buf.toString("UTF-8"))));
		} catch (Exception e) {
			e.printStackTrace();
			// The exception itself becomes the message obj.
			_handler.sendMessage(_handler.obtainMessage(-2, e));
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
