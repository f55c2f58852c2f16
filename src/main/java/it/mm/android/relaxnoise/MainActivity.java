/*
 * Drives the sound service from one screen. onCreate binds SoundsService and builds the billing
 * objects. Only once the binding connects are the check boxes, sliders, pause and timer buttons
 * wired to the service. From then on each action goes to the service, and showServiceState copies
 * its players, pause state and timer back into the controls. The running service sits in a static
 * field that the notification receiver reads, and the stored settings sit in another. The public
 * methods set the mixing lock and the upgrade button, and show billing messages.
 */
package it.mm.android.relaxnoise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.mm.android.relaxnoise.audio.AudioPlayer;
import it.mm.android.relaxnoise.audio.SoundsService;
import it.mm.android.relaxnoise.billing.BillingManager;
import it.mm.android.relaxnoise.billing.PremiumManager;

import java.util.Collections;
import java.util.List;

/**
 * The app's screen: switches sounds on and off, sets their volumes, pauses and resumes them all,
 * runs the sleep timer and offers the premium upgrade, which unlocks mixing sounds.
 */
public class MainActivity extends Activity {
    /**
     * The single in-app product asked for in onBillingConnected; MainActivityTest's purchases
     * carry the same id.
     */
    private static final String PREMIUM_SKU = "it.mm.android.relaxnoise.premium";
    // The sounds, in the order of their controls.
    private static final int[] SOUNDS = {R.raw.tastiera, R.raw.pioggia};
    /**
     * CHECK_IDS and VOLUME_IDS pair with SOUNDS by index, so all three must have the same length:
     * a shorter array throws in the loop of onCreate.
     */
    private static final int[] CHECK_IDS = {R.id.check_tastiera, R.id.check_pioggia};
    private static final int[] VOLUME_IDS = {R.id.volume_tastiera, R.id.volume_pioggia};

    /**
     * Replaced by each onCreate, before the billing objects are made.
     */
    public static Preferences preferences;
    /**
     * The running service while this screen has it bound, so that
     * {@link it.mm.android.relaxnoise.audio.NotificationBroadcastReceiver} reaches it too.
     */
    public static SoundsService soundsService;

    private final CheckBox[] checks = new CheckBox[SOUNDS.length];
    private final SeekBar[] volumes = new SeekBar[SOUNDS.length];
    private Button pausePlayButton;
    private Spinner timerSpinner;
    private Button timerButton;
    private Button upgradeButton;

    private BillingManager billingManager;
    /**
     * Null until the product query answers with OK and at least one product; the upgrade button
     * passes whatever it holds at click time.
     */
    private SkuDetails premiumSkuDetails;
    /**
     * Mixing is the premium feature: while it is locked, one sound plays at a time.
     */
    private boolean mixingUnlocked = false;

