/*
 * Robolectric tests for the brightness assist button, the ten-tap adjuster, the home assist and
 * the close-service activity, checked through Host: system brightness and mode, overlay windows,
 * started and stopped service and activity intents, toasts and saved preferences. Before each
 * test, setUp grants the overlay permission and sets brightness 128 in automatic mode. toggleOn
 * and toggleOff drive an opener activity that starts its service when Host reports it stopped and
 * stops it when Host reports it running. The ten-tap tests set the gap between taps with tap,
 * which moves Robolectric's clock forward before each touch, so a pause of exactly 999 or 1000 ms
 * can be tested.
 */
package net.pelrinia.brightnessadjuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Brightness assist, ten-tap adjuster, home assist, stop everything. */
@RunWith(RobolectricTestRunner.class)
// instrumented, the app's System.currentTimeMillis() follows Robolectric's clock
@Config(instrumentedPackages = "net.pelrinia.brightnessadjuster")
public class AssistServicesTest {

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Without this, the services' overlay windows could not be expected to appear.
        ShadowSettings.setCanDrawOverlays(true);
        // Every test starts from value 128 in automatic mode; several assertions below compare
        // against 128 or against the mode.
        Host.setBrightness(128, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /** Starts a toggle activity and returns the service intent it sent. */
    private Intent toggleOn(Class<? extends Activity> opener, Class<?> service) {
        // The opener must finish itself within setup; getNextStartedService takes the earliest
        // queued start off the queue.
        assertTrue(Robolectric.buildActivity(opener).setup().get().isFinishing());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void toggleOff(Class<? extends Activity> opener, Class<?> service) {
        // Reporting the service as running makes the opener take its stop path, and the final
        // assertion checks that it does not also start the service.
        Host.setRunning(service);
        Robolectric.buildActivity(opener).setup();
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the view's dispatchTouchEvent, bypassing any window, with its
        // down time equal to its event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void brightnessAssistButtonSetsBrightnessFromTheFingersX() {
        preferences.edit()
                .putString(app.getString(R.string.brightness_assist_background_color_pref), app.getString(R.string.custom_val))
                .putInt(app.getString(R.string.brightness_assist_background_color_int_pref), Color.rgb(0x12, 0x34, 0x56))
                .putInt(app.getString(R.string.brightness_assist_background_transparency_pref), 40)
                .commit();
        Intent start = toggleOn(OpenBrightnessAssistActivity.class, BrightnessAssistService.class);
        ServiceController<BrightnessAssistService> controller =
                Robolectric.buildService(BrightnessAssistService.class, start).create().startCommand(0, 1);
        // Flags 0 and start id 1; the service must be in the foreground with notification id 21.
        assertEquals(21, shadowOf(controller.get()).getLastForegroundNotificationId());

        View overlay = Host.overlays().get(0);
        Button button = overlay.findViewById(R.id.button_brightness);
        // setUp's brightness 128 is shown on the button as its ratio, 77.
        assertEquals("77", button.getText().toString());
        // 40 percent of 255 is 102, which becomes the alpha of the stored colour.
        assertEquals(Color.argb(102, 0x12, 0x34, 0x56), ((ColorDrawable) button.getBackground()).getColor());
        DisplayMetrics metrics = new DisplayMetrics();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The window starts at 45 percent of the screen width and is 10 percent wide.
        assertEquals((int) (width * 0.45), params.x);
        assertEquals((int) (width * 0.1), params.width);

        // A touch-down alone switches the mode to manual, before any move.
        touch(button, MotionEvent.ACTION_DOWN, width * 0.45f, 5);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Host.mode());
        // The finger's x over the screen width gives the ratio: half the width gives 50.
        touch(button, MotionEvent.ACTION_MOVE, width * 0.5f, 5);
        assertEquals(BrightUtils.ratioToValue(50), Host.brightness());
        assertEquals("50", button.getText().toString());
        // An x of twice the width is clamped to ratio 100.
        touch(button, MotionEvent.ACTION_MOVE, width * 2f, 5);
        assertEquals(BrightUtils.ratioToValue(100), Host.brightness());
        assertEquals("100", button.getText().toString());
        // released past the edge, it comes back on screen and the position is saved
        touch(button, MotionEvent.ACTION_UP, width * 2f, 5);
        // For a width of 1000 pixels and a button 100 wide, x is saved as 900, so the button's
        // right edge meets the screen edge.
        assertEquals(width - params.width, preferences.getInt(app.getString(R.string.floating_x_pref), -1));
        assertEquals(0, preferences.getInt(app.getString(R.string.floating_y_pref), -1));

        toggleOff(OpenBrightnessAssistActivity.class, BrightnessAssistService.class);
        controller.destroy();
        // Destroying the service removes its window.
        assertEquals(0, Host.overlays().size());
    }

    /** Taps outside the ten-tap window, each after the given pause. */
    private static void tap(View view, long pauseMillis) {
        // Advances uptime and, under the instrumented package, System.currentTimeMillis as well,
        // so the service measures exactly this gap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(pauseMillis));
        // ACTION_OUTSIDE is what the window receives for a touch anywhere outside it.
        touch(view, MotionEvent.ACTION_OUTSIDE, 0, 0);
    }

    private TenTapAdjusterService startTenTap(int count) {
        // The count is stored before the service starts, so the service sees it when it starts.
        preferences.edit().putInt(app.getString(R.string.ten_tap_adjuster_count_value_pref), count).commit();
        Intent start = toggleOn(OpenTenTapAdjusterActivity.class, TenTapAdjusterService.class);
        TenTapAdjusterService service =
                Robolectric.buildService(TenTapAdjusterService.class, start).create().startCommand(0, 1).get();
        assertEquals(22, shadowOf(service).getLastForegroundNotificationId());
        return service;
    }

    @Test
    public void tenTapRunsItsFunctionOnTheCountedTaps() {
        TenTapAdjusterService service = startTenTap(3);
        View view = Host.overlays().get(0);
        // The ten-tap window has alpha 0, so it is invisible while it catches outside touches.
        assertEquals(0f, ((WindowManager.LayoutParams) view.getLayoutParams()).alpha, 0);
        String functionKey = app.getString(R.string.ten_tap_function_pref);

        // No function is stored yet, so the default runs: it sets ratio 80 and shows it in a
        // toast.
        preferences.edit().putInt(app.getString(R.string.ten_tap_adjuster_brightness_value_pref), 80).commit();
        for (int i = 0; i < 3; i++) {
            tap(view, 100);
        }
        assertEquals(BrightUtils.ratioToValue(80), Host.brightness());
        assertEquals("Brightness: 80", ShadowToast.getTextOfLatestToast());

        String[] functions = {app.getString(R.string.assist_adaptive_val),
                app.getString(R.string.assist_dark_filter_val), app.getString(R.string.assist_open_main_panel_val)};
        Class<?>[] started = {null, OpenDarkFilterActivity.class, MainActivity.class};
        for (int f = 0; f < functions.length; f++) {
            preferences.edit().putString(functionKey, functions[f]).commit();
            for (int i = 0; i < 3; i++) {
                // The first tap of each round waits 1000 ms so that the previous round's taps do
                // not count.
                tap(view, i == 0 ? 1000 : 100);
            }
            Intent intent = shadowOf(app).getNextStartedActivity();
            // The adaptive function starts no activity and switches the mode back to automatic;
            // the other functions start their activity with FLAG_ACTIVITY_CLEAR_TASK.
            if (started[f] == null) {
                assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Host.mode());
                assertNull(intent);
            } else {
                assertEquals(started[f].getName(), intent.getComponent().getClassName());
                assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            }
        }

        // The ten-tap adjuster answers the blue light cut function with an "Error" toast and
        // starts nothing.
        preferences.edit().putString(functionKey, app.getString(R.string.assist_blue_light_cut_filter_val)).commit();
        ShadowToast.reset();
        for (int i = 0; i < 3; i++) {
            tap(view, i == 0 ? 1000 : 100);
        }
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        toggleOff(OpenTenTapAdjusterActivity.class, TenTapAdjusterService.class);
    }

