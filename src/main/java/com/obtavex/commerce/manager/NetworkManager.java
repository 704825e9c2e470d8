/*
 * Runs HTTP requests on a NetworkThread and reports the outcome to an OnDataListener through
 * DataHandler. requestData fails at once with onError when NetworkCheck reports no connection or
 * the url is null. DataHandler treats a message whose what is 1 as a JSON response, and -1 and -2
 * as failures. For a response, checkError requires "resCd" to equal "0000" before the "result"
 * object goes to onSuccess. The last error code and message live in static fields shared by all
 * requests.
 */
package com.obtavex.commerce.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obtavex.commerce.network.NetworkCheck;
import com.obtavex.commerce.network.NetworkThread;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 네트워크 핸들러
* */
public class NetworkManager {

    protected static final String RESULT_CODE_NOMAL = "0000";

    protected static final String ERROR_NETWORK_NA = "A001";
    protected static final String ERROR_NETWORK_HTTP_ERROR = "A001";
    protected static final String ERROR_NETWORK_EXCEPTION = "A001";

    protected static final String ERROR_MSG_NETWORK_NA = "Network is unstable. Please check out your connection status.";
    private static NetworkManager _instance = null;

    /**
     * Written by checkError and requestData. onDataHandleResults reads them right after checkError
     * has set them.
     */
    private static String errorCode = RESULT_CODE_NOMAL;
    private static String errorMsg = "";

    /**
     * Each requestData call replaces this reference with a new thread; threads started earlier
     * keep running.
     */
    private NetworkThread _networkThread = null;

    /**
     * 싱글톤
     */
    public static NetworkManager getInstance() {
        if(_instance == null) {
            synchronized (NetworkManager.class) {
                _instance = new NetworkManager();
            }
        }

        return _instance;
    }


    /**
     * True only when "resCd" equals "0000". If "resCd" or "resMsg" is missing, this returns false
     * with ERROR_NETWORK_EXCEPTION recorded.
     */
    private static boolean checkError(JSONObject jsonObj) {
        try {
            String resCode = jsonObj.getString("resCd");
            String resMsg = jsonObj.getString("resMsg");
            if(!resCode.equals(RESULT_CODE_NOMAL)) { // 결과값이 0000이 아니면 에러 처리
                errorCode = resCode;
                errorMsg = resMsg;
                return false;
            } else {
                return true;
            }

        } catch(JSONException e) {
            e.printStackTrace();
            errorCode = ERROR_NETWORK_EXCEPTION;
            errorMsg = ERROR_MSG_NETWORK_NA;
        }
        return false;
    }

    public interface OnDataListener {
        /**
         * onSuccess may throw. onDataHandleResults catches that and calls onError, so a listener
         * can receive onError after its onSuccess has started.
         */
        public void onSuccess(JSONObject obj) throws Exception;
        public void onError(String errCode, String errMsg);
    }

    void onDataHandleResults(JSONObject jsonObj, OnDataListener listener, boolean closeLoading) {

        if(listener != null) {
            try {
                // 결과값 확인
                if(checkError(jsonObj)) {
                    // A successful response must contain a "result" object. Without one the
                    // listener gets onError.
                    JSONObject resultObj = jsonObj.getJSONObject("result");

                    // When "trxCd" is present, "function" must be present too, or getString throws
                    // and the listener gets onError. For example, {"trxCd":"T1","function":"f"}
                    // adds trxCd "T1" and func "f" to the result.
                    if(jsonObj.has("trxCd")) {
                        resultObj.put("trxCd", jsonObj.getString("trxCd"));
                        resultObj.put("func", jsonObj.getString("function"));
                    }

                    // Callback
                    listener.onSuccess(resultObj);

                } else {
                    listener.onError(errorCode, errorMsg);
                }
            } catch(Exception e) {

                // Exceptions thrown by onSuccess are caught here too and answered by onError.
                e.printStackTrace();
                listener.onError(ERROR_NETWORK_EXCEPTION, ERROR_MSG_NETWORK_NA);
            }
        }
    }

    public void requestData(final Context ctx, final String url, final Map<String, String> params, OnDataListener listener) {

        if(NetworkCheck.isAvailable(ctx) == false || url == null) {
            errorCode = ERROR_NETWORK_NA;
            errorMsg = ERROR_MSG_NETWORK_NA;
            if(listener != null) {
                listener.onError(errorCode, errorMsg);
            }
            return ;
        }

        // errorCheck is true, so -1 and -2 messages reach the listener. The three-argument
        // constructor allows false, which would silence them.
        DataHandler dataHandler = new DataHandler(listener, true);
        _networkThread = new NetworkThread(url, params, dataHandler);
        _networkThread.start();
    }

    /**
     * Built with Handler's no-argument constructor on the caller's thread, so it is bound to that
     * thread's Looper. requestData must therefore be called from a thread that has one, such as
     * the main thread, and callbacks run there.
     */
    public class DataHandler extends Handler {
        OnDataListener _listener = null;
        boolean _errorCheck = false;
        boolean _closeLoading = true;

        public DataHandler(OnDataListener listener, boolean errorCheck) {
            _listener = listener;
            _errorCheck = errorCheck;
            _closeLoading = true;
        }

        public DataHandler(OnDataListener listener, boolean errorCheck, boolean closeLoading) {
            _listener = listener;
            _errorCheck = errorCheck;
            _closeLoading = closeLoading;
        }

        @Override
        public void handleMessage(Message msg) {

            // Message values other than 1, -1 and -2 are ignored.
            switch (msg.what) {
                case 1: // success

                    onDataHandleResults((JSONObject)(msg.obj), _listener, _closeLoading);

                    break;
                case -2:
                    if (_errorCheck && _listener != null) {
                        _listener.onError(ERROR_NETWORK_NA, ERROR_MSG_NETWORK_NA);
                    }
                    break;
                case -1:
                    if (_errorCheck && _listener != null) {
                        _listener.onError(ERROR_NETWORK_HTTP_ERROR, ERROR_MSG_NETWORK_NA);
                    }
                    break;

            }

        }
    }
}
