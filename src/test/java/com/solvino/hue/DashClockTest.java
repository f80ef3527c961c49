/*
 * Tests the DashClock extension and its settings screen using places written straight into the
 * database and the forecast cache. store() makes a place look freshly downloaded, so
 * DashClockHost.update can ask DashClockService for data with no network wait. The tests then
 * rebuild the expected text from the same cached forecast and the SettingsManager choices. The
 * settings tests build DashClockSettings before and after storing places, to see its preferences
 * follow the database.
 */
package com.solvino.hue;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.google.android.apps.dashclock.api.ExtensionData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.DashClockHost;
import stubs.WeatherServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: the DashClock extension and its settings. */
public class DashClockTest extends AppTestBase {

    Context app = RuntimeEnvironment.getApplication();
    SettingsManager sm = new SettingsManager(app);

    /**
     * Adds a place that is not automatic, with coordinates 0, then caches a WeatherServer forecast
     * stamped with the current time in seconds under the new id. Returns that id, which the
     * settings tests use as a list value.
     */
    long store(String city, String country, String code) {
        long id = DatabaseHelper.getInstance(app).addPlace(city, country, code, 0, 0, false);
        new DataManager(app).saveXMLToCache(WeatherServer.forecast(city, code, System.currentTimeMillis() / 1000), id, city, country);
        return id;
    }

    @Test
    public void theExtensionPublishesTheCurrentPlaceAndOpensIt() throws Exception {
        // With nothing stored, the extension publishes nothing and update returns null.
        assertNull(DashClockHost.update(app, DashClockService.class));

        store("Paris", "France", "FR");
        // Saving Paris as the last known location makes it the current place, which the extension
        // prefers.
        sm.saveLastKnownLocation(new CustomLocation("Paris", "France", "FR", 48.86, 2.35));
        ExtensionData data = DashClockHost.update(app, DashClockService.class);
        // The expected values come from the first place in the saved order: its first day and that
        // day's first time slot.
        Day today = new DataManager(app).getPlaces(false, sm.getOrder()).get(0).getDays().get(0);
        Time now = today.getTimes().get(0);
        // The status is the Celsius value followed by a degree sign.
        String temp = now.getTemp().getValueC() + "°";
        assertEquals(temp, data.status());
        assertEquals(temp + " - " + UIFormat.formatConditionSimple(now.getCode(), DataManager.isNight(today, now)), data.expandedTitle());
        assertEquals("Paris, France", data.expandedBody());
        // The icon uses the three-argument isNight, while the title uses the two-argument one;
        // each expectation mirrors its own call.
        assertEquals(UIFormat.getDashClockIcon(now.getCode(), DataManager.isNight(today, now, true)), data.icon());
        Intent click = data.clickIntent();
        assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
        // Opening MainActivity with the click intent sets dashOverride and selects position 0, the
        // only place.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, click).setup().get();
        assertTrue(opened.dashOverride);
        assertEquals(0, opened.selectedPlace);
    }

    @Test
    public void theExtensionPlaceIsTheCurrentOneThenTheChosenThenTheFirst() throws Exception {
        long paris = store("Paris", "France", "FR");
        store("Oslo", "Norway", "NO");
        sm.saveLastKnownLocation(new CustomLocation("Oslo", "Norway", "NO", 59.91, 10.75));
        ExtensionData data = DashClockHost.update(app, DashClockService.class);
        assertEquals("Oslo, Norway", data.expandedBody());
        // Oslo was stored second, so it sits at position 1 of the saved order.
        assertEquals(1, data.clickIntent().getIntExtra("position", -1));
        // With the current place off, the extension uses the place whose id was saved with
        // setUsePosition.
        sm.setUseCurrent(false);
        sm.setUsePosition(paris);
        assertEquals("Paris, France", DashClockHost.update(app, DashClockService.class).expandedBody());
        // An id that matches no stored place falls back to the first place, at position 0.
        sm.setUsePosition(99);
        data = DashClockHost.update(app, DashClockService.class);
        assertEquals("Paris, France", data.expandedBody());
        assertEquals(0, data.clickIntent().getIntExtra("position", -1));
    }

    @Test
    public void theSettingsListTheStoredPlaces() {
        // Built before any place is stored, so the checkbox title names no city and the list has
        // no entries.
        DashClockSettings none = Robolectric.buildActivity(DashClockSettings.class).setup().get();
        assertEquals("Use Current Location", ((CheckBoxPreference) none.findPreference("current")).getTitle());
        assertEquals(0, ((ListPreference) none.findPreference("place")).getEntries().length);
        long paris = store("Paris", "France", "FR");
        long oslo = store("Oslo", "Norway", "NO");
        DashClockSettings settings = Robolectric.buildActivity(DashClockSettings.class).setup().get();
        // Once places exist, the title gains a city in brackets.
        assertEquals("Use Current Location (Paris)", ((CheckBoxPreference) settings.findPreference("current")).getTitle());
        ListPreference place = (ListPreference) settings.findPreference("place");
        assertArrayEquals(new CharSequence[]{"Paris, France", "Oslo, Norway"}, place.getEntries());
        // The entry values are the database ids as strings, in the same order as the "city,
        // country" entries.
        assertArrayEquals(new CharSequence[]{String.valueOf(paris), String.valueOf(oslo)}, place.getEntryValues());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
