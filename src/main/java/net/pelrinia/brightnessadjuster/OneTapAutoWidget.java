package net.pelrinia.brightnessadjuster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * OneTapオートウィジェット
 */
public class OneTapAutoWidget extends AppWidgetProvider {

    /**
     * ウィジェットの設定
     * @param context コンテキスト
     * @param appWidgetManager AppWidget管理
     * @param appWidgetId AppWidget ID
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // 表示文字列を定義
        String value = context.getString(R.string.appwidget_onetap_auto_text);
        // レイアウト要素を表示用に設定すると同時に、クリックイベントを登録
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.one_tap_auto_widget);
        // 表示を設定
        views.setTextViewText(R.id.appwidget_onetap_auto_button, value);
        // クリックイベント登録
        views.setOnClickPendingIntent(R.id.appwidget_onetap_auto_button, clickAction(context));
        // 更新
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Iterate through all widgets by each widget ID
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class is called first so that system widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);

        // Broadcasts with no action return early, so equals is never called on null.
        if (intent.getAction() == null) {
            return;
        }

        // After adaptive brightness is toggled, every instance of this widget is redrawn. The
        // label is a fixed string, so the redraw mainly sets the click intent again.
        if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_onetap_auto")) {
            // 明るさ変更
            BrightUtils.changeAdaptive(context, true);

            // Widgetの更新
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The ids are looked up from the component because a click broadcast carries no widget
            // ids.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, OneTapAutoWidget.class));
            // Iterate through all widgets by each widget ID
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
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
        // The action must match the string that onReceive checks for.
        Intent intent = new Intent(context, OneTapAutoWidget.class);
        // インテントにパッケージ指定
        intent.setPackage(context.getPackageName());
        // インテントにアクションを設定
        intent.setAction("net.pelrinia.brightnessadjuster.click_action_onetap_auto");
        // クリックアクションを返す
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
