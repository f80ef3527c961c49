/*
 * Stand-in for the weather server that DataManager.downloadPlace asks (BASE_URL?city=..&country=..),
 * which is not here. It answers with forecast XML in the form XMLParser reads: for a place of its
 * own table, six days from today in the place's time zone, each with sunrise and sunset worked out
 * from the place's latitude and longitude, a weather code, wind, the day's range, and three-hour
 * slots with epoch stamps. Temperatures and codes follow from the place, the date and the hour;
 * Fahrenheit is computed from Celsius and mph from km/h. A place it does not know gets no days.
 *
 * Start it alone with: java stubs/java/stubs/WeatherServer.java [port]   (default port 8089)
 * The app is pointed at it with the system property hue.base_url=http://127.0.0.1:PORT/weather
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    /** city, country, country code, latitude, longitude, time zone, mean temperature in C */
    public static final Object[][] PLACES = {
            {"London", "United Kingdom", "GB", 51.507, -0.128, "Europe/London", 9},
            {"London", "Canada", "CA", 42.984, -81.246, "America/Toronto", 4},
            {"Paris", "France", "FR", 48.857, 2.352, "Europe/Paris", 10},
            {"Paris", "United States", "US", 33.661, -95.556, "America/Chicago", 16},
            {"Berlin", "Germany", "DE", 52.520, 13.405, "Europe/Berlin", 8},
            {"Madrid", "Spain", "ES", 40.417, -3.704, "Europe/Madrid", 14},
            {"New York", "United States", "US", 40.713, -74.006, "America/New_York", 11},
            {"Tokyo", "Japan", "JP", 35.690, 139.692, "Asia/Tokyo", 15},
            {"Sydney", "Australia", "AU", -33.869, 151.209, "Australia/Sydney", 18},
            {"Oslo", "Norway", "NO", 59.914, 10.752, "Europe/Oslo", 1},
            {"Cairo", "Egypt", "EG", 30.044, 31.236, "Africa/Cairo", 22},
    };

    /** Each request's city and country code, in the order they came. */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private static final int[] CODES = {800, 801, 802, 803, 804, 500, 501, 300, 200, 701};
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Weather stand-in on http://127.0.0.1:" + port + "/weather");
    }

    /** Serves on 127.0.0.1; port 0 takes a free one (read it from getAddress()). */
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            REQUESTS.add(query.get("city") + "," + query.get("country"));
            byte[] body = forecast(query.get("city"), query.get("country"), System.currentTimeMillis() / 1000)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The forecast XML for a city and country code, six days from the place's today at now. */
    public static String forecast(String city, String countryCode, long now) {
        StringBuilder xml = new StringBuilder("<weather>");
        for (Object[] place : PLACES) {
            if (!((String) place[0]).equalsIgnoreCase(city) || !((String) place[2]).equalsIgnoreCase(countryCode)) {
                continue;
            }
            ZoneId zone = ZoneId.of((String) place[5]);
            LocalDate today = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(now), zone).toLocalDate();
            for (int d = 0; d < 6; d++) {
                appendDay(xml, place, zone, today.plusDays(d));
            }
            break;
        }
        return xml.append("</weather>").toString();
    }

    private static void appendDay(StringBuilder xml, Object[] place, ZoneId zone, LocalDate date) {
        double lat = (Double) place[3];
        double lon = (Double) place[4];
        int mean = (Integer) place[6];
        int seed = Math.abs((place[0] + "|" + place[2] + "|" + date).hashCode());
        int dayCode = CODES[seed % CODES.length];
        int dayShift = seed / 7 % 7 - 3;
        StringBuilder times = new StringBuilder();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        long start = date.atStartOfDay(zone).toEpochSecond();
        for (int hour = 0; hour < 24; hour += 3) {
            int c = mean + dayShift + (int) Math.round(4 * Math.sin((hour - 9) * Math.PI / 12));
            int code = (seed >> hour) % 3 == 0 ? CODES[(seed / 3 + hour) % CODES.length] : dayCode;
            if (c < 2 && code >= 500 && code < 600) {
                code = 600;
            }
            int kmph = 5 + (seed / 11 + hour * 3) % 25;
            min = Math.min(min, c);
            max = Math.max(max, c);
            times.append("<time><fromStamp>").append(start + hour * 3600L)
                    .append("</fromStamp><toStamp>").append(start + (hour + 3) * 3600L)
                    .append("</toStamp><code>").append(code).append("</code>");
            appendWind(times, kmph, seed + hour);
            appendRange(times, c, c);
            times.append("<tempValueC>").append(c).append("</tempValueC><tempValueF>").append(f(c))
                    .append("</tempValueF></time>");
        }
        int kmph = 5 + seed / 11 % 25;
        long[] sun = sunriseSunset(date, lat, lon);
        xml.append("<day><date>").append(date).append("</date><timezone>").append(zone.getId())
                .append("</timezone><code>").append(dayCode).append("</code><sunrise>").append(sun[0])
                .append("</sunrise><sunset>").append(sun[1]).append("</sunset>");
        appendWind(xml, kmph, seed);
        appendRange(xml, min, max);
        xml.append("<times>").append(times).append("</times></day>");
    }

    private static void appendWind(StringBuilder xml, int kmph, int seed) {
        xml.append("<windDirection>").append(DIRECTIONS[Math.abs(seed) % DIRECTIONS.length])
                .append("</windDirection><windMph>").append(Math.round(kmph / 1.609344))
                .append("</windMph><windKmph>").append(kmph).append("</windKmph>");
    }

    private static void appendRange(StringBuilder xml, int minC, int maxC) {
        xml.append("<tempMinC>").append(minC).append("</tempMinC><tempMinF>").append(f(minC))
                .append("</tempMinF><tempMaxC>").append(maxC).append("</tempMaxC><tempMaxF>").append(f(maxC))
                .append("</tempMaxF>");
    }

    private static long f(int c) {
        return Math.round(c * 9 / 5.0 + 32);
    }

    /** Sunrise and sunset in epoch seconds, from the sun's declination on that date. */
    static long[] sunriseSunset(LocalDate date, double lat, double lon) {
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (date.getDayOfYear() - 81) / 365.0);
        double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        double halfDayHours = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15;
        double noonUtc = 12 - lon / 15;
        long midnightUtc = date.atStartOfDay(ZoneId.of("UTC")).toEpochSecond();
        return new long[]{midnightUtc + Math.round((noonUtc - halfDayHours) * 3600),
                midnightUtc + Math.round((noonUtc + halfDayHours) * 3600)};
    }
}
