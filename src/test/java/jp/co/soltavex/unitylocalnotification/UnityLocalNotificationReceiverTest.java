/*
 * Robolectric tests that drive the notification receiver through real broadcasts and inspect what
 * reaches the shadowed notification manager. A test that needs an installed app first registers a
 * launcher activity and icon for the game package. It then sends an intent carrying package,
 * request code, title and body extras, and runs the main looper so the receiver has finished
 * before the assertions. The checks cover the posted notification's channel, text, icons,
 * auto-cancel flag and launch intent, and show that a repeated request code replaces a
 * notification instead of adding one. They also show that a missing or uninstalled package posts
 * nothing.
 */
package jp.co.soltavex.unitylocalnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class UnityLocalNotificationReceiverTest {
    private static final String GAME = "com.example.game";
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager posted = shadowOf(manager);

    /**
     * Makes GAME look installed by giving it an activity that matches a MAIN/LAUNCHER filter, so a
     * launch intent for the package can resolve, and gives it a 48x48 bitmap application icon.
     */
    private void installGame() {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ComponentName activity = new ComponentName(GAME, GAME + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, launcher);
        packages.setApplicationIcon(GAME, new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    private void broadcast(String packageName, int requestCode, String title) {
        context.sendBroadcast(new Intent(context, UnityLocalNotificationReceiver.class)
                .putExtra(UnityLocalNotificationConstants.PACKAGE_NAME_KEY, packageName)
                .putExtra(UnityLocalNotificationConstants.REQUEST_CODE_KEY, requestCode)
                .putExtra(UnityLocalNotificationConstants.TITLE_KEY, title)
                .putExtra(UnityLocalNotificationConstants.BODY_KEY, "Energy is full"));
        // Without idling the main looper, the broadcast would still be queued and the assertions
        // would find no notification.
        ShadowLooper.idleMainLooper();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void broadcastPostsNotificationThatOpensTheApp() {
        installGame();
        broadcast(GAME, 7, "Come back");

        // The channel id is the package name plus "_channel", and its visible name is
        // "notification".
        assertEquals("notification", manager.getNotificationChannel(GAME + "_channel").getName());
        Notification notification = posted.getNotification(7);
        assertEquals(GAME + "_channel", notification.getChannelId());
        assertEquals("Come back", title(notification));
        assertEquals("Energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Energy is full", notification.tickerText.toString());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The content intent uses the notification id, 7, as its request code, and it must target
        // the game package. Because assertEquals compares the whole flags value, the saved intent
        // must carry FLAG_ACTIVITY_NEW_TASK and no other flag.
        ShadowPendingIntent content = shadowOf(notification.contentIntent);
        assertEquals(7, content.getRequestCode());
        assertEquals(GAME, content.getSavedIntent().getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, content.getSavedIntent().getFlags());
    }

    @Test
    public void repeatedRequestCodeReplacesTheNotification() {
        installGame();
        broadcast(GAME, 3, "First");
        broadcast(GAME, 3, "Second");

        // Posting twice with id 3 leaves one notification, which holds the later title.
        assertEquals(1, posted.size());
        assertEquals("Second", title(posted.getNotification(3)));
    }

    @Test
    public void noPackageOrAppNotInstalledPostsNothing() {
        broadcast(null, 1, "None");
        broadcast("", 1, "Empty");
        // Null and empty package names are dropped without logging, since the debug log is still
        // empty before the third broadcast.
        assertTrue(ShadowLog.getLogsForTag(UnityLocalNotificationConstants.DEBUG_TAG).isEmpty());
        broadcast("com.example.missing", 1, "Missing");

        // get(0) works because the uninstalled-package broadcast writes the first message under
        // DEBUG_TAG.
        assertEquals(0, posted.size());
        assertEquals("Application is not installed.",
                ShadowLog.getLogsForTag(UnityLocalNotificationConstants.DEBUG_TAG).get(0).msg);
    }
}
