/*
 * Converts between a 0 to 100 brightness ratio shown to the user and the raw system brightness
 * value, and reads or writes the system brightness settings. Every write method first calls
 * confirmWriteSettings and returns without effect if the grant is missing. Unless a preference
 * says to keep adaptive mode, brightness writes also switch the mode to manual. The raw range is 1
 * to 255 from P, with a curved mapping, and 10 to 255 before it, with a linear one; the clamps,
 * wrap-around targets and conversions all follow those bounds.
 */
package net.pelrinia.brightnessadjuster;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

class BrightUtils {

    static final int DEFAULT_E = 100;
    static final int DEFAULT_D = 75;
    static final int DEFAULT_C = 50;
    static final int DEFAULT_B = 25;
    static final int DEFAULT_A = 0;
    static final int DEFAULT_R = 70;
    static final int DEFAULT_Q = 30;
    static final int DEFAULT_S = 100;
    static final int DEFAULT_P = 0;
    static final int DEFAULT_RATIO = 50;
    static final int DEFAULT_STEP = 25;

    // 数値を画面の表記に変更
    static int ratioToValue(int ratio) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ratio <= 0) {
                ratio = 1;
            } else if (ratio < 100) {
                // Widened to long because 108 times the fourth power leaves int range near the
                // top: 99^4*108 is over ten billion. Ratios 0 to 8 all come out as 1.
                long l = ratio;
                // From P a curve is used so low ratios get finer steps: ratio 50 gives 1 +
                // (108*6250000 + 1490000*2500)/1e8 = 1 + 44 = 45; ratio 99 gives 1 + 249 = 250.
                ratio = 1 + (int) ((108L * l * l * l * l + 1490000L * l * l) / 100000000L);
            } else {
                ratio = 255;
            }
        } else {
            if (ratio <= 0) {
                ratio = 10;
            } else if (ratio < 100) {
                ratio = 11 + ratio * 245 / 100;
            } else {
                ratio = 255;
            }
        }
        Utils.logDebug(ratio + "");
        return ratio;
    }

    // 画面の表記を数値に変更
    static int valueToRatio(int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (value <= 1) {
                value = 0;
            } else if (value < 255) {
                // Inverse of the P curve, solving the quadratic in ratio squared; value 45 gives
                // about 50.5, truncated to 50. Low ratios share raw values, so a round trip there
                // can change the ratio.
                value = (int) Math.sqrt((Math.sqrt(value * 432 + 22201) - 149.0) / 0.0216);
            } else {
                value = 100;
            }
        } else {
            if (value <= 10) {
                value = 0;
            } else if (value < 255) {
                // Pre-P inverse of the linear map, truncating: 133 gives 100*123/245 = 50, so
                // ratios survive a round trip there.
                value = 100 * (value - 10) / 245;
            } else {
                value = 100;
            }
        }
        return value;
    }

    /**
     * Any mode other than manual counts as adaptive; if the setting cannot be read, the method
     * reports manual.
     */
    static boolean isAdaptive(Context context) {
        boolean adaptive = false;
        try {
            adaptive = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        } catch (Settings.SettingNotFoundException e) {
            Utils.logException(e);
        }
        return adaptive;
    }

    /**
     * Falls back to 127, near mid-range, when the setting is absent.
     */
    static int getValue(Context context) {
        int value = 127;
        try {
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Utils.logException(e);
        }
        return value;
    }

    static int getRatio(Context context) {
        return valueToRatio(getValue(context));
    }

    /**
     * Writes the converted ratio directly; the toast shows the requested ratio rather than a value
     * read back from the system.
     */
    static void changeTo(Context context, int ratio, boolean toast) {
        if (!confirmWriteSettings(context)) {
            return;
        }

        Utils.logDebug("TO: to" + ratioToValue(ratio));

        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.adaptive_brightness_after_manual_change_pref), false)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, ratioToValue(ratio));
        if (toast) {
            Toast.makeText(context, context.getString(R.string.text_brightness) + ": " + ratio, Toast.LENGTH_SHORT).show();
        }
    }

    static void changeTo(Context context, int ratio) {
        changeTo(context, ratio, false);
    }

    static void changeBy(Context context, int ratio, boolean toast) {
        if (!confirmWriteSettings(context)) {
            return;
        }

        // getRatio plus ratio may leave 0 to 100, and ratioToValue saturates it. Pre-P example:
        // value 133 (ratio 50) plus 25 gives ratio 75 and value 11 + 75*245/100 = 194.
        int now = ratioToValue(getRatio(context) + ratio);
        // When the step lands on the current raw value, as low ratios on P all share value 1, the
        // value moves one raw step in the step's direction so each press changes something; a step
        // of 0 leaves it alone.
        if (now == getValue(context)) {
            if (ratio > 0) {
                now++;
            } else if (ratio < 0) {
                now--;
            }
        }
        // Undoes nudges past either end: at 255 with +25, ratio 125 saturates to 255, the nudge
        // gives 256 and this brings it back to 255.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (now < 1) {
                now = 1;
            } else if (now > 255) {
                now = 255;
            }
        } else {
            if (now < 10) {
                now = 10;
            } else if (now > 255) {
                now = 255;
            }
        }

        Utils.logDebug("BY: from" + getValue(context) + ", to" + now);

        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.adaptive_brightness_after_manual_change_pref), false)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, now);
        if (toast) {
            Toast.makeText(context, context.getString(R.string.text_brightness) + ": " + valueToRatio(now), Toast.LENGTH_SHORT).show();
        }
    }

    static void changeBy(Context context, int ratio) {
        changeBy(context, ratio, false);
    }

    /**
     * Like changeBy, but wraps instead of stopping: stepping down from the minimum jumps to 255,
     * and stepping up from 255 jumps to the minimum. The wrap targets are always positive, so -1
     * marks that no wrap applies and the call falls through to changeBy.
     */
    static void changeByRepeat(Context context, int ratio, boolean toast) {
        if (!confirmWriteSettings(context)) {
            return;
        }

        int from = getValue(context);
        int to = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (from <= 1 && ratio < 0) {
                to = 255;
            } else if (from >= 255 && ratio > 0) {
                to = 1;
            }
        } else {
            if (from <= 10 && ratio < 0) {
                to = 255;
            } else if (from >= 255 && ratio > 0) {
                to = 10;
            }
        }
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.adaptive_brightness_after_manual_change_pref), false)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        if (to > 0) {
            Utils.logDebug("BYR: to" + to);
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, to);
            if (toast) {
                Toast.makeText(context, context.getString(R.string.text_brightness) + ": " + valueToRatio(to), Toast.LENGTH_SHORT).show();
            }
        } else {
            changeBy(context, ratio, toast);
        }
    }

    /**
     * Flips between manual and automatic based on isAdaptive, so a mode that cannot be read is
     * treated as manual and switched to automatic.
     */
    static void changeAdaptive(Context context, boolean toast) {
        if (!confirmWriteSettings(context)) {
            return;
        }

        if (isAdaptive(context)) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (toast) {
                Toast.makeText(context, context.getString(R.string.text_brightness) + ": " + context.getString(R.string.text_mode_manual), Toast.LENGTH_SHORT).show();
            }
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            if (toast) {
                Toast.makeText(context, context.getString(R.string.text_brightness) + ": " + context.getString(R.string.text_mode_automatic), Toast.LENGTH_SHORT).show();
            }
        }
    }

    static void changeAdaptive(Context context) {
        changeAdaptive(context, false);
    }

    /**
     * From M, writing system settings needs a per-app grant. Without it, this shows a toast, opens
     * the system page for this package and returns false so callers stop before writing.
     */
    static boolean confirmWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                Toast.makeText(context, R.string.need_write_settings, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK is required because the context may be a service or application context
                // rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same pattern for the draw-over-other-apps grant, but without a toast.
     */
    static boolean confirmDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
