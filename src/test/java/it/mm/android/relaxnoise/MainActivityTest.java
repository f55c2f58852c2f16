/*
 * Runs the app's behaviour under Robolectric. start() creates SoundsService, makes bindService
 * hand back its binder and sets up MainActivity. Each test then clicks views, fires notification
 * intents or drives the activity lifecycle, idling the main looper so posted callbacks run. It
 * checks the service, the views, the notification and the stored premium flag. Each test sets the
 * billing stub through its static setTest methods, and setUp resets them. Calling start() again
 * builds a fresh service and screen, so settings changed meanwhile apply to the new ones.
 */
package it.mm.android.relaxnoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import it.mm.android.relaxnoise.audio.AudioPlayer;
import it.mm.android.relaxnoise.audio.SoundPoolPlayer;
import it.mm.android.relaxnoise.audio.SoundsService;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * What the app does, each part started from MainActivity's screen as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Matches MainActivity's private product id.
     */
    private static final String PREMIUM = "it.mm.android.relaxnoise.premium";

    private Application app;
    private ServiceController<SoundsService> serviceController;
    private SoundsService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // BillingClient's test settings are static, so without this reset one test's purchases or
        // errors would carry into the next.
        BillingClient.resetTest();
    }

    /**
     * Starts the app as Android does: MainActivity binds the service and billing answers.
     */
    private void start() {
        serviceController = Robolectric.buildService(SoundsService.class).create();
        service = serviceController.get();
        // Without this, Robolectric's bindService would have no binder to deliver; with it,
        // MainActivity receives this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundsService.class), service.onBind(null));
        // setup() runs create, start, postCreate, resume and visible; the binding and billing
        // callbacks are posted, not yet run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the posted callbacks, such as onServiceConnected and the billing stub's answers.
        idle();
    }

    private static void idle() {
        // In Robolectric's paused looper mode nothing posted to the main looper runs until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // performClick toggles a CheckBox before its listener runs, as a tap does; idle then runs
        // what the click posted.
        activity.findViewById(id).performClick();
        idle();
    }

    private CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private boolean checked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /**
     * Reads the player's private soundPool field by reflection, so it works only for
     * SoundPoolPlayer instances and breaks if that field is renamed.
     */
    private static ShadowSoundPool pool(AudioPlayer player) throws Exception {
        Field field = SoundPoolPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(player));
    }

    private Notification notification() {
        // The notification of the latest startForeground call.
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Builds a purchase of the premium product from its JSON; state and acknowledged vary, while
     * order id, token and signature are always the same.
     */
    private static Purchase purchase(int state, boolean acknowledged) throws JSONException {
        return new Purchase("{\"productId\":\"" + PREMIUM + "\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\","
                + "\"purchaseState\":" + state + ",\"acknowledged\":" + acknowledged + "}", "c2lnbmF0dXJl");
    }

    private CharSequence lastMessage() {
        // Expects a dialog to have been shown; tests that expect none check getLatestAlertDialog
        // for null instead.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /**
     * Premium shows in two places: the stored flag, and the upgrade button, GONE for premium and
     * VISIBLE otherwise.
     */
    private void assertPremium(boolean premium) {
        assertEquals(premium, MainActivity.preferences.isPremium());
        assertEquals(premium ? View.GONE : View.VISIBLE, activity.findViewById(R.id.button_upgrade).getVisibility());
    }

    @Test
    public void start_opensScreenBindsServiceAndOffersUpgrade() {
        start();
        assertNotNull(activity.findViewById(R.id.check_tastiera));
        assertNotNull(MainActivity.preferences);
        assertSame(service, MainActivity.soundsService);
        // Enabled only after the stub answered the product query, which the idle in start() ran.
        assertTrue(activity.findViewById(R.id.button_upgrade).isEnabled());
    }

    @Test
    public void playSound_loopsItOnceLoadedAndShowsTheNotification() throws Exception {
        start();
        click(R.id.check_tastiera);
        AudioPlayer player = service.getPlayers().get(R.raw.tastiera);
        // The new player takes the slider's starting level.
        assertEquals(50, player.getVolume());
        // Simulates the sound finishing loading; only then does the player start it.
        pool(player).notifyResourceLoaded(R.raw.tastiera, true);
        ShadowSoundPool.Playback playback = pool(player).getResourcePlaybacks(R.raw.tastiera).get(0);
        // Plays at rate 0.75 and loops forever, SoundPool's loop value -1.
        assertEquals(0.75f, playback.rate, 0f);
        assertEquals(-1, playback.loop);

        Notification n = notification();
        assertEquals("default", n.getChannelId());
        assertEquals(app.getString(R.string.notification_title), n.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text), n.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(app.getString(R.string.label_action_pause), n.actions[0].title);
        assertEquals(app.getString(R.string.label_action_stop), n.actions[1].title);
        assertEquals(app.getColor(R.color.notificationBackground), n.color);
        assertTrue(n.extras.getString(NotificationCompat.EXTRA_TEMPLATE).endsWith("MediaStyle"));
        assertNotNull(n.getLargeIcon());
        // Ongoing and public: the notification cannot be swiped away and shows fully on the lock
        // screen.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
    }

    @Test
    public void switchSound_replacesWhileLockedAndMixesWhenPremium() throws Exception {
        start();
        click(R.id.check_tastiera);
        click(R.id.check_pioggia);
        // Free user: pioggia took tastiera's place, so only one player remains and tastiera's box
        // is off.
        assertEquals(1, service.getPlayers().size());
        assertNotNull(service.getPlayers().get(R.raw.pioggia));
        assertFalse(checked(R.id.check_tastiera));

        // A second start() with an owned, acknowledged purchase builds a premium screen on a fresh
        // service, where the two sounds mix.
        BillingClient.setTestPurchases(Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, true)));
        start();
        click(R.id.check_tastiera);
        click(R.id.check_pioggia);
        assertEquals(2, service.getPlayers().size());
        assertTrue(checked(R.id.check_tastiera));
    }

    @Test
    public void stopSound_lastOneRemovesTheNotification() {
        start();
        click(R.id.check_tastiera);
        // The second click unchecks the box, removing the only player.
        click(R.id.check_tastiera);
        assertEquals(0, service.getPlayers().size());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void volume_followsTheSliderCappedBelowOne() throws Exception {
        start();
        click(R.id.check_tastiera);
        AudioPlayer player = service.getPlayers().get(R.raw.tastiera);
        ((SeekBar) activity.findViewById(R.id.volume_tastiera)).setProgress(100);
        assertEquals(100, player.getVolume());
        Field volume = SoundPoolPlayer.class.getDeclaredField("volume");
        volume.setAccessible(true);
        // The full slider, 100, is kept as 100, but the player's float volume stops at 0.99, below
        // 1.
        assertEquals(0.99f, volume.getFloat(player), 0f);
    }

    @Test
    public void pauseAndResumeAll_newPlayersStaySilentWhilePaused() throws Exception {
        start();
        click(R.id.check_tastiera);
        click(R.id.button_pause_play);
        assertTrue(service.isPaused());
        assertEquals(app.getString(R.string.label_action_play), text(R.id.button_pause_play));
        assertEquals(app.getString(R.string.label_action_play), notification().actions[0].title);

        // A sound added while paused loads but does not play until the next resume.
        click(R.id.check_pioggia);
        AudioPlayer player = service.getPlayers().get(R.raw.pioggia);
        pool(player).notifyResourceLoaded(R.raw.pioggia, true);
        assertFalse(pool(player).wasResourcePlayed(R.raw.pioggia));

        click(R.id.button_pause_play);
        assertFalse(service.isPaused());
        assertTrue(pool(player).wasResourcePlayed(R.raw.pioggia));
        assertEquals(app.getString(R.string.label_action_pause), text(R.id.button_pause_play));
    }

    @Test
    public void notificationActions_pauseResumeAndStopTheRunningService() throws Exception {
        start();
        click(R.id.check_tastiera);
        // Tapping the notification body opens MainActivity.
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The screen is paused, as when the user is elsewhere, so only the notification acts;
        // resume then shows what changed.
        controller.pause();
        notification().actions[0].actionIntent.send();
        idle();
        assertTrue(service.isPaused());
        assertEquals(app.getString(R.string.label_action_play), notification().actions[0].title);
        controller.resume();
        assertEquals(app.getString(R.string.label_action_play), text(R.id.button_pause_play));

        notification().actions[0].actionIntent.send();
        idle();
        assertFalse(service.isPaused());
        assertEquals(app.getString(R.string.label_action_pause), notification().actions[0].title);

        controller.pause();
        // The stop action removes every player, which also leaves the foreground.
        notification().actions[1].actionIntent.send();
        idle();
        assertEquals(0, service.getPlayers().size());
        assertTrue(shadowOf(service).isForegroundStopped());
        controller.resume();
        assertFalse(checked(R.id.check_tastiera));
    }

    @Test
    public void sleepTimer_startsFromTheListAndCancels() {
        start();
        click(R.id.check_tastiera);
        // Starts with the spinner's default selection.
        click(R.id.button_timer);
        assertTrue(service.isSleepTimerActive());
        assertEquals(app.getString(R.string.label_timer_cancel), text(R.id.button_timer));
        click(R.id.button_timer);
        assertFalse(service.isSleepTimerActive());
        assertEquals(app.getString(R.string.label_timer_start), text(R.id.button_timer));
    }

    @Test
    public void sleepTimer_fadesEveryLevelToZero() throws Exception {
        start();
        click(R.id.check_tastiera);
        ((SeekBar) activity.findViewById(R.id.volume_tastiera)).setProgress(20);
        // A 20 ms timer against a level of 20 means a fast fade; the loop polls every 10 ms for at
        // most 200 rounds, about two seconds of real time, without idling the looper.
        service.startSleepTimer(20);
        AudioPlayer player = service.getPlayers().get(R.raw.tastiera);
        for (int i = 0; i < 200 && player.getVolume() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, player.getVolume());
        // Stops whatever timer work is left before the next test.
        service.cancelSleepTimer();
    }

    @Test
    public void close_disconnectsBillingUnbindsAndStopsEverySound() {
        start();
        click(R.id.check_tastiera);
        controller.destroy();
        // Destroying the screen unbinds once and clears the static service field, but leaves the
        // service running until its own destroy.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(MainActivity.soundsService);
        serviceController.destroy();
        // A destroyed service drops its players, so getPlayers returns null.
        assertNull(service.getPlayers());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void premiumAtStart_onlyACompletedPremiumPurchaseUnlocks() throws Exception {
        // Three starts, each reading purchases anew: none, a completed and acknowledged one, then
        // a pending one, which must not unlock.
        start();
        assertPremium(false);

        BillingClient.setTestPurchases(Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, true)));
        start();
        assertPremium(true);

        BillingClient.setTestPurchases(Collections.singletonList(purchase(Purchase.PurchaseState.PENDING, false)));
        start();
        assertPremium(false);
    }

    @Test
    public void premiumAtStart_connectionErrorShowsBaseUsersTheErrorAndKeepsPremium() {
        // Every connection in this test fails with BILLING_UNAVAILABLE, code 3, which shows in the
        // error message.
        BillingClient.setTestSetupResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        start();
        assertEquals(app.getString(R.string.label_billing_error, 3), lastMessage());
        assertPremium(false);

        ShadowAlertDialog.reset();
        // With the premium flag already stored, a failed connection keeps premium and shows no
        // error.
        MainActivity.preferences.setPremium(true);
        start();
        assertPremium(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upgrade_showsEachOutcomeOfThePurchaseFlow() throws Exception {
        start();
        // By default the stub ends a purchase flow with ITEM_UNAVAILABLE.
        click(R.id.button_upgrade);
        assertEquals(app.getString(R.string.label_upgrade_not_available), lastMessage());

        BillingClient.setTestPurchaseFlowResult(BillingClient.BillingResponseCode.USER_CANCELED, null);
        click(R.id.button_upgrade);
        assertEquals(app.getString(R.string.label_upgrade_canceled), lastMessage());

        // A pending purchase reports itself as pending and grants nothing yet.
        BillingClient.setTestPurchaseFlowResult(BillingClient.BillingResponseCode.OK,
                Collections.singletonList(purchase(Purchase.PurchaseState.PENDING, false)));
        click(R.id.button_upgrade);
        assertEquals(app.getString(R.string.label_upgrade_pending), lastMessage());
        assertPremium(false);

        BillingClient.setTestPurchaseFlowResult(BillingClient.BillingResponseCode.OK,
                Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, true)));
        click(R.id.button_upgrade);
        assertEquals(app.getString(R.string.label_premium_ok), lastMessage());
        assertPremium(true);
    }

    @Test
    public void recheckOnReturn_appliesPurchasesMadeMeanwhile() throws Exception {
        start();
        BillingClient.setTestPurchases(Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, true)));
        // Leaving and returning runs onRestart, which checks the purchases again.
        controller.pause().stop().restart().start().resume();
        idle();
        assertPremium(true);
        assertEquals(app.getString(R.string.label_premium_ok), lastMessage());

        ShadowAlertDialog.reset();
        // With the purchase gone, the next return revokes premium without a message.
        BillingClient.setTestPurchases(Collections.<Purchase>emptyList());
        controller.pause().stop().restart().start().resume();
        idle();
        assertPremium(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signatures_unacknowledgedPurchaseWithoutTheStoreKeyIsRefused() throws Exception {
        // Purchased but unacknowledged: its signature is checked, and with KeyProvider's null key
        // the check fails.
        BillingClient.setTestPurchases(Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, false)));
        start();
        assertPremium(false);
    }
}
