package it.mm.android.relaxnoise.audio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import it.mm.android.relaxnoise.MainActivity;
import it.mm.android.relaxnoise.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that manages sounds reproduction.
 * Audio management with {@link android.media.SoundPool} is done here
 * by using {@link it.mm.android.relaxnoise.audio.AudioPlayer} instances.
 */
public class SoundsService extends Service {
    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    // Keep the given audio players in a collection (identified by the sound id) to have
    // the ability of managing each sound player's state
    private SparseArray<AudioPlayer> players = new SparseArray<>();
    /**
     * True after pause(true), false after play(true). While true, new players are created without
     * starting, and the notification offers the play action.
     */
    private boolean paused;
    private boolean sleepTimerActive = false;
    private Timer sleepTimer;

    /**
     * Highest level among all players, or 0 when there are none. startSleepTimer() spreads its
     * fade over this value.
     */
    private int getMaxVolume() {
        int maxVolume = 0;
        if (players != null && players.size() != 0) {
            for (int i = 0; i < players.size(); i++) {
                if (players.get(players.keyAt(i)).getVolume() > maxVolume) {
                    maxVolume = players.get(players.keyAt(i)).getVolume();
                }
            }
        }
        return maxVolume;
    }

    private boolean isHuaweiDevice() {
        // Huawei devices running Android 5.0 or 5.1.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) &&
                Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
    }

    /**
     * Rebuilds the notification and calls startForeground() with id 1, so each call replaces the
     * one shown. Request codes 1 and 2 keep the two broadcast intents apart, and
     * FLAG_UPDATE_CURRENT reuses them on later calls.
     */
    private void showNotification() {
        // Sets an intent that will open the main activity to be launched when the notification is tapped.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        // Sets an intent that will be fired when the user wants to pause/play all sounds.
        Intent pausePlayIntent = new Intent(this, NotificationBroadcastReceiver.class);
        pausePlayIntent.setAction("pausePlayWhiteNoise");
        PendingIntent pendingPausePlayIntent = PendingIntent.getBroadcast(
                this, 1, pausePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Sets an intent that will be fired when the user wants to stop all sounds.
        Intent stopIntent = new Intent(this, NotificationBroadcastReceiver.class);
        stopIntent.setAction("stopWhiteNoise");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Prepares action labels.
        int icon;
        String pausePlayAction;
        if (paused) {
            icon = R.drawable.ic_play;
            pausePlayAction = getText(R.string.label_action_play).toString();
        } else {
            icon = R.drawable.ic_pause;
            pausePlayAction = getText(R.string.label_action_pause).toString();
        }

        // Builds the notification.
        String channelId = "default";
        NotificationCompat.Builder builder = new
                NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.notification_text))
                .setTicker(getText(R.string.notification_ticker))
                .setColor(ContextCompat.getColor(this, R.color.notificationBackground))
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .addAction(icon, pausePlayAction, pendingPausePlayIntent)
                .addAction(R.drawable.ic_stop, getText(R.string.label_action_stop), stopPendingIntent);

