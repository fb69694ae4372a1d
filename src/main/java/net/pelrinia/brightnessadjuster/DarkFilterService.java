/*
 * Dims the whole screen by laying a translucent full-screen view over every app while the service
 * runs. onStartCommand posts the notification, removes any earlier overlay and inflates a new one.
 * It sizes the overlay to the real display, sets its darkness from the saved intensity and adds it
 * to the WindowManager. onConfigurationChanged reuses the stored screen size to fit the overlay to
 * each rotation, and onDestroy detaches it. The fields are filled in onStartCommand, so the other
 * callbacks rely on at least one start having happened.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class DarkFilterService extends Service {

    /**
     * Read from default preferences on every start, so a new start picks up changed intensity or
     * notification settings.
     */
    SharedPreferences sharedPreferences;
    /**
     * The overlay view currently attached or last attempted, replaced on each start and removed in
     * onDestroy.
     */
    View myview;
    WindowManager windowManager;
    /**
     * Kept after the first add, so that rotation changes can resize the same window.
     */
    WindowManager.LayoutParams params;
    /**
     * Display size in pixels as measured at the last start, in whatever orientation the device had
     * then; onConfigurationChanged uses only the larger and smaller of the two values.
     */
    int screenWidth;
    int screenHeight;

    public DarkFilterService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // 通知されるように
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = getString(R.string.notification_id_overlay);
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.overlay_notification), NotificationManager.IMPORTANCE_MIN);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                PendingIntent activity;
                // When the close preference is on, tapping the notification opens
                // CloseDarkFilterActivity, which stops this service; otherwise the tap opens
                // MainActivity.
                if (sharedPreferences.getBoolean(getString(R.string.notification_close_pref), false)) {
                    Intent closeServiceIntent = new Intent(getApplicationContext(), CloseDarkFilterActivity.class);
                    activity = PendingIntent.getActivity(getApplicationContext(), 0, closeServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Intent openServiceIntent = new Intent(getApplicationContext(), MainActivity.class);
                    activity = PendingIntent.getActivity(getApplicationContext(), 0, openServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                Notification notification = new Notification.Builder(this, channelId)
                        .setContentTitle(getString(R.string.text_dark_filter))
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(activity)
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
                // Id 11 is also used in the notify and cancel calls for the oldest platforms. A
                // foreground notification goes away with the service, so onDestroy only has to
                // cancel the plain one.
                startForeground(11, notification);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On versions before Android O the user may turn the notification off; it defaults to
            // on. When it is off, the service runs without going foreground.
            if (sharedPreferences.getBoolean(getString(R.string.notification_nougat_pref), true)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {

                    PendingIntent activity;
                    if (sharedPreferences.getBoolean(getString(R.string.notification_close_pref), false)) {
                        Intent closeServiceIntent = new Intent(getApplicationContext(), CloseDarkFilterActivity.class);
                        activity = PendingIntent.getActivity(getApplicationContext(), 0, closeServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        Intent openServiceIntent = new Intent(getApplicationContext(), MainActivity.class);
                        activity = PendingIntent.getActivity(getApplicationContext(), 0, openServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    Notification notification = new Notification.Builder(this)
                            .setContentTitle(getString(R.string.text_dark_filter))
                            .setTicker(getString(R.string.app_name))
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentIntent(activity)
                            .setAutoCancel(false)
                            .build();
                    startForeground(11, notification);
                }
            }
        } else {
            if (sharedPreferences.getBoolean(getString(R.string.notification_nougat_pref), true)) {
                PendingIntent activity;
                if (sharedPreferences.getBoolean(getString(R.string.notification_close_pref), false)) {
                    Intent closeServiceIntent = new Intent(getApplicationContext(), CloseDarkFilterActivity.class);
                    activity = PendingIntent.getActivity(getApplicationContext(), 0, closeServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Intent openServiceIntent = new Intent(getApplicationContext(), MainActivity.class);
                    activity = PendingIntent.getActivity(getApplicationContext(), 0, openServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Below Jelly Bean the notification is only posted, not tied to the service with
                // startForeground, so it stays until onDestroy cancels it.
                NotificationManagerCompat.from(getApplicationContext()).notify(11,
                        new NotificationCompat.Builder(getApplicationContext())
                                .setContentTitle(getString(R.string.text_dark_filter))
                                .setTicker(getString(R.string.app_name))
                                .setSmallIcon(R.mipmap.ic_notification)
                                .setContentIntent(activity)
                                .setAutoCancel(false)
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .build()
                );
            }
        }

        // A start while running replaces the earlier overlay.
        if (myview != null && myview.getParent() != null) {
            windowManager.removeView(myview);
        }
        // Inflating against a throwaway FrameLayout parent without attaching lets the layout's
        // root attributes resolve; the real parent is the window added below.
        myview = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dark_filter, new FrameLayout(this), false);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics includes the status and navigation bar areas, so the overlay can cover
        // the entire panel and not just the app area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays. NOT_TOUCHABLE
            // and NOT_FOCUSABLE pass every touch and key to the apps underneath, and the LAYOUT
            // flags let the window extend over the system bars.
            params = new WindowManager.LayoutParams(
                    screenWidth, screenHeight,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    screenWidth, screenHeight,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSLUCENT);
        }

        params.gravity = Gravity.TOP | Gravity.START;
        params.windowAnimations = android.R.style.Animation_Translucent;

        // Android 5.0 以上では alpha を、それ以下の OS では色を使って暗さを調整
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            double x = sharedPreferences.getInt(getString(R.string.dark_filter_intensity_pref), 50);
            // Maps intensity to window opacity along a curve that rises steeply at first and then
            // flattens. For example, 0 gives 0.0, the default 50 gives -0.15 + 0.7 = 0.55, and 100
            // gives -0.6 + 1.4 = 0.8. The curve keeps rising up to about 117, where it peaks near
            // 0.82.
            params.alpha = (float) (-0.00006 * x * x + (0.014 * x));
        } else {
            ConstraintLayout constraintLayout = myview.findViewById(R.id.dark_filter_root);
            // Before Lollipop the window alpha is not used; the root's background color alone sets
            // how dark the overlay looks.
            constraintLayout.setBackgroundColor(getResources().getColor(R.color.colordarkfilterold));
        }

        try {
            // Adding can fail when the overlay permission is missing. The exception is logged and
            // a toast is shown, but the service stays started with no view attached; getParent()
            // is then null, which is what the removal checks rely on.
            windowManager.addView(myview, params);
        } catch (SecurityException | WindowManager.BadTokenException e) {
            Utils.logException(e);
            Toast.makeText(getApplicationContext(), "SecurityException", Toast.LENGTH_LONG).show();
        }

        // START_STICKY asks the system to restart the service if it is killed. The restart call
        // may carry a null intent, which is fine because the intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // windowManager is only set in onStartCommand, so this guard covers a destroy that happens
        // before the first start command; a view that addView refused has no parent.
        if (windowManager != null && myview.getParent() != null) {
            windowManager.removeView(myview);
        }

        // 通知を削除
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            NotificationManagerCompat.from(getApplicationContext()).cancel(11);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start and stop.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Width and height are rebuilt from the saved size so that the overlay's long side follows
        // the screen's long side. For example, a 1080 x 2340 capture gives 2340 x 1080 in
        // landscape and 1080 x 2340 in portrait. Any other orientation value leaves the current
        // size unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                params.width = Math.max(screenHeight, screenWidth);
                params.height = Math.min(screenHeight, screenWidth);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                params.width = Math.min(screenHeight, screenWidth);
                params.height = Math.max(screenHeight, screenWidth);
                break;

        }
        // A view that failed to attach has no parent, and updating its layout would throw, so
        // resizing is skipped.
        if (myview.getParent() != null) {
            windowManager.updateViewLayout(myview, params);
        }
        super.onConfigurationChanged(newConfig);
    }
}
