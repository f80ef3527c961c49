/*
 * Opens MainActivity as a phone would and reads what it shows through Start's row helpers. With a
 * fix near Paris, the drawer and the forecast list are checked row by row; with no fix and no
 * stored places, the content frame must hold NoDataFragment and no place is stored.
 */
package com.solvino.hue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: opening the app. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void opensOnTheDrawerAndTheForecastOfThePlace() throws Exception {
        Start.giveFix(48.86, 2.35);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait is only for the list, not for the downloads to end.
        Start.idleUntil(() -> Start.forecastShown(activity));

        // The place rows come first, then the fixed rows Add Place, Update Data and Settings.
        List<String> drawer = Start.rows(activity.adapter, activity.leftDrawer);
        assertEquals("Paris | France", drawer.get(0));
        assertEquals("Add Place | Search for a city", drawer.get(1));
        assertEquals("Update Data | Network required", drawer.get(2));
        assertEquals("Settings | Change Units etc...", drawer.get(3));

        ListView list = (ListView) activity.findViewById(R.id.forecastList);
        List<String> forecast = Start.rows(list.getAdapter(), list);
        Day tomorrow = activity.places.get(0).getDays().get(1);
        assertEquals(6, forecast.size());
        // Today's row holds the temperature, condition, wind in mph, another field, the city and
        // "Updated just now"; a regex is used because the values vary.
        assertTrue(forecast.get(0), forecast.get(0).matches("-?\\d+° \\| [\\w ]+ \\| \\d+ mph \\| .* \\| Paris \\| Updated just now"));
        // Tomorrow's row uses the daytime condition (isNight false) and the Fahrenheit min–max
        // range.
        assertEquals("Tomorrow | " + UIFormat.formatConditionSimple(tomorrow.getCode(), false) + " | "
                + tomorrow.getTemp().getMinF() + "° - " + tomorrow.getTemp().getMaxF() + "°", forecast.get(1));
    }

    @Test
    public void withoutAFixOrPlacesShowsTheNoDataScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait ends as soon as any fragment is in the content frame.
        Start.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NoDataFragment);
        assertEquals(0, activity.dm.getCount());
    }
}
