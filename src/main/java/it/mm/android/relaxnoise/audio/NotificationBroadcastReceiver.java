/*
 * Turns the notification's pause-play and stop actions into calls on the service that MainActivity
 * holds in its static field.
 */
package it.mm.android.relaxnoise.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import it.mm.android.relaxnoise.MainActivity;

/**
 * Receives the actions of the notification shown by {@link SoundsService}.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The running service is the one MainActivity has bound.
        SoundsService service = MainActivity.soundsService;
        // Once the screen is destroyed the field is null, so actions then do nothing.
        if (service == null) {
            return;
        }
        // These action names must match the ones set on the notification's intents.
        if ("pausePlayWhiteNoise".equals(intent.getAction())) {
            if (service.isPaused()) {
                service.play(true);
            } else {
                service.pause(true);
            }
        } else if ("stopWhiteNoise".equals(intent.getAction())) {
            // Removing the last player also removes the notification.
            SparseArray<AudioPlayer> players = service.getPlayers();
            // Always removes index 0: each removal shrinks this same array, which is what ends the
            // loop.
            while (players.size() > 0) {
                service.removePlayer(players.keyAt(0));
            }
        }
    }
}
