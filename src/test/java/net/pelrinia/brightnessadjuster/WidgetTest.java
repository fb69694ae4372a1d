/*
 * Places the app's widgets on a shadowed AppWidgetManager using the provider info the manifest
 * declares. It then taps their buttons and checks the brightness and mode that Host reports, along
 * with the toast shown. create() inflates a widget's initial layout, and label() reads a button's
 * text from it. tap() clicks the button and hands the broadcast it recorded straight to the
 * widget's provider. Each test starts from manual brightness 128, and widget values come from
 * preferences stored before the widget is created or tapped.
 */
package net.pelrinia.brightnessadjuster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/** The home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * This is the android XML namespace, needed to read initialLayout from the provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private Application app;
    private SharedPreferences preferences;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The shadow tracks created widgets, their inflated views and their providers.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        Host.setBrightness(128, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    private String label(int widgetId, int button) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(button)).getText().toString();
    }

    /** Places a widget as the home screen does, from the receiver and provider info the manifest gives. */
    private int create(Class<? extends AppWidgetProvider> provider) throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // Receivers for the update action in this package are the declared widget providers.
        // GET_META_DATA is needed so their provider XML can be loaded.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            if (receiver.activityInfo.name.equals(provider.getName())) {
                XmlResourceParser info = receiver.activityInfo.loadXmlMetaData(app.getPackageManager(),
                        AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
                // The loop skips the document start so the parser sits on the root element whose
                // attributes are read.
                while (info.next() != XmlPullParser.START_TAG) {
                    // up to the appwidget-provider element
                }
                // initialLayout resolves to a layout id, or 0 if absent; createWidget inflates it
                // and returns the new widget id.
                return widgets.createWidget(provider,
                        info.getAttributeResourceValue(ANDROID, "initialLayout", 0));
            }
        }
        // A provider missing from the manifest fails the test here instead of creating a widget
        // with no layout.
        throw new AssertionError(provider + " is no widget provider");
    }

    /** Taps a widget's button and hands the broadcast its PendingIntent sends to the provider. */
    private void tap(int widgetId, int button) {
        widgets.getViewFor(widgetId).findViewById(button).performClick();
        // The click's PendingIntent is recorded as the latest broadcast, and calling onReceive
        // directly runs the provider's handling before the caller asserts.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        widgets.getAppWidgetProviderFor(widgetId).onReceive(app, sent.get(sent.size() - 1));
    }

    @Test
    public void oneTapWidgetsShowAndSetTheirBrightness() throws Exception {
        List<Class<? extends AppWidgetProvider>> providers = java.util.Arrays.asList(OneTapAWidget.class,
                OneTapBWidget.class, OneTapCWidget.class, OneTapDWidget.class, OneTapEWidget.class);
        int[] buttons = {R.id.appwidget_onetap_a_button, R.id.appwidget_onetap_b_button,
                R.id.appwidget_onetap_c_button, R.id.appwidget_onetap_d_button, R.id.appwidget_onetap_e_button};
        int[] keys = {R.string.one_tap_widget_A_brightness_value_pref, R.string.one_tap_widget_B_brightness_value_pref,
                R.string.one_tap_widget_C_brightness_value_pref, R.string.one_tap_widget_D_brightness_value_pref,
                R.string.one_tap_widget_E_brightness_value_pref};
        for (int i = 0; i < providers.size(); i++) {
            // Values 10, 30, 50, 70 and 90 are stored before creation, so the label shows the
            // stored value rather than a default.
            int value = 10 + 20 * i;
            preferences.edit().putInt(app.getString(keys[i]), value).commit();
            int id = create(providers.get(i));
            assertEquals(String.valueOf(value), label(id, buttons[i]));
            tap(id, buttons[i]);
            // Host holds the converted raw value, while the toast reports the ratio.
            assertEquals(BrightUtils.ratioToValue(value), Host.brightness());
            assertEquals("Brightness: " + value, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void oneTapAutoWidgetTogglesAdaptiveBrightness() throws Exception {
        int id = create(OneTapAutoWidget.class);
        assertEquals("Auto", label(id, R.id.appwidget_onetap_auto_button));
        // Tapping Auto switches to automatic from the manual baseline, and a second tap returns to
        // manual.
        tap(id, R.id.appwidget_onetap_auto_button);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Host.mode());
        assertEquals("Brightness: Automatic", ShadowToast.getTextOfLatestToast());
        tap(id, R.id.appwidget_onetap_auto_button);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Host.mode());
    }

    /** Steps from 128 (ratio 77) and, with the limit setting on, past both ends. */
    private void stepAndWrap(int id, int minus, int plus, int stepKey, int limitKey) {
        // Step 10 from ratio 77: plus gives 87 and, after resetting to 128, minus gives 67.
        preferences.edit().putInt(app.getString(stepKey), 10).commit();
        tap(id, plus);
        assertEquals(BrightUtils.ratioToValue(87), Host.brightness());
        Host.setBrightness(128);
        tap(id, minus);
        assertEquals(BrightUtils.ratioToValue(67), Host.brightness());

        // At the top value 255, plus without the limit setting stays at 255. With the setting on,
        // plus wraps to 1 and minus from 1 wraps back to 255.
        Host.setBrightness(255);
        tap(id, plus);
        assertEquals(255, Host.brightness());
        preferences.edit().putBoolean(app.getString(limitKey), true).commit();
        tap(id, plus);
        assertEquals(1, Host.brightness());
        tap(id, minus);
        assertEquals(255, Host.brightness());
    }

    @Test
    public void stepWidgetStepsAndWrapsWithItsLimit() throws Exception {
        int id = create(DoubleWidget.class);
        stepAndWrap(id, R.id.appwidget_double_minus, R.id.appwidget_double_plus,
                R.string.step_widget_value_pref, R.string.step_widget_limit_pref);
    }

    @Test
    public void multiFunctionWidgetSetsItsFourValuesAndSteps() throws Exception {
        // Only R is stored, as 65; P, Q and S keep their defaults 0, 30 and 100, which the labels
        // must show.
        preferences.edit().putInt(app.getString(R.string.multi_widget_R_brightness_value_pref), 65).commit();
        int id = create(MultiFunctionWidget.class);
        int[] buttons = {R.id.appwidget_multi_p_button, R.id.appwidget_multi_q_button,
                R.id.appwidget_multi_r_button, R.id.appwidget_multi_s_button};
        int[] values = {0, 30, 65, 100};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(String.valueOf(values[i]), label(id, buttons[i]));
            tap(id, buttons[i]);
            assertEquals(BrightUtils.ratioToValue(values[i]), Host.brightness());
            assertEquals("Brightness: " + values[i], ShadowToast.getTextOfLatestToast());
        }
        // The four taps leave brightness at ratio 100, so it is reset to 128 before the step
        // checks.
        Host.setBrightness(128);
        stepAndWrap(id, R.id.appwidget_multi_minus, R.id.appwidget_multi_plus,
                R.string.multi_widget_value_pref, R.string.multi_widget_limit_pref);
    }
}
