/*
 * Home-screen widget with four preset buttons and a minus and plus button for screen brightness.
 * updateAppWidget reads four integers from the default shared preferences, shows each as its
 * button's label, and gives every button a broadcast PendingIntent aimed back at this provider
 * with its own action string. onReceive later matches that action. A preset tap calls
 * BrightUtils.changeTo with the value read again from preferences, so the stored value is applied
 * even if the label has not been redrawn. Minus and plus read a step size and a flag and call
 * BrightUtils.changeBy or changeByRepeat.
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

/**
 * マルチファンクション・ウィジェット
 */
public class MultiFunctionWidget extends AppWidgetProvider {

    /**
     * ウィジェットの設定
     * @param context コンテキスト
     * @param appWidgetManager AppWidget管理
     * @param appWidgetId AppWidget ID
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // 設定を取得
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // P対応の設定明るさを取得
        String valueP = String.valueOf(preferences.getInt(context.getString(R.string.multi_widget_P_brightness_value_pref), BrightUtils.DEFAULT_P));
        // Q対応の設定明るさを取得
        String valueQ = String.valueOf(preferences.getInt(context.getString(R.string.multi_widget_Q_brightness_value_pref), BrightUtils.DEFAULT_Q));
        // R対応の設定明るさを取得
        String valueR = String.valueOf(preferences.getInt(context.getString(R.string.multi_widget_R_brightness_value_pref), BrightUtils.DEFAULT_R));
        // S対応の設定明るさを取得
        String valueS = String.valueOf(preferences.getInt(context.getString(R.string.multi_widget_S_brightness_value_pref), BrightUtils.DEFAULT_S));
        // レイアウト要素を表示用に設定すると同時に、クリックイベントを登録
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.multi_function_widget);
        // 表示を設定
        views.setTextViewText(R.id.appwidget_multi_p_button, valueP);
        // クリックイベント登録
        views.setOnClickPendingIntent(R.id.appwidget_multi_p_button, clickActionP(context));
        // 表示を設定
        views.setTextViewText(R.id.appwidget_multi_q_button, valueQ);
        // クリックイベント登録
        views.setOnClickPendingIntent(R.id.appwidget_multi_q_button, clickActionQ(context));
        // 表示を設定
        views.setTextViewText(R.id.appwidget_multi_r_button, valueR);
        // クリックイベント登録
        views.setOnClickPendingIntent(R.id.appwidget_multi_r_button, clickActionR(context));
        // 表示を設定
        views.setTextViewText(R.id.appwidget_multi_s_button, valueS);
        // クリックイベント登録
        views.setOnClickPendingIntent(R.id.appwidget_multi_s_button, clickActionS(context));
        // クリックイベント登録（マイナス）
        views.setOnClickPendingIntent(R.id.appwidget_multi_minus, clickActionMinus(context));
        // クリックイベント登録（プラス）
        views.setOnClickPendingIntent(R.id.appwidget_multi_plus, clickActionPlus(context));
        // 更新
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Called by the framework with the ids to refresh; each one is rebuilt through
     * updateAppWidget, and an empty array leaves every widget untouched.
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
        // The base class handles the standard widget broadcasts, such as the update broadcast that
        // leads to onUpdate; the custom click actions are not among them and are handled by the
        // code below.
        super.onReceive(context, intent);

        // A broadcast without an action cannot match any branch, and calling equals on null would
        // throw, so it is dropped here.
        if (intent.getAction() == null) {
            return;
        }

        // 設定を取得
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Actions are compared one by one; anything that is not one of the four presets, including
        // system widget broadcasts already handled by super, falls into the final else, which
        // reads the step settings but acts only for minus or plus.
        if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_multi_p")) {
            // 明るさ変更
            BrightUtils.changeTo(context, preferences.getInt(context.getString(R.string.multi_widget_P_brightness_value_pref), BrightUtils.DEFAULT_P), true);
        } else if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_multi_q")) {
            // 明るさ変更
            BrightUtils.changeTo(context, preferences.getInt(context.getString(R.string.multi_widget_Q_brightness_value_pref), BrightUtils.DEFAULT_Q), true);
        } else if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_multi_r")) {
            // 明るさ変更
            BrightUtils.changeTo(context, preferences.getInt(context.getString(R.string.multi_widget_R_brightness_value_pref), BrightUtils.DEFAULT_R), true);
        } else if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_multi_s")) {
            // 明るさ変更
            BrightUtils.changeTo(context, preferences.getInt(context.getString(R.string.multi_widget_S_brightness_value_pref), BrightUtils.DEFAULT_S), true);
        } else {
            // 限界処理の有無を取得
            boolean repeat = preferences.getBoolean(context.getString(R.string.multi_widget_limit_pref), false);
            // 増減値を取得
            int value = preferences.getInt(context.getString(R.string.multi_widget_value_pref), BrightUtils.DEFAULT_STEP);
            // The minus button reuses the same stored step with its sign flipped, e.g. a step of 5
            // is passed on as -5.
            if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_multi_minus")) {
                // マイナス値に変換
                value *= -1;
                // The stored flag, false when unset, chooses which BrightUtils method applies the
                // change; both receive the same signed step.
                if (repeat) {
                    // 明るさ変更（限界処理有）
                    BrightUtils.changeByRepeat(context, value, true);
                } else {
                    // 明るさ変更
                    BrightUtils.changeBy(context, value, true);
                }
            }
            // This is a separate if rather than an else-if, but an action string equals at most
            // one constant, so at most one of the two blocks runs and any other action does
            // nothing.
            if (intent.getAction().equals("net.pelrinia.brightnessadjuster.click_action_multi_plus")) {
                if (repeat) {
                    // 明るさ変更（限界処理有）
                    BrightUtils.changeByRepeat(context, value, true);
                } else {
                    // 明るさ変更
                    BrightUtils.changeBy(context, value, true);
                }
            }
        }
    }

    /**
     * No setup is needed when the first instance is added, so the hook is left empty.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    /**
     * The class keeps no fields, so removing the last instance needs no cleanup.
     */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * クリックアクション作成
     * @param context コンテキスト
     * @param action アクション
     * @return クリックアクション
     */
    private static PendingIntent clickAction(Context context, String action) {
        // An explicit component plus the package restricts delivery to this provider.
        Intent intent = new Intent(context, MultiFunctionWidget.class);
        // インテントにパッケージ指定
        intent.setPackage(context.getPackageName());
        // インテントにアクションを設定
        intent.setAction(action);
        // All six PendingIntents share request code 0 and stay separate because PendingIntent
        // matching compares the intent's action; FLAG_UPDATE_CURRENT reuses an existing match
        // instead of creating a new one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * クリックアクション作成・P
     * @param context コンテキスト
     * @return クリックアクション
     */
    private static PendingIntent clickActionP(Context context) {
        // クリックアクションを返す
        return clickAction(context, "net.pelrinia.brightnessadjuster.click_action_multi_p");
    }

    /**
     * クリックアクション作成・Q
     * @param context コンテキスト
     * @return クリックアクション
     */
    private static PendingIntent clickActionQ(Context context) {
        // クリックアクションを返す
        return clickAction(context, "net.pelrinia.brightnessadjuster.click_action_multi_q");
    }

    /**
     * クリックアクション作成・R
     * @param context コンテキスト
     * @return クリックアクション
     */
    private static PendingIntent clickActionR(Context context) {
        // クリックアクションを返す
        return clickAction(context, "net.pelrinia.brightnessadjuster.click_action_multi_r");
    }

    /**
     * クリックアクション作成・S
     * @param context コンテキスト
     * @return クリックアクション
     */
    private static PendingIntent clickActionS(Context context) {
        // クリックアクションを返す
        return clickAction(context, "net.pelrinia.brightnessadjuster.click_action_multi_s");
    }

    /**
     * クリックアクション作成・マイナス
     * @param context コンテキスト
     * @return クリックアクション
     */
    private static PendingIntent clickActionMinus(Context context) {
        // クリックアクションを返す
        return clickAction(context, "net.pelrinia.brightnessadjuster.click_action_multi_minus");
    }

    /**
     * クリックアクション作成・プラス
     * @param context コンテキスト
     * @return クリックアクション
     */
    private static PendingIntent clickActionPlus(Context context) {
        // クリックアクションを返す
        return clickAction(context, "net.pelrinia.brightnessadjuster.click_action_multi_plus");
    }
}
