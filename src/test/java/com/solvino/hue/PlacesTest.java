/*
 * Tests the places list: the automatic place from the device fix, the add dialog, selecting on
 * phone and tablet, removing and drag reordering. The helpers drive the real DrawerLayout by
 * stepping it with the looper, so actions that wait for the drawer to close do run. Places are
 * read back from MainActivity.places and from the PlaceFragment that is shown. Most tests write
 * places straight into DatabaseHelper before opening, so the first open downloads their forecasts
 * from the local weather server.
 */
package com.solvino.hue;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 7: the device location, adding, selecting, removing and reordering places. */
public class PlacesTest extends AppTestBase {

    Context app = RuntimeEnvironment.getApplication();

    /** A phone's drawer moves only while it is drawn: step it along until it settles. */
    static void settle(MainActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // 60 steps of 16 ms, about one second of frames; computeScroll moves the drawer one frame
        // and idleFor runs the work posted for that frame.
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static void tapInOpenDrawer(MainActivity activity, int row) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle(activity);
        // The view passed is null; the position and the id are both the row index.
        activity.leftDrawer.performItemClick(null, row, row);
        // Settling again lets the close finish and anything waiting on it run.
        settle(activity);
    }

    /**
     * Cities in the activity's current place order.
     */
    static List<String> cities(MainActivity activity) {
        List<String> cities = new ArrayList<>();
        for (Place place : activity.places) {
            cities.add(place.getLocation().getCity());
        }
        return cities;
    }

    @Test
    public void theDeviceCityIsAddedOnceAsTheAutomaticPlaceAndSwappedWhenTheDeviceMoves() throws Exception {
        Start.giveFix(48.86, 2.35);
        MainActivity first = open();
        // With a Paris fix, the first open adds Paris as the automatic place and saves it as the
        // last known location.
        assertTrue(first.places.get(0).getAuto());
        assertEquals("Paris", new SettingsManager(app).getSavedLastKnownLocation().getCity());
        assertEquals(6, first.places.get(0).getDays().size());
        View row = first.adapter.getView(0, null, first.leftDrawer);
        // Deleting the only place leaves it in the list: the last place is never removed.
        row.findViewById(R.id.navDelete).performClick();
        assertEquals(1, first.places.size());

        // Reopening with the same fix adds no second Paris.
        MainActivity second = open();
        assertEquals(Arrays.asList("Paris"), cities(second));

        Start.giveFix(40.42, -3.70);
        // A fix in Madrid replaces the automatic Paris place instead of adding to it, and the
        // fragment shows Madrid.
        MainActivity moved = open();
        assertEquals(Arrays.asList("Madrid"), cities(moved));
        assertEquals("Madrid", shownCity(moved));
    }

    @Test
    public void addingAPlaceFromTheDialog() throws Exception {
        Start.giveFix(48.86, 2.35);
        MainActivity activity = open();
        // The row just after the places, at index places.size(), is Add Place.
        tapInOpenDrawer(activity, activity.places.size());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog asks for the soft keyboard to show at once.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
                dialog.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
        // The network error is hidden while connected.
        assertEquals(View.GONE, dialog.findViewById(R.id.errorNetwork).getVisibility());
        ListView matches = (ListView) dialog.findViewById(R.id.placeList);
        ((EditText) dialog.findViewById(R.id.location)).setText("Lon");
        // Typing starts the search; the wait ends when the first matches arrive.
        Start.idleUntil(() -> matches.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("London | United Kingdom", "London | Canada"),
                Start.rows(matches.getAdapter(), matches));

        // Picks the Canadian London, then waits for its "London,CA" fetch and for the second
        // place.
        matches.performItemClick(null, 1, 1);
        Start.idleUntil(() -> WeatherServer.REQUESTS.contains("London,CA") && !activity.dm.downloadingData && activity.places.size() == 2);
        assertEquals(Arrays.asList("Paris", "London"), cities(activity));
        // The new place is selected, has six days and is not automatic.
        assertEquals(1, activity.selectedPlace);
        assertEquals(6, activity.places.get(1).getDays().size());
        assertFalse(activity.places.get(1).getAuto());

        // The same city and country code again is refused with a toast.
        activity.addPlace(new CustomLocation("London", "Canada", "CA", 42.98, -81.25), true, false);
        assertEquals("Place already exists", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.location)).setText("Zzz");
        // A query with no match empties the list.
        Start.idleUntil(() -> matches.getAdapter().getCount() == 0);
        assertEquals(0, matches.getAdapter().getCount());

