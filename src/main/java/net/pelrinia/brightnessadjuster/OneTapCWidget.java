package net.pelrinia.brightnessadjuster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * OneTap Cウィジェット
 */
public class OneTapCWidget extends AppWidgetProvider {

    /**
     * ウィジェットの設定
     * @param context コンテキスト
     * @param appWidgetManager AppWidget管理
     * @param appWidgetId AppWidget ID
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // 設定を取得
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // C対応の設定明るさを取得
        String value = String.valueOf(preferences.getInt(context.getString(R.string.one_tap_widget_C_brightness_value_pref), BrightUtils.DEFAULT_C));
        // レイアウト要素を表示用に設定すると同時に、クリックイベントを登録
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.one_tap_cwidget);
        // 表示を設定
        views.setTextViewText(R.id.appwidget_onetap_c_button, value);
        // クリックイベント登録
        views.setOnClickPendingIntent(R.id.appwidget_onetap_c_button, clickAction(context));
        // 更新
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The label shows the saved brightness. It is refreshed only when an update runs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Iterate through all widgets by each widget ID
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Broadcasts with no action return early, so equals is never called on null.
        if (intent.getAction() == null) {
            return;
        }

        // The default of 50 must match the one in updateAppWidget, or the label and the applied
        // brightness differ while the key is unset.
        if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_onetap_c")) {
            // 明るさ変更
            // 設定を取得
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // C対応の設定明るさを取得
            BrightUtils.changeTo(context, preferences.getInt(context.getString(R.string.one_tap_widget_C_brightness_value_pref), BrightUtils.DEFAULT_C), true);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * クリックアクション作成
     * @param context コンテキスト
     * @return クリックアクション
     */
    private static PendingIntent clickAction(Context context) {
        // The action set here is the only one onReceive acts on. The explicit component and
        // package keep the broadcast inside this app.
        Intent intent = new Intent(context, OneTapCWidget.class);
        // インテントにパッケージ指定
        intent.setPackage(context.getPackageName());
        // インテントにアクションを設定
        intent.setAction("net.pelrinia.brightnessadjuster.click_action_onetap_c");
        // クリックアクションを返す
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
