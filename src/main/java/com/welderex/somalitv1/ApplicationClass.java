/*
 * Runs once when the app process starts, before any activity. It turns on verbose OneSignal
 * logging, starts OneSignal with the app ID, registers a high-importance notification channel on
 * Android 8.0 and later, and asks for notification permission.
 */
package com.welderex.somalitv1;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

public class ApplicationClass extends Application {

    // OneSignal App ID
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    // Notification Channel ID
    private static final String CHANNEL_ID = "default_channel_id";

    @Override
    public void onCreate() {
        super.onCreate();
        // Enable verbose logging
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);

        // Initialize OneSignal
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // Create notification channel for Android 8.0+ (Oreo and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second one, so this can
            // run on every start.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Default Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Default Channel for notifications");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // getSystemService can return null, in which case the channel is skipped rather than
            // dereferenced.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Request notification permission
        OneSignal.getNotifications().requestPermission(false, Continue.none());
    }
}
