/*
 * Checks UIFormat's formatting helpers by their outputs: condition labels and icon names from
 * weather codes, background colours from code, stripe index, night and alpha, the age text after
 * Updated, and time ranges in a named zone on either clock. It runs on RobolectricTestRunner
 * directly and touches no database or activity.
 */
package com.solvino.hue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UIFormatTest {

    @Test
    public void labelsAndIcons() {
        // The second argument marks night: 800 reads Sunny by day and Clear at night, and an
        // unknown code gives null.
        assertEquals("Sunny", UIFormat.formatConditionSimple(800, false));
        assertEquals("Clear", UIFormat.formatConditionSimple(800, true));
        assertEquals("Rainy", UIFormat.formatConditionSimple(500, true));
        assertNull(UIFormat.formatConditionSimple(999, false));
        // For getIcon the asserted names show the second flag choosing the big black file and the
        // third adding the night suffix; 771 falls to the plain cloud, and an unknown DashClock
        // code to the default drawable.
        assertEquals("snow_big_black.png", UIFormat.getIcon(600, true, false));
        assertEquals("cloud_sun_small_white_night.png", UIFormat.getIcon(802, false, true));
        assertEquals("cloud_small_white.png", UIFormat.getIcon(771, false, false));
        assertEquals(R.drawable.dashclock_storm_night, UIFormat.getDashClockIcon(900, true));
        assertEquals(R.drawable.dashclock, UIFormat.getDashClockIcon(999, false));
    }

    @Test
    public void coloursStripeDarkenAndTurnDarkAtNight() {
        assertEquals(Color.rgb(0x42, 0x5a, 0x7e), UIFormat.backgroundColor(500, 0, false));
        // Stripe 1 darkens each channel by 8 for code 500 but by 3 for 600; press, divider and
        // widget divider darken code 500 by 16, 25 and 35.
        assertEquals(Color.rgb(0x42 - 8, 0x5a - 8, 0x7e - 8), UIFormat.backgroundColor(500, 1, false));
        assertEquals(Color.rgb(0xf6 - 3, 0xf6 - 3, 0xf6 - 3), UIFormat.backgroundColor(600, 1, false));
        // At night 600 turns to a fixed dark grey, and 741 and 771 share a colour.
        assertEquals(Color.rgb(0x1a, 0x1a, 0x1a), UIFormat.backgroundColor(600, 0, true));
        assertEquals(UIFormat.backgroundColor(741, 1, false), UIFormat.backgroundColor(771, 1, false));
        // An alpha of 0.5 gives an alpha channel of 128.
        assertEquals(Color.argb(128, 0xe8, 0x64, 0x4e), UIFormat.backgroundColor(800, 0, false, 0.5f));
        assertEquals(Color.rgb(0x42 - 16, 0x5a - 16, 0x7e - 16), UIFormat.backgroundColorPress(500, 1, false));
        assertEquals(Color.rgb(0x42 - 25, 0x5a - 25, 0x7e - 25), UIFormat.backgroundColorDivider(500, false));
        assertEquals(Color.rgb(0x42 - 35, 0x5a - 35, 0x7e - 35), UIFormat.backgroundColorWidgetDivider(500, false));
        // At night the widget divider for 500 is plain black.
        assertEquals(Color.rgb(0, 0, 0), UIFormat.backgroundColorWidgetDivider(500, true));
    }

    @Test
    public void updatedSaysHowLongAgo() {
        double now = System.currentTimeMillis() / 1000;
        // 80 s (1.33 min) reads 1 min and 100 s (1.67 min) reads 2 mins; 4000 s (1.11 h) and 6000
        // s (1.67 h) read 1 and 2 hours.
        assertEquals("Updated just now", UIFormat.formatUpdated(now - 30));
        assertEquals("Updated 1 min ago", UIFormat.formatUpdated(now - 80));
        assertEquals("Updated 2 mins ago", UIFormat.formatUpdated(now - 100));
        assertEquals("Updated 1 hour ago", UIFormat.formatUpdated(now - 4000));
        assertEquals("Updated 2 hours ago", UIFormat.formatUpdated(now - 6000));
        // 100000 s, about 27.8 hours, reads yesterday; five days give a number and a word; time 0
        // reads ages ago.
        assertEquals("Updated yesterday", UIFormat.formatUpdated(now - 100000));
        assertTrue(UIFormat.formatUpdated(now - 5 * 86400).matches("Updated \\d+ \\w+"));
        assertEquals("Updated ages ago", UIFormat.formatUpdated(0));
    }

    @Test
    public void timesInTheirZoneOnEitherClock() {
        // This is 15:00 UTC on the first day of the epoch; the 24-hour form shows only the start
        // hour, and the 12-hour form shows the range.
        double threePm = 15 * 3600;
        assertEquals("15:00", UIFormat.formatTime(null, "UTC", threePm, threePm + 10800, true));
        assertEquals("3PM - 6PM", UIFormat.formatTime(null, "UTC", threePm, threePm + 10800, false));
        assertEquals("12PM - 3PM", UIFormat.formatTime(null, "UTC", threePm - 10800, threePm, false));
        // Noon and midnight read 12PM and 12AM.
        assertEquals("9PM - 12AM", UIFormat.formatTime(null, "UTC", threePm + 21600, threePm + 32400, false));
        // Tokyo is nine hours ahead, so 15:00 UTC shows there as 0:00, with no leading zero.
        assertEquals("0:00", UIFormat.formatTime(null, "Asia/Tokyo", threePm, threePm + 10800, true));
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis((long) threePm * 1000);
        // An empty zone name yields the device's default zone, matched here against
        // Calendar.getInstance.
        assertEquals(local.get(Calendar.HOUR_OF_DAY) + ":00", UIFormat.formatTime(null, "", threePm, threePm + 10800, true));
    }
}
