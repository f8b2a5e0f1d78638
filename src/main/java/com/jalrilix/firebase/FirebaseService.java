/*
 * Receives Firebase Cloud Messaging events: each new registration token goes to GcmBridge, and
 * each message that has a notification payload is shown as a system notification. From the data
 * payload, only the pushId and bgid keys are read. pushId is attached to the intent that opens
 * IdTexasActivity, and bgid chooses a custom background layout. A data-only message is logged and
 * nothing is shown.
 */
package com.jalrilix.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrilix.gcm.GcmBridge;
import com.jalrilix.idtexas.R;

import java.util.Map;

import org.cocos2dx.lua.IdTexasActivity;

public class FirebaseService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken, token=" + token);
        // Passes every refreshed token to the game with a success flag of true.
        GcmBridge.callGcmTokenResult(true, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived, from=" + remoteMessage.getFrom());
        String pushId = "";
        String bgid = "";

        // Keys other than pushId and bgid are only logged. A key that is missing leaves its
        // variable as "".
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                Log.d(TAG, "onMessageReceived, key=" + entry.getKey() + ", value=" + entry.getValue());
                if (entry.getKey().equals("pushId")) {
                    pushId = entry.getValue();
                } else if (entry.getKey().equals("bgid")) {
                    bgid = entry.getValue();
                }
            }
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "onMessageReceived notification title:" + remoteMessage.getNotification().getTitle() + ", body:" + remoteMessage.getNotification().getBody());
        }

        Log.d(TAG, "onMessageReceived, pushId=" + pushId + ", bgid=" + bgid);
        // A notification is built only from a notification payload; data values alone never show
        // one.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), pushId, bgid);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody, String pushId, String bgid) {
        Log.d(TAG, "sendNotification, id=" + Build.VERSION.SDK_INT);
        Intent notiIntent = new Intent(this, IdTexasActivity.class);
        // If IdTexasActivity is already in the task, the activities above it are cleared and the
        // existing instance receives this intent.
        notiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notiIntent.putExtra("gcm_pushId", pushId);
        // Android 12+ requires an explicit mutability flag
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so tapping any shown notification delivers the most recent pushId.
            contentIntent = PendingIntent.getActivity(this, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, notiIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, IdTexasActivity.getContext().getString(R.string.firebase_id));
        // A non-empty bgid selects the custom layout: for example, "3" picks push_3, and any other
        // number, such as "7", falls back to push_1. Integer.parseInt throws NumberFormatException
        // if bgid is not an integer.
        if (bgid != null && !bgid.isEmpty()) {
            RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_view);
            notificationLayout.setTextViewText(R.id.contentTitle, title);
            notificationLayout.setTextViewText(R.id.contentText, messageBody);
            if (Integer.parseInt(bgid) == 2) {
                notificationLayout.setImageViewResource(R.id.background, R.drawable.push_2);
            } else if (Integer.parseInt(bgid) == 3) {
                notificationLayout.setImageViewResource(R.id.background, R.drawable.push_3);
            } else if (Integer.parseInt(bgid) == 4) {
                notificationLayout.setImageViewResource(R.id.background, R.drawable.push_4);
            } else if (Integer.parseInt(bgid) == 5) {
                notificationLayout.setImageViewResource(R.id.background, R.drawable.push_5);
            } else {
                notificationLayout.setImageViewResource(R.id.background, R.drawable.push_1);
            }
            notificationBuilder.setSmallIcon(R.drawable.gcm_push)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
            // Setting custom content replaces the standard title and text layout, which is why
            // title and body were written into the RemoteViews above.
            notificationBuilder.setContent(notificationLayout);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.gcm_push)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new notification replaces the one shown before it, rather
        // than stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
