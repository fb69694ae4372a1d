/*
 * Home screen widget with two buttons that lower or raise the screen brightness by a saved step.
 * updateAppWidget gives each button a broadcast PendingIntent back to this provider, with its own
 * action. onReceive reads the step and a limit flag from preferences and passes the signed step to
 * BrightUtils. Every tap reads the preferences fresh, so settings changes apply without updating
 * the widget.
 */
package net.pelrinia.brightnessadjuster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class DoubleWidget extends AppWidgetProvider {

    /**
     * Builds a fresh RemoteViews for the widget and replaces its whole content with it, so both
     * click handlers have to be set on every update.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.double_widget);

        views.setOnClickPendingIntent(R.id.appwidget_double_minus, clickActionMinus(context));
        views.setOnClickPendingIntent(R.id.appwidget_double_plus, clickActionPlus(context));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, such as update, to onUpdate
        // and the other callbacks; only the two click actions below are handled here.
        super.onReceive(context, intent);

        // A broadcast with no action cannot match either button.
        if (intent.getAction() == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The limit flag chooses between changeByRepeat and changeBy. Both receive the same signed
        // step and true as their last argument.
        boolean stepBarLimitFlag = sharedPreferences.getBoolean(context.getString(R.string.step_widget_limit_pref), false);
        int step = sharedPreferences.getInt(context.getString(R.string.step_widget_value_pref), BrightUtils.DEFAULT_STEP);

        if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_step_minus")) {
            // The minus button reuses the saved step with its sign flipped; a step of 10 becomes
            // -10.
            step *= -1;
            if (stepBarLimitFlag) {
                BrightUtils.changeByRepeat(context, step, true);
            } else {
                BrightUtils.changeBy(context, step, true);
            }
        }

        if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_step_plus")) {
            if (stepBarLimitFlag) {
                BrightUtils.changeByRepeat(context, step, true);
            } else {
                BrightUtils.changeBy(context, step, true);
            }
        }

    }

    private static PendingIntent clickActionMinus(Context context) {
        Intent intent = new Intent(context, DoubleWidget.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("net.pelrinia.brightnessadjuster.click_action_step_minus");
        // Both PendingIntents use request code 0, but their different actions make the intents
        // unequal, so they stay separate. FLAG_UPDATE_CURRENT does not merge them.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent clickActionPlus(Context context) {
        Intent intent = new Intent(context, DoubleWidget.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("net.pelrinia.brightnessadjuster.click_action_step_plus");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

}
