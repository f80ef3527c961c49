/*
 * A SQLite helper defines the places table, with one row per place holding city, country, country
 * code, update value, coordinates and an auto flag. getInstance returns a single helper built on
 * the application context. onCreate makes the table for fresh installs, and onUpgrade adds the
 * three newest columns to older files.
 */
package com.solvino.hue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Defines the SQLite database
 */
public class PlaceDBHelper extends SQLiteOpenHelper {

    public static final String TABLE_PLACES = "places";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_COUNTRY_CODE = "countryCode";
    public static final String COLUMN_UPDATED = "updated";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_AUTO = "auto";


    private static final int DATABASE_VERSION = 6;

    private static final String DATABASE_NAME = "places.db";

    /**
     * The column order here matches the columns array below, and the id column autoincrements.
     */
    private static final String DATABASE_CREATE = "create table places(id integer primary key autoincrement, city text, country text, countryCode text, updated double, latitude double, longitude double,auto integer);";


    /**
     * Lists all eight columns in table order, for use as a query projection.
     */
    public static String[] columns = {

            COLUMN_ID,
            COLUMN_CITY,
            COLUMN_COUNTRY,
            COLUMN_COUNTRY_CODE,
            COLUMN_UPDATED,
            COLUMN_LATITUDE,
            COLUMN_LONGITUDE,
            COLUMN_AUTO

    };

    /**
     * Holds only the first five columns, without the latitude, longitude and auto columns that
     * onUpgrade adds.
     */
    private String[] oldColumns = {

            COLUMN_ID,
            COLUMN_CITY,
            COLUMN_COUNTRY,
            COLUMN_COUNTRY_CODE,
            COLUMN_UPDATED

    };

    private static PlaceDBHelper mInstance = null;


    public PlaceDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Created lazily on first use from the application context, so the shared helper never holds
     * on to an activity.
     */
    public static PlaceDBHelper getInstance(Context ctx) {


        if (mInstance == null) {
            mInstance = new PlaceDBHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);

    }

    /**
     * SQLiteOpenHelper calls this when the stored file is older than DATABASE_VERSION. For
     * example, a version-5 file gets onUpgrade(db, 5, 6), all three ALTERs run, and existing rows
     * get NULL in the new columns. With DATABASE_VERSION at 6, newVersion is always 6 here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String alter1 = "ALTER TABLE places ADD COLUMN latitude double;";
        String alter2 = "ALTER TABLE places ADD COLUMN longitude double;";
        String alter3 = "ALTER TABLE places ADD COLUMN auto integer;";
        if (newVersion == 6) db.execSQL(alter1);
        if (newVersion == 6) db.execSQL(alter2);
        if (newVersion == 6) db.execSQL(alter3);
    }


}
