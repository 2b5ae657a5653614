/*
 * Posts and cancels the app's status-bar notifications through the system NotificationManager.
 * showNotification makes sure the channel exists on Android O and later, then builds a
 * notification under that same channel id that opens MainActivity when tapped, removes itself
 * after the tap and vibrates if the preference is on. Callers pick the id, so posting again with
 * the same id replaces the earlier notification and cancel(id) removes it.
 */
package com.braladex.taxiclient.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.core.DrawableRes;
import app.core.Preferences;
import app.core.StringRes;
import app.core2.AppContext;

import com.braladex.taxiclient.activities.MainActivity;

public class Notifications {

    public static void cancelAll() {
        NotificationManager notificationManager = (NotificationManager) AppContext.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static void cancel(int id) {
        NotificationManager notificationManager = (NotificationManager)AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void showNotification(int id, Context context, String text) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a channel has to exist before posting; creating one that already exists
            // is allowed, so this runs on every call.
            createChannel(context);
        }

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK allows the launch from a non-activity context; CLEAR_TOP drops activities above
        // an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent whose extras are replaced each time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), DrawableRes.notificationLargeIcon);


        // The channel id must match the one registered in createChannel, or the notification is
        // not shown on API 26 and later.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "com.braladex.taxiclient");

        builder.setContentTitle(context.getString(StringRes.appName));
        builder.setContentText(text);
        builder.setSmallIcon(DrawableRes.notificationSmallIcon);
        builder.setColor(0xFFEF6C00);
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        if (Preferences.isVibrateEnabled()) {
            // Alternates 1000 ms steps: a delay, a buzz, a pause, a buzz, a pause.
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});    // Vibration
        }

        notificationManager.notify(id, builder.build());
    }

    @TargetApi(26)
    private static void createChannel(Context context) {
        String channelId = "com.braladex.taxiclient";
        NotificationChannel mChannel = new NotificationChannel(channelId, context.getString(StringRes.appName),
                NotificationManager.IMPORTANCE_HIGH);
        // No launcher badge for this channel; IMPORTANCE_HIGH lets its notifications show as
        // heads-up.
        mChannel.setShowBadge(false);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

}
