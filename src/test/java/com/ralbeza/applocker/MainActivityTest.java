/*
 * Checks under Robolectric that launching MainActivity starts AppLockerService and then finishes
 * the activity straight away.
 */
package com.ralbeza.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralbeza.applocker.Service.AppLockerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsAppLockerService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // getNextStartedService takes the first service intent the application has recorded, so
        // this is the one issued from onCreate.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppLockerService.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
