/*
 * The start with the word dashclock (bash start dashclock): the app gets its forecast as in Start,
 * then the DashClock stand-in binds DashClockService, asks it for an update and prints what it
 * publishes.
 */
package com.solvino.hue;

import com.google.android.apps.dashclock.api.ExtensionData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DashClockHost;

@RunWith(RobolectricTestRunner.class)
public class DashClockStart {

    @Test
    public void start() throws Exception {
        HttpServer server = Start.serveWeather();
        Start.giveFix(51.51, -0.13); // the middle of London
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.idleUntil(() -> Start.forecastShown(activity) && !activity.dm.downloadingData);
        ExtensionData data = DashClockHost.update(RuntimeEnvironment.getApplication(), DashClockService.class);
        System.out.println("== DashClock");
        if (data == null) {
            System.out.println("  nothing published");
        } else {
            System.out.println("  status: " + data.status());
            System.out.println("  title: " + data.expandedTitle());
            System.out.println("  body: " + data.expandedBody());
            System.out.println("  icon: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(data.icon()));
            System.out.println("  click: " + data.clickIntent().getComponent().getShortClassName()
                    + " position " + data.clickIntent().getIntExtra("position", -1));
        }
        server.stop(0);
    }
}
