/*
 * Launches MainEntry under Robolectric and checks what a launch leaves behind: the shared context
 * and cache, a wake lock taken and let go, notification channels, the one-pixel activity cycle
 * driven by screen broadcasts, and the battery-exemption request. Every test goes through
 * launch(). Later launches in one test share the application, its notification manager and its
 * queue of started activities with earlier ones, so each check reads only what the latest step
 * added.
 */
package com.talvania.ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Channels and groups made by any launch in a test stay registered here, so a check for their
     * absence must come before the launch that would create them.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Runs create, start and resume in turn, so whatever MainEntry sets up in any of those
     * callbacks has happened before a test asserts.
     */
    private static MainEntry launch() {
        return Robolectric.buildActivity(MainEntry.class).create().start().resume().get();
    }

    @Test
    public void launchPublishesContextAndSetsUpBackgroundLocation() {
        launch();
        assertEquals(app, UIUtils.getContext());
        assertNotNull(MainEntry.cache);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // One acquire counted by the shadow, with the lock no longer held, means the launch takes
        // the lock and releases it before resume returns.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertTrue(!lock.isHeld());
        NotificationChannel background = nm.getNotificationChannel("com.talvania.ps");
        assertEquals("BackgroundLocation", background.getName());
        assertNotNull(app.getDrawable(R.drawable.icon));
    }

    @Test
    public void orderChannelsOnlyOnOppoOrXiaomi() {
        // The brand is read during the launch, so it is set first; this brand is expected to leave
        // the order group and its channels uncreated.
        ShadowBuild.setBrand("Samsung");
        launch();
        assertNull(nm.getNotificationChannelGroup("order"));
        assertNull(nm.getNotificationChannel("107400"));

        // The same test then switches brand and launches again, after the null checks, because
        // channels once made would stay registered.
        ShadowBuild.setBrand("Xiaomi");
        launch();
        assertNotNull(nm.getNotificationChannelGroup("order"));
        // Each row is a channel id, its shown name and the raw resource that gives its sound.
        String[][] channels = {{"107400", "新的派送任务", "new_order"}, {"107401", "配送任务取消", "cancel"},
                {"107402", "配送任务申请取消", "refund_apply"}, {"107403", "配送订单即将超时", "order_willbetimeout"},
                {"107404", "配送任务催单了", "remind"}, {"107405", "接单大厅有新单", "new_delivery"}};
        for (String[] c : channels) {
            NotificationChannel channel = nm.getNotificationChannel(c[0]);
            assertEquals(c[1], channel.getName());
            assertEquals("order", channel.getGroup());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            assertTrue(channel.shouldShowLights() && channel.shouldVibrate());
            assertEquals("android.resource://com.talvania.ps/raw/" + c[2], channel.getSound().toString());
            // getIdentifier returns 0 for a missing resource, so a nonzero id proves the sound
            // file is packaged.
            assertTrue(app.getResources().getIdentifier(c[2], "raw", "com.talvania.ps") != 0);
        }
    }

    @Test
    public void screenOffShowsOnePixelActivityAndUnlockGoesHome() {
        launch();
        // Drops whatever the launch itself started, such as the battery request, so the reads
        // below see only what the broadcasts cause.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Broadcasts reach receivers through the main looper, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePieceActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from a context that is not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup runs onCreate, which shrinks the window to 1 by 1 px at the top-left corner and
        // hands the activity to KeepAliveManager.
        OnePieceActivity onePiece = Robolectric.buildActivity(OnePieceActivity.class, started).setup().get();
        assertEquals(1, onePiece.getWindow().getAttributes().width);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // The home intent is read from the one-pixel activity's own shadow, so it is that activity
        // which starts the home screen on unlock.
        Intent home = shadowOf(onePiece).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void batteryExemptionAskedOnlyWhenNotExempt() {
        launch();
        // With no exemption recorded, the first activity a launch starts is the settings request.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.talvania.ps", request.getDataString());

        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        power.setIgnoringBatteryOptimizations("com.talvania.ps", true);
        launch();
        // Once the package is exempt, a launch starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Where no activity takes the request, it is skipped and the launch goes on.
        shadowOf(app).checkActivities(true);
        // The exemption is withdrawn again, so only the unresolvable intent now keeps the request
        // from being started.
        power.setIgnoringBatteryOptimizations("com.talvania.ps", false);
        launch();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
