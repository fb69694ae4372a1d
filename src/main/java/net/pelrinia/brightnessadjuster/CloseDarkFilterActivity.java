/*
 * Turns the dark filter off. It stops DarkFilterService, shows a short OFF toast and finishes at
 * once, so launching this activity acts as a switch rather than a screen.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class CloseDarkFilterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_dark_filter);

        stopService(new Intent(getApplication(), DarkFilterService.class));

        Toast.makeText(CloseDarkFilterActivity.this, R.string.OFF, Toast.LENGTH_SHORT).show();

        finish();
    }
}
