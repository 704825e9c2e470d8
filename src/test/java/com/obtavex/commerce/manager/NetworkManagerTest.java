/*
 * Runs NetworkManager.requestData against a real HttpServer on an ephemeral loopback port. Its one
 * handler records the request body and answers with the status and body the test set just before.
 * The listener writes a one-line outcome, and request() polls for it for up to 10 s, idling the
 * main looper so that callbacks posted there can run. Each test gets a fresh server and
 * NetworkManager, and tearDown stops the server without delay.
 */
package com.obtavex.commerce.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obtavex.commerce.Singletons;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** requestData against a small server on 127.0.0.1 that answers with the status and body set. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private int status;
	private String answer;
	private String received;
	private String url;

	/** What the listener got: "ok:<result>" or "error:<code>:<message>". */
	private String outcome;

	private final NetworkManager.OnDataListener listener = new NetworkManager.OnDataListener() {
		@Override
		public void onSuccess(JSONObject obj) {
			outcome = "ok:" + obj;
		}

		@Override
		public void onError(String errCode, String errMsg) {
			outcome = "error:" + errCode + ":" + errMsg;
		}
	};

	@Before
	public void setUp() throws Exception {
		Singletons.reset();
		// Port 0 lets the system pick a free port, which is read back to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", exchange -> {
			// The handler runs on the server's own thread and reads status and answer at that
			// moment, so request() sets them before sending.
			received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String request(String target, int status, String answer) throws Exception {
		this.status = status;
		this.answer = answer;
		// Cleared first so the poll below waits for this request's answer, not the previous one's.
		outcome = null;
		// Every request carries memberId m-1, which the server records in received.
		NetworkManager.getInstance().requestData(app, target, Collections.singletonMap("memberId", "m-1"), listener);
		for (long end = System.currentTimeMillis() + 10000; outcome == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return outcome;
	}

	@Test
	public void successAnswersResultWithTransactionCopied() throws Exception {
		String result = request(url, 200, "{\"resCd\":\"0000\",\"resMsg\":\"ok\",\"trxCd\":\"T1\",\"function\":\"cb\",\"result\":{\"point\":120}}");
		// Strips the ok: prefix. On resCd 0000 the listener gets the result object with trxCd
		// copied in and function renamed to func, so point 120, T1 and cb arrive in one object.
		JSONObject obj = new JSONObject(result.substring(3));
		assertEquals(120, obj.getInt("point"));
		assertEquals("T1", obj.getString("trxCd"));
		assertEquals("cb", obj.getString("func"));
		assertEquals("m-1", new JSONObject(received).getString("memberId"));

		// When the answer has no trxCd or function, result is passed on unchanged.
		assertEquals("ok:{\"point\":1}", request(url, 200, "{\"resCd\":\"0000\",\"resMsg\":\"ok\",\"result\":{\"point\":1}}"));
	}

	@Test
	public void failuresAnswerOnError() throws Exception {
		// A resCd other than 0000 reports that code and resMsg. An HTTP 500, a body that is not
		// JSON, and a refused connection all collapse into A001 with the network message.
		assertEquals("error:E100:no member", request(url, 200, "{\"resCd\":\"E100\",\"resMsg\":\"no member\"}"));
		assertEquals("error:A001:" + NetworkManager.ERROR_MSG_NETWORK_NA, request(url, 500, "{}"));
		assertEquals("error:A001:" + NetworkManager.ERROR_MSG_NETWORK_NA, request(url, 200, "not json"));

		int closed;
		// Binding port 0 and then closing the socket gives a port with nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals("error:A001:" + NetworkManager.ERROR_MSG_NETWORK_NA, request("http://127.0.0.1:" + closed + "/api", 200, "{}"));
	}

	@Test
	public void noNetworkOrNoUrlAnswersAtOnce() throws Exception {
		outcome = null;
		// A null URL fails synchronously, so no polling is needed.
		NetworkManager.getInstance().requestData(app, null, null, listener);
		assertEquals("error:A001:" + NetworkManager.ERROR_MSG_NETWORK_NA, outcome);

		// With no active network the request also fails synchronously and never reaches the
		// server, so received stays null.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		outcome = null;
		NetworkManager.getInstance().requestData(app, url, null, listener);
		assertEquals("error:A001:" + NetworkManager.ERROR_MSG_NETWORK_NA, outcome);
		assertEquals(null, received);
	}
}
