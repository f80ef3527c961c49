/*
 * Runs the main screen: a drawer listing stored places plus three action rows, and a content pane
 * showing the selected place or a no-data view. onCreate restores the saved order and selection,
 * fills the drawer through getPlaces, reloadPlaces and selectPlace, may add the device location,
 * and starts a background download in updatePlaces. That download's worker reloads the drawer on
 * the UI thread through hasUpdated. selectedPlace, order and the places list, which
 * MenuListAdapter holds by reference, change on every add, remove, drag and lifecycle callback,
 * and order and selection are saved through SettingsManager.
 */
package com.solvino.hue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.mobeta.android.dslv.DragSortListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity {

    /**
     * Index of the place requested by the launching intent's "position" extra; dashOverride is set
     * only when that extra is present and not negative.
     */
    int dashPosition;
    /**
     * True from onCreate until the first onPause, onStop or onDestroy, so the onResume that
     * follows onCreate skips its reload because onCreate has already done it.
     */
    boolean createFirst;
    boolean dashOverride;
    DataManager dm;
    SettingsManager sm;
    ArrayList<Place> places;
    Context context;
    AlertDialog alertDialog;
    /**
     * Weak reference to the latest created instance, used by selectPlace and showNoData to reach
     * the fragment manager without keeping a finished activity reachable from the static field.
     */
    private static WeakReference<MainActivity> wrActivity = null;
    MenuListAdapter adapter;
    /**
     * Set when the add row is tapped on a phone, so the add dialog opens only after the drawer has
     * closed.
     */
    boolean showingDialog;
    boolean updatingPlaces;
    boolean reloadPlaces;
    /**
     * Index into places of the row shown in the content pane, and -1 while a phone selection waits
     * for the drawer to close; selectingItem holds that pending index and is -1 when none is
     * pending.
     */
    int selectedPlace;
    int selectingItem;
    /**
     * Read by the updatePlaces worker thread; when true, every place is downloaded whatever its
     * last update time.
     */
    boolean forcedUpdate;
    CustomLocation currentLocation;
    boolean isTablet;
    /**
     * Place IDs in drawer order, loaded from and saved to SettingsManager and passed to
     * DataManager.getPlaces to sort the list.
     */
    ArrayList<Long> order;

    /**
     * leftDrawer and mDrawerList are found by the same view id, so drag handling and item clicks
     * act on one list.
     */
    DragSortListView leftDrawer;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Only rows 0 to places.size()-1 are places and the last three rows are actions, so a drop
     * there is refused with a toast. Example: with 3 places a drop at 3 or later is refused, while
     * a drop from 0 to 2 moves the first place to the end.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        if (to > places.size()-1) {
                            Toast.makeText(context, "Can't place it there, sorry", Toast.LENGTH_SHORT).show();
                        } else {
                            Place item = (Place) adapter.getItem(from);
                            adapter.remove(from);
                            adapter.insert(item, to);
                            // The order is rebuilt from the adapter's list and saved, so the next
                            // getPlaces returns places in the dragged order.
                            makeOrderFromList();
                            sm.saveOrder(order);
                        }
                    }
                }
            };

/**
 * Rebuilds order as the IDs of the adapter's places in displayed order; an empty adapter gives an
 * empty order.
 */
