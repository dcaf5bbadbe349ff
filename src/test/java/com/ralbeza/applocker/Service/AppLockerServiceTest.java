/*
 * Robolectric tests for AppLockerService. Each test stores the locked packages as a JSON array
 * string through UserPref, starts the service, fakes a foreground app by adding usage stats, and
 * then waits for a ChatHeadService start intent. The service's checks run on a timer in real time,
 * so the tests wait in wall-clock time instead of idling a looper. The running service is held in
 * controller so the @After hook can destroy it between tests.
 */
package com.ralbeza.applocker.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import com.ralbeza.applocker.Utils.UserPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppLockerServiceTest {

    private static final String LOCKED = "com.example.locked";
    private static final String OTHER = "com.example.other";
    private static final String SECOND = "com.example.second";
    private static final String OWN = "com.ralbeza.applocker";
    /** Longer than the timer's first delay and one period, for checks that nothing started. */
    private static final long TWO_TICKS = 2500;

    private final Application app = RuntimeEnvironment.getApplication();
    private final UserPref userPref = new UserPref(app);
    /**
     * Starts 100 s in the past and grows by 1000 ms per bringToFront, so the newest entry always
     * has the latest last-used time. For example, the first call gives now-99000 and the second
     * gives now-98000.
     */
    private long lastUsed = System.currentTimeMillis() - 100_000;
    private ServiceController<AppLockerService> controller;

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * The list is written before the service is created and started. The instance is returned so a
     * test can read its launchFirst flag.
     */
    private AppLockerService startWatching(String lockedList) {
        userPref.setPackData(lockedList);
        controller = Robolectric.buildService(AppLockerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private void bringToFront(String packageName) {
        lastUsed += 1000;
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Each fake entry spans the 500 ms ending at lastUsed and is filed under the daily
        // interval.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(lastUsed - 500)
                .setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).build());
    }

    /**
     * Polls every 50 ms for up to 10 s and returns quietly on timeout, which leaves the next
     * assertion to report the failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    private void assertPasswordScreenStartedFor(String packageName) throws InterruptedException {
        // peek does not consume the intent, so the get below still receives it.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("ChatHeadService was not started", started);
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
        // The service is expected to record the locked package in UserPref, where ChatHeadService
        // reads which app's icon to show.
        assertEquals(packageName, userPref.getServicePackName());
    }

    private void assertNothingStarted() throws InterruptedException {
        // Sleeps a fixed time instead of polling, because an absence cannot be awaited.
        Thread.sleep(TWO_TICKS);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void lockedAppInFrontStartsThePasswordScreen() throws Exception {
        startWatching("[\"" + LOCKED + "\"]");
        bringToFront(LOCKED);

        assertPasswordScreenStartedFor(LOCKED);
    }

    @Test
    public void startsOncePerVisitAndReArmsWhenAnUnlistedAppComesToFront() throws Exception {
        AppLockerService service = startWatching("[\"" + LOCKED + "\", \"" + SECOND + "\"]");
        bringToFront(LOCKED);
        assertPasswordScreenStartedFor(LOCKED);
        // Staying on the same locked app must not start the password screen a second time.
        assertNothingStarted();

        bringToFront(OTHER);
        // launchFirst is expected to clear once an unlisted app is in front. The assertion after
        // the wait gives a clear message if it never does.
        await(() -> !service.launchFirst);
        assertFalse("the lock did not re-arm", service.launchFirst);
        bringToFront(LOCKED);
        assertPasswordScreenStartedFor(LOCKED);
    }

    @Test
    public void switchingStraightToAnotherLockedAppStartsThePasswordScreenAgain() throws Exception {
        startWatching("[\"" + LOCKED + "\", \"" + SECOND + "\"]");
        bringToFront(LOCKED);
        assertPasswordScreenStartedFor(LOCKED);

        // Going from one locked app directly to another, with no unlisted app in between, must
        // still trigger the screen.
        bringToFront(SECOND);
        assertPasswordScreenStartedFor(SECOND);
    }

    @Test
    public void unlistedAppAndOwnPackageAreLeftAlone() throws Exception {
        // The app's own package is listed on purpose, to show it is skipped even when it is in the
        // locked list.
        startWatching("[\"" + LOCKED + "\", \"" + OWN + "\"]");
        bringToFront(OTHER);
        assertNothingStarted();

        bringToFront(OWN);
        assertNothingStarted();
    }

    @Test
    public void nothingIsCheckedWhileRadioValueIsNotOne() throws Exception {
        userPref.setRadioButtonValue(0);
        startWatching("[\"" + LOCKED + "\"]");
        bringToFront(LOCKED);
        assertNothingStarted();

        // Switching the value to 1 while the service runs resumes checking without a restart, and
        // LOCKED, still in front, triggers.
        userPref.setRadioButtonValue(1);
        assertPasswordScreenStartedFor(LOCKED);
    }

    @Test
    public void clearTaskSendsHomeOnceWhenValueIsOne() {
        // Only created, with no start command, so clearTask is driven by hand and no timer check
        // interferes.
        AppLockerService service = Robolectric.buildService(AppLockerService.class).create().get();
        service.clearTask();
        assertNull(shadowOf(app).getNextStartedActivity());

        userPref.setValue(1);
        // With the value at 1, one home intent is sent and the value is reset to 0, so the third
        // call below starts nothing.
        service.clearTask();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(0, userPref.getValue());

        service.clearTask();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void destroyStopsTheTimerAndBroadcasts() throws Exception {
        startWatching("[\"" + LOCKED + "\"]");
        controller.destroy();
        // Cleared so the @After hook does not destroy the service a second time.
        controller = null;

        assertEquals("com.ralbeza.applock.service",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        // After destroy, a locked app coming to front must start nothing.
        bringToFront(LOCKED);
        assertNothingStarted();
    }
}
