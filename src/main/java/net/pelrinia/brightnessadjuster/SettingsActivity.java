/*
 * Hosts the preference screen for the brightness tools and writes values picked in seekbar and
 * colour dialogs into the default shared preferences. SettingsActivity puts a SettingFragment into
 * its layout. The fragment fills in missing integer settings, attaches click listeners that open
 * system settings pages or numbered dialogs, and rebuilds every summary from the stored values.
 * The activity's onPickerClicked and onColorPickerClicked map each dialog id back to a preference
 * key and apply the number. While the fragment is resumed it listens to that same store, so each
 * such write refreshes the summaries and sets the activity result to RESULT_OK through setChanged.
 */
package net.pelrinia.brightnessadjuster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Implements both dialog listener interfaces, so it is the host that turns a chosen number into a
 * stored setting; it declares no fields of its own, so all state lives in the default shared
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity implements SeekbarDialogFragment.OnPickerClickedListener,
                                                                    ColorPickerDialogFragment.OnColorPickerClickedListener{

    /**
     * Builds the screen in a fixed order: the base class, then the layout holding the R.id.prefs
     * container, then the transaction that fills that container; replace swaps out whatever
     * fragment already sits there for a fresh SettingFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getFragmentManager().beginTransaction().replace(R.id.prefs, new SettingFragment()).commit();

        // The title is set only when an action bar exists; without one the activity keeps the
        // title it already has.
        if(getActionBar() != null) {
            setTitle(getString(R.string.title_activity_settings));
        }
    }

    /**
     * Turns a flag into the activity result, each with an empty Intent carrying no extras. In this
     * document only the fragment's change listener calls it, and it passes true, so once any
     * preference changes while the screen is resumed the result stays RESULT_OK.
     */
    public void setChanged(boolean changed) {
        int resultCode = changed ? RESULT_OK : RESULT_CANCELED;
        setResult(resultCode, new Intent());
    }

    /**
     * Stores a seekbar number as an int under the key picked by dataId. The case numbers match the
     * first argument each listener in preparePref passes to SeekbarDialogFragment.newInstance; for
     * example, 20 goes with the dark filter intensity key. A dataId with no case leaves the editor
     * empty, so the apply below commits nothing.
     */
    @Override
    public void onPickerClicked(int dataId, int number) {
        // The application context reaches the same default preferences file that the fragment
        // reads and listens to, so this write reaches its onSharedPreferenceChanged whenever the
        // fragment is resumed.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        switch (dataId) {
            // The number is stored as given, with no range check; resetSummary later shows it
            // verbatim as the preference summary.
            case 0: {
                String key = getString(R.string.brightness_assist_background_transparency_pref);
                editor.putInt(key, number);
                break;
            }
            case 1: {
                String key = getString(R.string.ten_tap_adjuster_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 2: {
                String key = getString(R.string.home_assist_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 3: {
                String key = getString(R.string.ten_tap_adjuster_count_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 10: {
                String key = getString(R.string.step_adjustment_pref);
                editor.putInt(key, number);
                break;
            }
            case 11: {
                String key = getString(R.string.one_tap_widget_A_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 12: {
                String key = getString(R.string.one_tap_widget_B_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 13: {
                String key = getString(R.string.one_tap_widget_C_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 14: {
                String key = getString(R.string.one_tap_widget_D_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 15: {
                String key = getString(R.string.one_tap_widget_E_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            // Id 17 stands apart from the 11 to 15 block of one tap widgets and belongs to the
            // step widget key.
            case 17: {
                String key = getString(R.string.step_widget_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 20: {
                String key = getString(R.string.dark_filter_intensity_pref);
                editor.putInt(key, number);
                break;
            }
            case 21: {
                String key = getString(R.string.blue_light_cut_filter_intensity_pref);
                editor.putInt(key, number);
                break;
            }
            // Ids 31 to 34 are the four multi widget button values P to S, and 35 is the multi
            // widget step value.
            case 31: {
                String key = getString(R.string.multi_widget_P_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 32: {
                String key = getString(R.string.multi_widget_Q_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 33: {
                String key = getString(R.string.multi_widget_R_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 34: {
                String key = getString(R.string.multi_widget_S_brightness_value_pref);
                editor.putInt(key, number);
                break;
            }
            case 35: {
                String key = getString(R.string.multi_widget_value_pref);
                editor.putInt(key, number);
                break;
            }
        }
        // apply updates the in-memory store at once and writes to disk in the background, so
        // listeners see the new value immediately and this method does not wait on storage.
        editor.apply();
    }

    /**
     * Stores the result of the background colour dialog opened with id 0, the only id handled
     * here; number is read as an ARGB colour int whose sign chooses between two modes.
     */
    @Override
    public void onColorPickerClicked(int dataId, int number) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        switch (dataId) {
            case 0: {
                String key = getString(R.string.brightness_assist_background_color_pref);
                // A positive number selects default mode: the string key gets the default marker
                // and the int key is removed. Zero or any negative value is kept as a custom
                // colour. An opaque colour has alpha 0xFF in its top byte, so its int is negative;
                // for example, Color.rgb(255, 0, 0) is 0xFFFF0000, which is -65536, and takes the
                // custom branch.
                if(number>0) {
                    editor.putString(key, getString(R.string.default_val));
                    editor.remove(getString(R.string.brightness_assist_background_color_int_pref));
                }else {
                    editor.putString(key, getString(R.string.custom_val));
                    // key is reused for the int preference, so the mode string and the colour int
                    // live under two keys that resetSummary reads as a pair; both sit in one
                    // editor, so a single apply stores them together.
                    key = getString(R.string.brightness_assist_background_color_int_pref);
                    editor.putInt(key, number);
                }
                break;
            }

        }
        editor.apply();
    }

    /**
     * Preference UI that must be hosted by SettingsActivity, because onSharedPreferenceChanged
     * casts getActivity() to that class.
     */
    public static class SettingFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Default shared preferences captured in onCreate and read by setDefaultValue and
         * resetSummary.
         */
        SharedPreferences sharedPreferences;

        /**
         * Order matters here. setDefaultValues writes the XML defaults before
         * addPreferencesFromResource builds the widgets, so stored values exist when the widgets
         * are built; the false argument skips that step if defaults were applied before. The field
         * must be set before setDefaultValue reads it. setDefaultValue runs before onResume
         * registers the change listener, so its writes do not mark the activity as changed.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
            addPreferencesFromResource(R.xml.preferences);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            setDefaultValue();

            // The click listeners are attached on the UI thread, which runs onCreate itself, so
            // they are in place before the screen takes a click. preparePref still checks
            // getActivity first.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    preparePref();
                }
            });
        }

        /**
         * Summaries are rebuilt on each resume because values may change while the screen is
         * hidden, for example when a service starts or stops. The listener is registered after
         * that refresh, so live updates happen only while the fragment is in the foreground.
         */
        @Override
        public void onResume() {
            super.onResume();
            resetSummary();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Pairs with the registration in onResume: between onPause and the next onResume, no
         * preference write reaches this fragment or changes the activity result.
         */
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        }

        /**
         * The key argument is ignored, so any single change, whether from a dialog write in the
         * activity or from a preference widget, redraws every summary.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            resetSummary();
            // getActivity is non-null here because this listener is registered only between
            // onResume and onPause; the cast requires SettingsActivity as the host.
            SettingsActivity activity = (SettingsActivity) getActivity();
            activity.setChanged(true);
        }

        /**
         * Attaches a click listener to each custom preference, and each listener returns true to
         * mark the click as handled. Seekbar listeners pass a dialog id, a title and the current
         * stored value, read with the same fallback that setDefaultValue seeds. findPreference
         * returns null for a key absent from R.xml.preferences, and the chained call would then
         * throw, so every key used here must exist in that resource.
         */
        private void preparePref() {
            // When there is no activity, nothing is attached.
            if (getActivity() != null) {
                // Declared final so the anonymous listeners below can capture it.
                final SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                final PreferenceScreen preferenceScreen = getPreferenceScreen();
                // allow modify system settings
                preferenceScreen
                        .findPreference(getString(R.string.modify_system_settings_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // ACTION_MANAGE_WRITE_SETTINGS exists only from API 23; the
                                // package: URI points the page at this app. Older versions get a
                                // toast instead of a new screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" +
                                            getActivity().getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.over_api_23), Toast.LENGTH_LONG)
                                            .show();
                                }
                                return true;
                            }
                        });
                // display over other apps
                preferenceScreen
                        .findPreference(getString(R.string.display_over_other_apps_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Same version gate and package URI as the write-settings
                                // listener, but it opens the overlay permission page.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    intent.setData(Uri.parse("package:" +
                                            getActivity().getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.over_api_23), Toast.LENGTH_LONG)
                                            .show();
                                }
                                return true;
                            }
                        });
                // Push Notification setting
                preferenceScreen
                        .findPreference(getString(R.string.notification_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Below API 26 a click is only consumed; the enable block at the
                                // end of preparePref disables this preference on those versions
                                // anyway.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    // The notification settings page takes the package as the
                                    // EXTRA_APP_PACKAGE extra rather than as a data URI.
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE,
                                            getActivity().getPackageName());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                                return true;
                            }
                        });
                // voice input settings
                preferenceScreen
                        .findPreference(getString(R.string.about_home_assist_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Voice input settings open without any package data; below API 21
                                // the click is consumed with no effect.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Intent intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                return true;
                            }
                        });
                // step adjustment
                preferenceScreen
                        .findPreference(getString(R.string.step_adjustment_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Id 10 routes the picked number back to the step_adjustment_pref
                                // case in onPickerClicked.
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        10, getString(R.string.step_adjustment),
                                        sharedPreferences.getInt(
                                                getString(R.string.step_adjustment_pref), BrightUtils.DEFAULT_STEP));
                                dialogFragment.show(getFragmentManager(), "main_step_adjustment");
                                return true;
                            }
                        });
                // background color
                preferenceScreen
                        .findPreference(getString(R.string.brightness_assist_background_color_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Colour dialog id 0 maps to the only case in
                                // onColorPickerClicked. The starting colour is the stored custom
                                // int, or opaque red when none is stored, which is the state after
                                // default mode has removed it.
                                ColorPickerDialogFragment colorPickerDialog = ColorPickerDialogFragment.newInstance(
                                        0,
                                        sharedPreferences.getInt(getString(R.string.brightness_assist_background_color_int_pref), Color.rgb(255, 0, 0)));
                                colorPickerDialog.show(getFragmentManager(), "brightness_assist_background_color");
                                return true;
                            }
                        });
                // background transparency
                preferenceScreen
                        .findPreference(getString(R.string.brightness_assist_background_transparency_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // This 0 is a seekbar id for transparency, separate from the
                                // colour dialog's 0 because each dialog type reports to its own
                                // callback.
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        0, getString(R.string.transparency),
                                        sharedPreferences.getInt(
                                                getString(R.string.brightness_assist_background_transparency_pref), 50));
                                dialogFragment.show(getFragmentManager(), "brightness_assist_background_transparency");
                                return true;
                            }
                        });
                // Ten Tap Adjuster brightness value
                preferenceScreen
                        .findPreference(getString(R.string.ten_tap_adjuster_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Ten tap and home assist brightness, ids 1 and 2, share the
                                // brightness_value title and the DEFAULT_RATIO fallback and differ
                                // only in key and id.
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        1, getString(R.string.brightness_value),
                                        sharedPreferences.getInt(
                                                getString(R.string.ten_tap_adjuster_brightness_value_pref), BrightUtils.DEFAULT_RATIO));
                                dialogFragment.show(getFragmentManager(), "ten_tap_adjuster_brightness_value");
                                return true;
                            }
                        });
                // Ten Tap Adjuster count
                preferenceScreen
                        .findPreference(getString(R.string.ten_tap_adjuster_count_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // The only dialog given a fourth argument, 20; the stored count
                                // falls back to 10, the same value setDefaultValue seeds.
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        3,
                                        getString(R.string.ten_tap_adjuster_count_value_title),
                                        sharedPreferences.getInt(
                                                getString(R.string.ten_tap_adjuster_count_value_pref),
                                                10),
                                        20);
                                dialogFragment.show(getFragmentManager(), "ten_tap_adjuster_count_value");
                                return true;
                            }
                        });

                // Home Assist brightness value
                preferenceScreen
                        .findPreference(getString(R.string.home_assist_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        2, getString(R.string.brightness_value),
                                        sharedPreferences.getInt(
                                                getString(R.string.home_assist_brightness_value_pref), BrightUtils.DEFAULT_RATIO));
                                dialogFragment.show(getFragmentManager(), "home_assist_brightness_value");
                                return true;
                            }
                        });
                // one tap brightness value
                preferenceScreen
                        .findPreference(getString(R.string.one_tap_widget_A_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Ids 11 to 15 cover widgets A to E in order, each paired with its
                                // own BrightUtils default.
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        11, getString(R.string.brightness_value_widgetA),
                                sharedPreferences.getInt(
                                        getString(R.string.one_tap_widget_A_brightness_value_pref), BrightUtils.DEFAULT_A));
                                dialogFragment.show(getFragmentManager(), "one_tap_widget_A_brightness_value");
                                return true;
                            }
                        });
                preferenceScreen
                        .findPreference(getString(R.string.one_tap_widget_B_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        12, getString(R.string.brightness_value_widgetB),
                                        sharedPreferences.getInt(
                                                getString(R.string.one_tap_widget_B_brightness_value_pref), BrightUtils.DEFAULT_B));
                              dialogFragment.show(getFragmentManager(), "one_tap_widget_B_brightness_value");
                                return true;
                            }
                        });
                preferenceScreen
                        .findPreference(getString(R.string.one_tap_widget_C_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        13, getString(R.string.brightness_value_widgetC),
                                        sharedPreferences.getInt(
                                                getString(R.string.one_tap_widget_C_brightness_value_pref), BrightUtils.DEFAULT_C));
                               dialogFragment.show(getFragmentManager(), "one_tap_widget_C_brightness_value");
                                return true;
                            }
                        });
                preferenceScreen
                        .findPreference(getString(R.string.one_tap_widget_D_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        14, getString(R.string.brightness_value_widgetD),
                                        sharedPreferences.getInt(
                                                getString(R.string.one_tap_widget_D_brightness_value_pref), BrightUtils.DEFAULT_D));
                                dialogFragment.show(getFragmentManager(), "one_tap_widget_D_brightness_value");
                                return true;
                            }
                        });
                preferenceScreen
                        .findPreference(getString(R.string.one_tap_widget_E_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        15, getString(R.string.brightness_value_widgetE),
                                        sharedPreferences.getInt(
                                                getString(R.string.one_tap_widget_E_brightness_value_pref), BrightUtils.DEFAULT_E));
                               dialogFragment.show(getFragmentManager(), "one_tap_widget_E_brightness_value");
                                return true;
                            }
                        });
                // step widget value
                preferenceScreen
                        .findPreference(getString(R.string.step_widget_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Id 17 maps to the step widget key and falls back to
                                // DEFAULT_STEP, like the main step setting.
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        17, getString(R.string.step_adjustment_widget),
                                        sharedPreferences.getInt(
                                                getString(R.string.step_widget_value_pref), BrightUtils.DEFAULT_STEP));
                                dialogFragment.show(getFragmentManager(), "double_widget_step_adjustment");
                                return true;
                            }
                        });
                // dark filter intensity
                preferenceScreen
                        .findPreference(getString(R.string.dark_filter_intensity_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Both filter intensities, ids 20 and 21, fall back to 50 here, in
                                // setDefaultValue and in resetSummary, so all three places agree
                                // when the key is missing.
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        20, getString(R.string.dark_filter_intensity),
                                        sharedPreferences.getInt(
                                                getString(R.string.dark_filter_intensity_pref), 50));
                                dialogFragment.show(getFragmentManager(), "dark_filter_intensity");
                                return true;
                            }
                        });
                // Blue light cut filter intensity
                preferenceScreen
                        .findPreference(getString(R.string.blue_light_cut_filter_intensity_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        21, getString(R.string.blue_light_cut_filter_intensity),
                                        sharedPreferences.getInt(
                                                getString(R.string.blue_light_cut_filter_intensity_pref), 50));
                                dialogFragment.show(getFragmentManager(), "blue_light_cut_filter_intensity");
                                return true;
                            }
                        });
                // multi button widget
                preferenceScreen
                        .findPreference(getString(R.string.multi_widget_P_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                // Ids 31 to 34 cover buttons P to S, and the listener further down
                                // uses 35 for the multi widget step value.
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        31, getString(R.string.brightness_value_buttonP),
                                        sharedPreferences.getInt(
                                                getString(R.string.multi_widget_P_brightness_value_pref), BrightUtils.DEFAULT_P));
                                dialogFragment.show(getFragmentManager(), "multi_widget_P_brightness_value");
                                return true;

                            }
                        });
                preferenceScreen
                        .findPreference(getString(R.string.multi_widget_Q_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        32, getString(R.string.brightness_value_buttonQ),
                                        sharedPreferences.getInt(
                                                getString(R.string.multi_widget_Q_brightness_value_pref), BrightUtils.DEFAULT_Q));
                                dialogFragment.show(getFragmentManager(), "multi_widget_Q_brightness_value");
                                return true;
                            }
                        });
                preferenceScreen
                        .findPreference(getString(R.string.multi_widget_R_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        33, getString(R.string.brightness_value_buttonR),
                                        sharedPreferences.getInt(
                                                getString(R.string.multi_widget_R_brightness_value_pref), BrightUtils.DEFAULT_R));
                                dialogFragment.show(getFragmentManager(), "multi_widget_R_brightness_value");
                                return true;
                            }
                        });
                preferenceScreen
                        .findPreference(getString(R.string.multi_widget_S_brightness_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        34, getString(R.string.brightness_value_buttonS),
                                        sharedPreferences.getInt(
                                                getString(R.string.multi_widget_S_brightness_value_pref), BrightUtils.DEFAULT_S));
                                dialogFragment.show(getFragmentManager(), "multi_widget_S_brightness_value");
                                return true;
                            }
                        });
                preferenceScreen
                        .findPreference(getString(R.string.multi_widget_value_pref))
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                SeekbarDialogFragment dialogFragment = SeekbarDialogFragment.newInstance(
                                        35, getString(R.string.step_adjustment_multi_widget),
                                        sharedPreferences.getInt(
                                                getString(R.string.multi_widget_value_pref), BrightUtils.DEFAULT_STEP));
                                dialogFragment.show(getFragmentManager(), "multi_widget_step_adjustment");
                                return true;
                            }
                        });

                // enable the notification pref that fits the os version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    preferenceScreen
                            .findPreference(getString(R.string.notification_pref))
                            .setEnabled(true);
                    preferenceScreen
                            .findPreference(getString(R.string.notification_nougat_pref))
                            .setEnabled(false);
                } else {
                    // On older versions the other entry takes over, so on any version exactly one
                    // of the two notification preferences is enabled.
                    preferenceScreen
                            .findPreference(getString(R.string.notification_pref))
                            .setEnabled(false);
                    preferenceScreen
                            .findPreference(getString(R.string.notification_nougat_pref))
                            .setEnabled(true);
                }
            }
        }

        /**
         * Shows ON or OFF for the two service switches by matching full class names against the
         * running services. Both summaries are reset to OFF first, so a stopped service does not
         * keep a stale ON. getRunningServices is deprecated from API 26 and there reports only the
         * caller's own services; the two service classes sit in this package.
         */
        private void resetSummaryService() {
            Preference brightnessAssistPref =
                    findPreference(getString(R.string.brightness_assist_enable_pref));
            Preference tenTapPref =
                    findPreference(getString(R.string.ten_tap_adjuster_enable_pref));
            brightnessAssistPref.setSummary(R.string.OFF);
            tenTapPref.setSummary(R.string.OFF);

            ActivityManager manager = (ActivityManager) getActivity()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for an uncapped list; the loop does not stop at a match, so
            // both checks run for every entry.
            for (ActivityManager.RunningServiceInfo service :
                    manager.getRunningServices(Integer.MAX_VALUE)) {
                if (BrightnessAssistService.class.getName().equals(
                        service.service.getClassName())) {
                    brightnessAssistPref.setSummary(R.string.ON);
                }
                if (TenTapAdjusterService.class.getName().equals(
                        service.service.getClassName())) {
                    tenTapPref.setSummary(R.string.ON);
                }

            }
        }

        /**
         * Refreshes every summary in four passes: service state, the background colour, list and
         * text entries on the listed screens, and the integer seekbar values. It only reads stored
         * data and overwrites summaries, so onResume and every change notification can call it
         * repeatedly.
         */
        public void resetSummary() {
            resetSummaryService();

            // Each key must name a PreferenceScreen in R.xml.preferences, because the cast and the
            // loop below assume it.
            String[] prefscreens = {
                    getString(R.string.filter_prefscreen),
                    getString(R.string.main_prefscreen),
                    getString(R.string.brightness_assist_prefscreen),
                    getString(R.string.ten_tap_adjuster_prefscreen),
                    getString(R.string.home_assist_prefscreen),
                    getString(R.string.one_tap_widget_prefscreen),
                    getString(R.string.step_widget_prefscreen),
                    getString(R.string.multi_widget_prefscreen)};

            // set pref entry/text and current value
            Preference pref = findPreference(getString(R.string.brightness_assist_background_color_pref));
            String backgroundDefault = getString(R.string.default_val);
            String bg_color_setting = sharedPreferences.getString(
                    getString(R.string.brightness_assist_background_color_pref), backgroundDefault);
            // backgroundDefault is also the fallback, so a missing value counts as default mode.
            // Otherwise the colour is formatted as six lowercase hex digits with alpha dropped;
            // for example, 0xFFFF0000 gives ff0000.
            if(backgroundDefault.equals(bg_color_setting)) {
                pref.setSummary(getString(R.string.default_name));
            }else {
                // The red colour resource is the fallback when custom mode is stored but the int
                // key is missing.
                int color = sharedPreferences.getInt(
                        getString(R.string.brightness_assist_background_color_int_pref),
                        ContextCompat.getColor(getActivity(),R.color.red));
                pref.setSummary(String.format("%02x%02x%02x",
                        Color.red(color),Color.green(color), Color.blue(color)));
            }

            for (String prefscreen : prefscreens) {
                PreferenceScreen pref_Screen = (PreferenceScreen) findPreference(prefscreen);
                // Only direct children are visited, so preferences nested inside a category or
                // sub-screen are skipped. ListPreference shows its display entry rather than the
                // stored value; EditTextPreference shows its raw text.
                for (int n = 0; n < pref_Screen.getPreferenceCount(); n++) {
                    Preference pref_setting = pref_Screen.getPreference(n);

                    if (pref_setting instanceof ListPreference) {
                        pref_setting.setSummary(((ListPreference) pref_setting).getEntry());
                    } else if (pref_setting instanceof EditTextPreference) {
                        pref_setting.setSummary(((EditTextPreference) pref_setting).getText());
                    }
                }
            }
            // set seekbar summary
            String[] seekbarPref  = {  getString(R.string.dark_filter_intensity_pref),
                    getString(R.string.blue_light_cut_filter_intensity_pref),
                    getString(R.string.step_adjustment_pref),
                    getString(R.string.brightness_assist_background_transparency_pref),
                    getString(R.string.ten_tap_adjuster_brightness_value_pref),
                    getString(R.string.home_assist_brightness_value_pref),
                    getString(R.string.one_tap_widget_A_brightness_value_pref),
                    getString(R.string.one_tap_widget_B_brightness_value_pref),
                    getString(R.string.one_tap_widget_C_brightness_value_pref),
                    getString(R.string.one_tap_widget_D_brightness_value_pref),
                    getString(R.string.one_tap_widget_E_brightness_value_pref),
                    getString(R.string.step_widget_value_pref),
                    getString(R.string.ten_tap_adjuster_count_value_pref),
                    getString(R.string.multi_widget_P_brightness_value_pref),
                    getString(R.string.multi_widget_Q_brightness_value_pref),
                    getString(R.string.multi_widget_R_brightness_value_pref),
                    getString(R.string.multi_widget_S_brightness_value_pref),
                    getString(R.string.multi_widget_value_pref)};
            // Each value is shown as a plain decimal number. 50 is only the fallback for a missing
            // key, and setDefaultValue seeds every key in this list; each key must also exist as a
            // preference, or findPreference yields null.
            for(String key : seekbarPref){
                Preference preference = findPreference(key);
                preference.setSummary(String.valueOf(sharedPreferences.getInt(key,50)));
            }
        }

        /**
         * Seeds each integer setting that is missing or negative. A fallback of -1 makes an absent
         * key look negative, so both cases receive the default, while a stored zero or positive
         * value is left alone. For example, a fresh install has no step_adjustment_pref, reads -1,
         * and gets BrightUtils.DEFAULT_STEP.
         */
        public void setDefaultValue() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String key = getString(R.string.step_adjustment_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_STEP);
            }
            key = getString(R.string.brightness_assist_background_transparency_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, 50);
            }
            key = getString(R.string.ten_tap_adjuster_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_RATIO);
            }
            key = getString(R.string.ten_tap_adjuster_count_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, 10);
            }
            key = getString(R.string.home_assist_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_RATIO);
            }
            key = getString(R.string.one_tap_widget_A_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_A);
            }
            key = getString(R.string.one_tap_widget_B_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_B);
            }
            key = getString(R.string.one_tap_widget_C_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_C);
            }
            key = getString(R.string.one_tap_widget_D_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_D);
            }
            key = getString(R.string.one_tap_widget_E_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_E);
            }
            key = getString(R.string.step_widget_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_STEP);
            }
            key = getString(R.string.dark_filter_intensity_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, 50);
            }
            key = getString(R.string.blue_light_cut_filter_intensity_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, 50);
            }
            key = getString(R.string.multi_widget_P_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_P);
            }
            key = getString(R.string.multi_widget_Q_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_Q);
            }
            key = getString(R.string.multi_widget_R_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_R);
            }
            key = getString(R.string.multi_widget_S_brightness_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_S);
            }
            key = getString(R.string.multi_widget_value_pref);
            if (sharedPreferences.getInt(key,-1) < 0) {
                editor.putInt(key, BrightUtils.DEFAULT_STEP);
            }
            // A single apply stores every seeded value together and makes them visible in memory
            // at once, so resetSummary in the following onResume reads them even if the disk write
            // has not finished.
            editor.apply();
        }
    }
}