public void makeOrderFromList() {
    ArrayList<Place> places = adapter.places;
    order = new ArrayList<Long>();
    for (Place place : places){
        order.add(Long.valueOf(place.getID()));
    }
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        wrActivity = new WeakReference<MainActivity>(this);
        setContentView(R.layout.activity_main);

        context = this;
        dashOverride = false;
        createFirst = true;
        selectingItem = -1;
        showingDialog = false;
        // getExtras() is null when the activity starts with no extras; the resulting exception is
        // swallowed and dashOverride stays false. getInt returns 0 for a missing key, so
        // containsKey separates a real 0 from no extra.
        try {
            dashPosition = getIntent().getExtras().getInt("position", 0);
            if (dashPosition > -1 && getIntent().getExtras().containsKey("position")) dashOverride = true;
        } catch (Exception e) {}
        Log.d("App-dashOverride", dashOverride + " - position:" + dashPosition);

        // sm must exist before setupDrawer, which reads the drawer-shown flag, and order must be
        // loaded before the first getPlaces so the list comes back in saved order.
        dm = DataManager.getInstance(this);
        sm = new SettingsManager(this);
        sm.setDefaults();

        order = sm.getOrder();

        setupDrawer();

        places = new ArrayList<Place>();

        // The adapter holds the same list object as places, so changes through either one show in
        // the other until reloadPlaces swaps in a new list.
        adapter = new MenuListAdapter(this, this, places);
        leftDrawer = (DragSortListView) findViewById(R.id.left_drawer);
        leftDrawer.setAdapter(adapter);
        leftDrawer.setDropListener(onDrop);

        // Sets selectedPlace before getPlaces, because reloadPlaces ends in
        // selectPlace(selectedPlace).
        openFirstPlace();

        getPlaces(false);

        // Attempt to update the location

        try {

            // With a geocoder, a current location not yet stored is added, and addPlace then
            // starts the download itself; otherwise only the download starts. Without a geocoder,
            // or with network off, the last saved location is used instead.
            if (dm.isNetworkAllowed() && Geocoder.isPresent()) {

                currentLocation = dm.getCurrentLocation();

                if (currentLocation != null) {

                    if (!dm.placeExists(currentLocation.getCity(), currentLocation.getCountry())) {
                        addCurrentLocation();
                    } else {
                        if(!dm.downloadingData) updatePlaces(false);
                    }

                } else {
                    if(!dm.downloadingData) updatePlaces(false);
                }

            } else if (dm.isNetworkAllowed()) {

                currentLocation = sm.getSavedLastKnownLocation();
                if (!dm.downloadingData) updatePlaces(false);
            } else {

                currentLocation = sm.getSavedLastKnownLocation();
            }

        } catch (Exception e) {
            e.printStackTrace();
            getPlaces(false);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                dm.scheduleUpdating();
            }
        }).start();

    }

    /**
     * A dash index within range wins, and one out of range falls back to 0. Otherwise a saved
     * index is used only if it is below the place count, and selectedPlace keeps its current value
     * if not; with no saved index (-1) it becomes 0. Example: 3 places and a saved index of 5
     * leave selectedPlace unchanged.
     */
    public void openFirstPlace(){
        int savedPosition = sm.getSelected();
        int placeCount = dm.getCount();
        Log.d("App", "Count - " + placeCount);
        Log.d("App", "Place - " + savedPosition);


        // Try to open from the dash
        if (dashOverride) {
            if (dm.getCount() > dashPosition) {
                selectedPlace = dashPosition;
            } else {
                selectedPlace = 0;
            }
        }else if (savedPosition > -1) {
            if (placeCount-1>=savedPosition) selectedPlace = savedPosition;
        } else {
            selectedPlace = 0;
        }
    }

    /**
     * Does nothing when network is off or a download is already flagged. Otherwise each place is
     * downloaded when DataManager reports it stale or force is set, then cached, and it is marked
     * updated only if the parsed XML has at least one entry.
     */
    public void updatePlaces(boolean force) {
        forcedUpdate = force;
        if (dm.isNetworkAllowed() && !dm.downloadingData) {
            final Context activity = this;
            // Set before the worker starts and cleared once after its loop, so other callers
            // skip updatePlaces meanwhile.
            dm.downloadingData = true;
            new Thread(new Runnable() {
                public void run() {
                    int needsARefresh = 0;
                    // Iterates a copy, so reloadPlaces replacing or editing places during the
                    // download does not disturb this loop.
                    for (Place place : new ArrayList<Place>(places)) {
                        if (dm.isUpdateNeeded(place.getUpdated(), place.getID(),
                                place.getLocation().getCity(), place.getLocation().getCountry()) || forcedUpdate) {
                            if (dm.isNetworkAllowed()) {
                                String xml = dm.downloadPlace(place.getLocation().getCity(),
                                        place.getLocation().getCountryCode(), place.getID());
                                dm.saveXMLToCache(xml, place.getID(),
                                        place.getLocation().getCity(), place.getLocation().getCountry());
                                if (XMLParser.parseXML(xml).size() > 0) {
                                    dm.updateLastUpdated(place.getID());
                                    // The shown list keeps this place until the reload, so a call
                                    // before then must see it fresh too.
                                    place.setUpdated(System.currentTimeMillis() / 1000);
                                    needsARefresh = 1;
                                }
                            }
                        }
                    }
                    // Cleared after the loop whether or not anything changed; widgets and the
                    // drawer are refreshed only when at least one place got usable data.
                    dm.downloadingData = false;
                    if (needsARefresh==1) {
                        DataManager.updateWidgets(activity);
                        hasUpdated();
                    }
                }
            }).start();
        }
    }

    public boolean isDownloadingData() {
        return dm.downloadingData;
    }

    /**
     * Adds the device location as an automatically detected place, with no toast if it is already
     * stored.
     */
    public void addCurrentLocation() {
        addPlace(currentLocation, false, true);
    }

    /**
     * On success, selectedPlace becomes the index of the added place, the last of the reloaded
     * list, and a download starts. A duplicate only shows a toast when showToast is set. The
     * order is rebuilt and saved in both cases.
     */
    public void addPlace(CustomLocation location, boolean showToast, boolean auto) {
        if (dm.addPlace(location, false, auto)) {
            selectedPlace = dm.getCount() - 1;
            // Reloads before updatePlaces so that the worker's copy of places already holds the
            // new place and downloads it.
            getPlaces(false);
            updatePlaces(false);
        } else {
            if (showToast) {
                Toast.makeText(this, "Place already exists", Toast.LENGTH_SHORT).show();
            }
        }
        makeOrderFromList();
        sm.saveOrder(order);
    }

    /**
     * Deletes by ID from storage first, then from the list, and shifts selectedPlace to keep
     * pointing at the same place. Example: with 3 selected, removing 1 gives 2; removing the
     * selected row resets it to 0; removing a later row leaves it unchanged.
     */
    public void removePlace(int position) {
        dm.dh.deletePlace(places.get(position).getID());
        places.remove(position);
        // check the current selected position
        if (position==selectedPlace) {
            selectedPlace = 0;
        } else {
            if (position<selectedPlace) selectedPlace--;
        }
        if (position == dashPosition) {
            sm.setUsePosition(0L);
            sm.setUseCurrent(true);
        }

        makeOrderFromList();
        sm.saveOrder(order);
        // places was edited in place, so this reload redraws the same list and reselects the
        // adjusted index, or shows the no-data view when none are left.
        reloadPlaces(places);
    }

    @Override
    public void onRestart() {
        Log.d("App", "onRestart()");
        super.onRestart();
    }

    @Override
    public void onStop() {
        Log.d("App", "onStop()");
        // Saved so openFirstPlace restores this selection on the next onCreate.
        sm.saveSelected(selectedPlace);
        super.onStop();
        createFirst = false;
    }

    @Override
    public void onDestroy() {
        Log.d("App", "onDestroy()");
        super.onDestroy();
        createFirst = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // alertDialog is null until addPlaceDialog has run; the exception from dismissing it
            // is then swallowed.
            alertDialog.dismiss();
        } catch (Exception e) {}
        createFirst = false;
    }

    @Override
    public void onResume() {
        try {
            dm = DataManager.getInstance(this);

            Log.d("App - Create First", String.valueOf(createFirst));
            // After a pause or stop, new data flagged elsewhere is reloaded in saved order and the
            // flag is cleared. Otherwise the current list is redrawn, or, with no places and
            // network allowed, the current location is added if it is not stored.
            if (!createFirst) {
                if (sm.hasNewData()) {
                    reloadPlaces(dm.getPlaces(false, order));
                    sm.setNewData(false);
                } else {
                    if (places.size() > 0) {
                        reloadPlaces(places);
                    } else if (dm.isNetworkAllowed()) {
                        currentLocation = dm.getCurrentLocation();
                        if (currentLocation != null && !dm.placeExists(currentLocation.getCity(),
                                currentLocation.getCountry())) {
                            addCurrentLocation();
                        }
                    }
                }
            }
            // Runs on every resume, including the first; it returns at once while a download is
            // flagged.
            updatePlaces(false);

            // Phones only, because the tablet layout has no DrawerLayout.
            if (!isTablet) mDrawerLayout.closeDrawers();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called last, and reached even when a step above throws.
        super.onResume();
    }

    public void selectPlace(int position) {
        Log.d("App", "selectPlace(" + position + ")");
        selectedPlace = position;

        try {
            // commitAllowingStateLoss lets the replace go through after the activity's state is
            // saved, as when hasUpdated fires after onStop. A failure is tried once more with the
            // same steps, and a second failure propagates to the caller.
            FragmentTransaction ft = wrActivity.get().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, new PlaceFragment());
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            FragmentTransaction ft = wrActivity.get().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, new PlaceFragment());
            ft.commitAllowingStateLoss();
        }
        mDrawerList.setItemChecked(position, true);
    }

    public void showNoData() {
        FragmentTransaction ft = wrActivity.get().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, new NoDataFragment());
        ft.commitAllowingStateLoss();
    }

    /**
     * Called from the download worker; the reload is posted to the UI thread because it touches
     * views.
     */
    public void hasUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPlaces(false);
            }
        });
    }

    /**
     * A non-empty list becomes the shared list for both this activity and the adapter, then the
     * drawer is redrawn and the selected place reopened. An empty list leaves places unchanged and
     * shows the no-data view.
     */
    public void reloadPlaces(ArrayList<Place> places) {
        if (places.size() > 0) {
            this.places = places;
            adapter.places = this.places;
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
            leftDrawer.invalidate();
            selectPlace(selectedPlace);
            Log.d("App", "Reloading data");
        } else {
            showNoData();
        }
    }

    /**
     * addCurrent is passed straight to DataManager along with the saved order.
     */
    public void getPlaces(boolean addCurrent) {
        reloadPlaces(dm.getPlaces(addCurrent, order));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isTablet) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isTablet) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void hideDrawer() {
        try {
            mDrawerLayout.closeDrawer(mDrawerList);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * On phones the pane is redrawn with selectedPlace -1, and the chosen index waits in
     * selectingItem until onDrawerClosed opens it. Tablets have no drawer to close, so they select
     * at once.
     */
    private void selectItem(int position) {
        if (!isTablet) {
            selectedPlace = -1;
            reloadPlaces(places);
            selectingItem = position;
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            selectedPlace = position;
            reloadPlaces(places);
        }
    }

    public void setupDrawer() {

        // Tablet mode is detected by whether the inflated layout contains a tablet_layout view.
        if (findViewById(R.id.tablet_layout) != null) {
            isTablet = true;
        } else {
            isTablet = false;
        }

        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        if (!isTablet) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // The drawer opens by itself only on first run; the shown flag stops it afterwards.
            if (!sm.hasShownDrawer()) {
                mDrawerLayout.openDrawer(mDrawerList);
                sm.shownDrawer();
            }

            mDrawerToggle = new ActionBarDrawerToggle(
                    this,                  /* host Activity */
                    mDrawerLayout,         /* DrawerLayout object */
                    R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                    R.string.drawer_open,  /* "open drawer" description for accessibility */
                    R.string.drawer_close  /* "close drawer" description for accessibility */
            ) {
                // Runs the action held back until the drawer closed. A pending place selection
                // wins over a pending add dialog, and both are cleared either way.
                public void onDrawerClosed(View view) {
                    if (selectingItem > -1) {
                        selectPlace(selectingItem);
                    } else if (showingDialog) {
                        addPlaceDialog();
                    }
                    selectingItem = -1;
                    showingDialog = false;
                }

                public void onDrawerOpened(View drawerView) {}
            };

            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * The row mapping matches MenuListAdapter: places first, then the add, update and settings
     * rows. Example with 2 places: rows 0 and 1 select, 2 adds, 3 updates and 4 opens settings.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (position==places.size()+2) {
                launchSettings();
            } else if (position==places.size()+1) {
                updatePlaces(true);
                Toast.makeText(context, "Give me a moment to update", Toast.LENGTH_SHORT).show();
                hideDrawer();
            } else if (position==places.size()) {
                // On phones the dialog opens from onDrawerClosed; tablets open it at once.
                showingDialog = true;
                if (!isTablet) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else {
                    addPlaceDialog();
                }
            } else {
                selectItem(position);
            }
        }

    }

    /**
     * Builds a search dialog. Each text change geocodes the typed name on a worker thread and
     * lists up to 6 matches, and tapping one adds it as a place and hides the dialog.
     */
    public void addPlaceDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_place_dialog,
                (ViewGroup) findViewById(R.id.dialog_layout_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        // create the dialog
        alertDialog = builder.create();

        final EditText locationEdit = (EditText) layout.findViewById(R.id.location);
        final View placeDivider = layout.findViewById(R.id.placeDivider);
        final ListView placeList = (ListView) layout.findViewById(R.id.placeList);
        final RelativeLayout errorNetwork = (RelativeLayout) layout.findViewById(R.id.errorNetwork);

        locationEdit.requestFocus();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The network error banner stays visible only when network use is not allowed.
        if (dm.isNetworkAllowed()) errorNetwork.setVisibility(View.GONE);

        final LocationListAdapter locationAdapter = new LocationListAdapter(this,
                new ArrayList<Address>());
        placeList.setAdapter(locationAdapter);
        placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String cityName = locationAdapter.addresses.get(position).getLocality();
                String country = locationAdapter.addresses.get(position).getCountryName();
                String countryCode = locationAdapter.addresses.get(position).getCountryCode();
                double latitude = locationAdapter.addresses.get(position).getLatitude();
                double longitude = locationAdapter.addresses.get(position).getLongitude();
                // The name falls back from locality to sub-locality, then admin area, then the
                // first address line, taking the first one that is non-null and non-empty.
                if (cityName == null || cityName.isEmpty()) {
                    cityName = locationAdapter.addresses.get(position).getSubLocality();
                }
                if (cityName == null || cityName.isEmpty()) {
                    cityName = locationAdapter.addresses.get(position).getAdminArea();
                }
                if (cityName == null || cityName.isEmpty()) {
                    cityName = locationAdapter.addresses.get(position).getAddressLine(0);
                }
                CustomLocation cl = new CustomLocation(cityName, country, countryCode, latitude, longitude);
                // showToast is true so the user hears when the place is already stored; auto is
                // false here, while addCurrentLocation passes true.
                addPlace(cl, true, false);
                alertDialog.hide();
            }
        });

        final Geocoder geocoder = new Geocoder(this);

        locationEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                final String location = locationEdit.getText().toString();
                // A thread starts on every text change and each one posts its own result, so the
                // list shows whichever lookup is posted last.
                new Thread(new Runnable() {

                    public void run() {
                        if (dm.isNetworkAllowed()) {
                            List<Address> addresses = null;
                            try {
                                // Asks for at most 6 matches; on IOException, addresses stays
                                // null.
                                addresses = geocoder.getFromLocationName(location, 6);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            final List<Address> addressFinal = addresses;
                            runOnUiThread(new Thread(new Runnable() {

                                public void run() {
                                    try {
                                        // A null result from a failed lookup throws here and is
                                        // caught, leaving the previous matches on screen. The
                                        // divider shows only when there is at least one match.
                                        if (addressFinal.size() > 0) {
                                            placeDivider.setVisibility(View.VISIBLE);
                                            locationAdapter.addresses = addressFinal;
                                            placeList.invalidate();
                                            locationAdapter.notifyDataSetChanged();
                                        } else {
                                            placeDivider.setVisibility(View.GONE);
                                            locationAdapter.addresses = addressFinal;
                                            placeList.invalidate();
                                            locationAdapter.notifyDataSetChanged();

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }));
                        }
                    }
                }).start();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        alertDialog.show();
    }

    public void launchSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
}
