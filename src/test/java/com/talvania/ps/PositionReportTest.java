package com.talvania.ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.AMapLocation;

import delivery.DeliveryServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PositionReportTest {
    /**
     * Log tag under which each server reply is expected to be written; its message is parsed as
     * the reply JSON.
     */
    private static final String REPLY_TAG = "运行中-向服务器发送数据";
    /**
     * JUnit makes a new instance for each test, so each test gets its own server with an empty
     * report list.
     */
    private final DeliveryServer server = new DeliveryServer();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Started inside the sandbox, so that its TLS comes from the same provider as the app's. */
    @Before
    public void setUp() throws Exception {
        // start opens the keystore by a relative path, so the tests need the repo root as working
        // directory.
        server.start();
        // Granted before any launch, so the activity finds location and foreground-service
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
    }

    @After
    public void stopServer() {
        // stop(0) frees port 443 at once, which the next test's start binds again.
        server.stop();
    }

    /** Stores loginInfo as the web app leaves it; null stores none. */
    private void storeLogin(String loginInfo) {
        // clear() drops any earlier loginInfo first, and commit writes synchronously, so the
        // activity reads exactly this value.
        SharedPreferences.Editor cache = app.getSharedPreferences("cache", Context.MODE_PRIVATE).edit().clear();
        if (loginInfo != null) {
            cache.putString("loginInfo", loginInfo);
        }
        cache.commit();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s in all; the sleep lets the worker thread
     * and server run, and idle runs the callbacks they post to the main looper. It returns quietly
     * on timeout, leaving the assertions after it to fail.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void gpsFixesAreReportedToTheServer() throws Exception {
        // The report is expected to carry uid as uid and nickname as title.
        storeLogin("{\"uid\":\"42\",\"nickname\":\"Li\"}");
        // Created again, as on a configuration change: only one client may report each fix.
        Robolectric.buildActivity(MainEntry.class).setup().recreate();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so listeners registered for it receive the simulated fixes.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (int i = 1; i <= 2; i++) {
            // Moves the looper clock 11 s ahead before each fix, running any work scheduled within
            // that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Latitude 30.0001, then 30.0002, makes the two fixes differ; the second is the one
            // checked below.
            fix.setLatitude(30 + i * 0.0001);
            fix.setLongitude(120.5);
            fix.setSpeed(3);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Bundle extras = new Bundle();
            extras.putInt("satellites", 8);
            fix.setExtras(extras);
            shadowOf(lm).simulateLocation(fix);
            final int expected = i;
            // Both conditions are awaited because the server count rises on the worker thread,
            // while the logged reply appears only once the main looper runs the callback.
            idleUntil(() -> server.reports().size() >= expected && ShadowLog.getLogsForTag(REPLY_TAG).size() >= expected);
        }
        // Exactly two after the recreate, not four: one report per fix.
        assertEquals(2, server.reports().size());
        JSONObject report = new JSONObject(server.reports().get(1));
        // AMap hands on GCJ-02 coordinates, a few hundred metres from the device's WGS-84 fix.
        assertEquals(120.5, report.getDouble("lon"), 0.01);
        // A tolerance of 0.01 degrees, about 1.1 km of latitude, absorbs that shift.
        assertEquals(30.0002, report.getDouble("lat"), 0.01);
        // The time is expected as yyyy-MM-dd HH:mm:ss.
        assertTrue(report.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("42", report.getString("uid"));
        assertEquals("Li", report.getString("title"));
        assertEquals("GCJ02", report.getString("CoordType"));
        assertEquals(1, report.getInt("LocationType"));
        // The sender field is expected to name the device brand read from Build.
        assertEquals("android app " + android.os.Build.BRAND, report.getString("from"));
        // DeliveryServer answers with its report count and the uid found in the body, so count 2
        // and uid 42 tie this reply to the second report.
        JSONObject reply = new JSONObject(ShadowLog.getLogsForTag(REPLY_TAG).get(1).msg);
        assertEquals(2, reply.getInt("count"));
        assertEquals("42", reply.getString("uid"));
    }

    @Test
    public void errorFixesAndIncompleteLoginSendNothing() throws Exception {
        storeLogin(null);
        MainEntry entry = Robolectric.buildActivity(MainEntry.class).setup().get();

        // A nonzero error code marks the fix as failed; onLocationChanged is called directly,
        // without a real fix.
        AMapLocation failed = new AMapLocation("gps");
        failed.setErrorCode(12);
        failed.setErrorInfo("no permission in this test");
        entry.onLocationChanged(failed);
        // The failed fix is expected to be logged under AmapError together with its error info.
        assertTrue(ShadowLog.getLogsForTag("AmapError").stream().anyMatch(log -> log.msg.contains("no permission in this test")));

        storeLogin("{\"uid\":\"42\"}");
        // A login with a uid but no nickname; the final count of one shows this fix sent nothing.
        entry.onLocationChanged(new AMapLocation("gps"));

        // With no loginInfo stored, the fix goes out with an empty uid and title, and it alone.
        storeLogin(null);
        entry.onLocationChanged(new AMapLocation("gps"));
        // After the first report arrives, the extra 300 ms and idle give any further report time
        // to land before the count is checked.
        idleUntil(() -> !server.reports().isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.reports().size());
        JSONObject report = new JSONObject(server.reports().get(0));
        assertEquals("", report.getString("uid"));
        assertEquals("", report.getString("title"));
    }
}
