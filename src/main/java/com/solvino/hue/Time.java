/*
 * Describes one forecast period: its from and to bounds as doubles, a weather code, and the
 * Temperature and Wind for that span, all set through the constructor or plain accessors.
 */
package com.solvino.hue;

public class Time {

	/**
	 * Nothing here checks that from is before to or that the code falls in any range.
	 */
	double from;
	double to;
	int code;
	Wind wind;
	Temperature temp;
	
	public Time() {
		
	}

	public Time(double from, double to, int code, Temperature temp, Wind wind) {

		this.from = from;
		this.to = to;
		this.code = code;
		this.wind = wind;
		this.temp = temp;
	}

	// From
	void setFrom(double from) {
		this.from = from;
	}

	double getFrom() {
		return from;
	}

	// To
	void setTo(double to) {
		this.to = to;
	}

	double getTo() {
		return to;
	}

	// Code
	void setCode(int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}

	// Temp
	void setTemp(Temperature temp) {
		this.temp = temp;
	}

	Temperature getTemp() {
		return temp;
	}

	// Wind
	void setWind(Wind wind) {
		this.wind = wind;
	}

	Wind getWind() {
		return wind;
	}

}
