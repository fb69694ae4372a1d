/*
 * Runs a foreground service that lays a full-screen, see-through, untouchable window over
 * everything to tint the display. Each start posts the service notification suited to the API
 * level, rebuilds the overlay view, sizes it to the physical display and sets its strength from
 * the saved intensity preference. The view, its layout params and the window manager are kept in
 * fields because onConfigurationChanged resizes the same window on rotation and onDestroy removes
 * it. Both of those check that the view is attached before touching it.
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
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class BlueLightCutFilterService extends Service {
    SharedPreferences sharedPreferences;
    /**
     * The overlay most recently inflated; it is replaced on every start and read by
     * onConfigurationChanged and onDestroy.
     */
    View myview;
    WindowManager windowManager;
    /**
     * The same params object passed to addView; onConfigurationChanged edits its size in place and
     * pushes it back with updateViewLayout.
     */
    WindowManager.LayoutParams params;
    /**
     * Pixel size of the display captured at the last start, including the system bar areas where
     * real metrics are available; rotation only swaps which of the two serves as width.
     */
    int screenWidth, screenHeight;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // startServiceされたときに呼ばれます
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String id = getString(R.string.notification_id_overlay);
            CharSequence name = getString(R.string.overlay_notification); // ユーザーに表示されるチャンネル名
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
                PendingIntent pendingIntent;
                // Tapping the notification opens either the activity that closes the filter or the
                // main screen, chosen by this preference, which defaults to the main screen.
                if (sharedPreferences.getBoolean(getString(R.string.notification_close_pref), false)) {
                    Intent intent1 = new Intent(this.getApplicationContext(), CloseBlueLightCutFilterActivity.class);
                    pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Intent intent1 = new Intent(this.getApplicationContext(), MainActivity.class);
                    pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                Notification notification = new Notification.Builder(this, id)
                        .setContentTitle(getString(R.string.text_blue_light_cut_filter))
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
                // startForegroundを呼べばサービスのquitまでずっと出ている常駐通知になります
                startForeground(12, notification);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Between Jelly Bean and O the notification, and with it foreground status, is
            // optional; the preference defaults to showing it.
            if (sharedPreferences.getBoolean(getString(R.string.notification_nougat_pref), true)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    PendingIntent pendingIntent;
                    if (sharedPreferences.getBoolean(getString(R.string.notification_close_pref), false)) {
                        Intent intent1 = new Intent(this.getApplicationContext(), CloseBlueLightCutFilterActivity.class);
                        pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        Intent intent1 = new Intent(this.getApplicationContext(), MainActivity.class);
                        pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    Notification notification = new Notification.Builder(this)
                            .setContentTitle(getString(R.string.text_blue_light_cut_filter))
                            .setTicker(getString(R.string.app_name))
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(false)
                            .build();
                    startForeground(12, notification);
                }
            }
        } else {
            // Below Jelly Bean the notification is posted with notify rather than startForeground,
            // so the service is not foreground and onDestroy has to cancel id 12 itself.
            if (sharedPreferences.getBoolean(getString(R.string.notification_nougat_pref), true)) {
                PendingIntent pendingIntent;
                if (sharedPreferences.getBoolean(getString(R.string.notification_close_pref), false)) {
                    Intent intent1 = new Intent(this.getApplicationContext(), CloseBlueLightCutFilterActivity.class);
                    pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Intent intent1 = new Intent(this.getApplicationContext(), MainActivity.class);
                    pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                Context context = getApplicationContext();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                Notification notification = new NotificationCompat.Builder(context)
                        .setContentTitle(getString(R.string.text_blue_light_cut_filter))
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build();
                // 通知の表示
                notificationManager.notify(12, notification);
            }
        }
        // 重なるviewを作成
        // A start while running replaces the earlier overlay.
        if (myview != null && myview.getParent() != null) {
            windowManager.removeView(myview);
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The throwaway FrameLayout only supplies layout params for inflation; with attachToRoot
        // false the view comes back unattached, ready for addView.
        ViewGroup rootView = new FrameLayout(this);
        myview = layoutInflater.inflate(R.layout.blue_light_cut_filter, rootView, false);

        // viewをWindowManagerに登録してオーバーレイの準備
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics includes the status and navigation bar areas, so the overlay can span the
        // whole panel; before JB MR1 only the app area size is available.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // TYPE_APPLICATION_OVERLAY is the overlay type apps must use from O, and older releases
        // use TYPE_SYSTEM_OVERLAY. In both, NOT_FOCUSABLE and NOT_TOUCHABLE pass keys and touches
        // through to the apps below, and the layout flags let the window extend over the system
        // bar areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    screenWidth,
                    screenHeight,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    screenWidth,
                    screenHeight,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSLUCENT
            );
        }

        // Together with the x and y offsets of 0, this pins the window's top-left corner to the
        // screen's top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        params.windowAnimations = android.R.style.Animation_Translucent;

        // blue light cut filterの設定
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Intensity is squared so low settings change the tint gently: the default 50 gives
            // alpha 0.00002*50*50 = 0.05, 100 gives 0.2, and 0 makes the window fully transparent.
            int intensity = sharedPreferences.getInt(getString(R.string.blue_light_cut_filter_intensity_pref), 50);
            params.alpha = (float) (0.00002 * intensity * intensity);
        } else {
            // Before Lollipop the window alpha stays at its default of fully opaque and the tint
            // comes from a fixed colour on the layout root instead, so the intensity preference
            // has no effect there.
            ConstraintLayout constraintLayout = myview.findViewById(R.id.blue_light_cut_filter_root);
            constraintLayout.setBackgroundColor(getResources().getColor(R.color.colorbluelightcutfilterold));
        }

        // If overlay permission is missing, addView fails; the error is logged and shown, but the
        // service keeps running without a view, which is why later code checks getParent.
        try {
            windowManager.addView(myview, params);
        } catch (SecurityException | WindowManager.BadTokenException e) {
            Utils.logException(e);
            Toast.makeText(getApplicationContext(), "SecurityException", Toast.LENGTH_LONG).show();
        }

        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent; the intent is never read here, so a restart rebuilds the overlay from
        // preferences alone.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // サービス終了のときに呼ばれます
    @Override
    public void onDestroy() {
        super.onDestroy();
        // windowManager is only set in onStartCommand, so a service destroyed before any start
        // skips removal, as does one whose view addView refused.
        if (windowManager != null && myview.getParent() != null) {
            windowManager.removeView(myview);
        }
        // Only the pre-Jelly Bean branch used notify; a notification given to startForeground goes
        // away with the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.cancel(12);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Sizes are rebuilt from the min and max of the stored dimensions, so the window covers
        // the screen whichever orientation it started in: a 1080x2340 start becomes 2340x1080 in
        // landscape and 1080x2340 again in portrait. Any other orientation value leaves the size
        // unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                params.width = Math.min(screenHeight, screenWidth);
                params.height = Math.max(screenHeight, screenWidth);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                params.width = Math.max(screenHeight, screenWidth);
                params.height = Math.min(screenHeight, screenWidth);
                break;
        }
        // Skipped when addView failed, since updating a view that was never added throws.
        if (myview.getParent() != null) {
            windowManager.updateViewLayout(myview, params);
        }
        super.onConfigurationChanged(newConfig);
    }
}
