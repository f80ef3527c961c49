/*
 * Drives the settings screen from the main drawer through to the redrawn forecast: it opens
 * SettingsActivity, checks each checkbox state, the version and the two about dialogs, ticks
 * Celsius, leaves by the Up button, then checks that the home-screen widget is drawn and that the
 * resumed MainActivity shows Celsius. The other two tests check that setDefaults keeps a unit
 * already chosen, and that DataManager.isNetworkAllowed follows the active network and the
 * wifi_only preference.
 */
package com.solvino.hue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the settings screen. */
public class SettingsTest extends AppTestBase {

    /**
     * The Robolectric application, used in every test for system services, preferences and
     * widgets.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowTheChoicesAndTheirChangesShowOnTheForecast() throws Exception {
        // A location near Paris is given before MainActivity starts, and the widget subtitle
        // checked later expects Paris.
        Start.giveFix(48.86, 2.35);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Start.idleUntil(() -> Start.forecastShown(main.get()) && !main.get().dm.downloadingData);
        // The settings row index is the place count plus two, so with one place it is row 3.
        int settingsRow = main.get().places.size() + 2;
        main.get().leftDrawer.performItemClick(null, settingsRow, settingsRow);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // MainActivity is stopped here and restarted at the end, once the unit has changed.
        main.pause().stop();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget exists and has a drawn layout before settings opens, so its views can be read
        // once settings closes.
        int widget = widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        AppWidgetManager.getInstance(app).updateAppWidget(widget, new RemoteViews(app.getPackageName(), R.layout.new_app_widget));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        SettingsActivity settings = controller.get();
        String[] keys = {"useCelsius", "useMph", "useIcons", "useHourlyColours", "use24Clock", "wifi_only"};
        // Expected states by key, in the same order: only useMph and useIcons start ticked.
        boolean[] shown = {false, true, true, false, false, false};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], shown[i], ((CheckBoxPreference) settings.findPreference(keys[i])).isChecked());
        }
        assertEquals("1.0", settings.findPreference("version").getSummary());
        Preference libraries = settings.findPreference("viewLibraries");
        libraries.getOnPreferenceClickListener().onPreferenceClick(libraries);
        TextView text = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.description);
        assertTrue(text.getText().toString().startsWith("Hue is built with"));
        // The libraries text carries at least one URLSpan, so it holds links and not only plain
        // text.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        Preference translations = settings.findPreference("viewTranslations");
        translations.getOnPreferenceClickListener().onPreferenceClick(translations);
        assertTrue(((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.description)).getText().toString().contains("English"));

        ((CheckBoxPreference) settings.findPreference("useCelsius")).setChecked(true);
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Up is shown on the action bar, and pressing home finishes SettingsActivity.
        assertTrue(settings.isFinishing());
        controller.pause().stop();
        // After settings stops, the test waits for the widget subtitle to get text, then expects
        // the city from the location given at the start.
        Start.idleUntil(() -> ((TextView) widgets.getViewFor(widget).findViewById(R.id.subtitle)).length() > 0);
        assertEquals("Paris", ((TextView) widgets.getViewFor(widget).findViewById(R.id.subtitle)).getText().toString());

        main.restart().resume();
        // Idling the main looper lets the resumed activity redraw; the first forecast row must
        // then show today's range in Celsius as min° - max°.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) main.get().findViewById(R.id.forecastList);
        Day today = main.get().places.get(0).getDays().get(0);
        assertTrue(Start.rows(list.getAdapter(), list).get(0).contains(today.getTemp().getMinC() + "° - " + today.getTemp().getMaxC() + "°"));
    }

    @Test
    public void defaultsKeepAChoiceAlreadyMade() {
        // Defaults are taken under Locale.US, where the assertions expect Fahrenheit, mph and
        // icons.
        Locale.setDefault(Locale.US);
        SettingsManager sm = new SettingsManager(app);
        sm.setDefaults();
        assertFalse(sm.useCelsius());
        assertTrue(sm.useMph());
        assertTrue(sm.useIcons());
        sm.setUseCelsius(true);
        sm.setUseMph(false);
        // A second setDefaults leaves Celsius and no-mph as the user set them.
        sm.setDefaults();
        assertTrue(sm.useCelsius());
        assertFalse(sm.useMph());
    }

    @Test
    public void theNetworkIsWifiOrMobileUnlessWifiOnly() {
        DataManager dm = new DataManager(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network is allowed while wifi_only is unset.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(dm.isNetworkAllowed());
        // Written straight to the default shared preferences under the same key the settings
        // checkbox uses, with commit so isNetworkAllowed sees it at once; mobile is then refused.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_only", true).commit();
        assertFalse(dm.isNetworkAllowed());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(dm.isNetworkAllowed());
        // With wifi_only set, wifi is allowed only while connected, and a null active network is
        // refused.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(dm.isNetworkAllowed());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(dm.isNetworkAllowed());
    }
}
