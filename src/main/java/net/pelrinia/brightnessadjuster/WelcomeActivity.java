package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * First screen for a user who holds neither the write-settings nor the overlay permission: it
 * offers both permission screens and goes on to the main panel.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button buttonWriteSettings = findViewById(R.id.button_write_settings);
        buttonWriteSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrightUtils.confirmWriteSettings(WelcomeActivity.this);
            }
        });

        Button buttonDrawOverlays = findViewById(R.id.button_draw_overlays);
        buttonDrawOverlays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrightUtils.confirmDrawOverlays(WelcomeActivity.this);
            }
        });

        Button buttonOpenMain = findViewById(R.id.button_open_main);
        buttonOpenMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra keeps MainActivity from sending the user back here.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // MainActivity looks this key up; both sides must use the same string.
                intent.putExtra("openFromWelcome", true);
                startActivity(intent);
                // Finishing takes this screen off the back stack, so Back from the main panel does
                // not return here.
                finish();
            }
        });
    }
}
