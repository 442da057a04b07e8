/*
 * Posts and cancels notifications on one channel and reports permission as the strings default,
 * granted or denied. A permission request keeps at most one pending callback, which is answered
 * when the activity forwards the system result through result. A stored preference flag records
 * that a request was made, so a refusal can be told apart from never having asked.
 */
package cn.valtatro.teacher;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

final class NativeNotifications {
    interface Result { void value(String status); }
    /**
     * Request code handed to requestPermissions.
     */
    static final int PERMISSION = 122;
    private static final String CHANNEL = "classroom_announcements";
    private final Activity activity;
    private final NotificationManager manager;
    private Result pending;

    NativeNotifications(Activity activity) {
        this.activity = activity;
        manager = activity.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "课堂提醒", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * On API 33 and above without the permission, this returns "default" if no request was ever
     * made and "denied" after one. Otherwise it returns "granted" only when app notifications are
     * enabled and the channel importance is not NONE, so muting the channel reads as denied.
     */
    String status() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            return activity.getPreferences(Context.MODE_PRIVATE)
                    .getBoolean("notification_requested", false) ? "denied" : "default";
        }
        return manager.areNotificationsEnabled()
                && manager.getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE ? "granted" : "denied";
    }

    /**
     * A call made while another request is pending gets the current status at once and is not
     * queued. Below API 33 there is no runtime permission to ask for, so the status is returned
     * immediately.
     */
    void request(Result result) {
        if (pending != null) { result.value(status()); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || "granted".equals(status())) {
            result.value(status());
            return;
        }
        pending = result;
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("notification_requested", true).apply();
        activity.requestPermissions(
                new String[] { "android.permission.POST_NOTIFICATIONS" }, PERMISSION);
    }

    /**
     * pending is cleared before the callback runs, so the callback can start a new request.
     */
    void result() {
        Result result = pending;
        pending = null;
        if (result != null) result.value(status());
    }

    /**
     * Throws IllegalStateException unless the status is granted; dispatch's error path turns this
     * into an error reply.
     */
    void show(String tag, String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("通知权限未开启");
        }
        if (!"granted".equals(status()))
            throw new IllegalStateException("通知权限未开启");
        Intent intent = new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tag's hashCode serves as both the PendingIntent request code and the notification
        // id, so a repeated tag replaces the earlier notification and cancel(tag) finds it.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android.
        PendingIntent content = PendingIntent.getActivity(activity, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // VISIBILITY_PRIVATE hides the content on the lock screen, and autoCancel removes the
        // notification when it is tapped.
        Notification notification = new Notification.Builder(activity, CHANNEL)
                .setSmallIcon(R.drawable.ic_egg_mono)
                .setContentTitle(limit(title, 120))
                .setContentText(limit(body, 4000))
                .setStyle(new Notification.BigTextStyle().bigText(limit(body, 4000)))
                .setContentIntent(content)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .build();
        manager.notify(tag.hashCode(), notification);
    }

    void cancel(String tag) {
        manager.cancel(tag.hashCode());
    }

    /**
     * Truncates by UTF-16 units; for example, a 5000-character body keeps its first 4000.
     */
    private static String limit(String value, int maximum) {
        return value.substring(0, Math.min(maximum, value.length()));
    }
}
