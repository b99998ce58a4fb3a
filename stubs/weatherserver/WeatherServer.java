// Stands in for OpenWeatherMap's two forecast calls (/data/2.5/forecast/daily and /data/2.5/forecast/) on this machine.
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Answers the daily and three-hourly forecast of any named city, in metric units. The numbers are
 * derived from the city's name and the day, so one day always gives the same forecast. A request
 * that names no city gets 404.
 */
public class WeatherServer {

    private static final Object[][] WEATHER = {
            {800, "Clear", "clear sky", "01"}, {802, "Clouds", "scattered clouds", "03"},
            {804, "Clouds", "overcast clouds", "04"}, {500, "Rain", "light rain", "10"},
            {600, "Snow", "light snow", "13"}, {211, "Thunderstorm", "thunderstorm", "11"},
            {701, "Mist", "mist", "50"}};
    private static final long DAY = 86400;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Weather server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the running server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/forecast", WeatherServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Only q is read: appid, units, cnt, lang and lat/lon are ignored, so no API key is needed
        // and any name that is not empty gets a forecast, whereas OpenWeatherMap answers 401
        // without a valid key and 404 for a city it does not know.
        String city = cityName(exchange.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        if (city == null) {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        } else if (path.equals("/data/2.5/forecast/daily")) {
            body = daily(city);
        } else if (path.equals("/data/2.5/forecast/") || path.equals("/data/2.5/forecast")) {
            body = threeHourly(city);
        } else {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The city of "q=CITY,IR", or null when none is named. */
    private static String cityName(String query) {
        if (query == null)
            return null;
        for (String param : query.split("&")) {
            if (param.startsWith("q=")) {
                String name = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8).split(",")[0].trim();
                if (!name.isEmpty())
                    return name;
            }
        }
        return null;
    }

    /** A number from 0 to 1 fixed by the city, the day (days since 1970) and a salt. */
    private static double noise(String city, long day, int salt) {
        long h = (city.toLowerCase(Locale.ROOT).hashCode() * 31L + day) * 1000003L + salt * 7919L;
        h ^= (h >>> 17);
        h *= 0x9E3779B97F4A7C15L;
        return ((h >>> 11) % 10000) / 10000.0;
    }

    /** The day's mean temperature: the city's yearly mean (10 to 20), colder around late January. */
    private static double meanTemp(String city, long day) {
        double season = Math.cos(2 * Math.PI * (LocalDate.ofEpochDay(day).getDayOfYear() - 20) / 365.25);
        return 10 + 10 * noise(city, 0, 0) - 12 * season + 4 * (noise(city, day, 1) - 0.5);
    }

    private static Object[] weather(String city, long day, double temp) {
        int kind = (int) (noise(city, day, 2) * 7);
        if (kind == 4 && temp > 4)
            kind = 3; // snow only when cold
        return WEATHER[kind];
    }

    private static String weatherJson(Object[] w, String dayOrNight) {
        return String.format(Locale.US, "[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s%s\"}]",
                w[0], w[1], w[2], w[3], dayOrNight);
    }

    /**
     * Always seven days in metric units, whatever cnt or units ask for, while OpenWeatherMap's
     * daily forecast honours both and defaults to Kelvin.
     */
    private static String daily(String city) {
        long today = System.currentTimeMillis() / 1000 / DAY;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            long day = today + i;
            double mean = meanTemp(city, day);
            double range = 6 + 6 * noise(city, day, 3);
            Object[] w = weather(city, day, mean);
            if (i > 0)
                list.append(',');
            list.append(String.format(Locale.US, "{\"dt\":%d,\"temp\":{\"day\":%.1f,\"min\":%.1f,\"max\":%.1f,"
                            + "\"night\":%.1f,\"eve\":%.1f,\"morn\":%.1f},\"pressure\":%.1f,\"humidity\":%d,"
                            + "\"weather\":%s,\"speed\":%.1f,\"deg\":%d,\"clouds\":%d%s}",
                    day * DAY + 9 * 3600, mean + range / 4, mean - range / 2, mean + range / 2, mean - range / 3,
                    mean + range / 6, mean - range / 4, 1005 + 20 * noise(city, day, 4),
                    (int) (15 + 60 * noise(city, day, 5)), weatherJson(w, "d"), 1 + 8 * noise(city, day, 6),
                    (int) (360 * noise(city, day, 7)), (int) (100 * noise(city, day, 8)),
                    w[1].equals("Rain") ? String.format(Locale.US, ",\"rain\":%.1f", 8 * noise(city, day, 9)) : ""));
        }
        // The country is always IR, whatever the query names, while OpenWeatherMap returns the
        // matched city's own country code.
        return "{\"city\":{\"name\":\"" + city + "\",\"country\":\"IR\"},\"cod\":\"200\",\"cnt\":7,\"list\":["
                + list + "]}";
    }

    private static String threeHourly(String city) {
        long first = System.currentTimeMillis() / 1000 / (3 * 3600) * (3 * 3600) + 3 * 3600;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            long dt = first + i * 3 * 3600L;
            long day = dt / DAY;
            int hour = (int) (dt % DAY / 3600);
            double mean = meanTemp(city, day);
            // Iran is UTC+3:30, so the warmest hour (about 15:00) is near 11 UTC.
            double temp = mean + (3 + 3 * noise(city, day, 3)) * Math.cos(2 * Math.PI * (hour - 11) / 24);
            if (i > 0)
                list.append(',');
            list.append(String.format(Locale.US, "{\"dt\":%d,\"main\":{\"temp\":%.1f,\"pressure\":%.1f,\"humidity\":%d},"
                            + "\"weather\":%s,\"clouds\":{\"all\":%d},\"wind\":{\"speed\":%.1f},\"dt_txt\":\"%s\"}",
                    dt, temp, 1005 + 20 * noise(city, day, 4), (int) (15 + 60 * noise(city, day, 5)),
                    weatherJson(weather(city, day, mean), hour >= 3 && hour < 15 ? "d" : "n"),
                    (int) (100 * noise(city, day, 8)), 1 + 8 * noise(city, day, 6), format.format(new Date(dt * 1000))));
        }
        return "{\"cod\":\"200\",\"cnt\":40,\"city\":{\"name\":\"" + city + "\",\"country\":\"IR\"},\"list\":["
                + list + "]}";
    }
}
