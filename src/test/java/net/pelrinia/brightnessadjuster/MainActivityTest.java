/*
 * Drives MainActivity through Robolectric and checks its panel against the brightness, mode and
 * running services that the Host test helper reports. Every assertion reads system state back
 * through Host rather than through the activity. setUp grants the overlay permission and sets a
 * manual brightness of 128, which the panel shows as 77. Single tests then deny permissions or
 * change preferences before or after start(). The step test keeps its controller so it can pause
 * and resume the same instance, and the welcome test follows the hand-over from MainActivity to
 * WelcomeActivity and back.
 */
package net.pelrinia.brightnessadjuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main panel, its brightness controls, the write-settings gate and the welcome. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlays are granted here, and only the welcome test revokes them; with write-settings
        // denied as well, MainActivity hands over to WelcomeActivity instead of staying open.
        ShadowSettings.setCanDrawOverlays(true);
        // Manual brightness 128 is the baseline every test starts from; the panel reads it as
        // ratio 77.
        Host.setBrightness(128, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    private MainActivity start() {
        // setup() runs the activity through create, start and resume, so the panel is already
        // filled when the tests read it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainPanelShowsBrightnessModeAndFilters() {
        Host.setRunning(DarkFilterService.class);
        MainActivity activity = start();

        // The raw value 128 appears as 77 in both the label and the seek bar, so both come from
        // the same ratio.
        assertEquals("77", text(activity, R.id.text_brightness));
        assertEquals(77, ((SeekBar) activity.findViewById(R.id.seekbar_brightness)).getProgress());
        assertEquals("Adaptive brightness: Manual", text(activity, R.id.text_adaptive));
        // Only DarkFilterService was marked running, so the blue light line reads OFF.
        assertEquals("Dark filter: ON", text(activity, R.id.text_dark_filter));
        assertEquals("Blue light cut filter: OFF", text(activity, R.id.text_blue_light_cut_filter));

        // automatic: the number hides unless the keep-adaptive setting is on; "update" refreshes
        Host.setBrightness(128, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Host.setRunning(BlueLightCutFilterService.class);
        // The new mode and running service are not shown until the update menu item makes the
        // panel read them again.
        shadowOf(activity).clickMenuItem(R.id.menu_update);
        assertEquals("-", text(activity, R.id.text_brightness));
        assertEquals("Adaptive brightness: Automatic", text(activity, R.id.text_adaptive));
        assertEquals("Dark filter: OFF", text(activity, R.id.text_dark_filter));
        assertEquals("Blue light cut filter: ON", text(activity, R.id.text_blue_light_cut_filter));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.adaptive_brightness_after_manual_change_pref), true).commit();
        // With the keep-adaptive preference stored, the next update shows ratio 77 even in
        // automatic mode.
        shadowOf(activity).clickMenuItem(R.id.menu_update);
        assertEquals("77", text(activity, R.id.text_brightness));

        // The settings item starts SettingsActivity; Robolectric records the start instead of
        // launching it.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void seekBarReleaseSetsBrightness() {
        Host.setBrightness(128, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        MainActivity activity = start();
        SeekBar seekBar = activity.findViewById(R.id.seekbar_brightness);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

        // Moving the bar only changes the label; the brightness stays at 128 until the touch is
        // released.
        seekBar.setProgress(60);
        assertEquals("60", text(activity, R.id.text_brightness));
        assertEquals(128, Host.brightness());
        // Release writes the bar's ratio converted back to a raw value and, with keep-adaptive
        // off, switches the mode to manual.
        listener.onStopTrackingTouch(seekBar);
        assertEquals(BrightUtils.ratioToValue(60), Host.brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Host.mode());

        // with keep-adaptive on, the mode stays automatic
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.adaptive_brightness_after_manual_change_pref), true).commit();
        // Resetting to automatic before the second drag lets the release show whether the mode is
        // left alone.
        Host.setBrightness(128, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        seekBar.setProgress(20);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(BrightUtils.ratioToValue(20), Host.brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Host.mode());
    }

    @Test
    public void plusAndMinusStepByTheStepSetting() {
        Host.setBrightness(BrightUtils.ratioToValue(40), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // The controller is kept so the same activity can be paused and resumed after the step
        // setting changes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the default step is 25
        controller.get().findViewById(R.id.button_plus).performClick();
        // Ratio 40 plus the default step 25 gives 65.
        assertEquals(BrightUtils.ratioToValue(65), Host.brightness());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.step_adjustment_pref), 10).commit();
        // The pause and resume come after the step of 10 is stored and before the next click, so
        // that click uses the new step.
        controller.pause().resume();
        Host.setBrightness(128, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // 128 reads as ratio 77
        controller.get().findViewById(R.id.button_minus).performClick();
        // Ratio 77 minus the step 10 gives 67; the label then shows the ratio of the brightness
        // actually written.
        assertEquals(BrightUtils.ratioToValue(67), Host.brightness());
        assertEquals(String.valueOf(BrightUtils.valueToRatio(Host.brightness())), text(controller.get(), R.id.text_brightness));
    }

    @Test
    public void adaptiveButtonFlipsTheMode() {
        MainActivity activity = start();
        // Each click flips between automatic and manual, and the label follows the first flip.
        activity.findViewById(R.id.button_adaptive_brightness).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Host.mode());
        assertEquals("Adaptive brightness: Automatic", text(activity, R.id.text_adaptive));
        activity.findViewById(R.id.button_adaptive_brightness).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Host.mode());
    }

    @Test
    public void withoutWriteSettingsNothingIsWrittenAndTheSystemScreenOpens() {
        // Only write-settings is denied; overlays stay granted, so the panel stays open.
        Host.denyWriteSettings();
        MainActivity activity = start();
        SeekBar seekBar = activity.findViewById(R.id.seekbar_brightness);
        seekBar.setProgress(10);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        // A release without write permission leaves 128 untouched, shows the need_write_settings
        // toast and opens the system screen for this package.
        assertEquals(128, Host.brightness());
        assertEquals(app.getString(R.string.need_write_settings), ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());

        // The plus and adaptive buttons are checked after the seek bar, so all three write paths
        // are shown to write nothing.
        activity.findViewById(R.id.button_plus).performClick();
        activity.findViewById(R.id.button_adaptive_brightness).performClick();
        assertEquals(128, Host.brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Host.mode());
    }

    @Test
    public void withoutPermissionsTheWelcomeLeadsToTheMainPanel() {
        Host.denyWriteSettings();
        ShadowSettings.setCanDrawOverlays(false);
        // With both permissions missing, MainActivity finishes right away and starts
        // WelcomeActivity.
        MainActivity main = start();
        assertTrue(main.isFinishing());
        Intent welcomeIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
        // The mask keeps only the two task flags, so the check holds whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                welcomeIntent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // Building WelcomeActivity from the recorded intent delivers the same extras and flags the
        // app sent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        welcome.findViewById(R.id.button_write_settings).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        welcome.findViewById(R.id.button_draw_overlays).performClick();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        // The open-main button finishes the welcome and starts MainActivity with openFromWelcome
        // set to true.
        welcome.findViewById(R.id.button_open_main).performClick();
        assertTrue(welcome.isFinishing());
        Intent mainIntent = shadowOf(app).getNextStartedActivity();
        assertTrue(mainIntent.getBooleanExtra("openFromWelcome", false));
        // Opened with that extra, MainActivity stays open and starts nothing even though both
        // permissions are still missing, so the user is not sent back to the welcome.
        MainActivity panel = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertFalse(panel.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
