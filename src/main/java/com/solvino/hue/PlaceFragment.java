/*
 * Shows the forecast list for the place the hosting MainActivity has selected. onCreateView
 * inflates the layout and keeps it in rootView, which onActivityCreated, called later in the
 * fragment lifecycle, searches for the progress bar and the list. onActivityCreated copies the
 * selected place and three unit flags from the activity's settings. It then wraps a
 * ForecastListAdapter in a scale-in animation adapter and swaps the progress bar for the list.
 */
package com.solvino.hue;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;

public class PlaceFragment extends SherlockFragment {

	ForecastListAdapter fla;
	Place place;
	MainActivity activity;
	ListView lv;
	boolean useCelsius;
	boolean useMph;
	boolean useIcons;
	View rootView; 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		activity = (MainActivity) getActivity();
		
		// The index must lie in 0..size-1; otherwise place and the three flags keep whatever
		// values they already had.
		if(activity.places.size() > 0 && (activity.selectedPlace > -1) && (activity.selectedPlace < activity.places.size())) {
			place = activity.places.get(activity.selectedPlace);
			useCelsius = activity.sm.useCelsius();
			useMph = activity.sm.useMph();
			useIcons = activity.sm.useIcons();
		}
		
		ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
	            
		try {
	       

	        // The list is built only when the first day has at least one time entry. Any exception
	        // here, such as one from an unset place, is only printed and leaves the progress bar
	        // showing.
	        if(place.getDays().size() > 0 && place.getDays().get(0).getTimes().size() > 0) {
	        	
	        	Log.d("App", "Days are available");
	        	

	            fla = new ForecastListAdapter(activity.getApplicationContext(), place.getDays(), place.getLocation().getCity(), place.getLocation().getCountry(),
	            		place.updated, useCelsius, useMph, useIcons);
	            
	            ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(fla);
	            
	            lv = (ListView)rootView.findViewById(R.id.forecastList);
	            progressBar.setVisibility(View.GONE);
	            lv.setVisibility(View.VISIBLE);

				scaleInAnimationAdapter.setAbsListView(lv);
				
				lv.setAdapter(scaleInAnimationAdapter);
				lv.invalidate();
	        
	    } else { Log.d("App", "Days are NOT available"); }
		
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	    super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.place, container, false);
		return rootView;
      
   }
	
}
