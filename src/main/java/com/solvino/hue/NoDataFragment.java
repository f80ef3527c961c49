/*
 * A fragment inflates the no_data layout and shows a large image from the app's assets in its icon
 * view. onCreateView must run first, since onActivityCreated looks the icon up in rootView. The
 * host must be a MainActivity, or the cast fails.
 */
package com.solvino.hue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NoDataFragment extends SherlockFragment {
    View rootView;

    MainActivity activity;
    ImageLoader imageLoader;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        // The loader is configured from the application context on every call, before it is used
        // to display the image.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity.getApplicationContext()).build();
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();

        ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
        imageLoader.displayImage("assets://cloud_sun_big_white.png", icon);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.no_data, container, false);


        return rootView;
    }
}
