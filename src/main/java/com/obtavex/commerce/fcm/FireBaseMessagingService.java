/*
 * Receives Firebase Cloud Messaging callbacks and turns them into saved state and a system
 * notification. A new registration token is written to shared preferences through AppDataManager
 * under "deviceToken", then handed on to a running MainActivity. A data message carries an "alert"
 * text and a "custom" JSON string. The "type" and "id" read from that JSON are saved under
 * "pushCustomType" and "pushCustomId", and sendNotification then posts the alert as a notification
 * whose tap reopens MainActivity.
 */
package com.obtavex.commerce.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtavex.commerce.R;
import com.obtavex.commerce.activity.MainActivity;
import com.obtavex.commerce.manager.AppDataManager;
import com.obtavex.commerce.utill.ActiveMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private Context context;

    /**
     * Called when a new FCM token is issued. Stores it and notifies the running MainActivity.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("NEW_TOKEN", token);
        // The context is set first, since saveData does nothing while the manager has none.
        AppDataManager.getInstance().setContext(getApplicationContext());
        AppDataManager.getInstance().saveData("deviceToken", token);
        // The activity held by this handler is checked for null and for being a MainActivity
        // before callbackInitDeviceToken runs, so the token is still saved when no such activity
        // is present.
        ActiveMessageHandler handler = ActiveMessageHandler.instance(this);
        if (handler.getActivity() != null) {
            if (handler.getActivity() instanceof MainActivity) {
                ((MainActivity) handler.getActivity()).callbackInitDeviceToken();
            }
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            try {
                String alert = remoteMessage.getData().get("alert");
                String custom = remoteMessage.getData().get("custom");
                // If "custom" is not valid JSON, or lacks "type" or "id", a JSONException is
                // caught below. In that case nothing is saved and no notification is shown,
                // because both values are read before either is saved.
                JSONObject customJson = new JSONObject(custom);
                String type = customJson.getString("type");
                String id = customJson.getString("id");
                AppDataManager.getInstance().setContext(getApplicationContext());
                AppDataManager.getInstance().saveData("pushCustomType", type);
                AppDataManager.getInstance().saveData("pushCustomId", id);
                // The type and id are already stored at this point, even when sendNotification
                // then drops an empty alert or type.
                sendNotification(alert, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String type) {
        Log.d(TAG, "Received Message : " + messageBody + "type : " + type);
        // A notification needs both a body and a type. For example, alert "" with type "order"
        // returns here and shows nothing.
        if (messageBody == null || messageBody.isEmpty() || type == null || type.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and closes any
        // activities stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so a second tap on the same
        // notification does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The same channel id is given to the builder and to the channel created below on Android
        // O and later, so the two resources must stay in step.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.push)
                        .setContentTitle("샘플 쇼핑")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs for every notification. Creating a channel that already exists with the
            // same id does not reset the importance the user has set for it.
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking
        // next to it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
