/*
 * A preference screen sets, for one widget, whether it follows the current location or shows a
 * fixed saved place. The widget ID and a savingWidget flag come from the launching intent. Both
 * preference keys carry the ID, so each widget keeps its own settings. The list offers every place
 * by name and stores its ID. Pressing the menu item renders the widget through
 * NewAppWidget.updateAppWidget and returns RESULT_OK, and leaving any other way keeps the CANCELED
 * result set at the start.
 */
package com.solvino.hue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The configuration screen for the {@link com.solvino.hue.NewAppWidget NewAppWidget} AppWidget.
 */
public class NewAppWidgetConfigureActivity extends SherlockPreferenceActivity {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no ID, and onCreate then
     * finishes the screen.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    SettingsManager sm;
    DataManager dm;
    ArrayList<String> currentLocation;
    /**
     * Set only in getWidgetID and read when the menu is built.
     */
    boolean savingWidget;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        sm = new SettingsManager(this);
        dm = DataManager.getInstance(this);

        // Must run before the preferences are built, because both keys embed this ID.
        mAppWidgetId = getWidgetID(getIntent());

        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // inline preferences
        PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle("Location");
        root.addPreference(inlinePrefCat);

        CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
        // A widget with ID 42 stores this under "appwidget_current_42". Its default of true means
        // a new widget follows the current location until the box is unchecked.
        checkboxPref.setKey("appwidget_current_"+mAppWidgetId);
        checkboxPref.setTitle("Use Current Location");
        checkboxPref.setDefaultValue(true);
        checkboxPref.setSummary("Show weather from last known location");
        inlinePrefCat.addPreference(checkboxPref);

        final ListPreference listPref = new ListPreference(this);
        // The entry values set further down are place IDs as strings, so this key holds an ID
        // rather than a list index.
        listPref.setKey("appwidget_location_"+mAppWidgetId);
        listPref.setTitle("Location to Show");
        listPref.setSummary("Choose the location for the widget");
        inlinePrefCat.addPreference(listPref);

        // The list starts enabled or disabled to match the saved checkbox state, and the listener
        // below keeps the two in step.
        if (sm.useWidgetCurrent(mAppWidgetId)){
            listPref.setEnabled(false);
        }

        checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean newValue = (Boolean) o;
                if (newValue) {
                    listPref.setEnabled(false);
                } else {
                    listPref.setEnabled(true);
                }
                // Returning true lets the new checkbox value be saved.
                return true;
            }
        });

        setPreferenceScreen(root);

        ArrayList<Place> tempPlaces;
        // Uses the same fallback chain as NewAppWidget.getUsePlace: the device location, then the
        // saved last-known one, then an empty CustomLocation.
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

        ArrayList<Long> order = sm.getOrder();
        tempPlaces = dm.getPlaces(false, order);
        Place usePlace = new Place();

        boolean found = false;
        // The match is on city and country only, and with no break the last match wins. This place
        // only labels the checkbox title.
        for (Place place : tempPlaces) {
            if (place.getLocation().getCity().equals(currentLocation.getCity()) && place.getLocation().getCountry().equals(currentLocation.getCountry())) {
                usePlace = place;
                found = true;
            }
        }

        if (!found) {
            try {
                usePlace = tempPlaces.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no places, usePlace is the empty Place, whose city is null, so the plain title is
        // kept.
        if (usePlace.getLocation().getCity() != null) {
            checkboxPref.setTitle("Use Current Location ("+ usePlace.getLocation().getCity() + ")");
        }else{
            checkboxPref.setTitle("Use Current Location");
        }

        // The two arrays are parallel: entry i shows "City, Country" and value i is that place's
        // ID, for example "Paris, France" paired with "3".
        String[] placeHuman = new String[tempPlaces.size()];
        String[] placeID = new String[tempPlaces.size()];

        for (int i = 0; i < tempPlaces.size(); i++) {
            placeHuman[i] = tempPlaces.get(i).getLocation().getCity() +", "+tempPlaces.get(i).getLocation().getCountry();
            placeID[i] = String.valueOf(tempPlaces.get(i).getID());
        }

        listPref.setEntries(placeHuman);
        listPref.setEntryValues(placeID);

        // The screen is still built before finishing, and because the result was set to CANCELED
        // the host drops the widget.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Draws the widget first, then returns RESULT_OK with its ID so the host keeps it. If
     * updateAppWidget throws, the result stays CANCELED and the screen stays open.
     */
    public void addWidget() throws IOException {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        NewAppWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Besides returning the ID, this sets savingWidget from the same extras. Without extras, the
     * ID stays INVALID and savingWidget stays false.
     */
    public int getWidgetID(Intent intent) {
        int id = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            savingWidget = extras.getBoolean("savingWidget", false);
        }
        return id;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.widget_config, menu);
        // Relies on getWidgetID having run in onCreate, which sets savingWidget. Without the flag,
        // the item keeps its title from the menu resource.
        if (savingWidget) menu.findItem(R.id.action_add_widget).setTitle("Save Widget");
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean returnEvent = true;
        switch (item.getItemId()) {
            case R.id.action_add_widget:
                try {
                    addWidget();
                } catch (IOException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                break;

            default:
                returnEvent = super.onOptionsItemSelected(item);
        }
        return returnEvent;
    }

}