        // The media style is not applied on the devices checked by isHuaweiDevice().
        if (!isHuaweiDevice()) {
            // Indexes 0 and 1 are the two addAction() calls above: pause/play and stop.
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new
                    androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1);
            builder.setStyle(mediaStyle);
        }
        // Starts the service in the foreground.
        startForeground(1, builder.build());
    }

    /**
     * Passing true also removes the notification.
     */
    private void removeNotification() {
        stopForeground(true);
    }

    /**
     * Shifts every player's level by value. It is clamped below at 0 but not above. This runs on
     * the sleep timer thread; exceptions are caught because one escaping a TimerTask would end the
     * Timer thread and stop the fade.
     */
    private synchronized void adjustVolumes(int value) {
        try {
            if (players != null && players.size() > 0) {
                for (int i = 0; i < players.size(); i++) {
                    int volume = players.get(players.keyAt(i)).getVolume() + value;
                    if (volume < 0) {
                        volume = 0;
                    }
                    players.get(players.keyAt(i)).setVolume(volume);
                }
            }
        } catch (Exception e) {
            // Errors while adjusting the volumes are ignored.
        }
    }

    /**
     * Does nothing when oldSoundId is not present. The new player takes the current paused state,
     * so it stays silent while paused.
     */
    public synchronized void replacePlayer(int oldSoundId, int soundId, int volume) {
        if (players.get(oldSoundId) != null) {
            players.get(oldSoundId).stop();
            players.remove(oldSoundId);
            AudioPlayer player = PlayerFactory.create(this.getApplicationContext(), soundId, volume, paused);
            players.append(soundId, player);
        }
    }

    /**
     * Returns the live collection, not a copy. It becomes null after onDestroy() if it held
     * players.
     */
    public SparseArray<AudioPlayer> getPlayers() {
        return players;
    }

    public boolean isSleepTimerActive() {
        return sleepTimerActive;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The flag changes only when resetRequested; the notification is rebuilt either way.
     */
    public void pause(boolean resetRequested) {
        for (int i = 0; i < players.size(); i++) {
            players.get(players.keyAt(i)).pause();
        }
        if (resetRequested) {
            paused = true;
        }
        showNotification();
    }

    public void play(boolean resetRequested) {
        for (int i = 0; i < players.size(); i++) {
            players.get(players.keyAt(i)).resume();
        }
        if (resetRequested) {
            paused = false;
        }
        showNotification();
    }

    /**
     * cancel() plus purge() drops the scheduled fade task. The flag is cleared only when a timer
     * exists.
     */
    public void cancelSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer.purge();
            sleepTimer = null;
            sleepTimerActive = false;
        }
    }

    /**
     * Only the first player brings the service into the foreground.
     */
    public synchronized void addPlayer(int soundId, int volume) {
        AudioPlayer player = PlayerFactory.create(this.getApplicationContext(), soundId, volume, paused);
        if (players.size() == 0) {
            players.append(soundId, player);
            showNotification();
        } else {
            players.append(soundId, player);
        }
    }

    /**
     * Removing the last player takes the service out of the foreground.
     */
    public synchronized void removePlayer(int soundId) {
        if (players.get(soundId) != null) {
            players.get(soundId).stop();
        }
        players.remove(soundId);
        if (players.size() == 0) {
            removeNotification();
        }
    }

    /**
     * Lowers every level by 1 each period, so the loudest player reaches 0 after about millis. For
     * example, millis 600000 with a top level of 60 gives a 10000 ms period, and millis below the
     * top level still gets a 1 ms period. Nothing is scheduled when no player is above 0.
     */
    public void startSleepTimer(int millis) {
        sleepTimerActive = true;
        if (millis > 0) {
            sleepTimer = new Timer(true);
            TimerTask sleepVolumeTask = new TimerTask() {
                @Override
                public void run() {
                    adjustVolumes(-1);
                }
            };
            int maxVolume = getMaxVolume();
            if (maxVolume > 0) {
                int schedulingDelay = millis / maxVolume;
                if (schedulingDelay == 0) {
                    schedulingDelay = 1;
                }
                sleepTimer.schedule(sleepVolumeTask, schedulingDelay, schedulingDelay);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Do each time the service is created.
    }

    /**
     * Returning false means onRebind() is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if you would like to have the service's
        // onRebind(Intent) method called when new clients bind to it.
        return false;
    }

    /**
     * The timer is cancelled first so no fade tick touches players being stopped. players becomes
     * null only when it held entries.
     */
    @Override
    public synchronized void onDestroy() {
        // Do each time when the service is destroyed.
        cancelSleepTimer();
        if (players != null && players.size() != 0) {
            for (int i = 0; i < players.size(); i++) {
                players.get(players.keyAt(i)).stop();
            }
            players.clear();
            players = null;
        }
        removeNotification();
        super.onDestroy();
    }

    public void setPlayerVolume(int soundId, int volume) {
        if (players != null && players.size() != 0 && players.get(soundId) != null) {
            players.get(soundId).setVolume(volume);
        }
    }

    // Class used for the client Binder.
    public class LocalBinder extends Binder {
        /**
         * @return this instance of {@link SoundsService} so clients can call public methods.
         */
        public SoundsService getService() {
            // Returns this instance of SoundsService so clients can call public methods.
            return SoundsService.this;
        }
    }
}