    /**
     * Binding is asynchronous: this callback comes later on the main thread, and the sound
     * controls get their listeners only here, so before the first connection they have none.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            soundsService = ((SoundsService.LocalBinder) binder).getService();
            // The sound controls act on the service, so they work from now on.
            setSoundControlsListeners();
            showServiceState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the notification receiver finds no service and ignores its actions.
            soundsService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = new Preferences(this);

        for (int i = 0; i < SOUNDS.length; i++) {
            checks[i] = findViewById(CHECK_IDS[i]);
            volumes[i] = findViewById(VOLUME_IDS[i]);
        }
        pausePlayButton = findViewById(R.id.button_pause_play);
        timerSpinner = findViewById(R.id.spinner_timer);
        timerButton = findViewById(R.id.button_timer);
        upgradeButton = findViewById(R.id.button_upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingManager.launchPurchaseFlow(premiumSkuDetails);
            }
        });

        PremiumManager premiumManager = new PremiumManager(this);
        billingManager = new BillingManager(this, premiumManager.getListener());
        // BIND_AUTO_CREATE creates the service if it is not running; the screen then waits for
        // onServiceConnected.
        bindService(new Intent(this, SoundsService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen: the purchases may have changed meanwhile.
        billingManager.queryPurchases(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notification's actions may have changed the service's state meanwhile.
        if (soundsService != null) {
            showServiceState();
        }
    }

    @Override
    protected void onDestroy() {
        billingManager.disconnect();
        unbindService(connection);
        // Android does not call onServiceDisconnected for an unbind, so the static field is
        // cleared here and the receiver stops acting on a service this screen no longer holds.
        soundsService = null;
        super.onDestroy();
    }

    private void setSoundControlsListeners() {
        for (int i = 0; i < SOUNDS.length; i++) {
            final int index = i;
            checks[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchSound(index);
                }
            });
            volumes[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    soundsService.setPlayerVolume(SOUNDS[index], progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        pausePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no sound there is nothing to pause, and no notification to show.
                if (soundsService.getPlayers().size() == 0) {
                    return;
                }
                if (soundsService.isPaused()) {
                    soundsService.play(true);
                } else {
                    soundsService.pause(true);
                }
                showServiceState();
            }
        });
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundsService.isSleepTimerActive()) {
                    soundsService.cancelSleepTimer();
                } else {
                    // The spinner's items are read as whole minutes and turned into milliseconds:
                    // an item 30 gives 30 * 60000 = 1800000. An item that is not a whole number
                    // throws NumberFormatException here.
                    int minutes = Integer.parseInt(timerSpinner.getSelectedItem().toString());
                    soundsService.startSleepTimer(minutes * 60000);
                }
                showServiceState();
            }
        });
    }

    /**
     * Starts or stops the sound of the control at index. While mixing is locked, a sound switched
     * on takes the place of the one playing, whose control goes off.
     */
    private void switchSound(int index) {
        int soundId = SOUNDS[index];
        // A CheckBox toggles itself before its click listener runs, so isChecked is already the
        // new state: unchecked means the user switched this sound off.
        if (!checks[index].isChecked()) {
            soundsService.removePlayer(soundId);
            return;
        }
        int volume = volumes[index].getProgress();
        if (!mixingUnlocked) {
            // Only the first other checked sound is replaced, then the method returns so addPlayer
            // is skipped. Example: tastiera on, pioggia clicked: tastiera's box goes off and its
            // player becomes pioggia's at pioggia's slider level. setChecked does not fire the
            // click listener, so this causes no second switchSound.
            for (int i = 0; i < SOUNDS.length; i++) {
                if (i != index && checks[i].isChecked()) {
                    checks[i].setChecked(false);
                    soundsService.replacePlayer(SOUNDS[i], soundId, volume);
                    return;
                }
            }
        }
        // Reached when mixing is unlocked or no other sound is on, so sounds add up.
        soundsService.addPlayer(soundId, volume);
    }

    /**
     * Shows the service's state: which sounds are on with their levels, pause or play, and the
     * sleep timer.
     */
    private void showServiceState() {
        SparseArray<AudioPlayer> players = soundsService.getPlayers();
        for (int i = 0; i < SOUNDS.length; i++) {
            AudioPlayer player = players.get(SOUNDS[i]);
            // A box goes off for a sound the service no longer plays, as after the notification's
            // stop action; its slider keeps its last position.
            checks[i].setChecked(player != null);
            if (player != null) {
                volumes[i].setProgress(player.getVolume());
            }
        }
        // The button offers the opposite of the current state: Play while paused.
        pausePlayButton.setText(soundsService.isPaused() ? R.string.label_action_play : R.string.label_action_pause);
        timerButton.setText(soundsService.isSleepTimerActive() ? R.string.label_timer_cancel : R.string.label_timer_start);
    }

    /**
     * Asks for the premium product, which the upgrade button then offers.
     */
    public void onBillingConnected() {
        billingManager.querySkuDetails(
                BillingClient.SkuType.INAPP,
                Collections.singletonList(PREMIUM_SKU),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Any other answer leaves premiumSkuDetails and the button as they were.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            premiumSkuDetails = skuDetailsList.get(0);
                            upgradeButton.setEnabled(true);
                        }
                    }
                }
        );
    }

    /**
     * Only the flag changes: sounds already mixed keep playing, and the lock applies from the next
     * switch on.
     */
    public void lockPremiumFeatures() {
        mixingUnlocked = false;
    }

    public void unlockPremiumFeatures() {
        mixingUnlocked = true;
    }

    public void showBaseUserContent() {
        upgradeButton.setVisibility(View.VISIBLE);
    }

    public void showPremiumUserContent() {
        upgradeButton.setVisibility(View.GONE);
    }

    public void showBillingError(int responseCode) {
        // The code is formatted into the message; BILLING_UNAVAILABLE shows 3.
        showMessage(null, getString(R.string.label_billing_error, responseCode));
    }

    public void showMessage(String title, String message) {
        // A null title leaves the dialog without one; the OK button only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
