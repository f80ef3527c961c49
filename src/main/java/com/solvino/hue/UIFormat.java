/*
 * Turns numeric weather condition codes into what the screens show: a text label, a DashClock
 * drawable id, an icon file name and background colours. It also formats how long ago data was
 * updated, day names and forecast hours. The colour path starts in backgroundColorBase, which maps
 * a code to a six-digit hex string. Each other colour method parses that string into red, green
 * and blue channels and darkens all three by a fixed step, chosen from the list position for
 * alternating and pressed rows. getDashClockIcon, getIcon and backgroundColorBase sort the listed
 * codes into the same six groups: storm, rain, snow, cloud, sun and cloud-with-sun. All methods
 * are static and keep no state.
 */
package com.solvino.hue;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class UIFormat {
    // A simple condition to display to the user
    public static String formatConditionSimple(int code, boolean isNight) {
        // Stays null for any code not listed below, since the switch has no default, so callers
        // get null for an unknown code.
        String condition = null;
        // return a string based on the weather code
        switch (code) {
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
                condition = "Thunderstorm";
                break;
            case 300:
            case 301:
            case 302:
            case 310:
            case 311:
            case 312:
            case 321:
                condition = "Light Rain";
                break;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 511:
            case 520:
            case 521:
            case 522:
                condition = "Rainy";
                break;
            case 600:
            case 601:
            case 602:
            case 611:
            case 621:
                condition = "Snowy";
                break;
            case 701:
                condition = "Misty";
                break;
            case 711:
            case 721:
            case 731:
                condition = "Hazy";
                break;
            case 741:
                condition = "Foggy";
                break;
            case 800:
            case 904:
                // Codes 800 and 904 are the only ones whose label depends on isNight.
                condition = isNight ? "Clear" : "Sunny";
                break;
            case 801:
            case 802:
            case 803:
                condition = "Cloudy";
                break;
            case 804:
                condition = "Overcast";
                break;
            case 900:
            case 901:
            case 902:
                // Codes 200-232 read Thunderstorm while 900-902 read Stormy here, though the icon
                // and colour methods put both ranges in the storm group.
                condition = "Stormy";
                break;
            case 903:
                condition = "Cold";
                break;
            case 905:
                condition = "Windy";
                break;
            case 906:
                condition = "Hail";
                break;
        }
        return condition;
    }

    // Work out the DashClock icon for the code
    public static int getDashClockIcon(int code, boolean night) {
        // Holds an Android drawable resource id, not a file name as in getIcon.
        int icon;
        switch (code) {
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
            case 900:
            case 901:
            case 902:
                icon = night ? R.drawable.dashclock_storm_night : R.drawable.dashclock_storm;
                break;
            case 300:
            case 301:
            case 302:
            case 310:
            case 311:
            case 312:
            case 321:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 511:
            case 520:
            case 521:
            case 522:
                icon = night ? R.drawable.dashclock_rain_night : R.drawable.dashclock_rain;
                break;
            case 600:
            case 601:
            case 602:
            case 611:
            case 621:
            case 903:
            case 906:
                icon = night ? R.drawable.dashclock_snow_night : R.drawable.dashclock_snow;
                break;
            case 701:
            case 711:
            case 721:
            case 731:
            case 741:
            case 804:
            case 905:
                icon = night ? R.drawable.dashclock_cloud_night : R.drawable.dashclock_cloud;
                break;
            case 800:
            case 904:
                icon = night ? R.drawable.dashclock_sun_night : R.drawable.dashclock_sun;
                break;
            case 801:
            case 802:
            case 803:
                icon = night ? R.drawable.dashclock_cloud_sun_night : R.drawable.dashclock_cloud_sun;
                break;
            default:
                // Unlisted codes get the plain dashclock drawable whatever night is, while every
                // listed group has a night variant.
                icon = R.drawable.dashclock;
                break;
        }
        return icon;
    }

    // Work out an icon based on the generated code
    public static String getIcon(int code, boolean big, boolean night) {
        String fileName = null;
        switch (code) {
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
            case 900:
            case 901:
            case 902:
                fileName = big ? "storm_big_white" : "storm_small_white";
                break;
            case 300:
            case 301:
            case 302:
            case 310:
            case 311:
            case 312:
            case 321:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 511:
            case 520:
            case 521:
            case 522:
                fileName = big ? "rain_big_white" : "rain_small_white";
                break;
            case 600:
            case 601:
            case 602:
            case 611:
            case 621:
            case 903:
            case 906:
                // Snow is the only group whose files use the black variant; backgroundColorBase
                // pairs it with the light f6f6f6 background.
                fileName = big ? "snow_big_black" : "snow_small_black";
                break;
            case 701:
            case 711:
            case 721:
            case 731:
            case 741:
            case 804:
            case 905:
            // default shares the cloud branch, so an unknown code gets the cloud icon and fileName
            // is never null after the switch.
            default:
                fileName = big ? "cloud_big_white" : "cloud_small_white";
                break;
            case 800:
            case 904:
                fileName = big ? "sun_big_white" : "sun_small_white";
                break;
            case 801:
            case 802:
            case 803:
                fileName = big ? "cloud_sun_big_white" : "cloud_sun_small_white";
                break;
        }
        // The night suffix goes before the extension, e.g. code 500 with big and night gives
        // rain_big_white_night.png, and by day rain_big_white.png.
        fileName = night ? fileName + "_night" : fileName;
        fileName = fileName + ".png";
        return fileName;
    }

    // The base color in Hex format
    public static String backgroundColorBase(int code, boolean night) {
        // Returned without a leading #, because every caller passes it to Integer.parseInt with
        // radix 16.
        String color = null;
        // return the base colour of the given code
        switch (code) {
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
            case 900:
            case 901:
            case 902:
                color = "323d4e";
                break;
            case 300:
            case 301:
            case 302:
            case 310:
            case 311:
            case 312:
            case 321:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 511:
            case 520:
            case 521:
            case 522:
                color = "425a7e";
                break;
            case 600:
            case 601:
            case 602:
            case 611:
            case 621:
            case 903:
            case 906:
                color = "f6f6f6";
                break;
            case 701:
            case 711:
            case 721:
            case 731:
            case 741:
            case 804:
            case 905:
            default:
                color = "819fba";
                break;
            case 800:
            case 904:
                color = "e8644e";
                break;
            case 801:
            case 802:
            case 803:
                color = "687db2";
                break;
        }
        // Night replaces every code's colour with 1a1a1a. By day an unlisted code takes the
        // cloud colour, as it takes the cloud icon.
        color = night ? "1a1a1a" : color;
        return color;
    }

    // Work out background color
    public static int backgroundColor(int code, int position, boolean night) {
        // adapt the dramatically if required
        // so working out the base color we need to use
        String base = backgroundColorBase(code, night);
        // Splits the hex into channels: for 425a7e, shifting by 16 and masking gives 0x42 (66), by
        // 8 gives 0x5a (90), and the low byte is 0x7e (126).
        int pBase = Integer.parseInt(base, 16);
        int rBase = ((pBase >> 16) & 0xFF);
        int gBase = ((pBase >> 8) & 0xFF);
        int bBase = ((pBase >> 0) & 0xFF);
        // now we have a base we can adapt it programatically!
        int number;
        // This string test matches only the daytime snow colour, since night replaces every base
        // with 1a1a1a.
        if (base.equals("f6f6f6")) {
            // adapt dramatically as light to way less dramatically as dark
            number = position % 2 == 0 ? 0 : -3;
        } else {
            // Even positions keep the base and odd positions are 8 darker, giving alternating
            // rows; snow steps only 3. A negative odd position gives -1 from %, so it also counts
            // as odd.
            number = position % 2 == 0 ? 0 : -8;
        }
        // Worked example: 425a7e at position 3 becomes (58, 82, 118). The lowest channel of any
        // base colour is 26, in 1a1a1a, so these steps never push a channel below zero.
        rBase = rBase + number;
        gBase = gBase + number;
        bBase = bBase + number;

        // Color.rgb yields a fully opaque colour.
        int baseColor = Color.rgb(rBase, gBase, bBase);
        return baseColor;
    }

    // Work out background color
    public static int backgroundColor(int code, int position, boolean night, float alpha) {

        // adapt the dramatically if required
        // so working out the base color we need to use
        String base = backgroundColorBase(code, night);
        int pBase = Integer.parseInt(base, 16);
        int rBase = ((pBase >> 16) & 0xFF);
        int gBase = ((pBase >> 8) & 0xFF);
        int bBase = ((pBase >> 0) & 0xFF);
        // now we have a base we can adapt it programatically!
        int number;
        if (base.equals("f6f6f6")) {
            // adapt dramatically as light to way less dramatically as dark
            number = position % 2 == 0 ? 0 : -3;
        } else {
            number = position % 2 == 0 ? 0 : -8;
        }
        rBase = rBase + number;
        gBase = gBase + number;
        bBase = bBase + number;

        // alpha is a fraction from 0 to 1 scaled to 0-255 and rounded, e.g. 0.5 gives 127.5, which
        // rounds to 128; the channel steps match the three-argument overload.
        int alphaInt = Math.round(alpha * 255);
        int baseColor = Color.argb(alphaInt, rBase, gBase, bBase);
        return baseColor;
    }

    // The active background colour
    public static int backgroundColorPress(int code, int position, boolean night) {
        // just get the base and make it darker by 8 or 16
        String base = backgroundColorBase(code, night);
        int pBase = Integer.parseInt(base, 16);
        int rBase = ((pBase >> 16) & 0xFF);
        int gBase = ((pBase >> 8) & 0xFF);
        int bBase = ((pBase >> 0) & 0xFF);

        // Pressed shades are one 8-step darker than the resting shade of a non-snow row; e.g.
        // 819fba at an odd position becomes (113, 143, 170).
        int number = position % 2 == 0 ? -8 : -16;
        rBase = rBase + number;
        gBase = gBase + number;
        bBase = bBase + number;
        int baseColor = Color.rgb(rBase, gBase, bBase);
        return baseColor;
    }

    /**
     * Uses the same base as the rows but no position step, so one divider shade serves a whole
     * list; at night 1a1a1a becomes (1, 1, 1), the lowest any channel reaches in this class.
     */
    public static int backgroundColorDivider(int code, boolean night) {
        // make the background 25 darker
        String base = backgroundColorBase(code, night);
        int pBase = Integer.parseInt(base, 16);
        int rBase = ((pBase >> 16) & 0xFF);
        int gBase = ((pBase >> 8) & 0xFF);
        int bBase = ((pBase >> 0) & 0xFF);
        int change = -25;
        rBase = rBase + change;
        gBase = gBase + change;
        bBase = bBase + change;

        int backgroundColor = Color.rgb(rBase, gBase, bBase);
        return backgroundColor;
    }

    public static int backgroundColorWidgetDivider(int code, boolean night) {
        // make the background 35 darker, or black at night
        String base = backgroundColorBase(code, night);
        int backgroundColor;
        // The string test stands for the night flag, since no day code maps to 1a1a1a, and 1a1a1a
        // stepped down by 35 would go below zero. By day the lowest channel is 50, in 323d4e,
        // which ends at 15.
        if (base.equals("1a1a1a")) {
            backgroundColor = Color.BLACK;
        } else {
            int pBase = Integer.parseInt(base, 16);
            int rBase = ((pBase >> 16) & 0xFF);
            int gBase = ((pBase >> 8) & 0xFF);
            int bBase = ((pBase >> 0) & 0xFF);
            int change = -35;
            rBase = rBase + change;
            gBase = gBase + change;
            bBase = bBase + change;

            backgroundColor = Color.rgb(rBase, gBase, bBase);
        }
        return backgroundColor;
    }

    // Format the last updated string
    public static String formatUpdated(double updated) {
        String formatted = null;
        // work out the time difference
        double now = System.currentTimeMillis() / 1000;
        double difference = now - updated;
        Date date = new Date((long) (1000 * updated));

        // display the collected info appropriately
        if (difference < 60 || difference == 60) {
            formatted = "Updated just now";
        } else if (difference < 3600 || difference == 3600) {
            // Minutes are rounded, so 61 s reads 1 min, 90 s reads 2 mins, and exactly 3600 s
            // stays here as 60 mins.
            if (Math.round(difference / 60) == 1) {
                formatted = "Updated " + (Math.round(difference / 60)) + " min ago";
            } else {
                formatted = "Updated " + (Math.round(difference / 60)) + " mins ago";
            }
        } else if (difference < 86400 || difference == 86400) {
            // Hours round the same way: 5400 s is 1.5 and reads 2 hours, and exactly 86400 s reads
            // 24 hours.
            if (Math.round(difference / 3600) == 1) {
                formatted = "Updated " + Math.round(difference / 3600) + " hour ago";
            } else {
                formatted = "Updated " + Math.round(difference / 3600) + " hours ago";
            }
        } else if (difference > 86400 && difference < 172800) {
            // Both bounds are exclusive, so 86401 to 172799 s read yesterday and 172800 s falls to
            // the date branch.
            formatted = "Updated yesterday";
        } else {
            // A zero timestamp reads ages ago; any other older time shows the day of the month and
            // the short month name in the default locale, e.g. Updated 5 Mar.
            if (updated != 0) {
                formatted = "Updated " + date.getDate() + " " + new GregorianCalendar(date.getYear(), date.getMonth(), date.getDate()).getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            } else {
                formatted = "Updated ages ago";
            }
        }
        return formatted;
    }

    // Format a date to a given format
    public static String formatDate(Context context, ArrayList<Day> days, int position) {
        // see if it's today or tomorrow
        String tempString = null;
        // Positions 0 and 1 use string resources and never read days; any other position must be
        // below days.size().
        if (position == 0) {
            tempString = context.getResources().getString(R.string.today);
        } else if (position == 1) {
            tempString = context.getResources().getString(R.string.tomorrow);
        } else {
            tempString = days.get(position).getDate().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        }
        StringBuilder result = new StringBuilder(tempString.length());
        // Splits on single whitespace characters and capitalises the first letter of each word
        // while keeping the rest, so a lower-case weekday name from the locale comes out
        // capitalised.
        String[] words = tempString.split("\\s");
        for(int i=0,l=words.length;i<l;++i) {
            if(i>0) result.append(" ");
            result.append(Character.toUpperCase(words[i].charAt(0)))
                    .append(words[i].substring(1));

        }
        return result.toString();
    }

    public static String formatTime(Context context, String source, double from, double to, boolean clockFormat24) {
        TimeZone targetTz;
        // set the timezone properly
        if (TextUtils.isEmpty(source)) {
            targetTz = TimeZone.getDefault();
        } else {
            targetTz = TimeZone.getTimeZone(source);
        }
        Calendar gc = Calendar.getInstance(targetTz);
        // from and to are seconds, multiplied by 1000 for milliseconds and truncated to long.
        gc.setTimeInMillis((long)(from * 1000));
        Calendar cc = Calendar.getInstance(targetTz);
        cc.setTimeInMillis((long)(to * 1000));

        // The 24-hour form shows only the start hour as "H:00". The 12-hour form shows a range
        // such as "3PM - 6PM"; Calendar.HOUR runs 0-11, so midnight and noon read 12. Locale.US
        // fixes the AM/PM text whatever the device language.
        return clockFormat24 ? gc.get(Calendar.HOUR_OF_DAY) + ":" + "00" : ((gc.get(Calendar.HOUR) + 11) % 12 + 1) + gc.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US) + " - " + ((cc.get(Calendar.HOUR) + 11) % 12 + 1) + cc.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US);
    }
    /**
     * Unlike formatDate, positions 0 and 1 also get a weekday name rather than today or tomorrow,
     * and no capitalising is applied.
     */
    public static String formatWidgetDate(Context context, ArrayList<Day> days, int position) {
        // short day-of-week name for the widget
        String tempString = days.get(position).getDate().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        return tempString;
    }
}
