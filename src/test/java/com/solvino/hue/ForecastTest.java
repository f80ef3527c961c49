/*
 * Tests downloading, caching and showing forecasts. WeatherServer.REQUESTS records each
 * "city,code" the local server is asked for, so the device-level tests count fetches after opening
 * MainActivity with Start's fix and looper helpers. The row tests build ForecastListAdapter and
 * HourlyListAdapter directly from hand-made Day and Time objects and need no network. REQUESTS is
 * a static list that outlives each test, so it is cleared before counting.
 */
package com.solvino.hue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import it.sephiroth.android.library.widget.HListView;
import stubs.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 8 and 9: downloading and caching forecasts, Update Data, and the hourly strip. */
public class ForecastTest extends AppTestBase {

    @Test
    public void fetchesOnceCachesAndShowsTheCacheWithoutNetwork() throws Exception {
        WeatherServer.REQUESTS.clear();
        Start.giveFix(48.86, 2.35);
        // The controller is kept so that this first run can be paused, stopped and destroyed like
        // a closed app.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Start.idleUntil(() -> Start.forecastShown(first.get()) && !first.get().dm.downloadingData);
        // Only one fetch is made: the fix near Paris becomes the single place "Paris,FR".
        assertEquals(Arrays.asList("Paris,FR"), WeatherServer.REQUESTS);
        assertNotNull(first.get().dm.getXMLFromCache(0, "Paris", "France"));
        first.pause().stop().destroy();

        // A restart within 45 minutes fetches nothing again; nor does one without network.
        open();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the next open has no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = open();
        assertTrue(Start.forecastShown(offline));
        // Six days still show, read from the cache, and the request list still holds only the
        // first fetch.
        assertEquals(6, offline.places.get(0).getDays().size());
        assertEquals(Arrays.asList("Paris,FR"), WeatherServer.REQUESTS);
    }

    @Test
    public void aPlaceTheServerDoesNotKnowKeepsTheProgressBar() throws Exception {
        // WeatherServer has no forecast for this place. The wait ends once its request was made
        // and downloading stopped, and then the progress bar must still be up and the list hidden.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addPlace("Atlantis", "Ocean", "AO", 0, 0, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idleUntil(() -> WeatherServer.REQUESTS.contains("Atlantis,AO") && !activity.dm.downloadingData);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.forecastList).getVisibility());
    }

    @Test
    public void updateDataFetchesEveryPlaceAgain() throws Exception {
        Start.giveFix(48.86, 2.35);
        MainActivity activity = open();
        WeatherServer.REQUESTS.clear();
        // Drawer rows are the places, then Add Place, then Update Data, so with one place Update
        // Data is at index 2, which is size + 1.
        int update = activity.places.size() + 1;
        activity.leftDrawer.performItemClick(null, update, update);
        // The toast appears at once on the tap, before any download.
        assertEquals("Give me a moment to update", ShadowToast.getTextOfLatestToast());
        // The wait ends once the first new request has come and downloading has stopped; only the
        // one place is fetched again.
        Start.idleUntil(() -> !WeatherServer.REQUESTS.isEmpty() && !activity.dm.downloadingData);
        assertEquals(Arrays.asList("Paris,FR"), WeatherServer.REQUESTS);
        assertTrue(Start.forecastShown(activity));
    }

    @Test
    public void aTapOpensAndClosesTheHourlyStrip() throws Exception {
        // The 24-hour clock makes the first hour read "0:00".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use24Clock", true).commit();
        Start.giveFix(48.86, 2.35);
        MainActivity activity = open();
        // Child 1 is tomorrow's row; row 0 shows the current conditions rather than a day summary.
        View row = ((ListView) activity.findViewById(R.id.forecastList)).getChildAt(1);
        View back = row.findViewById(R.id.back);
        HListView strip = (HListView) row.findViewById(R.id.hourlyScroll);
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

        row.findViewById(R.id.itemContainer).performClick();
        // Runs half a second of looper time so the opening animation finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // When open, the back view is as tall as the strip's layout height.
        assertEquals(strip.getLayoutParams().height, back.getHeight());
        Day day = activity.places.get(0).getDays().get(1);
        assertEquals(day.getTimes().size(), strip.getAdapter().getCount());
        // The first strip row holds the hour, the Fahrenheit temperature with a degree sign, and
        // the condition text.
        assertEquals("0:00 | " + day.getTimes().get(0).getTemp().getValueF() + "° | "
                + UIFormat.formatConditionSimple(day.getTimes().get(0).getCode(), DataManager.isNight(day, day.getTimes().get(0))),
                Start.rows(strip.getAdapter(), strip).get(0));

        row.findViewById(R.id.itemContainer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A second tap closes the strip back to zero height.
        assertEquals(0, back.getHeight());
    }

    @Test
    public void aSnowRowHasDarkTextAndADayWithoutHoursSaysSo() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Day> days = new ArrayList<>();
        // Two days with empty time lists; only the first is given a time below.
        for (int code : new int[]{800, 600}) {
            Day day = new Day(new GregorianCalendar(), code, new Temperature(), new Wind("N", 5, 8));
            day.setTimes(new ArrayList<>());
            days.add(day);
        }
        days.get(0).getTimes().add(new Time(0, 1, 800, new Temperature(), new Wind("N", 5, 8)));
        ForecastListAdapter adapter = new ForecastListAdapter(context, days, "Oslo", "Norway", 0, true, true, true);
        // Row 1 is the second day, code 600, the row this test's name calls snow.
        View row = adapter.getView(1, null, new ListView(context));
        assertEquals(Color.parseColor("#3e3e3e"), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
        // Its empty time list makes the tap show a toast instead of opening the strip.
        row.findViewById(R.id.itemContainer).performClick();
        assertEquals("Hourly forecast unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(row.findViewById(R.id.back).getVisibility() == View.VISIBLE);
    }

    @Test
    public void hourlyColoursPaintEachHourByItsWeather() {
        Context context = RuntimeEnvironment.getApplication();
        // Hourly colours must be on for each hour to get its own background.
        new SettingsManager(context).setUseHourlyColours(true);
        Day day = new Day();
        // A sunset at Long.MAX_VALUE means no hour falls after sunset, which matches the false
        // passed to backgroundColor below.
        day.setSunset(Long.MAX_VALUE);
        ArrayList<Time> times = new ArrayList<>(Arrays.asList(new Time(1, 2, 600, new Temperature(), null),
                new Time(1, 2, 500, new Temperature(), null)));
        // The adapter is handed the ImageLoader singleton, which must be initialised before use.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());
        HourlyListAdapter adapter = new HourlyListAdapter(context, times, true, ImageLoader.getInstance(),
                new ColorDrawable(Color.RED), new ColorDrawable(Color.RED), false, "UTC", day, 1);
        View snow = adapter.getView(0, null, null);
        assertEquals(Color.parseColor("#3e3e3e"), ((TextView) snow.findViewById(R.id.temp)).getCurrentTextColor());
        // Scrolling hands the snow hour's view on to the rain hour.
        View hour = adapter.getView(1, snow, null);
        // Reusing the snow view must reset both the background and the text colour, or the rain
        // hour would keep the dark text.
        assertEquals(UIFormat.backgroundColor(500, 0, false), ((ColorDrawable) hour.findViewById(R.id.timeChild).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) hour.findViewById(R.id.temp)).getCurrentTextColor());
    }
}
