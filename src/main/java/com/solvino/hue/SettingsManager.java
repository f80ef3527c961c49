/*
 * Reads and writes the app's settings in the default SharedPreferences, one key per setting.
 * Writes are committed at once, and each getter supplies its own default when its key is absent.
 * The *Default methods and setUseIcons write only when their key is absent, which lets setDefaults
 * seed first-run values without overwriting later choices. Coordinates and list positions are
 * stored as strings and parsed on read, and the location order as a comma-separated string.
 */
package com.solvino.hue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SettingsManager {

	/**
	 * Any Context works; each call looks up the default preferences through it afresh.
	 */
	Context context;
	
	public SettingsManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Saves the users last known location
	 * @param city			the name of the city
	 * @param country		the name of the country
	 * @param countryCode	the code for the country (e.g. GB, US, FR)
	 * @param latitude		the latitude (as a double)
	 * @param longitude		the longitude (as a double)
	 */
	public void saveLastKnownLocation(String city, String country,
			String countryCode, double latitude, double longitude) {
		
		// Each value goes through its own edit and synchronous commit. The coordinates are stored
		// as strings, e.g. 51.5 as "51.5", and are parsed back by getSavedLastKnownLocation.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("lastKnownCityName", city).commit();
		prefs.edit().putString("lastKnownCountryName", country).commit();
		prefs.edit().putString("lastKnownCountryCode", countryCode).commit();
		prefs.edit().putString("lastKnownLatitude", String.valueOf(latitude)).commit();
		prefs.edit().putString("lastKnownLongitude", String.valueOf(longitude)).commit();
		
	}
	public void saveLastKnownLocation(CustomLocation location) {
		saveLastKnownLocation(location.getCity(), location.getCountry(),
				location.getCountryCode(), location.getLatitude(), location.getLongitude());
	}
	
	public CustomLocation getSavedLastKnownLocation() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String city = prefs.getString("lastKnownCityName", "");
		String country = prefs.getString("lastKnownCountryName", "");
		String countryCode = prefs.getString("lastKnownCountryCode", "");
		// With nothing saved, the coordinates parse from "0" to 0.0, so a new location object is
		// returned even when none was ever stored.
		double latitude = Double.valueOf(prefs.getString("lastKnownLatitude", "0"));
		double longitude = Double.valueOf(prefs.getString("lastKnownLongitude", "0"));
		
		CustomLocation l = new CustomLocation(city, country, countryCode,
				latitude, longitude);
		
		return l;
	}
	
	/**
	 * Saves the selected location index
	 * @param selectedPlace		the selected place index
	 */
	public void saveSelected(int selectedPlace) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("selected", selectedPlace).commit();
		
	}
	
	public int getSelected() {
		
		// Returns -1 until saveSelected has been called.
		int selected = PreferenceManager.getDefaultSharedPreferences(context).getInt("selected", -1);
		
		return selected;
	}
	
	public boolean hasShownDrawer() {
		
		// False until shownDrawer runs; after that it stays true, since no method here writes
		// false.
		boolean shownDrawer = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoShowDrawer", false);
		
		return shownDrawer;
		
	}
	
	public void shownDrawer() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("autoShowDrawer", true).commit();
		
	}
	
	public void setUseCelsiusDefault() {

		
		// Only fills in a value when none exists. The device's three-letter locale country decides
		// it: "USA" turns Celsius off, and any other country turns it on.
		if(!PreferenceManager.getDefaultSharedPreferences(context).contains("useCelsius")) {
		
		String localeCountry;
		
		localeCountry = Locale.getDefault().getISO3Country();
		
		if(localeCountry.equals("USA")) {
			setUseCelsius(false);
		} else {
			setUseCelsius(true);
		}
		
		}
	}
	
	public void setUseMphDefault() {
		
		if(!PreferenceManager.getDefaultSharedPreferences(context).contains("useMph")) {
			
			setUseMph(true);
			
		}
		
	}
	
	public boolean useIcons() {
		
		boolean useIcons = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useIcons", true);
		
		return useIcons;
	}
	
	public void setUseIcons(boolean use) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike the other setters, this keeps any existing value, so it only sets the first-run
		// default and cannot change the choice afterwards.
		if(!prefs.contains("useIcons")) {
			prefs.edit().putBoolean("useIcons", use).commit();
		}
	}
	
	public boolean useMph() {
		
		boolean useMph = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useMph", true);
		
		return useMph;
	}
	
	public void setUseMph(boolean use) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("useMph", use).commit();
		
	}
	
	public boolean useCelsius() {
		
		boolean useCelsius = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useCelsius", true);
		
		return useCelsius;
	}
	
	public void setUseCelsius(boolean use) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("useCelsius", use).commit();
		
	}
	
	public boolean useHourlyColours() {
		
		// Hourly colours and the 24-hour clock default to off, unlike the unit and icon settings
		// above, which default to on.
		boolean useHourlyColours = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useHourlyColours", false);
		
		return useHourlyColours;
	}
	
	public void setUseHourlyColours(boolean use) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("useHourlyColours", use).commit();
		
	}
	
 	public boolean use24Clock() {
		
		boolean use24Clock = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use24Clock", false);
		
		return use24Clock;
	}
	
	public void setUse24Clock(boolean use) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("use24Clock", use).commit();
		
	}
	 	
 	
 	public void setDefaults() {
 		
 		// Each of the three calls leaves an existing value alone, so repeating this call changes
 		// nothing once the keys exist.
 		setUseCelsiusDefault();
 		setUseMphDefault();
 		setUseIcons(true);
 		
 	}
 	
 	
 	public boolean useCurrent() {
		
		// Defaults to true until setUseCurrent stores otherwise.
		boolean useCurrent = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("current", true);
		
		return useCurrent;
	}
	
 	public int usePosition() {
		
		// setUsePosition stores the position as a string, and Integer.valueOf parses it back, so a
		// saved id outside the int range throws NumberFormatException. With nothing saved, the
		// result is 0.
		int usePosition = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("place", "0"));
		
		return usePosition;
	} 
	
	public void setUseCurrent(boolean use) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("current", use).commit();
	}
	
	public void setUsePosition(long id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("place", String.valueOf(id)).commit();
	}
	
	
	//location order
	public ArrayList<Long> getOrder() {
		
		// The order is stored as comma-separated ids, and with nothing saved it reads as [0]. An
		// empty saved string splits to [""], which is skipped, so it reads as [].
		String order = PreferenceManager.getDefaultSharedPreferences(context).getString("order", "0");
		String[] orderArray = order.split(",");
		ArrayList<Long> finalOrder = new ArrayList<Long>();
		for(int i=0; i<orderArray.length; i++) {
			if(!orderArray[i].isEmpty()) finalOrder.add(Long.valueOf(orderArray[i]));
		}
		return finalOrder;
		
	}
	
	public void saveOrder(ArrayList<Long> order) {
		// Joins the ids with commas and no trailing comma, e.g. [3, 1, 2] becomes "3,1,2", the
		// form getOrder splits.
		String finalOrder = "";
		
		for(int i=0; i<order.size(); i++) {
			finalOrder += String.valueOf(order.get(i));
			if(i != order.size()-1) {
				finalOrder += ",";
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("order", finalOrder).commit();
		
	}
	
	
	//Data manager
	public boolean hasNewData() {
		
		boolean newData = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("newData", false);
		
		return newData;
	}
	
	public void setNewData(boolean newData) throws IOException {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The flag is committed before widgets are refreshed. The refresh runs on the calling
		// thread, and only when the flag is true.
		prefs.edit().putBoolean("newData", newData).commit();
		
		if(newData) {
			DataManager.updateWidgets(context);
		}
		
				
	}
	
	//widget settings
	
	 	public boolean useWidgetCurrent(int widgetID) {
			
		 	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Per-widget keys append the widget ID, e.g. widget 12 reads "appwidget_current_12"; a
			// widget with nothing saved gets true.
			boolean useCurrent = prefs.getBoolean("appwidget_current_"+widgetID, true);
			
			return useCurrent;
		}
		
	 	public int useWidgetPosition(int widgetID) {
		 	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			
			// Uses the same string storage and int parsing as usePosition, keyed per widget and
			// defaulting to 0.
			int usePosition = Integer.valueOf(prefs.getString("appwidget_location_"+widgetID, "0"));
			
			return usePosition;
		} 
		
		public void setUseWidgetCurrent(int widgetID, boolean use) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putBoolean("appwidget_current_"+widgetID, use).commit();
		}
		
		public void setUseWidgetPosition(int widgetID, long id) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putString("appwidget_location_"+widgetID, String.valueOf(id)).commit();
		}
		
}
