/*
 * Runs once when the process starts, before any activity or service, so the notification channel
 * exists before SoundsService posts; it also offers a static logging helper.
 */
package it.mm.android.relaxnoise;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

/**
 * The application: creates the notification channel used by
 * {@link it.mm.android.relaxnoise.audio.SoundsService} and logs the app's events.
 */
public class RelaxApplication extends Application {
    private static final String TAG = "RelaxNoise";

    /**
     * Writes an event to Android's log.
     *
     * @param event   The kind of event, such as "billing_v3".
     * @param message What happened.
     */
    public static void logEvent(String event, String message) {
        // Every event shares one tag, with the event kind as a prefix of the message.
        Log.i(TAG, event + ": " + message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from Android 8.0; SoundsService's notification names "default".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "default", getText(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
