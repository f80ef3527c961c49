/*
 * Shows the DashClock extension's preference screen and fills its dynamic parts from stored
 * places. It reads places in saved order without adding the current location. It labels the
 * current-location checkbox with the city of the place matching the last saved location, or of the
 * first place. It then fills the place list with city-and-country labels keyed by place ID.
 */
package com.solvino.hue;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class DashClockSettings extends SherlockPreferenceActivity{

    DataManager dm;
    SettingsManager sm;

    CustomLocation currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        currentLocation = new CustomLocation();
        addPreferencesFromResource(R.layout.dashclock_activity_settings);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dm = DataManager.getInstance(this);
        sm = new SettingsManager(this);
        currentLocation = sm.getSavedLastKnownLocation();

        DatabaseHelper db = new DatabaseHelper(this);
        db.open();

        ArrayList<Long> order = sm.getOrder();
        // Passing false keeps this screen from geocoding and inserting the current location as a
        // place.
        ArrayList<Place> tempPlaces = dm.getPlaces(false, order);
        Place usePlace = new Place();

        boolean found = false;
        // When several places share the saved city and country, the last match wins.
        for(Place place : tempPlaces){
            if(place.getLocation().getCity().equals(currentLocation.getCity()) && place.getLocation().getCountry().equals(currentLocation.getCountry())){
                usePlace = place;
                found = true;
            }
        }

        if(!found) {
            // With an empty list, get(0) throws, the trace is printed, and usePlace keeps its
            // blank Place.
            try {
                usePlace = tempPlaces.get(0);
            }catch(Exception e){
                e.printStackTrace();
            }
        }


        CheckBoxPreference currentPref = (CheckBoxPreference) findPreference("current");

        if(usePlace.getLocation().getCity() != null){
            currentPref.setTitle("Use Current Location ("+usePlace.getLocation().getCity()+")");
        }else{
            currentPref.setTitle("Use Current Location");
        }
        ListPreference placePref = (ListPreference) findPreference("place");
        String[] placeHuman = new String[tempPlaces.size()];
        String[] placeID = new String[tempPlaces.size()];


            for(int i=0;i<tempPlaces.size();i++){
                placeHuman[i] = tempPlaces.get(i).getLocation().getCity()+", "+tempPlaces.get(i).getLocation().getCountry();
                // Entry values are place IDs as strings, so the stored choice names a place rather
                // than a list position.
                placeID[i] = String.valueOf(tempPlaces.get(i).getID());
            }

          placePref.setEntries(placeHuman);
          placePref.setEntryValues(placeID);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's home button only closes this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
