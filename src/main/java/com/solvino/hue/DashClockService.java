/*
 * Publishes one place's current weather to DashClock each time the extension is asked to update.
 * It loads places in saved order through DataManager. It picks the place matching the last saved
 * location when the current-location setting is on, otherwise the place whose ID equals the chosen
 * setting, and otherwise the first place. The click opens MainActivity at that place's list index.
 */
package com.solvino.hue;

import android.content.Intent;
import android.util.Log;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import java.util.ArrayList;

public class DashClockService extends DashClockExtension{

    DataManager dm;
    SettingsManager sm;
    CustomLocation currentLocation;

    @Override
    protected void onUpdateData(int reason){
        dm = DataManager.getInstance(this);
        sm = new SettingsManager(this);
        Log.d("App", "DashClockService()");
        currentLocation = sm.getSavedLastKnownLocation();
        // Makes DashClock call onUpdateData again whenever the screen turns on, as well as on its
        // own schedule.
        setUpdateWhenScreenOn(true);
        // Starts as a place ID; the branches below replace it with the list index sent in the
        // click intent.
        int usePosition = sm.usePosition();

        ArrayList<Long> order = sm.getOrder();
        // Passing true lets getPlaces add the current location as a new place when it is missing
        // and the network allows.
        ArrayList<Place> tempPlaces = dm.getPlaces(true, order);
        Place usePlace = new Place();
        boolean found = false;
        if(sm.useCurrent()){
            // This loop has no found guard, so when several places share the saved city and
            // country the last one wins.
            for(Place place : tempPlaces){
                if(place.getLocation().getCity().equals(currentLocation.getCity()) && place.getLocation().getCountry().equals(currentLocation.getCountry())){
                    usePlace = place;
                    usePosition = tempPlaces.indexOf(place);
                    found = true;
                }
            }
        }else if(dm.placeExists(usePosition)){
                for(Place place : tempPlaces){
                    // Unlike the loop above, the first place with the matching ID wins.
                    if(place.getID() == usePosition && !found){
                        usePlace = place;
                        usePosition = tempPlaces.indexOf(place);
                        found = true;
                    }
                }
        }
        Log.d("App-Dash", "Found - "+String.valueOf(found));
        // With no match, the first place in order is used and the click opens index 0; an empty
        // list leaves the blank Place.
        if(!found) {
            usePosition = 0;

            try {
                usePlace = tempPlaces.get(0);
            }catch(Exception e){

            }
        }
        try {
            if(!usePlace.getLocation().getCity().isEmpty() && usePlace.getLocation().getCity() != null) {
                int currentTemp;
                if (sm.useCelsius()) {
                    // Day 0, time slot 0 serves as the current conditions; an empty day or slot
                    // list throws, the catch below swallows it, and nothing is published.
                    currentTemp = usePlace.getDays().get(0).getTimes().get(0).getTemp().getValueC();
                } else {
                    currentTemp = usePlace.getDays().get(0).getTimes().get(0).getTemp().getValueF();
                }
                // The icon judges night from the live clock, while the title's condition text uses
                // the slot's own from/to span.
                publishUpdate(new ExtensionData()
                        .visible(true)
                        .icon(UIFormat.getDashClockIcon(usePlace.getDays().get(0).getTimes().get(0).getCode(), dm.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0), true)))
                        .status(currentTemp + "°")
                        .expandedTitle(currentTemp + "°" + " - " + UIFormat.formatConditionSimple(usePlace.getDays().get(0).getTimes().get(0).getCode(), dm.isNight(usePlace.getDays().get(0), usePlace.getDays().get(0).getTimes().get(0))))
                        .expandedBody(usePlace.getLocation().getCity() + ", " + usePlace.getLocation().getCountry())
                        .clickIntent(new Intent(this, MainActivity.class).putExtra("position", usePosition))
                );
            }
        }catch(Exception e){
        }
    stopSelf();
    }

}
