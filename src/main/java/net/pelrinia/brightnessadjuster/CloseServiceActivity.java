/*
 * Stops the dark filter, the blue light cut filter, the brightness assist and the ten-tap adjuster
 * services, shows one OFF toast and finishes at once. Calling stopService on a service that is not
 * running has no effect, so this works whatever is active.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class CloseServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_service);

        stopService(new Intent(getApplication(), DarkFilterService.class));
        stopService(new Intent(getApplication(), BlueLightCutFilterService.class));
        stopService(new Intent(getApplication(), BrightnessAssistService.class));
        stopService(new Intent(getApplication(), TenTapAdjusterService.class));

        Toast.makeText(this, R.string.OFF, Toast.LENGTH_SHORT).show();

        finish();
    }

}
