/*
 * Builds and posts the nearby-report notifications. Each public method passes a fixed id, icon and
 * text to showNotification, which builds an auto-cancelling notification titled with the app name
 * and posts it through the system NotificationManager.
 */
package com.welrilia.policeradarapp.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.welrilia.policeradarapp.R;

/**
 * Tells the user that a report shows nearby. One notification per kind: a newer one of the same
 * kind replaces the older.
 */
public class MarkerNotificationManager {
    /**
     * Posting under an id that is already shown updates that notification in place, so each kind
     * has its own slot.
     */
    private static final int NOTICE_NOTIFICATION_ID = 1;
    private static final int WARNING_NOTIFICATION_ID = 2;

    private Context context;

    public MarkerNotificationManager(Context context) {
        this.context = context;
    }

    public void showNoticeMarkerNotification() {
        showNotification(NOTICE_NOTIFICATION_ID, R.drawable.icon_notice_marker, R.string.notice_notification);
    }

    public void showWarningMarkerNotification() {
        showNotification(WARNING_NOTIFICATION_ID, R.drawable.icon_warning_marker, R.string.warning_notification);
    }

    private void showNotification(int id, int icon, int text) {
        // setAutoCancel(true) dismisses the notification when the user taps it.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(text))
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
