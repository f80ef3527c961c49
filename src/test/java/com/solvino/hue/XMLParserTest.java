/*
 * Checks XMLParser.parseXML on forecast documents from WeatherServer: slots and days already past
 * are dropped, and a document that breaks partway gives the days read before the break.
 */
package com.solvino.hue;

import org.junit.Test;

import java.util.ArrayList;

import stubs.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class XMLParserTest {

    @Test
    public void dropsTheSlotsAndDaysAlreadyPast() {
        long now = System.currentTimeMillis() / 1000;
        // A forecast starting two days ago keeps fewer than six days, with every day ending after
        // now and every slot ending at or after now.
        ArrayList<Day> days = XMLParser.parseXML(WeatherServer.forecast("London", "GB", now - 2 * 86400));
        assertTrue(days.size() < 6);
        assertTrue(days.get(0).getTimes().get(0).getFrom() <= now);
        for (Day day : days) {
            assertTrue(day.getDate().getTimeInMillis() / 1000 + 86400 > now);
            for (Time time : day.getTimes()) {
                assertTrue(time.getTo() >= now);
            }
        }
    }

    @Test
    public void aBrokenDocumentGivesTheDaysReadBeforeTheBreak() {
        String[] parts = WeatherServer.forecast("London", "GB", System.currentTimeMillis() / 1000).split("<day>");
        // parts[0] is the text before the first day, so parts[3] is the third day; a non-numeric
        // windMph there leaves two days, and null gives none.
        parts[3] = parts[3].replaceFirst("<windMph>\\d+", "<windMph>x");
        assertEquals(2, XMLParser.parseXML(String.join("<day>", parts)).size());
        assertEquals(0, XMLParser.parseXML(null).size());
    }
}
