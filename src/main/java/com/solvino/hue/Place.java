/*
 * A plain holder for one place: its forecast days, location, update value, auto flag and ID, with
 * getters and setters.
 */
package com.solvino.hue;

import java.util.ArrayList;

public class Place {
    ArrayList<Day> days;
    CustomLocation location;
    double updated;
    boolean auto;
    /**
     * Stays 0 until setID is called.
     */
    long id;

    /**
     * Gives an empty day list and an empty location, whose names are null.
     */
    public Place() {
        days = new ArrayList<Day>();
        location = new CustomLocation();
    }

    /**
     * Keeps the given list and location themselves, not copies, so later changes to them show up
     * here.
     */
    public Place(ArrayList<Day> days, CustomLocation location) {
        this.days = days;
        this.location = location;
    }

    void setID(long id) {
        this.id = id;
    }

    long getID() {
        return id;
    }

    void setDays(ArrayList<Day> days) {
        this.days = days;
    }

    ArrayList<Day> getDays() {
        return days;
    }

    void setLocation(CustomLocation location) {
        this.location = location;
    }

    CustomLocation getLocation() {
        return location;
    }

    void setUpdated(double updated) {
        this.updated = updated;
    }

    double getUpdated() {
        return updated;
    }

    boolean getAuto(){
        return auto;
    }

    void setAuto(boolean auto){
        this.auto = auto;
    }
}
