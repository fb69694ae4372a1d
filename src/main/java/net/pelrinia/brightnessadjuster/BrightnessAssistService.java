/*
 * Runs a foreground service that shows a small floating button over other apps and doubles as a
 * brightness slider. Each start posts the service notification where enabled, builds the button
 * from saved colour, transparency and position preferences, and adds it as an overlay window.
 * While the button is dragged, the finger's horizontal screen position sets the brightness through
 * BrightUtils.changeTo and the window follows the finger. On release the window is pulled back
 * inside the screen and its position saved, so the next start places it there.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class BrightnessAssistService extends Service {
    SharedPreferences sharedPreferences;
    View myview;
    /**
     * The button inside the overlay; its text shows the brightness ratio when the show-value
     * preference is on.
     */
    Button button_brightness;
    WindowManager windowManager;
    /**
     * Width in pixels and a height reduced by 25 dp; they set the button's default size and
     * position and bound where it may rest after a drag.
     */
    int screenWidth, screenHeight;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Same three-way notification setup as the filter service, using id 21 and always opening
        // the main screen.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String id = getString(R.string.notification_id_overlay);
            CharSequence name = getString(R.string.overlay_notification); // ユーザーに表示されるチャンネル名
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
                Intent intent1 = new Intent(this.getApplicationContext(), MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new Notification.Builder(this, id)
                        .setContentTitle(getString(R.string.brightness_assist_title))
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
                startForeground(21, notification);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (sharedPreferences.getBoolean(getString(R.string.notification_nougat_pref), true)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    Intent intent1 = new Intent(this.getApplicationContext(), MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new Notification.Builder(this)
                            .setContentTitle(getString(R.string.brightness_assist_title))
                            .setTicker(getString(R.string.app_name))
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(false)
                            .build();
                    startForeground(21, notification);
                }
            }
        } else {
            if (sharedPreferences.getBoolean(getString(R.string.notification_nougat_pref), true)) {
                Intent intent1 = new Intent(this.getApplicationContext(), MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                Context context = getApplicationContext();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                Notification notification = new NotificationCompat.Builder(context)
                        .setContentTitle(getString(R.string.brightness_assist_title))
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build();
                // 通知の表示
                notificationManager.notify(21, notification);
            }
        }

        // 重なるviewを作成
        // A start while running replaces the earlier button.
        if (myview != null && myview.getParent() != null) {
            windowManager.removeView(myview);
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = new FrameLayout(this);
        myview = layoutInflater.inflate(R.layout.brightness_assist, rootView, false);
        button_brightness = myview.findViewById(R.id.button_brightness);
        // Current system brightness as a 0 to 100 ratio, shown once at start; later text updates
        // come from drags.
        int value = BrightUtils.getRatio(this);
        if (sharedPreferences.getBoolean(getString(R.string.brightness_assist_show_value_pref), true)) {
            button_brightness.setText(String.valueOf(value));
        }
        // The 0 to 100 transparency preference is scaled to an alpha byte: the default 50 gives
        // (int) 127.5 = 127.
        int a = (int) (sharedPreferences.getInt(getString(R.string.brightness_assist_background_transparency_pref), 50) * 2.55);
        String type = sharedPreferences.getString(getString(R.string.brightness_assist_background_color_pref), getString(R.string.default_val));
        // Red is used unless the colour-type preference holds something other than the default
        // string; then the stored colour int is read, still with red as fallback. Only its RGB
        // parts are kept, and the alpha comes from the transparency above.
        int c = ContextCompat.getColor(this, R.color.red);
        if (!type.equals(getString(R.string.default_val))) {
            c = sharedPreferences.getInt(getString(R.string.brightness_assist_background_color_int_pref), ContextCompat.getColor(this, R.color.red));
        }
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        button_brightness.setBackgroundColor(Color.argb(a, r, g, b));

        // viewをWindowManagerに登録してオーバーレイの準備
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Unlike the filter service, this uses getMetrics, so the size is the app area rather than
        // the real panel.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        // Subtracts 25 dp rounded to the nearest pixel: at density 2.0 that is (int) 50.5 = 50 px.
        screenHeight = displayMetrics.heightPixels - (int) (25 * getResources().getDisplayMetrics().density + 0.5f);

        // Defaults when nothing is saved: width 10% of the screen width, height 5% of the reduced
        // height, x at 45% so the button is centred, and the top edge at 0. On a 1080 px wide
        // screen that is 108 px wide at x 486, spanning 486 to 594 around the centre at 540.
        int brightness_assist_width = sharedPreferences.getInt(getString(R.string.floating_width_pref), (int) (screenWidth * 0.1));
        int brightness_assist_height = sharedPreferences.getInt(getString(R.string.floating_height_pref), (int) (screenHeight * 0.05));
        final int brightness_assist_x = sharedPreferences.getInt(getString(R.string.floating_x_pref), (int) (screenWidth * 0.45));
        int brightness_assist_y = sharedPreferences.getInt(getString(R.string.floating_y_pref), 0);

        final WindowManager.LayoutParams params;
        // The button must take touches, so unlike the filter window it has no NOT_TOUCHABLE;
        // NOT_FOCUSABLE still sends keys to the app below. From O TYPE_APPLICATION_OVERLAY is
        // used, and before it TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    brightness_assist_width,
                    brightness_assist_height,
                    brightness_assist_x,
                    brightness_assist_y,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    brightness_assist_width,
                    brightness_assist_height,
                    brightness_assist_x,
                    brightness_assist_y,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }

        params.gravity = Gravity.START | Gravity.TOP;
        params.windowAnimations = android.R.style.Animation_Translucent;
        // On failure the error is logged and shown, and the service keeps running without a
        // visible button.
        try {
            windowManager.addView(myview, params);
        } catch (SecurityException | WindowManager.BadTokenException e) {
            Utils.logException(e);
            Toast.makeText(getApplicationContext(), "SecurityException", Toast.LENGTH_LONG).show();
        }

        // 移動用リスナーの設定
        button_brightness.setOnTouchListener(new View.OnTouchListener() {
            // The same object given to addView, so edits here followed by updateViewLayout move
            // the live window.
            private WindowManager.LayoutParams overlayParams = params;
            // Read again on each press, so a change to the preference takes effect at the next
            // drag.
            private boolean displayText = true;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = overlayParams.x;
                        initialY = overlayParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // disable adaptive brightness
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                        // With the value hidden the text is cleared, which also removes the value
                        // set at start.
                        displayText = sharedPreferences.getBoolean(getString(R.string.brightness_assist_show_value_pref), true);
                        if (!displayText) {
                            button_brightness.setText("");
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Pulls the window back inside 0..screenWidth-width and
                        // 0..screenHeight-height, then saves the corrected position for the next
                        // start.
                        if (overlayParams.x < 0) {
                            overlayParams.x = 0;
                        } else if (overlayParams.x + overlayParams.width > screenWidth) {
                            overlayParams.x = screenWidth - overlayParams.width;
                        }
                        if (overlayParams.y < 0) {
                            overlayParams.y = 0;
                        } else if (overlayParams.y + overlayParams.height > screenHeight) {
                            overlayParams.y = screenHeight - overlayParams.height;
                        }
                        windowManager.updateViewLayout(myview, overlayParams);
                        editor.putInt(getString(R.string.floating_x_pref), overlayParams.x);
                        editor.putInt(getString(R.string.floating_y_pref), overlayParams.y);
                        editor.apply();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Maps the middle 80% of the width to 0..100, with the outer tenths pinned
                        // to 0 and 100. On a 1080 px screen, x 108 gives 0; x 810 gives (0.75 -
                        // 0.1)*100/0.8 = 81.25, truncated to 81; and x 972 gives 100. Each move
                        // event writes the setting.
                        int value = (int) (((event.getRawX() * 1d / screenWidth) - 0.1) * 100 / 0.8);
                        if (value > 100) {
                            value = 100;
                        } else if (value < 0) {
                            value = 0;
                        }
                        BrightUtils.changeTo(getApplicationContext(), value);
                        if (displayText) {
                            button_brightness.setText(String.valueOf(value));
                        }
                        // Offsets from the press position use raw screen coordinates, which stay
                        // stable while the window itself moves under the finger.
                        overlayParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        overlayParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        try {
                            windowManager.updateViewLayout(myview, overlayParams);
                        } catch (IllegalArgumentException e) {
                            Utils.logException(e);
                            overlayParams.x = 0;
                            overlayParams.y = 0;
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the Button's own touch handling
                // still runs.
                return false;
            }
        });
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onStartCommand ran; unlike the filter service there is no null check here. A
        // view that addView refused was never attached and has no parent.
        if (myview.getParent() != null) {
            windowManager.removeView(myview);
        }
    }
}
