/*
 * Binds a list of hourly Time entries to rows showing the time span, a condition label, an icon
 * loaded from the app's assets and a padded temperature. Each row is coloured by its weather code
 * and whether it counts as night. On every bind, getView asks DataManager for the night flag,
 * derives backgrounds and text colour through UIFormat, and decides divider visibility by
 * comparing the row with the next entry. It then plays a fade-and-scale animation on the row.
 */
package com.solvino.hue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HourlyListAdapter extends BaseAdapter {
	SettingsManager sm;

	LayoutInflater inflater;
	Context context;
	ArrayList<Time> times;
	boolean useCelsius;
	ImageLoader imageLoader;
	boolean isWhite;
    Drawable background;
    Drawable backgroundDivider;
    String timezone;
    Day day;
    /**
     * Only the value 0 has an effect: then the first hourly row is treated as the current time
     * when night is decided.
     */
    int positionInMainList;
	
	public HourlyListAdapter(Context context, ArrayList<Time> times, boolean useCelsius, ImageLoader imageLoader, Drawable background, Drawable backgroundDivider, boolean isWhite, String timezone, Day day, int positionInMainList) {
		this.context = context;
		this.times = times;
		this.useCelsius = useCelsius;
		this.imageLoader = imageLoader;
		this.isWhite = isWhite;
        this.background = background;
        this.backgroundDivider = backgroundDivider;
        this.timezone = timezone;
        this.day = day;
        this.positionInMainList = positionInMainList;
		
		// Built once per adapter; its hourly-colour and 24-hour-clock settings are queried again
		// on every row bind rather than cached here.
		sm = new SettingsManager(context);
	}
	
	@Override
	public int getCount() {
		return times.size();
	}

	@Override
	public Object getItem(int position) {
		return times.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolderHourly holder;
        // A new row is inflated and its child views looked up once, then kept in the view's tag;
        // recycled rows fetch that holder instead of searching the layout again.
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.hourly_item, null);
            holder = new ViewHolderHourly();
            holder.time = (TextView) vi.findViewById(R.id.time);
            holder.timeEachDivider = vi.findViewById(R.id.divider);
            holder.timeChild = (RelativeLayout)vi.findViewById(R.id.timeChild);
            holder.icon = (ImageView) vi.findViewById(R.id.icon);
            holder.temp = (TextView) vi.findViewById(R.id.temp);
            holder.condition = (TextView) vi.findViewById(R.id.condition);
            vi.setTag(holder);
            
        } else {
            holder = (ViewHolderHourly) convertView.getTag();
        }

        // True only for row 0 of the list entry at position 0; the flag goes into every isNight
        // call for this row, while the following row is checked through the two-argument overload.
        boolean currentTime = false;
        if(positionInMainList == 0){
            if(position == 0) {
                currentTime = true;
            }
        }


        final Time dayTime = times.get(position);
        holder.condition.setText(UIFormat.formatConditionSimple(dayTime.getCode(), DataManager.isNight(day, dayTime, currentTime)));
        if (useCelsius) {
            String tempString;
            // Values that print as a single character get a leading space so temperatures line up:
            // 5 becomes " 5°", 12 stays "12°", and -3 already has two characters so it is not
            // padded.
            if(String.valueOf(dayTime.getTemp().getValueC()).length()<2){
                tempString = " "+String.valueOf(dayTime.getTemp().getValueC());
            } else {
                tempString = String.valueOf(dayTime.getTemp().getValueC());
            }
            holder.temp.setText(tempString + "°");
        } else {
            String tempString;
            if(String.valueOf(dayTime.getTemp().getValueF()).length()<2){
                tempString = " "+String.valueOf(dayTime.getTemp().getValueF());
            } else {
                tempString = String.valueOf(dayTime.getTemp().getValueF());
            }
            holder.temp.setText(tempString + "°");
        }
        imageLoader.displayImage("assets://" + UIFormat.getIcon(dayTime.getCode(), false, DataManager.isNight(day, dayTime, currentTime)), holder.icon);
        // With hourly colours on, every row is tinted from its code and night flag; with them off,
        // only night rows are tinted and day rows fall back to the backgrounds passed in.
        if(sm.useHourlyColours()){
            holder.timeChild.setBackgroundColor(UIFormat.backgroundColor(dayTime.getCode(), 0, DataManager.isNight(day, dayTime, currentTime)));
            holder.timeEachDivider.setBackgroundColor(UIFormat.backgroundColorDivider(dayTime.getCode(), DataManager.isNight(day, dayTime, currentTime)));

            // isWhite is a field shared by all rows, not kept per row. It is only reassigned here,
            // when hourly colours are on, and it then picks the dark or the white text colour
            // further down.
            if(UIFormat.backgroundColorBase(dayTime.getCode(), DataManager.isNight(day, dayTime, currentTime)).equals("f6f6f6")){
                isWhite = true;
            } else {
                isWhite = false;
            }
        } else {
            if(DataManager.isNight(day, dayTime, currentTime)) {
                holder.timeChild.setBackgroundColor(UIFormat.backgroundColor(dayTime.getCode(), 0, DataManager.isNight(day, dayTime, currentTime)));
                holder.timeEachDivider.setBackgroundColor(UIFormat.backgroundColorDivider(dayTime.getCode(), DataManager.isNight(day, dayTime, currentTime)));
            } else {
                // newDrawable from the constant state gives each row its own Drawable instance
                // instead of attaching the single instance passed in to many views at once.
                holder.timeChild.setBackgroundDrawable(background.getConstantState().newDrawable());
                holder.timeEachDivider.setBackgroundDrawable(backgroundDivider.getConstantState().newDrawable());
            }
        }


        // Hide the divider on the last item and where the next item's background differs
        holder.timeEachDivider.setVisibility(View.VISIBLE);
        // The divider was just made visible because a recycled row may still have it hidden from
        // an earlier position. For rows with a successor it is hidden when the two base colours
        // differ (hourly colours on) or the night flags differ (off). For example, a day row
        // followed by a night row loses its divider.
        if(position != times.size()-1){
            if(sm.useHourlyColours()){
                Time dayTimeNext = times.get(position+1);
                boolean dayTimeNight = DataManager.isNight(day, dayTime, currentTime);
                boolean dayTimeNextNight = DataManager.isNight(day, dayTimeNext);

                String colorCurrent = UIFormat.backgroundColorBase(times.get(position).getCode(), dayTimeNight);
                String colorNext = UIFormat.backgroundColorBase(times.get(position + 1).getCode(), dayTimeNextNight);
                if(!colorCurrent.equals(colorNext)){
                    holder.timeEachDivider.setVisibility(View.GONE);
                }
            } else {
                Time dayTimeNext = times.get(position+1);
                boolean dayTimeNight = DataManager.isNight(day, dayTime, currentTime);
                boolean dayTimeNextNight = DataManager.isNight(day, dayTimeNext);
                if(dayTimeNight != dayTimeNextNight){
                    holder.timeEachDivider.setVisibility(View.GONE);
                }
            }
        } else {
            holder.timeEachDivider.setVisibility(View.GONE);
        }
        // The same colour is applied to all three labels, so a row's text is switched as a whole.
        if(isWhite){
            holder.time.setTextColor(Color.parseColor("#3e3e3e"));
            holder.temp.setTextColor(Color.parseColor("#3e3e3e"));
            holder.condition.setTextColor(Color.parseColor("#3e3e3e"));
        } else {
            holder.time.setTextColor(Color.parseColor("#ffffff"));
            holder.temp.setTextColor(Color.parseColor("#ffffff"));
            holder.condition.setTextColor(Color.parseColor("#ffffff"));
        }
        // The label is built from the entry's start and end times in the adapter's timezone, in
        // 12- or 24-hour form depending on the setting.
        holder.time.setText(UIFormat.formatTime(context, timezone, dayTime.getFrom(), dayTime.getTo(), sm.use24Clock()));
        // Runs on every bind, so recycled rows also animate while scrolling. Passing true makes
        // the set's interpolator apply to both children. The fade completes at 120 ms while the
        // scale from 70% about the row's centre continues to 300 ms.
        final AnimationSet animSet = new AnimationSet(true);
        animSet.setFillEnabled(true);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());

        final AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        final ScaleAnimation scaleAnim = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        alphaAnim.setDuration(120);
        scaleAnim.setDuration(300);

        animSet.addAnimation(alphaAnim);
        animSet.addAnimation(scaleAnim);

        vi.startAnimation(animSet);
        return vi;
	}
	
	/**
	 * Caches a row's child views so binding only sets values and colours.
	 */
	class ViewHolderHourly {
	    TextView time;
	    ImageView icon;
	    TextView temp;
	    TextView condition;
	    View timeEachDivider;
        RelativeLayout timeChild;
	}

}