    @Test
    public void tenTapCountsOnlyQuickRunsAndFiresOncePerRun() {
        startTenTap(3);
        View view = Host.overlays().get(0);
        // With a count of 3, the taps go 1 and 2, then the 1000 ms gap restarts the count at 1,
        // and the 999 ms tap makes 2; the 10 ms tap makes 3 and fires.
        tap(view, 0);
        tap(view, 999);
        // a pause of a second starts the count again
        tap(view, 1000);
        tap(view, 999);
        assertEquals(128, Host.brightness());
        tap(view, 10);
        // No brightness value is stored, so the function uses its default ratio, 50.
        assertEquals(BrightUtils.ratioToValue(50), Host.brightness());
        // further quick taps do not repeat it
        Host.setBrightness(128);
        tap(view, 10);
        tap(view, 10);
        assertEquals(128, Host.brightness());
    }

    @Test
    public void homeAssistRunsItsFunction() {
        Intent assist = new Intent(Intent.ACTION_ASSIST).setPackage(app.getPackageName());
        // Resolving ACTION_ASSIST within the app's package checks that the manifest routes it to
        // HomeAssistActivity.
        assist.setComponent(app.getPackageManager().resolveActivity(assist, 0).getComponentInfo().getComponentName());
        assertEquals(HomeAssistActivity.class.getName(), assist.getComponent().getClassName());
        String functionKey = app.getString(R.string.assist_function_pref);

        preferences.edit().putInt(app.getString(R.string.home_assist_brightness_value_pref), 60).commit();
        // The activity runs its function during setup and finishes; with no function stored, it
        // uses the default brightness function with ratio 60.
        assertTrue(Robolectric.buildActivity(HomeAssistActivity.class, assist).setup().get().isFinishing());
        assertEquals(BrightUtils.ratioToValue(60), Host.brightness());
        assertEquals("Brightness: 60", ShadowToast.getTextOfLatestToast());

        preferences.edit().putString(functionKey, app.getString(R.string.assist_adaptive_val)).commit();
        Robolectric.buildActivity(HomeAssistActivity.class, assist).setup();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Host.mode());
        assertEquals("Brightness: Automatic", ShadowToast.getTextOfLatestToast());

