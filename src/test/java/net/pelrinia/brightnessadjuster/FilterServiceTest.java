/*
 * Robolectric tests for the dark filter and the blue light cut filter, each run from its
 * MainActivity button through an opener activity to its service. They check the overlay's
 * full-screen size and alpha, the foreground notification's target, and the stop paths through the
 * opener and through the close activity. The last test runs all four overlay services under
 * Host.OverlayPermissionWindowManager, which refuses overlay windows without the permission, and
 * checks that a repeated start adds one window only and that a failed add leaves none.
 */
package net.pelrinia.brightnessadjuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The dark filter and the blue light cut filter, toggled on and off; every overlay service's window. */
@RunWith(RobolectricTestRunner.class)
public class FilterServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Toggles a filter on from its main panel button, runs the service, then toggles it off. */
    private <S extends Service> void toggleFilter(int button, Class<? extends Activity> opener, Class<S> service,
            int notificationId, Class<? extends Activity> closer, float alpha) {
        // The button only opens the opener activity; the service is started by the opener, checked
        // next.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(button).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(opener.getName(), open.getComponent().getClassName());
        // The opener is built from the intent the button sent, must finish during setup and shows
        // "ON".
        Activity activity = Robolectric.buildActivity(opener, open).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("ON", ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), start.getComponent().getClassName());

        // A service built this way gets no system call to stop it, so the test destroys it by hand
        // later.
        ServiceController<S> controller = Robolectric.buildService(service, start).create().startCommand(0, 1);
        List<View> views = Host.overlays();
        assertEquals(1, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) app.getSystemService(WindowManager.class)).getDefaultDisplay().getRealMetrics(metrics);
        // The real metrics include the system bars, so the overlay must cover the whole physical
        // screen.
        assertEquals(metrics.widthPixels, params.width);
        assertEquals(metrics.heightPixels, params.height);
        // Alpha is a float, so it is compared with a small tolerance.
        assertEquals(alpha, params.alpha, 1e-6);

        // With default settings, tapping the notification opens MainActivity.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(notificationId, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // the next toggle stops the running service, and the system then destroys it
        Host.setRunning(service);
        ShadowToast.reset();
        // The opener is built without the button's intent and still takes the stop path.
        Robolectric.buildActivity(opener).setup();
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("OFF", ShadowToast.getTextOfLatestToast());
        controller.destroy();
        assertEquals(0, Host.overlays().size());

        // with the close setting on, the notification closes the filter
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.notification_close_pref), true).commit();
        // A fresh instance is started after the preference change, so its notification is built
        // with the close setting on.
        controller = Robolectric.buildService(service, start).create().startCommand(0, 1);
        notification = shadowOf(controller.get()).getLastForegroundNotification();
        Intent close = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(closer.getName(), close.getComponent().getClassName());
        ShadowToast.reset();
        // The close activity is built from the notification's own saved intent.
        Robolectric.buildActivity(closer, close).setup();
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkFilterTogglesAnOverlayFollowingItsIntensity() {
        // Intensity 100 must give alpha 0.8; the blue light test stores no intensity, and its
        // default gives 0.05.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.dark_filter_intensity_pref), 100).commit();
        toggleFilter(R.id.button_dark_filter, OpenDarkFilterActivity.class, DarkFilterService.class, 11,
                CloseDarkFilterActivity.class, 0.8f);
    }

    @Test
    public void blueLightCutFilterTogglesAnOverlayFollowingItsIntensity() {
        toggleFilter(R.id.button_blue_light_cut_filter, OpenBlueLightCutFilterActivity.class, BlueLightCutFilterService.class, 12,
                CloseBlueLightCutFilterActivity.class, 0.05f);
    }

    @Test
    public void withoutOverlayPermissionTheSystemScreenOpens() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission, the opener sends the user to the system overlay screen for this
        // package and starts no service.
        Robolectric.buildActivity(OpenDarkFilterActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @Config(shadows = Host.OverlayPermissionWindowManager.class)
    public void anOverlayServiceStartedAgainOrWithoutPermissionLeavesNoOverlayBehind() {
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        for (Class<? extends Service> service : Arrays.asList(DarkFilterService.class, BlueLightCutFilterService.class,
                BrightnessAssistService.class, TenTapAdjusterService.class)) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(service).create().startCommand(0, 1).startCommand(0, 2);
            assertEquals(1, Host.overlays().size());
            controller.destroy();
            assertEquals(0, Host.overlays().size());

            // restarted after the permission was taken away: no overlay, and rotation and stop go on
            ShadowSettings.setCanDrawOverlays(false);
            controller = Robolectric.buildService(service).create().startCommand(0, 1);
            // The refused window is reported in a toast and nothing is left in the window list.
            assertEquals("SecurityException", ShadowToast.getTextOfLatestToast());
            assertEquals(0, Host.overlays().size());
            // A rotation and a destroy after the failed start must complete without error.
            controller.get().onConfigurationChanged(landscape);
            controller.destroy();
            // Restores the permission for the next service in the loop.
            ShadowSettings.setCanDrawOverlays(true);
        }
    }
}
