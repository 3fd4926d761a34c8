/*
 * Keeps one ongoing notification under a fixed id in step with two flags: ready, set by enable and
 * cleared by disable, and busy, set by markBusy and cleared by markIdle. init must run first,
 * because it creates the channel and the two notification builders, each opening a different
 * activity, and clears both flags. Every flag change calls updateNotification, which posts or
 * removes the notification and moves an attached service into or out of the foreground. release
 * cancels everything and drops the builders.
 */
package com.galsario.xdisplay;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galsario.xdisplay.wired.free.R;

public class NotificationHelper {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "WXD";
    private Service service;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder readyNotification;
    private NotificationCompat.Builder busyNotification;
    private boolean isReady;
    private boolean isBusy;

    /**
     * Busy wins over ready because its check comes second and overwrites the result. Example:
     * isReady true and isBusy true shows the busy notification; isReady true and isBusy false
     * shows the ready one; both false, or init not yet run, leaves null and takes the removal
     * path.
     */
    private void updateNotification() {
        Notification notification = null;
        if (isReady && readyNotification != null) {
            notification = readyNotification.build();
        }
        if (isBusy && busyNotification != null) {
            notification = busyNotification.build();
        }
        if (notificationManager != null) {
            if (notification != null) {
                // startForeground below uses the same id, so it replaces this notification rather
                // than adding a second one.
                notificationManager.notify(NOTIFICATION_ID, notification);
            } else {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
        // With a service attached, startForeground both shows the notification and keeps the
        // service in the foreground; if it throws, or no service is attached, a plain notify is
        // posted instead.
        if (notification != null) {
            if (service != null) {
                try {
                    service.startForeground(NOTIFICATION_ID, notification);
                    return;
                } catch (Exception e) {
                    // fall back to a plain notification
                }
            }
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } else {
            // stopForeground(true) also removes the notification; the manager cancels it directly
            // only when that call fails or no service is attached.
            if (service != null) {
                try {
                    service.stopForeground(true);
                    return;
                } catch (Exception e) {
                    notificationManager.cancel(NOTIFICATION_ID);
                    return;
                }
            }
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
    }

    public void enable(Context context) {
        // Below Android 13 no runtime permission is needed; from Android 13 on, without
        // POST_NOTIFICATIONS granted, the call returns without setting isReady or updating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            isReady = true;
            updateNotification();
        }
    }

    public void disable() {
        isReady = false;
        updateNotification();
    }

    public void markBusy() {
        isBusy = true;
        updateNotification();
    }

    public void markIdle() {
        isBusy = false;
        updateNotification();
    }

    /**
     * Must run before the flag methods, since until then both builders are null and nothing can be
     * shown.
     */
    public void init(Context context) {
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent readyIntent = new Intent(context, MainActivity.class);
        readyIntent.setAction(Intent.ACTION_VIEW);
        readyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        readyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A mutability flag is required for PendingIntents when targeting Android 12 or later;
        // tapping the ready notification opens MainActivity in a new task and clears activities
        // above an existing instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                readyIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Notification channels exist only from Android 8.0; both builders below name CHANNEL_ID,
        // and IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "WXDisplay",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // The builders are kept rather than built Notifications, so each update builds a fresh
        // one.
        readyNotification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setContentTitle(context.getText(R.string.notification_ready_title))
                .setContentText(context.getText(R.string.notification_ready_content))
                .setContentInfo(context.getText(R.string.notification_ready_info))
                .setSmallIcon(R.drawable.notification_off)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        Intent busyIntent = new Intent(context, SessionActivity.class);
        busyIntent.setAction(Intent.ACTION_VIEW);
        busyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Together with CLEAR_TOP, SINGLE_TOP delivers the tap to a running SessionActivity
        // instead of recreating it.
        busyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        busyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent busyPendingIntent = PendingIntent.getActivity(
                context,
                0,
                busyIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        busyNotification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(busyPendingIntent)
                .setOngoing(true)
                .setContentTitle(context.getText(R.string.notification_busy_title))
                .setContentText(context.getText(R.string.notification_busy_content))
                .setContentInfo(context.getText(R.string.notification_busy_info))
                .setSmallIcon(R.drawable.notification_off)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Re-running init resets both flags, so nothing shows until enable or markBusy is called
        // again.
        isReady = false;
        isBusy = false;
    }

    /**
     * After release the manager is null and the builders are gone, so init must run again before
     * anything can be shown.
     */
    public void release() {
        readyNotification = null;
        busyNotification = null;
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        if (service != null) {
            service.stopForeground(true);
        }
    }

    public void attachService(Service service) {
        this.service = service;
    }
}
