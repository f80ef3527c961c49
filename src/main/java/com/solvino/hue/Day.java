package com.solvino.hue;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Holds one day of forecast. Fields the constructors leave unset stay null (times, timeZone) or 0
 * (sunrise, sunset).
 */
public class Day {

	GregorianCalendar date;				// the date for this day
	int code;							// the weather condition
	Temperature temp;					// the temperatures for the day
	Wind wind;							// the wind for the day
	/**
	 * ForecastListAdapter reads entry 0 as the current conditions for the first row, so that row
	 * needs a non-empty list.
	 */
	ArrayList<Time> times;				// the hourly forecast
	String timeZone;					// the time zone of this day
	long sunrise;
	long sunset;
	
	public Day() {
		// in case we need to create a blank object
	}
	
	public Day(GregorianCalendar date, int code, Temperature temp, Wind wind) {
		// create a basic day
		this.date = date;
		this.code = code;
		this.wind = wind;
		this.temp = temp;
	}
	
	void setDate(GregorianCalendar date) {
		this.date = date;
	}
	
	GregorianCalendar getDate() {
		return date;
	}
	
	void setCode(int code) {
		this.code = code;
	}
	
	int getCode() {
		return code;
	}
	
	void setTemp(Temperature temp) {
		this.temp = temp;
	}
	
	Temperature getTemp() {
		return temp;
	}
	
	void setWind(Wind wind) {
		this.wind = wind;
	}
	
	Wind getWind() {
		return wind;
	}
	
	void setTimeZone(String tz) {
		timeZone = tz;
	}
	
	String getTimeZone() {
		return timeZone;
	}
	
	void setTimes(ArrayList<Time> times) {
		this.times = times;
	}
	
	ArrayList<Time> getTimes() {
		return times;
	}
	
	void setSunrise(long sunrise) {
		this.sunrise = sunrise;
	}
	
	long getSunrise() {
		return sunrise;
	}
	
	void setSunset(long sunset) {
		this.sunset = sunset;
	}
	
	long getSunset() {
		return sunset;
	}
}
