/*
 * Supplies the drawer rows: one per place, then fixed rows for adding a place, updating data and
 * opening settings, each passing taps on to MainActivity. The places list is shared by reference
 * with MainActivity, and remove and insert edit it in place for the drag-and-drop handler.
 */
package com.solvino.hue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter{

    /**
     * The same list object MainActivity holds; MainActivity.reloadPlaces replaces it.
     */
    ArrayList<Place> places;
    LayoutInflater inflater;
    Context context;
    MainActivity mainActivity;

    public MenuListAdapter(Context context, MainActivity mainActivity, ArrayList<Place> places){
        this.context = context;
        this.places = places;
        this.mainActivity = mainActivity;
    }

    @Override
    public int getCount() {
        // Three action rows follow the places, so 0 places still give 3 rows.
        return places.size()+3;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for place positions, because an action row index is past the end of places.
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they change when rows move.
        return position;
    }

    /**
     * Each edit notifies the list at once; the drop handler calls remove and then insert to move a
     * row.
     */
    public void remove(int position){
        places.remove(position);
        notifyDataSetChanged();
    }

    public void insert(Place place, int position){
        places.add(position, place);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView;

        if (position==places.size()+2) { // Settings

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.navigation_add_item, parent, false);

            ImageView newIcon = (ImageView) itemView.findViewById(R.id.newPlace);
            TextView txtTitle = (TextView) itemView.findViewById(R.id.navTitle);
            TextView txtSubTitle = (TextView) itemView.findViewById(R.id.navSubtitle);
            txtTitle.setText("Settings");
            txtSubTitle.setText("Change Units etc...");
            newIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.settings));
            newIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time, so a stale row whose position no longer matches
                    // the settings slot does nothing.
                    if (position==places.size()+2) {
                        mainActivity.launchSettings();
                    }
                }
            });

        } else if (position==places.size()) { // Add new item

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.navigation_add_item, parent, false);

            ImageView newIcon = (ImageView) itemView.findViewById(R.id.newPlace);
            newIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position==places.size()) {
                        mainActivity.addPlaceDialog();
                    }
                }
            });

        } else if (position==places.size()+1) { // Update info

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.navigation_add_item, parent, false);

            ImageView newIcon = (ImageView) itemView.findViewById(R.id.newPlace);
            TextView txtTitle = (TextView) itemView.findViewById(R.id.navTitle);
            TextView txtSubTitle = (TextView) itemView.findViewById(R.id.navSubtitle);
            txtTitle.setText("Update Data");
            txtSubTitle.setText("Network required");
            newIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.refresh));
            newIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same stale-row check; the toast and drawer close come before the download
                    // starts.
                    if (position==places.size()+1) {
                        Toast.makeText(context, "Give me a moment to update", Toast.LENGTH_SHORT).show();
                        mainActivity.hideDrawer();
                        mainActivity.updatePlaces(true);
                    }
                }
            });

        } else {

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.navigation_item, parent, false);

            TextView txtTitle = (TextView) itemView.findViewById(R.id.navTitle);
            TextView txtSubTitle = (TextView) itemView.findViewById(R.id.navSubtitle);
            ImageView deleteIcon = (ImageView) itemView.findViewById(R.id.navDelete);
            txtTitle.setText(places.get(position).getLocation().getCity());
            txtSubTitle.setText(places.get(position).getLocation().getCountry());
            // A place can be deleted only when more than one place exists and it is not
            // auto-detected; a single remaining place shows the place icon instead.
            boolean canDelete = false;
            if (places.size()>1) {
                deleteIcon.setVisibility(View.VISIBLE);
                canDelete = true;
            } else {
                deleteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.place));
            }
            // automatically detected places show the location icon and can't be deleted
            try {
                // An exception from getAuto is swallowed, which keeps the choice made above.
                if (places.get(position).getAuto()) {
                    deleteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.place));
                    canDelete = false;
                }
            } catch (Exception e) {
            }

            // A final copy, so the click listener can read it.
            final boolean canDeleteTemp = canDelete;
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canDeleteTemp) {
                        // removePlace also adjusts the selection, saves the order and redraws the
                        // drawer.
                        mainActivity.removePlace(position);
                    }
                }
            });
        }
        return itemView;
    }

}
