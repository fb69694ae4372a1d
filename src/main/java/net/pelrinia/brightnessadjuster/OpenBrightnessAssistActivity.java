/*
 * Launcher activity that toggles the brightness assist service without any toast. A running
 * instance is stopped; otherwise the service is started only after both the overlay check and the
 * write-settings check in BrightUtils return true.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * 明るさアシスト起動アクティビティ
 */
public class OpenBrightnessAssistActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_brightness_assist);

        // サービスの起動チェック
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BrightnessAssistService.class.getName().equals(service.service.getClassName())) {
                // すでに起動していればサービス停止
                stopService(new Intent(getApplication(), BrightnessAssistService.class));
                // アクティビティ終了
                finish();
                // Without this return, the service just stopped would be started again by the code
                // below.
                return;
            }
        }

        // 他アプリの上に重ねて表示する権限の取得
        if (!BrightUtils.confirmDrawOverlays(this)) {
            // 起動しない場合アクティビティ終了
            finish();
            // The checks run in order, overlay first and then write settings; the first false
            // result ends the activity without starting the service.
            return;
        }

        // システム設定の変更権限の取得
        if (!BrightUtils.confirmWriteSettings(this)) {
            // 起動しない場合アクティビティ終了
            finish();
            return;
        }

        // サービス開始
        Intent service = new Intent(getApplication(), BrightnessAssistService.class);
        // On Android 8.0 and later the foreground variant is used, which obliges the service to
        // call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }

        // アクティビティ終了
        finish();
    }
}
