/*
 * Turns a broadcast into a posted notification that opens an installed package's launch activity
 * when tapped. onReceive reads the package name, request code, title and body from the intent
 * extras, makes a per-package channel on Android O and later, then builds and posts the
 * notification. The request code is both the PendingIntent request code and the notification id,
 * so a later broadcast with the same code replaces the earlier notification.
 */
package jp.co.soltavex.unitylocalnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

public class UnityLocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receiverIntent) {
        //get parameter
        String packageName = receiverIntent.getStringExtra(UnityLocalNotificationConstants.PACKAGE_NAME_KEY);
        // Without a package name there is neither a channel id nor a launch intent, so the
        // broadcast is dropped without logging.
        if (packageName == null || packageName.isEmpty()) {
            return;
        }
        // For package "com.example.game" this gives "com.example.game_channel"; the builder must
        // get this same id, or Android O and later will not show the notification.
        String channelId = packageName + "_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every broadcast.
            createNotificationChannel(context, channelId, UnityLocalNotificationConstants.CHANNEL_NAME);
        }
        PackageManager packageManager = context.getPackageManager();
        // Null when the package is not installed or has no launcher activity; then only a debug
        // line is logged.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // The activity is started from a PendingIntent rather than from an activity, so it
            // needs a new task.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Broadcasts without this extra all get 0 and replace each other's notification.
            int requestCode = receiverIntent.getIntExtra(UnityLocalNotificationConstants.REQUEST_CODE_KEY, 0);

            String title = receiverIntent.getStringExtra(UnityLocalNotificationConstants.TITLE_KEY);
            String message = receiverIntent.getStringExtra(UnityLocalNotificationConstants.BODY_KEY);

            /* Get a notification icon from application (AndroidManifest.xml) */
            Bitmap largeIcon = null;
            try {
                Drawable drawable = packageManager.getApplicationIcon(packageName);
                // Adaptive icons are not BitmapDrawables; skip the large icon for them
                if (drawable instanceof BitmapDrawable) {
                    largeIcon = ((BitmapDrawable) drawable).getBitmap();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no application icon; notify without a large icon
            }

            //Create notification
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            if (largeIcon != null) builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(R.drawable.ic_stat_name)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setTicker(message);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Posting again with an id already shown replaces that notification rather than adding
            // one.
            notificationManager.notify(requestCode, builder.build());
        } else {
            Log.d(UnityLocalNotificationConstants.DEBUG_TAG, "Application is not installed.");    //Log
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context, String id, String name) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }
}
