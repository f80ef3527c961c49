/*
 * Covers the hourly update, boot, the home-screen widget and its configuration activity. openParis
 * stores Paris, gives a matching location and waits for MainActivity's forecast. Most tests start
 * from it or store places through DatabaseHelper, then read widgets through widgets, alarms
 * through alarms, and a widget's strings through texts. The update tests mark cached forecasts
 * stale, run UpdateService from its alarm intent, and wait until SettingsManager reports new data
 * and DataManager has stopped downloading before checking the requests made and the redrawn
 * widget.
 */
package com.solvino.hue;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.WeatherServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 14: the hourly update, boot, the home-screen widget and its configuration. */
public class WidgetTest extends AppTestBase {

    Context app = RuntimeEnvironment.getApplication();
    /**
     * Used to create widgets and read the views they are drawn into.
     */
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Reads the alarms the app has scheduled, such as the hourly update.
     */
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Paris stored by hand, and the device there too. */
    ActivityController<MainActivity> openParis() throws Exception {
        DatabaseHelper.getInstance(app).addPlace("Paris", "France", "FR", 48.86, 2.35, false);
        Start.giveFix(48.86, 2.35);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the forecast and for the download to end means places and their days are
        // filled when the caller reads them.
        Start.idleUntil(() -> Start.forecastShown(main.get()) && !main.get().dm.downloadingData);
        return main;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Start.collectTexts fills the list from the view, and the widget test compares the first
        // four entries by position.
        Start.collectTexts(view, texts);
        return texts;
    }

    @Test
    public void theWidgetShowsThePlaceAndOpensItOrItsSettings() throws Exception {
        Place paris = openParis().get().places.get(0);
        int id = widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        View widget = widgets.getViewFor(id);
        Time now = paris.getDays().get(0).getTimes().get(0);
        Day day1 = paris.getDays().get(1);
        // The expected first four texts are the current slot's Fahrenheit temperature and
        // condition, with night judged by the clock, then the city, the date label for day index
        // 1, and that day's Fahrenheit range; these use º, not °.
        assertEquals(Arrays.asList(now.getTemp().getValueF() + "º - " + UIFormat.formatConditionSimple(now.getCode(),
                        DataManager.isNight(paris.getDays().get(0), now, true)), "Paris",
                UIFormat.formatWidgetDate(app, paris.getDays(), 1), day1.getTemp().getMinF() + "º - " + day1.getTemp().getMaxF() + "º"),
                texts(widget).subList(0, 4));
        // There are ten texts in all and a drawn fourth icon, and the first forecast cell is
        // coloured by day 1's code at stripe 0, by day, with alpha 0.84.
        assertEquals(10, texts(widget).size());
        assertNotNull(((ImageView) widget.findViewById(R.id.icon4)).getDrawable());
        assertEquals(UIFormat.backgroundColor(day1.getCode(), 0, false, 0.84f),
                ((ColorDrawable) widget.findViewById(R.id.widgetForecast1).getBackground()).getColor());

        widget.findViewById(R.id.forecast_item).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping the forecast opens MainActivity at position 0, which that activity marks as
        // dashOverride.
        assertEquals(0, open.getIntExtra("position", -1));
        assertTrue(Robolectric.buildActivity(MainActivity.class, open).create().get().dashOverride);
        widget.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewAppWidgetConfigureActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The settings button opens the configuration for this widget id with savingWidget set.
        assertTrue(settings.getBooleanExtra("savingWidget", false));
    }

