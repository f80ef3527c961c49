/*
 * A home-screen widget shows the current conditions and a four-day forecast for one saved place.
 * onUpdate hands each widget ID to updateAppWidget. That method first calls getUsePlace, which
 * picks the place and writes the static usePosition, then fills a RemoteViews from the place's
 * first time of day 0 and from days 1 to 4. Icons are loaded from assets through pathToBitmap. The
 * method ends by attaching two click intents. The configure activity calls updateAppWidget
 * directly as well, so the same rendering runs when a widget is placed or saved.
 */
package com.solvino.hue;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implementation of App Widget functionality.
 */
public class NewAppWidget extends AppWidgetProvider {
    /**
     * Written by getUsePlace and read when the main intent is built. It holds the widget's stored
     * value first, then the index of the matched place in the ordered list, or 0 on fallback. It
     * is static, so all widget IDs share it and each update overwrites it. It must be set by
     * getUsePlace for the same widget before the intent reads it.
     */
    static int usePosition;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Each widget is updated on its own. If an asset fails to load, or the place has no
            // forecast yet, the exception is printed and the loop goes on to the next widget.
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } catch (IOException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * The chosen place must have at least five days (indices 0 to 4), and day 0 must have at least
     * one time. With less, get() throws IndexOutOfBoundsException.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) throws IOException {
        final SettingsManager sm = new SettingsManager(context);
        final DataManager dm = DataManager.getInstance(context);

        // Must come before the main intent is built below, because this call sets usePosition,
        // which that intent carries.
        Place usePlace = getUsePlace(context, appWidgetId);

        // The place has already been picked before this call, and every view below reads from that
        // same Place object.
        dm.updatePlaces();

        boolean useCelsius = sm.useCelsius();

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);

        if (useCelsius) {
            views.setTextViewText(R.id.title, usePlace.getDays().get(0).getTimes().get(0).getTemp().getValueC()+"\u00ba - " + UIFormat.formatConditionSimple(usePlace.getDays().get(0).getTimes().get(0).getCode(), DataManager.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0), true)));
        } else {
            views.setTextViewText(R.id.title, usePlace.getDays().get(0).getTimes().get(0).getTemp().getValueF()+"\u00ba - " + UIFormat.formatConditionSimple(usePlace.getDays().get(0).getTimes().get(0).getCode(), DataManager.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0), true)));
        }
        views.setTextViewText(R.id.subtitle, usePlace.getLocation().getCity());
        views.setInt(R.id.forecastDivider, "setBackgroundColor", UIFormat.backgroundColorWidgetDivider(usePlace.getDays().get(0).getTimes().get(0).getCode(), DataManager.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0), true)));

        // A base colour of "1a1a1a" gives a black container at alpha round(0.75 × 255) =
        // round(191.25) = 191. Any other base goes through UIFormat.backgroundColor with alpha
        // 0.88f.
        if (UIFormat.backgroundColorBase(usePlace.getDays().get(0).getTimes().get(0).getCode(), DataManager.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0), true)).equals("1a1a1a")){
            views.setInt(R.id.forecastContainer, "setBackgroundColor", Color.argb((int) Math.round(0.75*255), 0, 0, 0));

        }else{
            views.setInt(R.id.forecastContainer, "setBackgroundColor", UIFormat.backgroundColor(usePlace.getDays().get(0).getTimes().get(0).getCode(), 0, DataManager.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0), true), 0.88f));
        }

        // Only a "f6f6f6" base switches the title and subtitle to dark grey #3e3e3e and uses the
        // black settings icon. For any other base the layout's own text colours and icon stay in
        // place.
        if (UIFormat.backgroundColorBase(usePlace.getDays().get(0).getTimes().get(0).getCode(), DataManager.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0), true)).equals("f6f6f6")){
            views.setTextColor(R.id.title, Color.parseColor("#3e3e3e"));
            views.setTextColor(R.id.subtitle, Color.parseColor("#3e3e3e"));
            views.setImageViewResource(R.id.settings, R.drawable.settings_widget_black);
        }

        // The big current icon uses the time-level code and night flag, while the forecast icons
        // below use day-level codes.
        views.setImageViewBitmap(R.id.icon, pathToBitmap(context, UIFormat.getIcon(usePlace.getDays().get(0).getTimes().get(0).getCode(), false, DataManager.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0), true))));

        // Columns 1 to 4 map to days 1 to 4, and day 0 is shown only in the title area.
        views.setTextViewText(R.id.time1, UIFormat.formatWidgetDate(context, usePlace.getDays(), 1));
        views.setTextViewText(R.id.time2, UIFormat.formatWidgetDate(context, usePlace.getDays(), 2));
        views.setTextViewText(R.id.time3, UIFormat.formatWidgetDate(context, usePlace.getDays(), 3));
        views.setTextViewText(R.id.time4, UIFormat.formatWidgetDate(context, usePlace.getDays(), 4));

        // Each column reads "min º - max º", so a minimum of 12 and a maximum of 19 give "12º -
        // 19º".
        if (useCelsius) {
            views.setTextViewText(R.id.temp1, usePlace.getDays().get(1).getTemp().getMinC() + "\u00ba" + " - " + usePlace.getDays().get(1).getTemp().getMaxC() + "\u00ba");
            views.setTextViewText(R.id.temp2, usePlace.getDays().get(2).getTemp().getMinC() + "\u00ba" + " - " + usePlace.getDays().get(2).getTemp().getMaxC() + "\u00ba");
            views.setTextViewText(R.id.temp3, usePlace.getDays().get(3).getTemp().getMinC() + "\u00ba" + " - " + usePlace.getDays().get(3).getTemp().getMaxC() + "\u00ba");
            views.setTextViewText(R.id.temp4, usePlace.getDays().get(4).getTemp().getMinC() + "\u00ba" + " - " + usePlace.getDays().get(4).getTemp().getMaxC() + "\u00ba");
        } else {
            views.setTextViewText(R.id.temp1, usePlace.getDays().get(1).getTemp().getMinF() + "\u00ba" + " - " + usePlace.getDays().get(1).getTemp().getMaxF() + "\u00ba");
            views.setTextViewText(R.id.temp2, usePlace.getDays().get(2).getTemp().getMinF() + "\u00ba" + " - " + usePlace.getDays().get(2).getTemp().getMaxF() + "\u00ba");
            views.setTextViewText(R.id.temp3, usePlace.getDays().get(3).getTemp().getMinF() + "\u00ba" + " - " + usePlace.getDays().get(3).getTemp().getMaxF() + "\u00ba");
            views.setTextViewText(R.id.temp4, usePlace.getDays().get(4).getTemp().getMinF() + "\u00ba" + " - " + usePlace.getDays().get(4).getTemp().getMaxF() + "\u00ba");
        }

        // The forecast icons always pass false for the night flag, so days 1 to 4 are always drawn
        // in their day style.
        views.setImageViewBitmap(R.id.icon1, pathToBitmap(context, UIFormat.getIcon(usePlace.getDays().get(1).getCode(), false, false)));
        views.setImageViewBitmap(R.id.icon2, pathToBitmap(context, UIFormat.getIcon(usePlace.getDays().get(2).getCode(), false, false)));
        views.setImageViewBitmap(R.id.icon3, pathToBitmap(context, UIFormat.getIcon(usePlace.getDays().get(3).getCode(), false, false)));
        views.setImageViewBitmap(R.id.icon4, pathToBitmap(context, UIFormat.getIcon(usePlace.getDays().get(4).getCode(), false, false)));

        // Three dividers are coloured here, from days 1 to 3, and none is set from day 4.
        views.setInt(R.id.divider1, "setBackgroundColor", UIFormat.backgroundColorWidgetDivider(usePlace.getDays().get(1).getCode(), false));
        views.setInt(R.id.divider2, "setBackgroundColor", UIFormat.backgroundColorWidgetDivider(usePlace.getDays().get(2).getCode(), false));
        views.setInt(R.id.divider3, "setBackgroundColor", UIFormat.backgroundColorWidgetDivider(usePlace.getDays().get(3).getCode(), false));

        // The second argument rises from 0 to 3 with the column while the alpha stays at 0.84f.
        // The current container above passes 0 with 0.88f.
        views.setInt(R.id.widgetForecast1, "setBackgroundColor", UIFormat.backgroundColor(usePlace.getDays().get(1).getCode(), 0, false, 0.84f));
        views.setInt(R.id.widgetForecast2, "setBackgroundColor", UIFormat.backgroundColor(usePlace.getDays().get(2).getCode(), 1, false, 0.84f));
        views.setInt(R.id.widgetForecast3, "setBackgroundColor", UIFormat.backgroundColor(usePlace.getDays().get(3).getCode(), 2, false, 0.84f));
        views.setInt(R.id.widgetForecast4, "setBackgroundColor", UIFormat.backgroundColor(usePlace.getDays().get(4).getCode(), 3, false, 0.84f));


        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("position", usePosition);
        // Setting the data to the intent's own URI puts the position extra into what
        // Intent.filterEquals compares. Without it, every main intent with request code 0 would
        // match one shared PendingIntent, and FLAG_UPDATE_CURRENT would leave all widgets with the
        // extras of the last update.
        mainIntent.setData(Uri.parse(mainIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent mainPendIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.forecast_item, mainPendIntent);

        // The settings button reopens the configure screen for this widget ID. With savingWidget
        // set to true, that screen names its menu item "Save Widget". NO_HISTORY keeps the screen
        // out of the back stack once the user leaves it.
        Intent settingsIntent = new Intent(context, NewAppWidgetConfigureActivity.class);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingsIntent.putExtra("savingWidget", true);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // As with the main intent, the URI carries the widget ID, so each widget gets its own
        // settings PendingIntent instead of sharing one.
        settingsIntent.setData(Uri.parse(settingsIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent settingsPendIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.settings, settingsPendIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The path is relative to the app's assets folder. A missing asset makes open throw
     * IOException, which reaches the caller, while a file that cannot be decoded makes
     * decodeStream return null.
     */
    static Bitmap pathToBitmap(Context context, String path) throws IOException {
        InputStream is = context.getAssets().open(path);
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        is.close();
        return bitmap;
    }

    /**
     * Picks the place for this widget: either the one matching the device location, or the one
     * with the stored ID. If neither matches, it takes the first place. If the list is empty, it
     * returns an empty Place with no days and an empty location.
     */
    static Place getUsePlace(Context context, int appWidgetId) {
        SettingsManager sm = new SettingsManager(context);
        DataManager dm = DataManager.getInstance(context);

        ArrayList<Place> tempPlaces;
        // The device location is used when it has a city. TextUtils.isEmpty treats null as empty,
        // so a null city goes to the saved last-known location. If anything throws, such as a null
        // location, the saved one is tried again, and if that also throws an empty CustomLocation
        // is used.
        CustomLocation currentLocation = dm.getCurrentLocation();
        try {
            if (TextUtils.isEmpty(currentLocation.getCity())){
                currentLocation = sm.getSavedLastKnownLocation();
            }
        } catch (Exception e) {
            try {
                currentLocation = sm.getSavedLastKnownLocation();
            } catch (Exception ee){
                currentLocation = new CustomLocation();
                ee.printStackTrace();
            }
        }

        // In the fixed-place branch this stored value is treated as a place ID, not an index.
        // After a match it is replaced by the index in tempPlaces, so a stored 7 matching the
        // place with ID 7 at index 2 leaves usePosition at 2.
        usePosition = sm.useWidgetPosition(appWidgetId);

        ArrayList<Long> order = sm.getOrder();
        tempPlaces = dm.getPlaces(true, order);
        Place usePlace = new Place();

        boolean found = false;
        // City and country must both be equal. The loop has no break, so when several places
        // match, the last one wins.
        if (sm.useWidgetCurrent(appWidgetId)) {
            for (Place place : tempPlaces) {
                if (place.getLocation().getCity().equals(currentLocation.getCity()) && place.getLocation().getCountry().equals(currentLocation.getCountry())) {
                    usePlace = place;
                    usePosition = tempPlaces.indexOf(place);
                    found = true;
                }
            }
        } else {
            // The !found guard makes the first place with the stored ID win.
            if (dm.placeExists(usePosition)) {
                for (Place place : tempPlaces) {
                    if (place.getID() == (usePosition) && !found) {
                        usePlace = place;
                        usePosition = tempPlaces.indexOf(place);
                        found = true;
                    }
                }
            }
        }

        Log.d("App-Dash", "Found - "+String.valueOf(found));

        // On fallback, the first place is used and the main intent carries its index, 0.
        if (!found) {
            usePosition = 0;
            try {
                // An empty list leaves the empty Place from above. The first get(0) on its days in
                // updateAppWidget then throws IndexOutOfBoundsException, which both onUpdate and
                // the configure menu catch.
                usePlace = tempPlaces.get(0);
            } catch (Exception ee) {

            }
        }
        return usePlace;
    }
}