        // With no network, a new dialog shows the error view.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.addPlaceDialog();
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestDialog().findViewById(R.id.errorNetwork).getVisibility());
    }

    /**
     * Both places are stored before setup, so they open in this order; the wait covers the
     * forecast and the downloads.
     */
    MainActivity openWithParisAndLondon(ActivityController<MainActivity> controller) throws Exception {
        DatabaseHelper.getInstance(app).addPlace("Paris", "France", "FR", 48.86, 2.35, false);
        DatabaseHelper.getInstance(app).addPlace("London", "United Kingdom", "GB", 51.51, -0.13, false);
        MainActivity activity = controller.setup().get();
        Start.idleUntil(() -> Start.forecastShown(activity) && !activity.dm.downloadingData);
        return activity;
    }

    static String shownCity(MainActivity activity) {
        // The shown city comes from the PlaceFragment in the content frame.
        return ((PlaceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).place.getLocation().getCity();
    }

    @Test
    public void selectingAPlaceOnAPhoneOnceTheDrawerHasClosed() throws Exception {
        MainActivity activity = openWithParisAndLondon(Robolectric.buildActivity(MainActivity.class));
        assertEquals("Paris", shownCity(activity));
        // On a phone the selection waits for the drawer to close, so tapInOpenDrawer settles it
        // before the new forecast is awaited.
        tapInOpenDrawer(activity, 1);
        Start.idleUntil(() -> Start.forecastShown(activity));
        assertEquals(1, activity.selectedPlace);
        assertEquals("London", shownCity(activity));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletAPlaceIsSelectedAtOnceAndUpdateHasNoDrawerToClose() throws Exception {
        MainActivity activity = openWithParisAndLondon(Robolectric.buildActivity(MainActivity.class));
        assertTrue(activity.isTablet);
        // On a tablet there is no drawer to close, so the tap selects at once and one looper idle
        // is enough.
        activity.leftDrawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("London", shownCity(activity));
        // With two places, index 3 is Update Data; its toast needs no drawer to close.
        activity.leftDrawer.performItemClick(null, 3, 3);
        assertEquals("Give me a moment to update", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingAPlaceButNeverTheLast() throws Exception {
        MainActivity activity = openWithParisAndLondon(Robolectric.buildActivity(MainActivity.class));
        // Deleting Paris removes it from the list, from the database and from the saved order,
        // which keeps only London's id.
        activity.adapter.getView(0, null, activity.leftDrawer).findViewById(R.id.navDelete).performClick();
        assertEquals(Arrays.asList("London"), cities(activity));
        assertEquals(1, DatabaseHelper.getInstance(app).getCount());
        assertEquals(Arrays.asList(activity.places.get(0).getID()), new SettingsManager(app).getOrder());
        // A delete on the last remaining place changes nothing.
        activity.adapter.getView(0, null, activity.leftDrawer).findViewById(R.id.navDelete).performClick();
        assertEquals(Arrays.asList("London"), cities(activity));
    }

    @Test
    public void removingAnotherPlaceKeepsTheShownOne() throws Exception {
        DatabaseHelper.getInstance(app).addPlace("Paris", "France", "FR", 48.86, 2.35, false);
        DatabaseHelper.getInstance(app).addPlace("Oslo", "Norway", "NO", 59.91, 10.75, false);
        DatabaseHelper.getInstance(app).addPlace("New York", "United States", "US", 40.71, -74.01, false);
        MainActivity activity = open();
        activity.selectPlace(1);
        // Deleting New York, after the selected Oslo, leaves the selection at 1.
        activity.adapter.getView(2, null, activity.leftDrawer).findViewById(R.id.navDelete).performClick();
        assertEquals(1, activity.selectedPlace);
        // Deleting Paris, before Oslo, shifts Oslo to 0 and the selection follows it; the idle
        // lets the fragment change.
        activity.adapter.getView(0, null, activity.leftDrawer).findViewById(R.id.navDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.selectedPlace);
        assertEquals("Oslo", shownCity(activity));
    }

    @Test
    public void reorderingByDragIsKeptAndTheFixedRowsRefuseIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = openWithParisAndLondon(controller);
        // The drop listener is read from the list by reflection and called as a finished drag
        // would call it.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(activity.leftDrawer, "mDropListener");
        // drop(0, 1) moves Paris below London.
        drop.drop(0, 1);
        assertEquals(Arrays.asList("London", "Paris"), cities(activity));
        // Index 2 is Add Place, a fixed row, so the drop is refused with a toast and the order is
        // kept.
        drop.drop(0, 2);
        assertEquals("Can't place it there, sorry", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("London", "Paris"), cities(activity));
        controller.pause().stop().destroy();
        // A rebuilt activity shows the same order, so the drop was saved.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("London", "Paris"), cities(restarted));

        // A drop while Update Data is downloading the first place lets the download go on.
        Start.idleUntil(() -> !restarted.dm.downloadingData);
        // downloading opens when a request reaches the server; dropped lets that request answer
        // only after the drop.
        CountDownLatch downloading = new CountDownLatch(1);
        CountDownLatch dropped = new CountDownLatch(1);
        server.removeContext("/");
        // The server's handler at "/" is replaced by one that blocks until the drop, then answers
        // 500 with no body.
        server.createContext("/", exchange -> {
            downloading.countDown();
            try {
                dropped.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // With two places, index 3 is Update Data, which starts the download.
        restarted.leftDrawer.performItemClick(null, 3, 3);
        // The test thread waits here until the worker's request is in flight.
        downloading.await();
        ((DragSortListView.DropListener) ReflectionHelpers.getField(restarted.leftDrawer, "mDropListener")).drop(0, 1);
        // Releasing the request lets the 500 answer end the download.
        dropped.countDown();
        // downloadingData must clear: the drop made during the download did not stop it from
        // finishing.
        Start.idleUntil(() -> !restarted.dm.downloadingData);
        assertFalse(restarted.dm.downloadingData);
    }
}
