/*
 * Binds a list of Day objects to a two-layout list: position 0 gets a detailed "today" row built
 * from that day's first hourly Time entry, and every other position gets a compact row built from
 * the day-level condition code and min/max temperatures. Units and icon use are fixed by flags
 * passed to the constructor. getView builds the row through one of the two view methods, then
 * attaches a touch listener that swaps in a pressed colour and a click listener that expands or
 * collapses a hidden hourly panel with DropDownAnim. The HListView in that panel is given a
 * HourlyListAdapter only after the opening animation ends.
 */
package com.solvino.hue;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The days list is read live by every method, so it must not be changed without the list being
 * told to refresh; all rows share one ImageLoader and the same unit flags.
 */
public class ForecastListAdapter extends BaseAdapter {

	Context context;                // the context
	LayoutInflater inflater;        // used to generate the views
	SettingsManager sm;             // gives access to the settings
	ImageLoader imageLoader;        // loads the weather icons
	String country;                 // the country of this location
	String city;                    // the city of this location
	double updated;                 // the last updated time
	ArrayList<Day> days;            // the days of info
	boolean useCelsius;             // whether to use celsius
	boolean useMph;                 // whether to use mph
	boolean useIcons;               // whether to use the icons

	// initialize all of the views and get all of the information
	public ForecastListAdapter(Context context, ArrayList<Day> days, String city, String country, double updated,
							   boolean useCelsius, boolean useMph, boolean useIcons) {
		this.context = context;
		this.city = city;
		this.country = country;
		this.updated = updated;
		this.days = days;
		this.useCelsius = useCelsius;
		this.useMph = useMph;
		this.useIcons = useIcons;
		// displayImage calls in the row builders need the shared loader initialized, so it is set
		// up here with a default configuration before any row is built.
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();
		sm = new SettingsManager(context);
	}

	@Override
	public int getCount() {
		// Every Day in the list gets exactly one row, so an empty list shows nothing.
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than any stored place or
		// day identity.
		return position;
	}

