package com.solvino.hue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Wraps the "places" table. getInstance shares one instance, and the constructor opens the
 * database in writable mode.
 */
public class DatabaseHelper {

	private Context context;
	private static DatabaseHelper mInstance = null;			// stores the single instance
	private SQLiteDatabase placeDatabase;					// the database to be used
    private PlaceDBHelper placeHelper;						// the helper to be used
	
	/**
	 * Only the first caller's context is used. Later calls return the same instance and ignore
	 * ctx.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		// create the instance if it hasn't been created yet

		if (mInstance == null) {
			mInstance = new DatabaseHelper(ctx);
		}
		return mInstance;
	}
	
	public DatabaseHelper(Context context) {
		// create a new instance of the helper and get a "writable" database to store the data
		placeHelper = PlaceDBHelper.getInstance(context);
		this.context = context;
		open();
	}
	
	public void open() {
		// get a writable database
		placeDatabase = placeHelper.getWritableDatabase();
	}
	
	public void close() {
		// close the helper
		placeHelper.close();
	}
	
	public void emptyPlaces() {
		// empties all the stored locations
		placeDatabase.beginTransaction();
		placeDatabase.delete("places", null, null);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
	}
	
	public long addPlace(String city, String country, String countryCode, double lat, double lon, boolean auto) {
		// add a new location to the database and return the new ID
		ContentValues values = new ContentValues();
		values.put("city", city);
		values.put("country", country);
		values.put("countryCode", countryCode);
		// A value of 0 means never updated. updateLastUpdated later stores seconds since the epoch
		// here.
		values.put("updated", 0);				// start with no update
		values.put("latitude", lat);
		values.put("longitude", lon);
		if (auto) {
			// if it's the auto location we need to add it in and also remove any others
			values.put("auto", 1);
			// This runs in its own transaction before the insert. Inserts made through addPlace
			// therefore leave at most one row with auto=1.
			deleteAutoPlace();
		}
		else {
			values.put("auto", 0);
		}
		placeDatabase.beginTransaction();
		long id = placeDatabase.insert("places", null, values);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
		return id;
	}

	/**
	 * Columns are read by position, so PlaceDBHelper.columns must keep this order: 0 id, 1 city, 2
	 * country, 3 countryCode, 4 updated, 5 latitude, 6 longitude, 7 auto.
	 */
	private Place cursorToPlace(Cursor cursor) {
		// take a database cursor and convert it in to a place
		Place place = new Place();
		String city = cursor.getString(1);
		String country = cursor.getString(2);
		String countryCode = cursor.getString(3);
		double lat = cursor.getDouble(5);
		double lon = cursor.getDouble(6);
		boolean auto;
		// Any positive stored value counts as auto, not just 1.
		if (cursor.getInt(7) > 0) {
			auto = true;
		}
		else {
			auto = false;
		}
		CustomLocation loc = new CustomLocation(city, country, countryCode, lat, lon);
		place.setID(cursor.getInt(0));
		place.setLocation(loc);
		place.setAuto(auto);
		place.setUpdated(cursor.getDouble(4));
		return place;
	}
	
	/**
	 * Returns places with no forecast days attached. On an empty table, moveToFirst fails,
	 * isAfterLast is true and the list comes back empty.
	 */
	public ArrayList<Place> getPlacesWithoutDays() {
		// get an ArrayList of all the locations
		ArrayList<Place> places = new ArrayList<Place>();
		placeDatabase.beginTransaction();
		Cursor c = placeDatabase.query("places", PlaceDBHelper.columns, null, null, null, null, null);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			// loop through them all and convert them to Place objects
			Place place = cursorToPlace(c);
			places.add(place);
			c.moveToNext();
		}
		c.close();
        return places;
	}

	public void deletePlace(long id) {
		// delete the selected location
		placeDatabase.beginTransaction();
		placeDatabase.delete("places", "id=" + id, null);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
	}
	
	public void deleteAutoPlace() {
		// delete the automatic location if it exists
		placeDatabase.beginTransaction();
		placeDatabase.delete("places", "auto=1", null);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
	}
	
	/**
	 * Seconds, not milliseconds: a currentTimeMillis of 1700000000123 is stored as 1700000000.
	 */
	public void updateLastUpdated(long id) {
		// update the last updated time
		ContentValues args = new ContentValues();
		args.put("updated", System.currentTimeMillis() / 1000L);
		placeDatabase.beginTransaction();
		placeDatabase.update("places", args, "id=" + id, null);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
	}
	
	/**
	 * Both city and country must match exactly. Duplicate rows still just return true.
	 */
	public boolean placeExists(String city, String country) {
		// determine if the specified place exists - by city and country
		String[] SELECTION_ARGS = {city, country};
		placeDatabase.beginTransaction();
		Cursor c = placeDatabase.query("places", PlaceDBHelper.columns, 
				"city=? and country=?", SELECTION_ARGS, null, null, null);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
		int rowCount = c.getCount();
		c.close();
		return (rowCount > 0);
	}
	
	public boolean placeExists(long id) {
		// determine if the specified place exists - by ID
		String[] SELECTION_ARGS = {String.valueOf(id)};
		placeDatabase.beginTransaction();
		Cursor c = placeDatabase.query("places", PlaceDBHelper.columns, 
				"id=?", SELECTION_ARGS, null, null, null);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
		int rowCount = c.getCount();
		c.close();
		return (rowCount > 0);
	}

	/**
	 * Counts by fetching every row of the table.
	 */
	public int getCount() {
		// count the number of rows in the database (number of locations stored)
		placeDatabase.beginTransaction();
		Cursor c = placeDatabase.query("places", PlaceDBHelper.columns, null, null, null, null, null);
		placeDatabase.setTransactionSuccessful();
		placeDatabase.endTransaction();
		int rowCount = c.getCount();
		c.close();
		return rowCount;
	}
}
