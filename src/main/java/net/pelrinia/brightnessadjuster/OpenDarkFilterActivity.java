/*
 * Launcher activity that toggles the dark filter service and finishes within the same onCreate. A
 * running instance is stopped with an OFF toast; otherwise, once the overlay check passes, the
 * service is started with an ON toast.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

/**
 * ダークフィルタ起動アクティビティ
 */
public class OpenDarkFilterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_dark_filter);

        // サービスの起動チェック
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on how many running services are listed before the
        // class-name comparison.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DarkFilterService.class.getName().equals(service.service.getClassName())) {
                // すでに起動していればサービス停止
                stopService(new Intent(getApplication(), DarkFilterService.class));
                // ＯＦＦをトースト表示
                Toast.makeText(this, R.string.OFF, Toast.LENGTH_SHORT).show();
                // アクティビティ終了
                finish();
                // Returning keeps the stop path from falling through into the start path.
                return;
            }
        }

        // 他アプリの上に重ねて表示する権限の取得
        if (!BrightUtils.confirmDrawOverlays(this)) {
            // 起動しない場合アクティビティ終了
            finish();
            return;
        }

        // サービス開始
        Intent service = new Intent(getApplication(), DarkFilterService.class);
        // From Android 8.0 the foreground start is used, and the service is then expected to call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        // ＯＮをトースト表示
        Toast.makeText(this, R.string.ON, Toast.LENGTH_SHORT).show();
        // アクティビティ終了
        finish();
    }
}
