/*
 * Runs the one shortcut that the user chose in preferences, then closes. It can set brightness to
 * a saved value, turn on adaptive brightness, or open the dark filter, blue light cut filter or
 * main panel. The shortcut defaults to the brightness action.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class HomeAssistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_assist);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String assistFunction = sharedPreferences.getString(getString(R.string.assist_function_pref), getString(R.string.assist_brightness_val));

        if (getString(R.string.assist_brightness_val).equals(assistFunction)) {
            // If confirmWriteSettings returns false, nothing is changed and the activity closes
            // straight away.
            if (!BrightUtils.confirmWriteSettings(this)) {
                finish();
                return;
            }
            // The stored target brightness falls back to BrightUtils.DEFAULT_RATIO when none has
            // been saved.
            int brightnessValue = sharedPreferences.getInt(getString(R.string.home_assist_brightness_value_pref), BrightUtils.DEFAULT_RATIO);
            BrightUtils.changeTo(this, brightnessValue, true);
        } else if (getString(R.string.assist_adaptive_val).equals(assistFunction)) {
            if (!BrightUtils.confirmWriteSettings(this)) {
                finish();
                return;
            }
            BrightUtils.changeAdaptive(this, true);
        } else if (getString(R.string.assist_dark_filter_val).equals(assistFunction)) {
            Intent intent = new Intent(getApplicationContext(), OpenDarkFilterActivity.class);
            // NEW_TASK together with CLEAR_TASK starts the target in a fresh task, so it does not
            // stack on top of whatever was open.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (getString(R.string.assist_blue_light_cut_filter_val).equals(assistFunction)) {
            Intent intent = new Intent(getApplicationContext(), OpenBlueLightCutFilterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (getString(R.string.assist_open_main_panel_val).equals(assistFunction)) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // A saved value that matches no known function only produces an error toast.
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
        // Closes the activity in every branch that did not already return, so it never stays on
        // screen.
        finish();
    }
}