        String[] functions = {app.getString(R.string.assist_dark_filter_val),
                app.getString(R.string.assist_blue_light_cut_filter_val),
                app.getString(R.string.assist_open_main_panel_val)};
        Class<?>[] started = {OpenDarkFilterActivity.class, OpenBlueLightCutFilterActivity.class, MainActivity.class};
        for (int f = 0; f < functions.length; f++) {
            preferences.edit().putString(functionKey, functions[f]).commit();
            Robolectric.buildActivity(HomeAssistActivity.class, assist).setup();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(started[f].getName(), intent.getComponent().getClassName());
            // The home assist uses FLAG_ACTIVITY_NEW_TASK, unlike the ten-tap adjuster, and it
            // does open the blue light cut filter.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        // A value matching no function shows "Error" and starts nothing.
        preferences.edit().putString(functionKey, "unknown").commit();
        Robolectric.buildActivity(HomeAssistActivity.class, assist).setup();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closeServiceStopsAllFourServices() {
        assertTrue(Robolectric.buildActivity(CloseServiceActivity.class).setup().get().isFinishing());
        Class<?>[] services = {DarkFilterService.class, BlueLightCutFilterService.class,
                BrightnessAssistService.class, TenTapAdjusterService.class};
        for (Class<?> service : services) {
            // The stops must arrive in exactly this order, because getNextStoppedService takes
            // them first-in, first-out.
            assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
        assertEquals("OFF", ShadowToast.getTextOfLatestToast());
    }
}
