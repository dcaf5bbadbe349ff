/*
 * Robolectric tests for ChatHeadService's lock overlay. Before each test, a fake installed package
 * with an icon is registered, UserPref is given that package and the password "1234", the service
 * is started, and exactly one view is expected in the window manager; that view is kept in
 * overlay. Tests type into its password field and click its buttons, then check the field error,
 * the home intent, stopSelf and removal of the view.
 */
package com.ralbeza.applocker.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralbeza.applocker.R;
import com.ralbeza.applocker.Utils.UserPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    private static final String LOCKED = "com.example.locked";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
    private ServiceController<ChatHeadService> controller;
    private View overlay;

    @Before
    public void lockScreenForInstalledApp() {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = LOCKED;
        info.processName = LOCKED;
        PackageInfo pack = new PackageInfo();
        pack.packageName = LOCKED;
        pack.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pack);
        // The same Bitmap instance is compared later with assertSame, so the overlay must show
        // this exact icon.
        shadowOf(app.getPackageManager()).setApplicationIcon(LOCKED, new BitmapDrawable(app.getResources(), icon));

        UserPref userPref = new UserPref(app);
        // The service reads this value to pick whose icon the overlay shows.
        userPref.setServicePackName(LOCKED);
        userPref.setPassword("1234");

        controller = Robolectric.buildService(ChatHeadService.class).create().startCommand(0, 1);
        List<View> views = overlays();
        assertEquals(1, views.size());
        overlay = views.get(0);
    }

    private List<View> overlays() {
        // Shadow.extract gives the Robolectric window manager, which records the views added to
        // and removed from it.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Sets the text before clicking Done, then returns the field so callers can read its error or
     * its cleared text.
     */
    private EditText enter(String password) {
        EditText field = overlay.findViewById(R.id.etPassword);
        field.setText(password);
        overlay.findViewById(R.id.btnDone).performClick();
        return field;
    }

    private void assertStoppedAndRemoved() {
        // Removal is checked only after destroy runs, so the check holds whether the view goes on
        // the click or in onDestroy.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void rightPasswordUnlocksAndRemovesTheOverlay() {
        EditText field = enter("1234");

        // A correct password also clears the field.
        assertEquals("", field.getText().toString());
        assertStoppedAndRemoved();
    }

    @Test
    public void overlayCoversTheScreenWithTheLockedAppsIcon() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        // An opaque background keeps the locked app underneath from showing through.
        assertEquals(PixelFormat.OPAQUE, overlay.getBackground().getOpacity());

        // Idling the main looper lets layout run, so getWidth returns the measured width instead
        // of 0.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, overlay.getWidth());
        for (int id : new int[] {R.id.btnDone, R.id.btnQuit}) {
            Button button = overlay.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }
        ImageView ivAppIcon = overlay.findViewById(R.id.ivAppIcon);
        assertSame(icon, ((BitmapDrawable) ivAppIcon.getDrawable()).getBitmap());
    }

    @Test
    public void emptyOrWrongPasswordShowsAnErrorAndKeepsTheOverlay() {
        // Empty input and a wrong password produce different errors, and neither stops the service
        // nor removes the overlay.
        assertEquals("Please enter password", enter("").getError().toString());
        assertEquals("password is wrong", enter("4321").getError().toString());

        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(overlays().contains(overlay));
    }

    @Test
    public void quitGoesHomeAndRemovesTheOverlay() {
        // Quit must send the user home and close the overlay without any password being entered.
        overlay.findViewById(R.id.btnQuit).performClick();

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertStoppedAndRemoved();
    }
}
