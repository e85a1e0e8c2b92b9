/*
 * Handles each intent delivered to this IntentService on its worker thread. When the intent
 * carries a "message" extra, it reads the notification title, icon and action from GCM, then
 * either posts a notification through NotificationUtil or rebroadcasts the extras under the
 * configured action. Both the normal path and the missing-settings path release the wake lock held
 * by GcmBroadcastReceiver.
 */
package com.melvovio.taptarget.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melvovio.taptarget.GCM;
import com.melvovio.taptarget.utils.NotificationUtil;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GcmIntentService.this);

        String notificationtitle = GCM.getNotificationTitle(this);
        int notificationicon = GCM.getNotificationIcon(this);
        String notificationAction = GCM.getNotificationAction(this);

        // Intents without a "message" extra only have their wake lock released.
        if (intent.hasExtra("message")) {

            // A null title or an icon of 0 counts as missing settings. The wake lock is released
            // here because the throw skips the release at the end of the method.
            if (notificationtitle == null || notificationicon == 0) {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                throw new RuntimeException("Notification settings not found: call TapTarget.getInstance(Context context).setNotificationSettings(String title, int icon)");
            }

            // With no action configured, a notification is shown only when the extras bundle is
            // non-empty and the message type is a regular GCM message.
            if (notificationAction == null) {
                String messageType = gcm.getMessageType(intent);
                if (extras != null && !extras.isEmpty()) {
                    if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                        NotificationUtil.showTaptargetNotification(GcmIntentService.this, intent);
                    }
                }
            } else {
                // With an action configured, no notification is shown here; the extras are passed
                // on unchanged to whatever receives this broadcast.
                Intent broadcast = new Intent(notificationAction);
                broadcast.putExtras(extras);
                sendBroadcast(broadcast);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
