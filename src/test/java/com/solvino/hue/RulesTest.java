/*
 * Checks the DataManager, SettingsManager and MainActivity rules that forecast fetching rests on:
 * when a cached forecast is stale, when a slot or the clock counts as night, how places are
 * ordered, added and deduplicated, how the saved order is stored and read back, and which place
 * MainActivity opens first. Each test builds its objects on the Robolectric application and
 * asserts on their return values, except the last, which also reads MainActivity's selectedPlace
 * after create.
 */
package com.solvino.hue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of DataManager that the forecast jobs rest on. */
public class RulesTest extends AppTestBase {

    /**
     * With nothing cached for place 1 an update is needed. After caching a forecast, the first
     * argument behaves as the last-update time: 44 minutes back (2640 s) needs no update, while 45
     * minutes and one second back (2701 s) does, so the limit sits at 45 minutes.
     */
    @Test
    public void anUpdateIsNeededWithoutCacheOrFromFortyFiveMinutes() {
        DataManager dm = new DataManager(RuntimeEnvironment.getApplication());
        double now = System.currentTimeMillis() / 1000;
        assertTrue(dm.isUpdateNeeded(now, 1, "London", "United Kingdom"));
        dm.saveXMLToCache(WeatherServer.forecast("London", "GB", (long) now), 1, "London", "United Kingdom");
        assertFalse(dm.isUpdateNeeded(now - 44 * 60, 1, "London", "United Kingdom"));
        assertTrue(dm.isUpdateNeeded(now - 45 * 60 - 1, 1, "London", "United Kingdom"));
    }

    @Test
    public void nightBySlotAndByTheClock() {
        // In the two-argument form, with sunrise 100 and sunset 200, slot 120–180 lies in
        // daylight, while slot 150–250 runs past sunset and counts as night.
        Day day = new Day();
        day.setSunrise(100);
        day.setSunset(200);
        assertFalse(DataManager.isNight(day, new Time(120, 180, 800, null, null)));
        assertTrue(DataManager.isNight(day, new Time(150, 250, 800, null, null)));
        // With true as the third argument the slot (0–1) plays no part: sunrise and sunset an hour
        // each side of now make it day, and a sunset one second ago makes it night.
        long now = System.currentTimeMillis() / 1000;
        day.setSunrise(now - 3600);
        day.setSunset(now + 3600);
        assertFalse(DataManager.isNight(day, new Time(0, 1, 800, null, null), true));
        day.setSunset(now - 1);
        assertTrue(DataManager.isNight(day, new Time(0, 1, 800, null, null), true));
    }

    @Test
    public void orderPutsTheNamedPlacesFirst() {
        // Places 1, 2 and 3 with order [3, 1] come out as 3, then 1, then 2, which the order does
        // not name.
        ArrayList<Place> places = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            Place place = new Place();
            place.setID(id);
            places.add(place);
        }
        ArrayList<Place> ordered = new DataManager(RuntimeEnvironment.getApplication())
                .orderPlaces(places, new ArrayList<>(Arrays.asList(3L, 1L)));
        assertEquals(Arrays.asList(places.get(2), places.get(0), places.get(1)), ordered);
    }

    @Test
    public void addPlaceRefusesEmptyNamesAndStoredPlacesAndKeepsOneAutomatic() {
        DataManager dm = new DataManager(RuntimeEnvironment.getApplication());
        // An empty city or a null country is refused with false.
        assertFalse(dm.addPlace(new CustomLocation("", "France", "FR", 0, 0), false, false));
        assertFalse(dm.addPlace(new CustomLocation("Paris", null, "FR", 0, 0), false, false));
        assertTrue(dm.addPlace(new CustomLocation("Paris", "France", "FR", 0, 0), false, true));
        assertTrue(dm.addPlace(new CustomLocation("Oslo", "Norway", "NO", 0, 0), false, true));
        // Paris and Oslo were both added as automatic, yet the count is 1, so only one automatic
        // place is kept.
        assertEquals(1, dm.getCount());
        // An automatic place is no stored place: the same city may be added by hand, but only once.
        ArrayList<Place> places = dm.getPlaces(false, new ArrayList<Long>());
        assertFalse(dm.doesThisLocationExist(places, new CustomLocation("Oslo", "Norway", "NO", 0, 0)));
        assertTrue(dm.addPlace(new CustomLocation("Oslo", "Norway", "NO", 0, 0), false, false));
        assertFalse(dm.addPlace(new CustomLocation("Oslo", "Norway", "NO", 0, 0), false, false));
        assertEquals(2, dm.getCount());
    }

    @Test
    public void theOrderIsSavedAsIdsAndReadBack() {
        SettingsManager sm = new SettingsManager(RuntimeEnvironment.getApplication());
        // With nothing saved the order reads [0]; after saving an empty list it reads empty, so
        // the two cases stay apart.
        assertEquals(Arrays.asList(0L), sm.getOrder());
        sm.saveOrder(new ArrayList<>(Arrays.asList(3L, 1L, 7L)));
        assertEquals(Arrays.asList(3L, 1L, 7L), sm.getOrder());
        sm.saveOrder(new ArrayList<>());
        assertEquals(new ArrayList<Long>(), sm.getOrder());
    }

    @Test
    public void theFirstPlaceShownComesFromTheDashThenTheSavedSelection() {
        DatabaseHelper dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        dh.addPlace("Paris", "France", "FR", 0, 0, false);
        dh.addPlace("Oslo", "Norway", "NO", 0, 0, false);
        Intent dash = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("position", 1);
        // With two stored places, a position of 1 from the intent is used, while 5, past the end,
        // falls back to 0.
        assertEquals(1, Robolectric.buildActivity(MainActivity.class, dash).create().get().selectedPlace);
        dash.putExtra("position", 5);
        assertEquals(0, Robolectric.buildActivity(MainActivity.class, dash).create().get().selectedPlace);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // A saved selection of 5 is out of range, and openFirstPlace leaves the selectedPlace
        // already set at 1.
        activity.sm.saveSelected(5);
        activity.selectedPlace = 1;
        activity.openFirstPlace();
        assertEquals(1, activity.selectedPlace);
    }
}
