/*
 * Parses a forecast XML string into a list of Day objects, each holding its own Temperature, Wind
 * and list of Time slots. parseXML walks every day element and reads its fields and its times
 * children through the two helpers. It drops slots and days that have already ended and stops at
 * the first failure. getDataFromTag finds the first descendant with a tag name, and
 * getCharacterDataFromElement reads the text of an element's first child.
 */
package com.solvino.hue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// this class is responsible for parsing the XML and creating relevant objects
public class XMLParser {
    /**
     * Any exception ends parsing, and the list then holds only the days added before it, possibly
     * none.
     */
    public static ArrayList<Day> parseXML(String xml) {
        // initialise the base day to save (will be blank if fails)
        ArrayList<Day> days = new ArrayList<Day>();

        // get current time
        long nowInms = System.currentTimeMillis();
        // now is in whole seconds, the unit of the slot end stamps and of the day start compared
        // below.
        long nowInSeconds = nowInms / 1000;
        double now = nowInSeconds;
        try {
            // create an InputSource to parse
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DTDs so external entities cannot be resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // Used only when the parser rejects the doctype feature; entity references are
                // then left unexpanded instead.
                dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));



            Document doc = db.parse(is);
            // first we need our main day object
            NodeList mainNodes = doc.getElementsByTagName("day");
            // getElementsByTagName matches day elements at any depth, in document order.
            for (int i = 0; i < mainNodes.getLength(); i++) {
                // setup our day
                Element mainElement = (Element) mainNodes.item(i);
                Day day = new Day();


                // get temp and wind info
                Temperature temperature = new Temperature();
                Wind wind = new Wind();
                // Lookups search all descendants in document order, so these day-level reads take
                // the first matching tag under the day, and the day's own tags must come before
                // any same-named tags inside its times.
                wind.setDirection(getCharacterDataFromElement(getDataFromTag(mainElement, "windDirection")));
                // Integer.valueOf throws on empty or non-numeric text, and a missing tag gives a
                // null element that fails in getCharacterDataFromElement; either one ends the
                // whole parse in the catch below.
                wind.setMph(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "windMph"))));
                wind.setKmph(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "windKmph"))));
                temperature.setMinC(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "tempMinC"))));
                temperature.setMinF(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "tempMinF"))));
                temperature.setMaxC(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "tempMaxC"))));
                temperature.setMaxF(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "tempMaxF"))));


                ArrayList<Time> times = new ArrayList<Time>();
                // get the times element
                Element timesElement = getDataFromTag(mainElement, "times");
                // Every child of times is cast to Element, so the block must hold only elements
                // with no whitespace text between them, or the cast throws and parsing ends.
                NodeList timeNodes = timesElement.getChildNodes();
                // loop through the times for regular forecasts
                for (int j = 0; j < timeNodes.getLength(); j++) {
                    Element timeElement = (Element) timeNodes.item(j);
                    Time thisTime = new Time();
                    // set the times first
                    thisTime.setFrom(Double.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "fromStamp"))));
                    thisTime.setTo(Double.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "toStamp"))));
                    thisTime.setCode(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "code"))));

                    // get the data for the temp element
                    Temperature temp = new Temperature();
                    // get the wind element
                    Wind windTime = new Wind();
                    windTime.setDirection(getCharacterDataFromElement((getDataFromTag(timeElement, "windDirection"))));
                    windTime.setMph(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "windMph"))));
                    windTime.setKmph(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "windKmph"))));
                    // set up the properties of the temp object
                    temp.setMinC(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "tempMinC"))));
                    temp.setMinF(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "tempMinF"))));
                    temp.setMaxC(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "tempMaxC"))));
                    temp.setMaxF(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "tempMaxF"))));
                    temp.setValueC(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "tempValueC"))));
                    temp.setValueF(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(timeElement, "tempValueF"))));
                    thisTime.setTemp(temp);
                    thisTime.setWind(windTime);

                    // if we've already past the current time then don't add
                    if (thisTime.getTo() > now || thisTime.getTo() == now) {
                        times.add(thisTime);
                    }

                }

                // finish creating the day
                String dateString = getCharacterDataFromElement((getDataFromTag(mainElement, "date")));
                // The date is expected as year-month-day; the month is reduced by 1 because
                // Calendar months start at 0, so 03 becomes 2.
                String[] dateParts = dateString.split("-");
                String timezoneData = getCharacterDataFromElement(getDataFromTag(mainElement, "timezone"));
                GregorianCalendar gc = new GregorianCalendar(Integer.valueOf(dateParts[0]), Integer.valueOf(dateParts[1]) - 1, Integer.valueOf(dateParts[2]));
                // set to the correct timezone so our access works out the times better
                gc.setTimeZone(TimeZone.getTimeZone(timezoneData));
                day.setDate(gc);
                day.setCode(Integer.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "code"))));
                day.setTimeZone(timezoneData);
                day.setSunrise(Long.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "sunrise"))));
                day.setSunset(Long.valueOf(getCharacterDataFromElement(getDataFromTag(mainElement, "sunset"))));
                day.setTemp(temperature);
                day.setWind(wind);
                day.setTimes(times);
                // add the day into our array list if it hasn't ended yet
                if (day.getDate().getTimeInMillis() / 1000 + 86400 > now) {
                    days.add(day);
                }
            }

        } catch (Exception e) {
            // The stack trace is the only trace of a failure; the caller just receives a shorter
            // list.
            e.printStackTrace();
        }
        return days;
    }

    // helper to grab it easier
    public static Element getDataFromTag(Element e, String tag) {
        // item(0) is null when no descendant has the tag, and that null goes straight to the
        // caller.
        Element ele = (Element) e.getElementsByTagName(tag).item(0);
        return ele;
    }

    // helper
    public static String getCharacterDataFromElement(Element e) {
        String data = "";
        // Only the first child is read: an element with no children or an element first gives the
        // empty string, and text split across several nodes returns only its first piece.
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            data = cd.getData();
        }
        return data;
    }
}
