/*
 * Turns the blue light cut filter off. It stops BlueLightCutFilterService, shows a short OFF toast
 * and finishes at once, so opening this screen works as a one-tap switch.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class CloseBlueLightCutFilterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_blue_light_cut_filter);

        stopService(new Intent(getApplication(), BlueLightCutFilterService.class));
        Toast.makeText(this, R.string.OFF, Toast.LENGTH_SHORT).show();
        finish();
    }
}
