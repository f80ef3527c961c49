/*
 * Keeps place rows through the database helper and each place's weather XML as a file in the app
 * cache dir, and downloads fresh XML over HTTP when the network rules allow. getPlaces joins each
 * row with days parsed from its cache file and may add the device's geocoded location as an
 * automatic place. updatePlaces then refreshes, on a background thread, every place whose cached
 * data is missing or at least 45 minutes old. The places field is rewritten by both getPlaces and
 * addPlace, and downloadingData guards against overlapping refreshes. Location comes from the last
 * known fix of an enabled provider, reverse-geocoded and saved through SettingsManager as the
 * fallback.
 */
package com.solvino.hue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataManager {

	/**
	 * The hue.base_url system property can override this; downloadPlace appends the city and
	 * country query parameters to it.
	 */
	String BASE_URL = System.getProperty("hue.base_url", "http://www.weather-host.example/weather/api/v2/get_weather.php");
	DatabaseHelper dh;
    ArrayList<Place> places;
	Context context;
	/**
	 * updatePlaces sets this before its worker thread starts and clears it when the thread ends,
	 * so a second call meanwhile returns at once.
	 */
	boolean downloadingData = false;
	boolean updatedInBackground = false;
	private static DataManager mInstance= null;

	public DataManager(Context context){
		this.context = context;
		dh = DatabaseHelper.getInstance(context);
    }

	/**
	 * The instance is created on the first call with that context; contexts passed in later are
	 * ignored.
	 */
	public static DataManager getInstance(Context ctx) {

		if (mInstance == null) {
			mInstance = new DataManager(ctx);
		}
		return mInstance;
	}

    /**
     * A null from getCurrentLocation makes getCity throw, which lands in the catch and also falls
     * back to the saved location; if reading that fails too, null is returned.
     */
    public CustomLocation getMyLocation(){

		SettingsManager sm = new SettingsManager(context);

		CustomLocation currentLocation = getCurrentLocation();
		try {
			if (TextUtils.isEmpty(currentLocation.getCity())) {
				// If it is empty then we get their last known location
		currentLocation = sm.getSavedLastKnownLocation();

		}

			}catch(Exception e){
				// No current location available, fall back to the saved one
				try{
				currentLocation = sm.getSavedLastKnownLocation();
				} catch(Exception ex){
				}
			}

    return currentLocation;

    }

	/**
	 * A null active network makes isConnected throw and yields false. Wi-Fi is always allowed,
	 * mobile only while the wifi_only preference is false, and any other network type is refused.
	 */
	public boolean isNetworkAllowed() {
		boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only", false);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		try {
			if (!ni.isConnected()) {
				return false;
			}
			if (ni.getType() == ConnectivityManager.TYPE_WIFI || (ni.getType() == ConnectivityManager.TYPE_MOBILE && !wifiOnly)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

/**
 * Without a fix from any enabled provider, both entries stay 0.0, and getCurrentLocation then
 * geocodes latitude 0, longitude 0.
 */
private double[] getGPS(){

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);     
		List<String> providers = lm.getProviders(true);

		/* Loop over the providers backwards and stop at the first known location */
		Location l = null;
		// Providers are tried from the end of the list, so the last enabled provider that has a
		// fix is used.
		for (int i=providers.size()-1; i>=0; i--) {
			l = lm.getLastKnownLocation(providers.get(i));
			if (l != null) break;
		}

		double[] gps = new double[2];
		if (l != null) {
			gps[0] = l.getLatitude();
			gps[1] = l.getLongitude();
		}

		//Latitude then Longitude

		return gps;

}

/**
 * Returns null when no Geocoder backend exists or on any failure, such as an empty result list
 * making get(0) throw; each success is saved as the last known location for later fallbacks.
 */
public CustomLocation getCurrentLocation(){

		double[] location = getGPS();
		Geocoder gc = new Geocoder(context);

		try{
			if (Geocoder.isPresent()) {
				Log.d("App", String.valueOf(location[0])+String.valueOf(location[1]));
				List<Address> address = gc.getFromLocation(location[0], location[1], 1);
				String city = address.get(0).getLocality();
				String country = address.get(0).getCountryName();
				String countryCode = address.get(0).getCountryCode();
				CustomLocation customLocation = new CustomLocation(city, country, countryCode, location[0], location[1]);
				SettingsManager sm = new SettingsManager(context);
				sm.saveLastKnownLocation(customLocation);

				return customLocation;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
    return null;
		}

	/**
	 * The file name is built from city and country alone, for example hue-place-Paris, France.txt;
	 * lines are joined without separators, and a missing file gives null.
	 */
	public String getXMLFromCache(long id, String city, String country) {

    String xml;
		try {
				File f = new File(context.getCacheDir()+"/hue-place-"+city+", "+country+".txt");
				FileInputStream is = new FileInputStream(f);
				StringBuilder total = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = rd.readLine()) != null) {
						total.append(line);
				}
				xml = total.toString();
				is.close();
				return xml;

		} catch (Exception e) {
			xml = null;
				e.printStackTrace();
		}
		return xml;
	}

	public void saveXMLToCache(String xml, long id, String city, String country) {
        // XML that parses to zero days is not written, so an empty or failed download leaves the
        // previous cache file in place.
        if (XMLParser.parseXML(xml).size() == 0){
            return;
        }
		try {
				File f = new File(context.getCacheDir()+"/hue-place-"+city+", "+country+".txt");
				FileOutputStream os = new FileOutputStream(f);
				os.write(xml.getBytes());
				os.close();
        } catch(Exception e){
            e.printStackTrace();
        }
	}

	//Determines whether an update is needed for the given data, by location and updated date
	public boolean isUpdateNeeded(double updated, long id, String city, String country){

		// Times are compared in seconds. With now at 10000 the bound is 7300, so updated 8000
		// returns false, while updated 7300 or less, or a missing cache file, returns true.
		if(getXMLFromCache(id, city, country) != null) {
			double timeBound = (System.currentTimeMillis() / 1000) - (45 * 60);
			if (!(updated < timeBound) && !(updated == timeBound)) {
				Log.d("App", "No update needed");
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends a GET with URL-encoded city and country code and returns the body with line breaks
	 * removed; returns null when network use is not allowed or the request fails.
	 */
	public String downloadPlace(String city, String countryCode, long id){
		Log.d("App", "Trying to download");
		if (isNetworkAllowed()) {
			Log.d("App", "Network allowed");
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String url = BASE_URL + "?city=" + URLEncoder.encode(city, "UTF-8") + "&country=" + URLEncoder.encode(countryCode, "UTF-8");
				Log.d("App", url);
				HttpResponse response = httpclient.execute(new HttpGet(url));

				InputStream is = response.getEntity().getContent();
				StringBuilder total = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = rd.readLine()) != null) {
					total.append(line);
				}
				String xml = total.toString();
				Log.d("App", "Finished downloading data for "+city);

				return xml;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("[GET REQUEST]", "Network exception", e);
			}
		}
		return null;
	}

    /**
     * Places whose ID appears in order come first, in that order, then the rest in their original
     * order; with IDs 3, 5, 7 and order 7, 3 the result is 7, 3, 5. An ID repeated in order adds
     * its place twice, and IDs with no place are skipped.
     */
    public ArrayList<Place> orderPlaces(ArrayList<Place> oldPlaces, ArrayList<Long> order){

        ArrayList<Place> newPlaces = new ArrayList<Place>();
        // The clone lets matched places be removed from the leftovers while oldPlaces itself is
        // still being iterated.
        ArrayList<Place> leftPlaces = (ArrayList<Place>) oldPlaces.clone();
        for (Long orderItem : order) {
            for (Place place : oldPlaces) {
                if(place.getID() == orderItem){
                    newPlaces.add(place);
                    leftPlaces.remove(place);
                }
            }
        }
        for (Place leftPlace : leftPlaces) {
            newPlaces.add(leftPlace);
        }
        return newPlaces;
    }

	public ArrayList<Place> getPlaces(boolean addCurrent, ArrayList<Long> order)
	{
        // Days come only from each place's cache file here; this method never downloads.
        places = dh.getPlacesWithoutDays();
        int i = 0;
        for(Place place : places){
            ArrayList<Day> daysForPlace = XMLParser.parseXML(getXMLFromCache(place.getID(), place.getLocation().getCity(), place.getLocation().getCountry()));
            // i tracks the loop position so the parsed days are set on the matching element of
            // places.
            places.get(i).setDays(daysForPlace);
            i++;
        }
		boolean placeExists = false;
		// With addCurrent false the current location is never looked up, which is how addPlace can
		// call getPlaces without coming back into the add step.
		if(!addCurrent){
			placeExists = true;
		}else{
		CustomLocation myLocation = getMyLocation();
		try {
			for (Place place : places) {
				if (place.getLocation().getCity().equals(myLocation
						.getCity())
						&& place.getLocation().getCountry()
								.equals(myLocation.getCountry())) {
					placeExists = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        }
        try {
            // The current location is added only when no place, manual or automatic, matches it by
            // city and country, the network is allowed and a Geocoder exists.
            if (!placeExists && isNetworkAllowed() && addCurrent && Geocoder.isPresent()) {
                addCurrentLocation();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return orderPlaces(places, order);
	}

	public void addCurrentLocation(){
		CustomLocation location = getCurrentLocation();
		// auto is true, so the row is marked automatic, and update is true, so a refresh starts
		// once the row is stored.
		addPlace(location, true, true);
		
	}

	/**
	 * Returns false and stores nothing when city or country is empty, or when a non-automatic
	 * place with the same city and country exists. An automatic duplicate does not block the
	 * insert, and if the existence check throws, the place is stored anyway and true is returned.
	 */
	public boolean addPlace(CustomLocation location, boolean update, boolean auto){
		
		SettingsManager sm = new SettingsManager(context);
        ArrayList<Long> order = sm.getOrder();
		places = getPlaces(false, order);
		boolean add;
		if(TextUtils.isEmpty(location.getCity()) || TextUtils.isEmpty(location.getCountry())){
			add = false;
		}else{
			add = true;
			try{
			if(doesThisLocationExist(places, location)){
				add = false;	
			}else{
				add = true;
			}
			if(add){
			dh.addPlace(location.getCity(), location.getCountry(), 
					location.getCountryCode(), location.getLatitude(), 
					location.getLongitude(), auto);
						if(update){
							updatePlaces();
						}
			}
			}catch(Exception e){
				dh.addPlace(location.getCity(), location.getCountry(), 
						location.getCountryCode(), location.getLatitude(), 
						location.getLongitude(), auto);
						if(update){
							updatePlaces();
						}
			}
		}
		return add;
	}
	
	public boolean doesThisLocationExist(ArrayList<Place> places){
		CustomLocation currentLocation = getCurrentLocation();
		return doesThisLocationExist(places, currentLocation);
	}
	/**
	 * Only places with auto false count, so an automatic entry for the same city and country does
	 * not make this true.
	 */
	public boolean doesThisLocationExist(ArrayList<Place> places, CustomLocation currentLocation){
		boolean exists = false;
		for (Place place : places) {
			if (place.getLocation().getCity().equals(currentLocation.getCity()) && place.getLocation().getCountry().equals(currentLocation.getCountry()) && !place.getAuto()) {
				exists = true;
			}
		}
		return exists;
	}

	public void updatePlaces(){
		// Skips when a download loop is already running; downloadingData is set before the loop
		// starts and cleared after it.
		if (!isNetworkAllowed() || downloadingData) {
			return;
		}
		downloadingData = true;

		// The loop runs off the calling thread; getPlaces(true) inside it may already add the
		// current location before any download starts.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
                try {
                    SettingsManager sm = new SettingsManager(context);

                    ArrayList<Long> order = sm.getOrder();
                    ArrayList<Place> placesInDB = getPlaces(true, order);
                    // found is true only for a manual place matching the current location;
                    // otherwise addCurrentLocation is called after the downloads.
                    boolean found = doesThisLocationExist(placesInDB, getMyLocation());
                    for (Place place : placesInDB) {
                        if (isUpdateNeeded(place.getUpdated(), place.getID(), place.getLocation().getCity(), place.getLocation().getCountry())) {
                            // Network rules are checked again before each download, not only once
                            // at the start.
                            if (isNetworkAllowed()) {
                                String xml = downloadPlace(place.getLocation().getCity(), place.getLocation().getCountryCode(), place.getID());
                                saveXMLToCache(xml, place.getID(), place.getLocation().getCity(), place.getLocation().getCountry());

                                //Only stamp the place and notify of new data when the download could be parsed
                                if(XMLParser.parseXML(xml).size() > 0) {
                                    dh.updateLastUpdated(place.getID());
                                    sm.setNewData(true);
                                }


                            }
                        }
                    }
                    if (!found) {
                        addCurrentLocation();
                    }
                    downloadingData = false;
                }catch(Exception e){
                    // Without a current location the add above throws; the loop is over by then.
                    downloadingData = false;
                    return;
                }

			}
		});
		t.start();

	}
	
	public void updateLastUpdated(long id){
		dh.updateLastUpdated(id);
	}
	
	public boolean placeExists(String city, String country){
		return dh.placeExists(city, country);
	}
	
	public int getCount(){
		return dh.getCount();
	}
	
	public boolean placeExists(long id){
		return dh.placeExists(id);
	}

	/**
	 * Cancelling first clears any alarm held by the same PendingIntent. UpdateService then starts
	 * every hour, first one hour from now, on the ELAPSED_REALTIME clock, which does not wake a
	 * sleeping device.
	 */
	public void scheduleUpdating(){
		Intent intent = new Intent(context, UpdateService.class);
		PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);

// Get the AlarmManager service
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, sender);
	}

	/**
	 * Daytime needs the slot to overlap sunrise to sunset without containing sunset. With sunrise
	 * 100 and sunset 200, slot 120 to 150 is day (false), while slot 180 to 220 contains sunset
	 * and is night (true).
	 */
	public static boolean isNight(Day day, Time time){
		long sunrise = day.getSunrise();
		long sunset = day.getSunset();
		long timeFrom = (long)time.getFrom();
		long timeTo = (long)time.getTo();
		return !(timeFrom < sunset && timeTo > sunrise && (sunset < timeFrom || sunset > timeTo));
	}

	public static boolean isNight(Day day, Time time, boolean isCurrent){

        if (!isCurrent){
            return isNight(day,time);
        }

        // Compares the clock in seconds with that day's sunrise and sunset, so a time at or before
        // sunrise, or at or after sunset, is night; for example, now 250 with sunset 200 gives
        // true.
        long currentTime = (System.currentTimeMillis()/1000);
        long sunrise = day.getSunrise();
        long sunset = day.getSunset();
        return (currentTime>=sunset || currentTime<=sunrise);

	}

    /**
     * Calls NewAppWidget.onUpdate directly for every placed instance of that widget; when none is
     * placed, nothing happens.
     */
    public static void updateWidgets(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, NewAppWidget.class));
        if (ids.length>0){
            NewAppWidget myWidget = new NewAppWidget();
            myWidget.onUpdate(context, appWidgetManager, ids);
        }
    }

		
		}
