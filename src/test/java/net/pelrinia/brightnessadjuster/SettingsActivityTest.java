/*
 * Exercises the preference screens of SettingsActivity through the PreferenceFragment it places in
 * R.id.prefs. Tests click entries the way their list rows do and drive any dialog those clicks
 * open. Preferences live in the default SharedPreferences, so each test checks both the stored
 * value and the summary the fragment derives from it. Clicks and button presses post work to the
 * main looper, so the helpers idle it before the latest dialog or stored value is read. Entries
 * that leave the app are checked through the activity starts Robolectric records.
 */
package net.pelrinia.brightnessadjuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens, their summaries and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    /**
     * This is the store every preference writes to; tests read values back from it to check what a
     * dialog saved.
     */
    private SharedPreferences preferences;
    /**
     * One test replaces activity and fragment with a fresh pair, and find and click read these
     * fields, so they then use the new fragment.
     */
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test gets a fresh activity, so the fragment's summaries are built from the current
        // preferences.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefs);
    }

    private Preference find(int key) {
        // Keys are string resources, so the same id names the preference and its SharedPreferences
        // entry.
        return fragment.findPreference(app.getString(key));
    }

    /** Clicks a preference as its list row does, and returns the dialog it opened, if any. */
    private Dialog click(int key) {
        // Clicking through the fragment's root screen is what a tapped row does, and it lets
        // nested screens open their own dialogs.
        find(key).performClick(fragment.getPreferenceScreen());
        // Pending fragment transactions and posted messages run before the dialog is read;
        // otherwise a dialog opened by posted work would be missed.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // For entries that start an activity instead of a dialog, callers ignore the value
        // returned here.
        return ShadowDialog.getLatestDialog();
    }

    private void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling lets the button's handler and any posted save finish before the caller checks
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyScreenOpensAndSummariesShowTheStoredValues() {
        int[] screens = {R.string.filter_prefscreen, R.string.main_prefscreen,
                R.string.brightness_assist_prefscreen, R.string.ten_tap_adjuster_prefscreen,
                R.string.home_assist_prefscreen, R.string.one_tap_widget_prefscreen,
                R.string.step_widget_prefscreen, R.string.multi_widget_prefscreen};
        // Each nested screen shows its own dialog. Dismissing it keeps the previous screen from
        // counting as the latest dialog on the next click.
        for (int screen : screens) {
            Dialog dialog = click(screen);
            assertTrue(dialog.isShowing());
            assertEquals(((PreferenceScreen) find(screen)).getDialog(), dialog);
            dialog.dismiss();
        }

        // With nothing stored, the summaries show the defaults: step 25, count 10, the brightness
        // value function, the default colour, and both services OFF.
        assertEquals("25", find(R.string.step_adjustment_pref).getSummary());
        assertEquals("10", find(R.string.ten_tap_adjuster_count_value_pref).getSummary());
        assertEquals("Brightness value", find(R.string.assist_function_pref).getSummary());
        assertEquals("Default", find(R.string.brightness_assist_background_color_pref).getSummary());
        assertEquals("OFF", find(R.string.brightness_assist_enable_pref).getSummary());
        assertEquals("OFF", find(R.string.ten_tap_adjuster_enable_pref).getSummary());

        // a stored change refreshes them, with the services' state
        Host.setRunning(BrightnessAssistService.class, TenTapAdjusterService.class);
        ((ListPreference) find(R.string.assist_function_pref)).setValue(app.getString(R.string.assist_dark_filter_val));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dark filter", find(R.string.assist_function_pref).getSummary());
        assertEquals("ON", find(R.string.brightness_assist_enable_pref).getSummary());
        assertEquals("ON", find(R.string.ten_tap_adjuster_enable_pref).getSummary());
    }

    @Test
    public void eachSeekBarPreferenceStoresItsValueUnderItsKey() {
        // count first: its maximum is 20
        int[] keys = {R.string.ten_tap_adjuster_count_value_pref,
                R.string.brightness_assist_background_transparency_pref,
                R.string.ten_tap_adjuster_brightness_value_pref, R.string.home_assist_brightness_value_pref,
                R.string.step_adjustment_pref, R.string.one_tap_widget_A_brightness_value_pref,
                R.string.one_tap_widget_B_brightness_value_pref, R.string.one_tap_widget_C_brightness_value_pref,
                R.string.one_tap_widget_D_brightness_value_pref, R.string.one_tap_widget_E_brightness_value_pref,
                R.string.step_widget_value_pref, R.string.dark_filter_intensity_pref,
                R.string.blue_light_cut_filter_intensity_pref, R.string.multi_widget_P_brightness_value_pref,
                R.string.multi_widget_Q_brightness_value_pref, R.string.multi_widget_R_brightness_value_pref,
                R.string.multi_widget_S_brightness_value_pref, R.string.multi_widget_value_pref};
        // Entry i gets progress i + 1, so the 18 keys get distinct values 1 to 18, and a value
        // saved under the wrong key shows up as a mismatch. The key name is used as the assertion
        // message.
        for (int i = 0; i < keys.length; i++) {
            Dialog dialog = click(keys[i]);
            ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(i + 1);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            // The -1 default makes a missing entry fail rather than match.
            assertEquals(app.getString(keys[i]), i + 1, preferences.getInt(app.getString(keys[i]), -1));
            assertEquals(String.valueOf(i + 1), find(keys[i]).getSummary());
        }
    }

    @Test
    public void typedDialogValueMovesTheBarOrShowsAnError() {
        Dialog dialog = click(R.string.step_adjustment_pref);
        // The dialog's text field starts at the stored step 25 and moves the bar when Done is
        // pressed.
        EditText field = dialog.findViewById(R.id.codHex);
        assertEquals("25", field.getText().toString());
        field.setText("ten");
        // A non-numeric entry sets the error text and leaves the bar at 25.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Error", field.getError());
        assertEquals(25, ((SeekBar) dialog.findViewById(R.id.seek_bar)).getProgress());

        field.setText("42");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(42, ((SeekBar) dialog.findViewById(R.id.seek_bar)).getProgress());
        // Only the positive button saves; the typed 42 is stored as the bar's progress.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(42, preferences.getInt(app.getString(R.string.step_adjustment_pref), -1));
    }

    @Test
    public void entriesWorkAsSoonAsTheScreenShows() throws ClassNotFoundException {
        // this lock guards loading preferences, so no other thread could attach the listeners now
        synchronized (Class.forName("android.app.ContextImpl")) {
            // Building and clicking while holding the lock shows the entry's click handling is
            // already in place when setup returns.
            activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefs);
            click(R.string.modify_system_settings_pref);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void systemEntriesOpenTheirScreens() {
        // Each system entry starts a settings screen scoped to this app, either through a package:
        // URI or through the notification package extra.
        click(R.string.modify_system_settings_pref);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        click(R.string.display_over_other_apps_pref);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        click(R.string.notification_pref);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The home assist entry opens the voice input settings; no package scope is checked for
        // it.
        click(R.string.about_home_assist_pref);
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Of the two notification entries, only the plain one is expected to be enabled in this
        // run.
        assertTrue(find(R.string.notification_pref).isEnabled());
        assertFalse(find(R.string.notification_nougat_pref).isEnabled());
    }

    @Test
    public void colourPickerStoresACustomColourOrTheDefault() {
        String colourKey = app.getString(R.string.brightness_assist_background_color_pref);
        String intKey = app.getString(R.string.brightness_assist_background_color_int_pref);
        Dialog dialog = click(R.string.brightness_assist_background_color_pref);
        EditText field = dialog.findViewById(R.id.codHex);
        // With no custom colour stored, the hex field starts at ff0000.
        assertEquals("ff0000", field.getText().toString());
        field.setText("red");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Error", field.getError());
        // The parse rejects non-hex text but accepts mixed case: 12A4f6 sets red 0x12, green 0xa4
        // and blue 0xf6.
        field.setText("12A4f6");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0x12, ((SeekBar) dialog.findViewById(R.id.seek_bar_red)).getProgress());
        assertEquals(0xa4, ((SeekBar) dialog.findViewById(R.id.seek_bar_green)).getProgress());
        assertEquals(0xf6, ((SeekBar) dialog.findViewById(R.id.seek_bar_blue)).getProgress());
        ((SeekBar) dialog.findViewById(R.id.seek_bar_blue)).setProgress(0x56);
        assertEquals("12a456", field.getText().toString());
        // Saving stores two entries: the custom_val marker under the colour key and the packed
        // colour under the int key. The summary then shows the hex.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.custom_val), preferences.getString(colourKey, null));
        assertEquals(Color.rgb(0x12, 0xa4, 0x56), preferences.getInt(intKey, 0));
        assertEquals("12a456", find(R.string.brightness_assist_background_color_pref).getSummary());

        // Cancel changes nothing; the dialog opens at the stored colour
        dialog = click(R.string.brightness_assist_background_color_pref);
        assertEquals("12a456", ((EditText) dialog.findViewById(R.id.codHex)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.seek_bar_red)).setProgress(0);
        // Negative discards the red change made in the dialog, so the stored colour is still
        // 0x12a456.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Color.rgb(0x12, 0xa4, 0x56), preferences.getInt(intKey, 0));

        dialog = click(R.string.brightness_assist_background_color_pref);
        // Neutral writes default_val and removes the int entry, so the int key is absent rather
        // than zero.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.default_val), preferences.getString(colourKey, null));
        assertFalse(preferences.contains(intKey));
        assertEquals("Default", find(R.string.brightness_assist_background_color_pref).getSummary());
    }

    @Test
    public void entriesStartTheirActivities() {
        int[] keys = {R.string.brightness_assist_enable_pref, R.string.ten_tap_adjuster_enable_pref,
                R.string.close_service_pref};
        Class<?>[] targets = {OpenBrightnessAssistActivity.class, OpenTenTapAdjusterActivity.class,
                CloseServiceActivity.class};
        // Keys and targets pair by index, and each click is checked through Robolectric's recorded
        // starts.
        for (int i = 0; i < keys.length; i++) {
            click(keys[i]);
            assertEquals(targets[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Null here shows that each click started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
