/*
 * Lazily creates one process-wide Handler bound to the main looper and keeps an activity reference
 * on it for callers to set and read. Messages get only the default Handler handling.
 */
package com.obtavex.commerce.utill;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/*
 * Shared handler on the main looper that also holds the current activity.
 */
public class ActiveMessageHandler extends Handler {
	private Activity _activity = null;
	private static ActiveMessageHandler _instance = null;

	public ActiveMessageHandler(Looper mainLooper) {
		super(mainLooper);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	public static ActiveMessageHandler instance(Context context) {
		if (_instance == null) {
			// Only the context's main looper is used, so later calls ignore their argument and
			// return the first instance.
			_instance = new ActiveMessageHandler(context.getMainLooper());
		}
		return _instance;
	}

	public void setActivity(Activity act){
		_activity = act;
	}
	
	public Activity getActivity(){
		return _activity;
	}
}