	// there are 2 different list items so let us know
	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType returns (0 and 1), or the list
		// may hand a row of the wrong layout back for reuse.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the first row uses the today layout; for example positions 0, 1, 2 give types 0, 1,
		// 1.
		if (position == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	// this shows the information on the first, today item
	public View getViewToday(final int position, View convertView, ViewGroup parent) {
		// create the layout
		View rowView = null;
		// A fresh today_item row is inflated on every call rather than reusing convertView.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(R.layout.today_item, parent, false);
		final ViewHolderToday holder = new ViewHolderToday();
		holder.txtTemp = (TextView) rowView.findViewById(R.id.temp);
		holder.divider = rowView.findViewById(R.id.divider);
		holder.txtCity = (TextView) rowView.findViewById(R.id.city);
		holder.txtUpdated = (TextView) rowView.findViewById(R.id.updated);
		holder.itemContainer = (RelativeLayout) rowView.findViewById(R.id.itemContainer);
		holder.current1 = (TextView) rowView.findViewById(R.id.current1);
		holder.current2 = (TextView) rowView.findViewById(R.id.current2);
		holder.current3 = (TextView) rowView.findViewById(R.id.current3);
		holder.icon = (ImageView) rowView.findViewById(R.id.icon);
		rowView.setTag(holder);
		// add all the relevant information to the views
		holder.current1.setText(UIFormat.formatConditionSimple(days.get(position).getTimes().get(0).getCode(),
				DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true)));
		// Wind text reads like "12 mph" or "19 km/h" depending on the unit flag.
		if (useMph) {
			holder.current2.setText(days.get(position).getTimes().get(0).getWind().getMph() + " mph");
		} else {
			holder.current2.setText(days.get(position).getTimes().get(0).getWind().getKmph() + " km/h");
		}
		// current3 shows the whole day's range, such as "4° - 11°", while the large temperature
		// shows the current hourly value.
		if (useCelsius) {
			holder.current3.setText(days.get(position).getTemp().getMinC() + "° - " + days.get(position).getTemp().getMaxC() + "°");
			holder.txtTemp.setText(days.get(position).getTimes().get(0).getTemp().getValueC() + "°");
		} else {
			holder.current3.setText(days.get(position).getTemp().getMinF() + "° - " + days.get(position).getTemp().getMaxF() + "°");
			holder.txtTemp.setText(days.get(position).getTimes().get(0).getTemp().getValueF() + "°");
		}
		if (useIcons) {
			imageLoader.displayImage("assets://" + UIFormat.getIcon(days.get(position).getTimes().get(0).getCode(), true,
					DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true)), holder.icon);
		} else {
			holder.icon.setVisibility(View.GONE);
		}
		holder.txtCity.setText(city);
		holder.txtUpdated.setText(UIFormat.formatUpdated(updated));
		holder.itemContainer.setBackgroundColor(UIFormat.backgroundColor(days.get(position).getTimes().get(0).getCode(), position,
				DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true)));

		// attempt to blend the colour of the divider with the next element
		if (position != (days.size() - 1)) {
			// The current row's colour uses the hourly code and night flag, while the next row is
			// always compared in its daytime form from its day-level code; matching colours get a
			// tinted divider, differing ones hide it, and the last row skips the check and keeps
			// the layout's own divider.
			String colorCurrent = UIFormat.backgroundColorBase(days.get(position).getTimes().get(0).getCode(),
					DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true));
			String colorNext = UIFormat.backgroundColorBase(days.get(position + 1).getCode(), false);
			if (colorCurrent.equals(colorNext)) {
				holder.divider.setBackgroundColor(UIFormat.backgroundColorDivider(days.get(position).getTimes().get(0).getCode(),
						DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true)));
			} else {
				holder.divider.setVisibility(View.GONE);
			}
		}
		// A base colour of "f6f6f6" is near-white, so all six text views switch to dark grey
		// #3e3e3e to stay readable.
		if (UIFormat.backgroundColorBase(days.get(position).getTimes().get(0).getCode(), DataManager.isNight(days.get(position),
				days.get(position).getTimes().get(0), true)).equals("f6f6f6")) {
			holder.txtTemp.setTextColor(Color.parseColor("#3e3e3e"));
			holder.txtCity.setTextColor(Color.parseColor("#3e3e3e"));
			holder.txtUpdated.setTextColor(Color.parseColor("#3e3e3e"));
			holder.current1.setTextColor(Color.parseColor("#3e3e3e"));
			holder.current2.setTextColor(Color.parseColor("#3e3e3e"));
			holder.current3.setTextColor(Color.parseColor("#3e3e3e"));
		}
		return rowView;
	}

	// the other view just shows the date and temp
	public View getViewOther(int position, View convertView, ViewGroup parent) {
		// create the view
		View rowView = null;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Compact rows inflate forecast_item and also ignore convertView.
		rowView = inflater.inflate(R.layout.forecast_item, parent, false);
		final ViewHolderOther holder = new ViewHolderOther();
		holder.txtTitle = (TextView) rowView.findViewById(R.id.title);
		holder.txtSubTitle = (TextView) rowView.findViewById(R.id.subtitle);
		holder.txtTemp = (TextView) rowView.findViewById(R.id.temp);
		holder.icon = (ImageView) rowView.findViewById(R.id.icon);
		holder.divider = rowView.findViewById(R.id.divider);
		holder.itemContainer = (RelativeLayout) rowView.findViewById(R.id.itemContainer);
		rowView.setTag(holder);
		// blend the colours again
		if (position != (days.size() - 1)) {
			// Unlike the today row, both sides of this comparison use day-level codes and the
			// daytime form.
			String colorCurrent = UIFormat.backgroundColorBase(days.get(position).getCode(), false);
			String colorNext = UIFormat.backgroundColorBase(days.get(position + 1).getCode(), false);
			if (colorCurrent.equals(colorNext)) {
				holder.divider.setBackgroundColor(UIFormat.backgroundColorDivider(days.get(position).getCode(), false));
			} else {
				holder.divider.setVisibility(View.GONE);
			}
		}
		// add the temperatures
		if (useCelsius) {
			holder.txtTemp.setText(days.get(position).getTemp().getMinC() + "° - " + days.get(position).getTemp().getMaxC() + "°");
		} else {
			holder.txtTemp.setText(days.get(position).getTemp().getMinF() + "° - " + days.get(position).getTemp().getMaxF() + "°");
		}
		// formatDate receives the whole list and the position rather than one Day.
		holder.txtTitle.setText(UIFormat.formatDate(context, days, position));
		holder.txtSubTitle.setText(UIFormat.formatConditionSimple(days.get(position).getCode(), false));
		holder.itemContainer.setBackgroundColor(UIFormat.backgroundColor(days.get(position).getCode(), position, false));
		if (UIFormat.backgroundColorBase(days.get(position).getCode(), false).equals("f6f6f6")) {
			holder.txtTitle.setTextColor(Color.parseColor("#3e3e3e"));
			holder.txtSubTitle.setTextColor(Color.parseColor("#3e3e3e"));
			holder.txtTemp.setTextColor(Color.parseColor("#3e3e3e"));
		}
		if (useIcons) {
			imageLoader.displayImage("assets://" + UIFormat.getIcon(days.get(position).getCode(), false, false), holder.icon);
		} else {
			// Instead of hiding the icon, its width is set to 0 so it keeps its place in the
			// layout but takes no horizontal space.
			holder.icon.getLayoutParams().width = 0;
		}
		return rowView;
	}

	// choose the right layout depending on what position it is
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// create the view
		final boolean isWhiteFinal;
		View rowView;
		if (position == 0) {
			rowView = getViewToday(position, convertView, parent);
		} else {
			rowView = getViewOther(position, convertView, parent);
		}
		// assign the same view to a final one so we can reference it for the hourly scrollview
		final View itemViewFinal = rowView;
		// Both layouts must contain timeDivider, itemContainer, back and hourlyScroll, since they
		// are looked up here without checking which layout was inflated.
		final View timeDivider = rowView.findViewById(R.id.timeDivider);
		final RelativeLayout itemContainer = (RelativeLayout) rowView.findViewById(R.id.itemContainer);
		// get the expandable layout - the hourly scrollview
		final RelativeLayout back = (RelativeLayout) rowView.findViewById(R.id.back);
		// make it inactive to begin with
		back.setVisibility(View.GONE);
		// Every newly built row starts with its hourly panel hidden, so a GONE panel reports a
		// height of 0 and the first click opens it.
		back.invalidate();
		back.requestLayout();
		timeDivider.setVisibility(View.GONE);
		boolean isWhite = false;
		if (position == 0) {
			if (UIFormat.backgroundColorBase(days.get(position).getTimes().get(0).getCode(),
					DataManager.isNight(days.get(position), days.get(position).getTimes().get(0))).equals("f6f6f6")) {
				isWhite = true;
			}
		} else {
			if (UIFormat.backgroundColorBase(days.get(position).getCode(), false).equals("f6f6f6")) {
				isWhite = true;
			}
		}
		// The anonymous listeners below can only capture final locals, so the computed flag is
		// copied into a final variable.
		isWhiteFinal = isWhite;
		// show the pressed colour while the item is being touched
		itemContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN paints the pressed colour and UP, CANCEL or OUTSIDE restores the
				// normal one, using the same hourly or day-level source as the row itself.
				if (position == 0) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						itemContainer.setBackgroundColor(UIFormat.backgroundColorPress(days.get(position).getTimes().get(0).getCode(), position,
								DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true)));
					} else if (event.getAction() == MotionEvent.ACTION_UP ||
							event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						itemContainer.setBackgroundColor(UIFormat.backgroundColor(days.get(position).getTimes().get(0).getCode(), position,
								DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true)));
					}
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						itemContainer.setBackgroundColor(UIFormat.backgroundColorPress(days.get(position).getCode(), position, false));
					} else if (event.getAction() == MotionEvent.ACTION_UP ||
							event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						itemContainer.setBackgroundColor(UIFormat.backgroundColor(days.get(position).getCode(), position, false));
					}
				}
				// Returning false leaves the event unconsumed so the click listener still receives
				// the tap.
				return false;
			}
		});
		// collapse or expand the hourly scroll view when the item is clicked
		itemContainer.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// get the hourly scrollview so it can be animated and filled with information
				final HListView hourlyScroll = (HListView) itemViewFinal.findViewById(R.id.hourlyScroll);
				// A height of 0 marks the panel as closed: it is 0 for a fresh GONE panel and
				// again after the collapse animation ends.
				if (back.getHeight() == 0) {
					// the item is currently closed, so open it
					if (days.get(position).getTimes().size() > 0) {
						// Opening requires at least one hourly entry; otherwise a toast reports
						// the forecast as unavailable and nothing expands.
						if (position == 0) {
							timeDivider.setBackgroundColor(UIFormat.backgroundColorDivider(days.get(position).getTimes().get(0).getCode(),
									DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true)));
						} else {
							timeDivider.setBackgroundColor(UIFormat.backgroundColorDivider(days.get(position).getCode(), false));
						}
						timeDivider.setVisibility(View.VISIBLE);
						back.setVisibility(View.VISIBLE);
						// The panel grows from 0 to the hourly list's layout height over 200 ms,
						// and setFillAfter keeps the final state once the animation ends.
						final DropDownAnim dda = new DropDownAnim(back, hourlyScroll.getLayoutParams().height, true);
						dda.setDuration(200);
						dda.setFillAfter(true);
						dda.setInterpolator(new AccelerateDecelerateInterpolator());
						// start the animation
						back.startAnimation(dda);
						back.invalidate();
						itemContainer.invalidate();
						final Drawable copyBackground;
						final Drawable copyBackgroundDivider;
						// on the today item we might need to use a temp colour if the full colours from the item are "night" colours
						if (position == 0) {
							// For a today row at night, the hourly list gets daytime colours for
							// position 0; in every other case it gets new drawables made from the
							// row's current backgrounds, so it does not share the row's drawable
							// instances.
							if (DataManager.isNight(days.get(position), days.get(position).getTimes().get(0), true)) {
								copyBackground = new ColorDrawable(UIFormat.backgroundColor(
										days.get(position).getTimes().get(0).getCode(), 0, false));
								copyBackgroundDivider = new ColorDrawable(UIFormat.backgroundColorDivider(
										days.get(position).getTimes().get(0).getCode(), false));
							} else {
								copyBackground = itemContainer.getBackground().getConstantState().newDrawable();
								copyBackgroundDivider = timeDivider.getBackground().getConstantState().newDrawable();
							}
						} else {
							copyBackground = itemContainer.getBackground().getConstantState().newDrawable();
							copyBackgroundDivider = timeDivider.getBackground().getConstantState().newDrawable();
						}
						// when the opening animation has finished the hourly scrollview can be filled with data
						dda.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// create a new adapter
								HourlyListAdapter hla = new HourlyListAdapter(context, days.get(position).getTimes(),
										useCelsius, imageLoader, copyBackground, copyBackgroundDivider,
										isWhiteFinal, days.get(position).getTimeZone(), days.get(position), position);
								// set the adapter and redraw
								hourlyScroll.setAdapter(hla);
								hourlyScroll.invalidate();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
					} else {
						Toast.makeText(context, "Hourly forecast unavailable", Toast.LENGTH_SHORT).show();
					}
				} else {
					// the item is being closed again
					try {
						((HourlyListAdapter) hourlyScroll.getAdapter()).times = new ArrayList<Time>();
						// The hourly adapter's times field is replaced with an empty list so the
						// panel shows nothing while it shrinks; any exception in this block, such
						// as a missing adapter when the panel is clicked mid-opening, is caught
						// and the collapse is skipped.
						hourlyScroll.invalidate();
						// Collapsing runs the same animation in reverse down to height 0, which
						// the next click reads as closed.
						final DropDownAnim dda = new DropDownAnim(back, hourlyScroll.getLayoutParams().height, false);
						dda.setDuration(200);
						dda.setInterpolator(new AccelerateDecelerateInterpolator());
						dda.setFillAfter(true);
						back.startAnimation(dda);
						back.invalidate();
					} catch (Exception ex) { }
				}
			}
		}));
		return rowView;
	}

	/**
	 * Holds the today_item views found in getViewToday; it is stored as the row's tag.
	 */
	class ViewHolderToday {
		TextView txtTemp;
		TextView txtCity;
		TextView txtUpdated;
		TextView current1;
		TextView current2;
		TextView current3;
		View divider;
		ImageView icon;
		RelativeLayout itemContainer;
	}

	/**
	 * Holds the forecast_item views found in getViewOther, also stored as the row's tag.
	 */
	class ViewHolderOther {
		TextView txtTitle;
		TextView txtSubTitle;
		TextView txtTemp;
		ImageView icon;
		View divider;
		RelativeLayout itemContainer;
	}

	// gets a bitmap from the assets folder
	public Bitmap getBitmapFromAssets(String path) throws IOException {
		// Opens the asset stream, decodes it and closes it; a missing path throws IOException to
		// the caller.
		AssetManager am = context.getAssets();
		InputStream is = am.open(path);
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		is.close();
		return bitmap;
	}

	// handles the collapsing and expanding of the hourly scrollview
	public class DropDownAnim extends Animation {
		/**
		 * targetHeight is the fully open height in pixels, and down chooses growing from 0 or
		 * shrinking to 0.
		 */
		int targetHeight;
		View view;
		boolean down;

		// initialize it with things like the view and targetHeight
		public DropDownAnim(View view, int targetHeight, boolean down) {
			this.view = view;
			this.targetHeight = targetHeight;
			this.down = down;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// The height is recomputed and applied each frame; for example with targetHeight 400
			// and interpolatedTime 0.25, down gives 100 and up gives 300, ending at 400 or 0.
			int newHeight;
			// stretch or collapse depending on down info
			if (down) {
				newHeight = (int) (targetHeight * interpolatedTime);
			} else {
				newHeight = (int) (targetHeight * (1 - interpolatedTime));
			}
			view.getLayoutParams().height = newHeight;
			// requestLayout is needed each frame so the changed layout height actually resizes the
			// panel and pushes the rows below it.
			view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			// Returning true tells the framework that this animation changes the view's bounds,
			// not just how it is drawn.
			return true;
		}

	}
}
