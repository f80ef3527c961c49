package com.solvino.hue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a new Application from Robolectric, so the app's shared single instances are
 * dropped first; the weather stand-in serves every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    HttpServer server;

    @Before
    public void resetApp() throws Exception {
        ReflectionHelpers.setStaticField(DataManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlaceDBHelper.class, "mInstance", null);
        server = Start.serveWeather();
    }

    /** Opens the app and waits for the forecast and its downloads. */
    MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idleUntil(() -> Start.forecastShown(activity) && !activity.dm.downloadingData);
        return activity;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }
}
