/*
 * Main control panel for screen brightness. A seek bar, plus and minus buttons and an
 * adaptive-brightness button write the brightness through BrightUtils, and each action calls
 * updateBrightness to reload the screen from the system. updateBrightness also lists the running
 * services to show whether the dark filter and blue light cut filter are on. On Android M and
 * later, the activity first sends the user to WelcomeActivity when neither the write-settings nor
 * the overlay permission has been granted.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class MainActivity extends Activity {

    private SharedPreferences sharedPreferences;
    private TextView textBrightness;
    private SeekBar seekBarBrightness;
    /**
     * Amount the plus and minus buttons change brightness by. It holds the default until onResume
     * loads the saved preference.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This may start the welcome screen and call finish(). The rest of onCreate still runs,
        // because finish() does not end the method.
        openWelcomeActivity();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        step = BrightUtils.DEFAULT_STEP;
        textBrightness = findViewById(R.id.text_brightness);

        //SeekBarの処理
        seekBarBrightness = findViewById(R.id.seekbar_brightness);
        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //ツマミがドラッグされると呼ばれる
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Tracks the bar during a drag. This also fires when updateBrightness calls
                // setProgress, and updateBrightness then sets the label again afterwards.
                textBrightness.setText(String.valueOf(seekBarBrightness.getProgress()));
            }

            //ツマミがタッチされた時に呼ばれる
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            //ツマミがリリースされた時に呼ばれる
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is written only when the thumb is released, not on each progress
                // change, so a drag makes a single change.
                BrightUtils.changeTo(getApplicationContext(), seekBarBrightness.getProgress());
                updateBrightness();
            }
        });

        Button buttonPlus = findViewById(R.id.button_plus);
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrightUtils.changeBy(getApplicationContext(), step);
                updateBrightness();
            }
        });

        Button buttonMinus = findViewById(R.id.button_minus);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrightUtils.changeBy(getApplicationContext(), step * -1);
                updateBrightness();
            }
        });

        Button buttonAdaptiveBrightness = findViewById(R.id.button_adaptive_brightness);
        buttonAdaptiveBrightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrightUtils.changeAdaptive(getApplicationContext());
                updateBrightness();

            }
        });

        Button buttonOpenDarkFilter = findViewById(R.id.button_dark_filter);
        buttonOpenDarkFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openServiceIntent = new Intent(getApplicationContext(), OpenDarkFilterActivity.class);
                startActivity(openServiceIntent);
            }
        });

        Button buttonOpenBlueFilter = findViewById(R.id.button_blue_light_cut_filter);
        buttonOpenBlueFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openServiceIntent = new Intent(getApplicationContext(), OpenBlueLightCutFilterActivity.class);
                startActivity(openServiceIntent);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBrightness();
        // The step is re-read on every resume, so a value changed in SettingsActivity applies as
        // soon as the user returns.
        step = sharedPreferences.getInt(getString(R.string.step_adjustment_pref), BrightUtils.DEFAULT_STEP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // オプションメニュー用のxmlファイルからメニュー項目を設定
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_update) {
            updateBrightness();
        }
        if (id == R.id.menu_settings) {
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on focus changes because by then the scroll view has been laid out and has a real
        // height. During onCreate the height would still be zero.
        layoutAdjust();
    }

    public void layoutAdjust() {
        ScrollView scrollView = findViewById(R.id.main_root);

        LinearLayout mainContent = findViewById(R.id.main_content);

        // Makes the content at least as tall as the visible scroll area, so a short layout still
        // fills the screen.
        mainContent.setMinimumHeight(scrollView.getHeight());
    }

    /**
     * Reloads the current brightness from the system into the seek bar and the label, and shows
     * the adaptive mode and both filter states. In automatic mode the label shows "-" unless the
     * preference for showing a value after a manual change is on.
     */
    public void updateBrightness() {
        int ratio = BrightUtils.getRatio(getApplicationContext());

        TextView textAdaptive = findViewById(R.id.text_adaptive);
        TextView textDarkFilter = findViewById(R.id.text_dark_filter);
        TextView textBlueLightCutFilter = findViewById(R.id.text_blue_light_cut_filter);

        seekBarBrightness.setProgress(ratio);


        String adaptiveStatus;

        if (BrightUtils.isAdaptive(getApplicationContext())) {
            adaptiveStatus = getString(R.string.text_adaptive_brightness) + ": " + getString(R.string.text_mode_automatic);

            if (!sharedPreferences.getBoolean(getString(R.string.adaptive_brightness_after_manual_change_pref), false)) {
                textBrightness.setText("-");
            } else {
                textBrightness.setText(String.valueOf(BrightUtils.getRatio(getApplicationContext())));
            }

        } else {
            adaptiveStatus = getString(R.string.text_adaptive_brightness) + ": " + getString(R.string.text_mode_manual);
            textBrightness.setText(String.valueOf(BrightUtils.getRatio(getApplicationContext())));
        }
        textAdaptive.setText(adaptiveStatus);

        String darkFilterStatus = getString(R.string.text_dark_filter) + ": OFF";
        String blueLightCutFilterStatus = getString(R.string.text_blue_light_cut_filter) + ": OFF";

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A filter counts as ON when a running service has that filter's class name; this is the
        // only source of filter state on this screen.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DarkFilterService.class.getName().equals(service.service.getClassName())) {
                darkFilterStatus = getString(R.string.text_dark_filter) + ": ON";
            }
            if (BlueLightCutFilterService.class.getName().equals(service.service.getClassName())) {
                blueLightCutFilterStatus = getString(R.string.text_blue_light_cut_filter) + ": ON";
            }
        }

        textDarkFilter.setText(darkFilterStatus);
        textBlueLightCutFilter.setText(blueLightCutFilterStatus);
    }

    public void openWelcomeActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The non-short-circuit | evaluates both checks. Having either permission is enough to
        // skip the welcome screen.
        if (Settings.System.canWrite(this) | Settings.canDrawOverlays(this)) {
            return;
        }
        Intent i = getIntent();
        // WelcomeActivity sets this extra when it returns here, so the two screens do not send the
        // user back and forth in a loop.
        if (i != null && i.getBooleanExtra("openFromWelcome", false)) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
