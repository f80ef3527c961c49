package com.solvino.hue;

/**
 * A place on the map: its names, country code and coordinates. The empty constructor leaves the
 * names null and the coordinates 0.
 */
public class CustomLocation {

	String city;
	String country;
	String countryCode;
	double latitude;
	double longitude;

	public CustomLocation() {
	}

	public CustomLocation(String city, String country, String countryCode, double latitude, double longitude) {
		this.city = city;
		this.country = country;
		this.countryCode = countryCode;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	String getCity() {
		return city;
	}

	String getCountry() {
		return country;
	}

	String getCountryCode() {
		return countryCode;
	}

	double getLatitude() {
		return latitude;
	}

	double getLongitude() {
		return longitude;
	}
}
