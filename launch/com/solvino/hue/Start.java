/*
 * The start: runs the app under Robolectric as a phone would, against the weather stand-in, and
 * prints what the screen shows, then places the home-screen widget and prints it. Run by the
 * README's start command (bash start). The tests use its helpers for the parts a phone gives: the
 * network server, the location fix and the main loop.
 */
package com.solvino.hue;

import android.Manifest.permission;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = serveWeather();
        giveFix(51.51, -0.13); // the middle of London
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> forecastShown(activity));
        System.out.println("== Drawer");
        printRows(activity.adapter, (ViewGroup) activity.findViewById(R.id.left_drawer));
        System.out.println("== Forecast of " + activity.places.get(activity.selectedPlace).getLocation().getCity());
        ListView forecast = (ListView) activity.findViewById(R.id.forecastList);
        printRows(forecast.getAdapter(), forecast);
        // A launcher places the home-screen widget.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        List<String> widget = new ArrayList<>();
        collectTexts(widgets.getViewFor(widgets.createWidget(NewAppWidget.class, R.layout.new_app_widget)), widget);
        System.out.println("== Widget");
        System.out.println("  " + String.join(" | ", widget));
        Thread.sleep(500);
        idleUntil(() -> !activity.dm.downloadingData);
        server.stop(0);
    }

    /** Starts the weather stand-in on a free local port and points the app at it. */
    static HttpServer serveWeather() throws Exception {
        HttpServer server = WeatherServer.start(0);
        System.setProperty("hue.base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather");
        return server;
    }

    /** Gives the device a last known GPS fix, with the location permissions. */
    static void giveFix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Runs the main looper while the app's worker threads download, for 20 seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean forecastShown(MainActivity activity) {
        View list = activity.findViewById(R.id.forecastList);
        return list != null && list.getVisibility() == View.VISIBLE;
    }

    /** The shown texts of each row of an adapter, " | " between them. */
    static List<String> rows(Adapter adapter, ViewGroup parent) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(adapter.getView(i, null, parent), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    static void printRows(Adapter adapter, ViewGroup parent) {
        for (String row : rows(adapter, parent)) {
            System.out.println("  " + row);
        }
    }

    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
