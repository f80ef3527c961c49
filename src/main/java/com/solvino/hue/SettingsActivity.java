/*
 * Shows the app's preference screen from an XML resource and adds behaviour the XML cannot
 * express. Two entries open a dialog whose text has its web addresses turned into tappable links.
 * A third entry shows the installed version name as its summary, and the up button closes the
 * screen. When the screen stops, widgets are refreshed through DataManager on a background thread.
 */
package com.solvino.hue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// The preference keys looked up below must exist in this resource, because findPreference
		// returns null for an unknown key and the listener calls would then throw.
		addPreferencesFromResource(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		 Preference myPref = findPreference("viewLibraries");

		    myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        @Override
		        public boolean onPreferenceClick(Preference preference) {
		            
		        	LayoutInflater ll = (LayoutInflater) SettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    		View layout = ll.inflate(R.layout.libraries, (ViewGroup) findViewById(R.id.dialog_layout_root));
		    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		    		builder.setView(layout);
		    		
		    		TextView description;	
		    		SpannableString s;
		    		AlertDialog alertDialog = builder.create();
					
					// Both dialogs share the libraries layout; only the string put into its
					// description view differs between them.
					description = (TextView) layout.findViewById(R.id.description);
					s = new SpannableString(getResources().getString(R.string.libraries_description));
					// Linkify wraps each web URL in the text in a clickable span.
					// LinkMovementMethod on the view is what lets taps on those spans open them;
					// without it the links would show but not respond.
					Linkify.addLinks(s, Linkify.WEB_URLS);
					description.setText(s);
					description.setMovementMethod(LinkMovementMethod.getInstance());
					alertDialog.show();
		            
		            // Returning true marks the click as handled by this listener.
		            return true;
		        }
		    });
		    
		    Preference translatePref = findPreference("viewTranslations");
		    
		    translatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        @Override
		        public boolean onPreferenceClick(Preference preference) {
		            
		        	LayoutInflater ll = (LayoutInflater) SettingsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    		View layout = ll.inflate(R.layout.libraries, (ViewGroup) findViewById(R.id.dialog_layout_root));
		    		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		    		builder.setView(layout);
		    		
		    		TextView description;	
		    		SpannableString s;
		    		AlertDialog alertDialog = builder.create();
					
					description = (TextView) layout.findViewById(R.id.description);
					s = new SpannableString(getResources().getString(R.string.translations_description));
					Linkify.addLinks(s, Linkify.WEB_URLS);
					description.setText(s);
					description.setMovementMethod(LinkMovementMethod.getInstance());
					alertDialog.show();
		            
		            return true;
		        }
		    });
		    
		    try {
		    	// Flag 0 asks for no extra package details, since only versionName is needed. A
		    	// missing package is only logged and leaves the summary unchanged.
		    	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    	String version = pInfo.versionName;
		    	Preference ref = findPreference("version");
		    	ref.setSummary(version);
		    } catch(PackageManager.NameNotFoundException e) {
		    	e.printStackTrace();
		    }
		    
	}
	
	@Override
	public void onStop() {
		
		// The anonymous Runnable needs a final reference to the activity. The work runs on a new
		// thread, so onStop does not wait for it.
		final SettingsActivity activity = this;
		new Thread(new Runnable() {
        	@Override
        	public void run() {
        		DataManager.updateWidgets(activity);
        	}
		}).start();
		super.onStop();
	}
	
	@Override 
	public boolean onOptionsItemSelected (MenuItem item) { 
	    switch (item.getItemId()) { 
	    // The home id is what the up button enabled in onCreate sends, and finishing closes this
	    // screen.
	    case android.R.id.home:
	    	finish();
	    	return true; 
	    default:
	        return super.onOptionsItemSelected(item); 
	    } 
	}
	
}
