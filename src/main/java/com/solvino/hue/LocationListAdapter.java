/*
 * Shows geocoder Address results as rows titled with the most specific place name available and
 * subtitled with the country name. Each getView call builds its row from the Address at that
 * position.
 */
package com.solvino.hue;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LocationListAdapter extends BaseAdapter {

	LayoutInflater inflater;
	Context context;
	List<Address> addresses;
	MainActivity mainActivity;
	
	
	/**
	 * The list is kept by reference, so the count and rows reflect the list object the caller
	 * passed in.
	 */
	public LocationListAdapter(Context context,	List<Address> addresses) {
		this.context = context;
		this.addresses = addresses;
	}
	
	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View li = convertView;
		
		// A fresh row is inflated on every call and convertView is not reused; inflating against
		// parent without attaching lets the parent's layout parameters apply.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li = inflater.inflate(R.layout.navigation_add_item, parent, false);
		
		TextView txtTitle = (TextView) li.findViewById(R.id.navTitle);
		TextView txtSubTitle = (TextView) li.findViewById(R.id.navSubtitle);
		ImageView imgIcon = (ImageView) li.findViewById(R.id.newPlace);
			
		String cityName = addresses.get(position).getLocality();
		String country = addresses.get(position).getCountryName();
		
		// Fall back through less specific address parts until one has a value
		if(cityName==null||TextUtils.isEmpty(cityName)){
			cityName = addresses.get(position).getSubLocality();
		}
		if(cityName==null||TextUtils.isEmpty(cityName)){
			cityName = addresses.get(position).getAdminArea();
		}
		// For example, an address with no locality, an empty sub-locality and an admin area gets
		// the admin area as its title; the first address line is used only when all three are
		// empty.
		if(cityName==null||TextUtils.isEmpty(cityName)){
			cityName = addresses.get(position).getAddressLine(0);
		}
		
		txtTitle.setText(cityName);
		// The country name is set as returned, even when the Address has none.
		txtSubTitle.setText(country);
		return li;
	}

}
