/*
 * Static helpers that let tests set and read what Robolectric's Android holds for the app: screen
 * brightness and its mode in Settings.System, the write-settings app-op, the services
 * ActivityManager reports as running, and the windows of the overlay type.
 * OverlayPermissionWindowManager is a shadow that a test opts into with @Config, so that adding an
 * overlay window without the permission throws as it would on a device.
 */
package net.pelrinia.brightnessadjuster;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** What Android, the app's host, holds: system brightness, permissions, running services, overlays. */
final class Host {

    private Host() {
    }

    /**
     * Each call fetches the current test's application, so the helpers act on the state of the
     * test that is running.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setBrightness(int value) {
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

    static void setBrightness(int value, int mode) {
        setBrightness(value);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    static int brightness() {
        // -1 means the setting was never written.
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    static int mode() {
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }

    /** As for a user who has not allowed the app to modify system settings. */
    static void denyWriteSettings() {
        // MODE_ERRORED for the app's own uid and package denies the operation.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** What ActivityManager.getRunningServices reports. */
    static void setRunning(Class<?>... services) {
        // The given services form the whole list that is reported.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            infos.add(info);
        }
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(infos);
    }

    /** The windows laid over other apps. */
    static List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews()) {
            // Only overlay-type windows count, so other windows the app holds are left out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** As Android does, refuses an overlay window to an app without the overlay permission. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class OverlayPermissionWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // The check runs before super.addView, so a refused window is never recorded; windows
            // of any other type pass through unchanged.
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && !Settings.canDrawOverlays(app())) {
                throw new WindowManager.BadTokenException("Unable to add window -- permission denied for window type 2038");
            }
            super.addView(view, params);
        }
    }
}
