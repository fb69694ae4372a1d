/*
 * Runs as a sticky started service that places an invisible 1x1 overlay window and counts taps
 * made anywhere outside it. Once enough quick taps arrive, it performs an action chosen in
 * preferences. onStartCommand posts a notification suited to the API level, replaces any earlier
 * overlay, reads the tap count and resets the counters. onTouch then updates touchTime and
 * touchCount on each outside touch. These fields and sharedPreferences are shared by both methods,
 * so onStartCommand must run before touches are handled.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class TenTapAdjusterService extends Service implements View.OnTouchListener {
    WindowManager windowManager;
    View myview;
    SharedPreferences sharedPreferences;
    /**
     * Time in milliseconds of the last outside touch, or -1 before the first one.
     */
    long touchTime;
    /**
     * Quick taps counted after the first tap of the current run; compared with touchCountLimit.
     */
    int touchCount;
    /**
     * Configured tap count minus one, because the first tap of a run leaves touchCount at 0.
     */
    int touchCountLimit;

    public TenTapAdjusterService() {
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            String notificationId = getString(R.string.notification_id_overlay);
            String channelName = getString(R.string.overlay_notification);
            // Minimum importance keeps the notification quiet and low in the shade.
            NotificationChannel channel = new NotificationChannel(notificationId, channelName, NotificationManager.IMPORTANCE_MIN);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Intent intentTap = new Intent(getApplicationContext(), MainActivity.class);
                // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT keeps a
                // matching existing PendingIntent but gives it this intent's extras.
                PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intentTap, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = new Notification.Builder(this, notificationId)
                        .setContentTitle(getString(R.string.ten_tap_adjuster_title))
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(pending)
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_SERVICE);

                /// 出力
                startForeground(22, builder.build());
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            // From Jelly Bean up to below Oreo, this preference can turn off the notification and
            // with it foreground status; it defaults to on.
            if (sharedPreferences.getBoolean(getString(R.string.notification_nougat_pref), true)) {
                /// Android 4.1以上メッセージ作成
                final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    Intent intentTap = new Intent(getApplicationContext(), MainActivity.class);
                    PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intentTap, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification.Builder builder = new Notification.Builder(this)
                            .setContentTitle(getString(R.string.ten_tap_adjuster_title))
                            .setTicker(getString(R.string.app_name))
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentIntent(pending)
                            .setAutoCancel(false);

                    /// 出力
                    startForeground(22, builder.build());
                }

            }
        }
        else {
            // Below Jelly Bean the service does not go foreground and only posts an ordinary
            // notification under the same id.
            if (sharedPreferences.getBoolean(getString(R.string.notification_nougat_pref), true)) {
                /// Android 4.1未満メッセージ作成
                Intent intentTap = new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intentTap, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.ten_tap_adjuster_title))
                        .setTicker(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(pending)
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_SERVICE);

                final int UNIQUE_ID = 22;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.notify(UNIQUE_ID, builder.build());
            }
        }
        // A start while running replaces the earlier overlay.
        if (myview != null && myview.getParent() != null) {
            windowManager.removeView(myview);
        }
        myview = new View(this);
        // Fetched after the removal above, which still uses the manager kept from the previous
        // start.
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Oreo and later accept only TYPE_APPLICATION_OVERLAY for app overlays, and older
            // releases use TYPE_SYSTEM_ALERT. FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for
            // touches beyond the window, and FLAG_NOT_FOCUSABLE leaves key input to the app
            // underneath.
            params = new WindowManager.LayoutParams(
                    1
                    , 1
                    , 0
                    , 0
                    , WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    , (WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    , PixelFormat.TRANSLUCENT
            );
        }
        else{
            params = new WindowManager.LayoutParams(
                    1
                    , 1
                    , 0
                    , 0
                    , WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    , (WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    , PixelFormat.TRANSLUCENT
            );
        }
        // The window is pinned top-left at 1x1 with zero alpha, so it is invisible and covers
        // almost nothing, and other touches reach the apps below.
        params.gravity = Gravity.START | Gravity.TOP;
        params.windowAnimations = android.R.style.Animation_Translucent;
        params.alpha = 0.0f;

        myview.setOnTouchListener(this);
        touchCount = 0;
        touchTime = -1;
        // The default of 10 gives a limit of 9. A preference of 1 gives 0, which fires on the
        // first tap of a run, and 0 or less gives a negative limit that touchCount never reaches.
        touchCountLimit = sharedPreferences.getInt(getString(R.string.ten_tap_adjuster_count_value_pref), 10) - 1;
        if(touchCountLimit < 0) {
            touchCount = 0;
        }
        try {
            // Adding the overlay throws SecurityException or BadTokenException when the overlay
            // permission is missing; the service keeps running without it.
            windowManager.addView(myview, params);
        } catch (SecurityException | WindowManager.BadTokenException e) {
            Utils.logException(e);
            Toast.makeText(getApplicationContext(), "SecurityException", Toast.LENGTH_LONG).show();
        }
        // START_STICKY asks the system to restart the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    // Called by the system when the service is first created
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Called by the system to notify a Service it is no longer used and is being removed.
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A view that addView refused was never attached and has no parent.
        if (myview.getParent() != null) {
            windowManager.removeView(myview);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touches on the 1x1 view itself are ignored; only touches elsewhere on screen count.
        if(motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (touchTime < 0) {
                touchTime = System.currentTimeMillis();
                touchCount = 0;
            } else {
                long tmpTime = System.currentTimeMillis();
                // Each tap less than 1000 ms after the previous one extends the run, and a longer
                // gap starts a new run with this tap as its first. With a limit of 9, ten taps
                // each under a second apart fire on the tenth.
                if (tmpTime - touchTime < 1000) {
                    touchCount++;
                } else {
                    touchCount = 0;
                }
                touchTime = tmpTime;
            }
            // Testing equality rather than >= fires the action once per run. An eleventh quick tap
            // pushes the count past the limit and does nothing until a pause resets it.
            if (touchCount == touchCountLimit) {
                // The stored choice is matched against four resource strings and defaults to the
                // brightness action; any other value shows an error toast.
                String function = sharedPreferences.getString(getString(R.string.ten_tap_function_pref), getString(R.string.assist_brightness_val));
                if(getString(R.string.assist_brightness_val).equals(function)){
                    BrightUtils.changeTo(this, sharedPreferences.getInt(getString(R.string.ten_tap_adjuster_brightness_value_pref), BrightUtils.DEFAULT_RATIO), true);
                }
                else if(getString(R.string.assist_adaptive_val).equals(function)){
                    BrightUtils.changeAdaptive(this, true);
                }
                else if(getString(R.string.assist_dark_filter_val).equals(function)){
                    Intent intent = new Intent(getApplicationContext(), OpenDarkFilterActivity.class);
                    // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK,
                    // and CLEAR_TASK first clears any task already holding that activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else if(getString(R.string.assist_open_main_panel_val).equals(function)){
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else{
                    Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Returning false leaves the event unconsumed.
        return false;
    }
}