    @Test
    public void onSnowTheWidgetTurnsDark() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long id = DatabaseHelper.getInstance(app).addPlace("Oslo", "Norway", "NO", 59.91, 10.75, false);
        // Every code becomes 600, and sunrise and sunset sit an hour either side of now, so the
        // cached Oslo forecast is snow by day.
        new DataManager(app).saveXMLToCache(WeatherServer.forecast("Oslo", "NO", now).replaceAll("<code>\\d+", "<code>600")
                .replaceAll("<sunrise>\\d+", "<sunrise>" + (now - 3600)).replaceAll("<sunset>\\d+", "<sunset>" + (now + 3600)), id, "Oslo", "Norway");
        // The active network is cleared before the widget is created; the dark title and black
        // settings icon below must come from that snow forecast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View widget = widgets.getViewFor(widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget));
        assertEquals(Color.parseColor("#3e3e3e"), ((TextView) widget.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(R.drawable.settings_widget_black, shadowOf(((ImageView) widget.findViewById(R.id.settings)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theConfigurationListsThePlacesAndDrawsTheWidget() throws Exception {
        long parisId = openParis().get().places.get(0).getID();
        int id = widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        // Drawing the layout first gives the widget a view to read after the configuration saves.
        AppWidgetManager.getInstance(app).updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.new_app_widget));
        Intent intent = new Intent(app, NewAppWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("savingWidget", true);
        NewAppWidgetConfigureActivity config = Robolectric.buildActivity(NewAppWidgetConfigureActivity.class, intent).setup().get();
        CheckBoxPreference current = (CheckBoxPreference) config.findPreference("appwidget_current_" + id);
        ListPreference place = (ListPreference) config.findPreference("appwidget_location_" + id);
        // The current-location checkbox names the place in parentheses, and the place list offers
        // Paris with its id as the value.
        assertEquals("Use Current Location (Paris)", current.getTitle());
        assertEquals("Location to Show", place.getTitle());
        assertArrayEquals(new CharSequence[]{"Paris, France"}, place.getEntries());
        assertArrayEquals(new CharSequence[]{String.valueOf(parisId)}, place.getEntryValues());
        // The place list is disabled while current location is ticked and enabled once it is
        // cleared.
        assertFalse(place.isEnabled());
        current.getOnPreferenceChangeListener().onPreferenceChange(current, false);
        assertTrue(place.isEnabled());

        RoboMenu menu = new RoboMenu(config);
        // The options panel is built on a RoboMenu so the save item's title can be read.
        config.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Save Widget", menu.findItem(R.id.action_add_widget).getTitle());
        shadowOf(config).clickMenuItem(R.id.action_add_widget);
        // Saving returns RESULT_OK with the widget id and draws Paris into the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(texts(widgets.getViewFor(id)).contains("Paris"));

        // Started with no widget id, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(NewAppWidgetConfigureActivity.class).setup().get().isFinishing());
    }

    @Test
    public void onAFreshInstallTheWidgetAndItsConfigurationWaitForTheFirstForecast() throws Exception {
        int id = widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        Intent intent = new Intent(app, NewAppWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        NewAppWidgetConfigureActivity config = Robolectric.buildActivity(NewAppWidgetConfigureActivity.class, intent).setup().get();
        // With no places yet, the title names no place and the list is empty.
        assertEquals("Use Current Location", config.findPreference("appwidget_current_" + id).getTitle());
        assertEquals(0, ((ListPreference) config.findPreference("appwidget_location_" + id)).getEntries().length);

        Start.giveFix(52.52, 13.40);
        shadowOf(config).clickMenuItem(R.id.action_add_widget);
        // The first save, before any forecast, leaves the activity open; once the location near
        // Berlin yields a forecast on the widget, a second save returns RESULT_OK.
        assertFalse(config.isFinishing());
        Start.idleUntil(() -> texts(widgets.getViewFor(id)).contains("Berlin"));
        assertTrue(texts(widgets.getViewFor(id)).contains("Berlin"));
        shadowOf(config).clickMenuItem(R.id.action_add_widget);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
    }

    @Test
    public void theHourlyUpdateFetchesFlagsRedrawsAndTheAppReloads() throws Exception {
        ActivityController<MainActivity> main = openParis();
        main.pause().stop();
        // Stopping MainActivity leaves one alarm repeating every 3600000 ms, one hour, whose
        // pending intent starts UpdateService.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(3600000, alarm.getIntervalMs());
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());

        int id = widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        Start.idleUntil(() -> !main.get().dm.downloadingData);
        AppWidgetManager.getInstance(app).updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.new_app_widget));
        ContentValues stale = new ContentValues();
        stale.put("updated", 0);
        // Zeroing updated on every row of places makes each cached forecast look long past 45
        // minutes, so the service must fetch again; REQUESTS is then cleared to count only that
        // fetch.
        PlaceDBHelper.getInstance(app).getWritableDatabase().update("places", stale, null, null);
        WeatherServer.REQUESTS.clear();
        SettingsManager sm = new SettingsManager(app);
        // The service runs from the alarm's own intent, and the wait ends when new data is flagged
        // and downloading has stopped.
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        Start.idleUntil(() -> sm.hasNewData() && !main.get().dm.downloadingData);
        // Exactly one request is made, for Paris with its country code.
        assertEquals(Arrays.asList("Paris,FR"), WeatherServer.REQUESTS);
        assertTrue(texts(widgets.getViewFor(id)).contains("Paris"));

        main.restart().resume();
        // Resuming MainActivity clears the new-data flag and reloads places, whose updated time is
        // now above 0.
        assertFalse(sm.hasNewData());
        assertTrue(main.get().places.get(0).getUpdated() > 0);
    }

    @Test
    public void withoutALocationTheHourlyUpdateStillFetches() throws Exception {
        DatabaseHelper.getInstance(app).addPlace("Paris", "France", "FR", 48.86, 2.35, false);
        WeatherServer.REQUESTS.clear();
        // No location is given, yet the stored place is still fetched.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        DataManager dm = DataManager.getInstance(app);
        Start.idleUntil(() -> new SettingsManager(app).hasNewData() && !dm.downloadingData);
        assertEquals(Arrays.asList("Paris,FR"), WeatherServer.REQUESTS);
        assertFalse(dm.downloadingData);
    }

    @Test
    public void bootSchedulesTheHourlyUpdateAgain() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast before the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(UpdateService.class.getName(),
                shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theWidgetPlaceIsTheCurrentOneThenTheChosenThenTheFirst() {
        DatabaseHelper dh = DatabaseHelper.getInstance(app);
        dh.addPlace("Paris", "France", "FR", 48.86, 2.35, false);
        long oslo = dh.addPlace("Oslo", "Norway", "NO", 59.91, 10.75, false);
        SettingsManager sm = new SettingsManager(app);
        sm.saveLastKnownLocation(new CustomLocation("Oslo", "Norway", "NO", 59.91, 10.75));
        // For widget 7, a last known location of Oslo wins, and usePosition becomes 1, Oslo's
        // index after Paris.
        assertEquals("Oslo", NewAppWidget.getUsePlace(app, 7).getLocation().getCity());
        assertEquals(1, NewAppWidget.usePosition);
        sm.setUseWidgetCurrent(7, false);
        sm.setUseWidgetPosition(7, oslo);
        // With current location off, the saved id picks Oslo; an id matching no place, 99, falls
        // back to the first place, Paris.
        assertEquals("Oslo", NewAppWidget.getUsePlace(app, 7).getLocation().getCity());
        sm.setUseWidgetPosition(7, 99);
        assertEquals("Paris", NewAppWidget.getUsePlace(app, 7).getLocation().getCity());
    }
}
