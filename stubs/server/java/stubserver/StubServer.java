/*
 * Stand-in for the outside servers the tools read, which can't be reached here: OpenWeatherMap
 * current weather, an airport pressure (altimeter setting) service, the Google Elevation API,
 * net_cell's OpenCellID-style cell-tower server, the health-care and crime point-list servers and
 * numbeo.com's health-care and crime city pages. Every answer is looked up or computed from the
 * CSV files in stubs/server/data (on the class path under /stubserver/).
 *
 * Run:   stubs/server/run.sh 8089     or, after mvn compile:
 *        java -cp target/classes stubserver.StubServer 8089        (listens on 127.0.0.1)
 * Tests: int port = StubServer.start(0); ... StubServer.stop();
 *
 * Paths served, and the system property that points each client at them (B = http://127.0.0.1:PORT):
 *  tacticalnavigation.weather.url    = B/data/2.5/
 *      weather?lat=&lon=&units=metric|imperial&appid=   OpenWeatherMap JSON of the nearest station
 *      (no units: kelvin); 400 without lat/lon
 *  tacticalnavigation.airport.url    = B/airport/
 *      stations?lat=&lon=[&radius=km, default 100]      JSON array of the airports within radius:
 *      {"icao","name","lat","lon","altim_in_hg"}, table order (empty array when none)
 *  tacticalnavigation.elevation.url  = B/maps/api/elevation/
 *      xml?locations=lat,lng[|lat,lng...]&key=   and   json?locations=...&key=
 *      Google's shapes, bilinear over the grid; a point off the grid gives status ZERO_RESULTS
 *  tacticalnavigation.celltowers.url = B/api/
 *      towers?mcc=&net=&area=&cell=   radius?mcc=&lat=&lon=&radius=(m), nearest first
 *      {"data":[towers],"message","count"}; no match gives "data":[]
 *  tacticalnavigation.healthcare.url = B/healthcare-api/     dev/get_health_care
 *  tacticalnavigation.crimeindex.url = B/crime-index-api/    dev/get_health_care
 *      JSON array of {"lat","lon","color","name"}, colour by index band
 *  tacticalnavigation.numbeo.url     = B/
 *      health-care/in/<city>/   crime/in/<city>/   HTML tables; <city> is the name before its
 *      first comma with spaces as '-'; an unknown city gives 404
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Answers the tools' outside HTTP calls on the loopback address from the bundled CSV tables, not
 * from live services, so results are fixed apart from times derived from the clock. start() stops
 * any running server before building a new one. Each route turns a runtime error into a 400 reply.
 */
public class StubServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String XML = "text/xml; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final double EARTH_RADIUS_M = 6371008.8;
    // Index bands of 14 points, low to high, as the tools' dialogs colour them.
    private static final String[] BAND_COLORS =
            {"#D32F2F", "#F57C00", "#FFB74D", "#FBC02D", "#9CCC65", "#43A047", "#1B5E20"};

    private static HttpServer server;

    private record Reply(int status, String type, String body) { }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(s, "/data/2.5/weather", false, (p, q) -> weather(q));
        route(s, "/airport/stations", false, (p, q) -> airports(q));
        route(s, "/maps/api/elevation/xml", false, (p, q) -> elevation(q, false));
        route(s, "/maps/api/elevation/json", false, (p, q) -> elevation(q, true));
        route(s, "/api/towers", false, (p, q) -> towers(q));
        route(s, "/api/radius", false, (p, q) -> towersInRadius(q));
        route(s, "/healthcare-api/dev/get_health_care", false, (p, q) -> pointList("healthcare.csv", false));
        route(s, "/crime-index-api/dev/get_health_care", false, (p, q) -> pointList("crime.csv", true));
        route(s, "/health-care/in/", true, (p, q) -> healthCarePage(cityKey(p, "/health-care/in/")));
        route(s, "/crime/in/", true, (p, q) -> crimePage(cityKey(p, "/crime/in/")));
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void route(HttpServer s, String path, boolean prefix,
                              BiFunction<String, Map<String, String>, Reply> handler) {
        s.createContext(path, ex -> {
            Reply reply;
            String p = ex.getRequestURI().getPath();
            try {
                reply = (prefix || p.equals(path))
                        ? handler.apply(p, query(ex))
                        : new Reply(404, JSON, "{\"message\":\"not found\"}");
            } catch (RuntimeException e) {
                // Any runtime error, such as a missing or unparsable number, gets this
                // OpenWeatherMap-shaped 400 body on every route. A malformed elevation or
                // cell-tower request therefore does not get the status field Google's Elevation
                // API would send.
                reply = new Reply(400, JSON, "{\"cod\":\"400\",\"message\":" + str(String.valueOf(e.getMessage())) + "}");
            }
            send(ex, reply);
        });
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static double number(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) throw new IllegalArgumentException("missing " + name);
        return Double.parseDouble(v.trim());
    }

    // ---- weather ----

    private static Reply weather(Map<String, String> q) {
        // The appid parameter is never read, so a missing or wrong key still gets weather.
        // OpenWeatherMap answers 401 to a missing or invalid key.
        double lat = number(q, "lat");
        double lon = number(q, "lon");
        // The whole reply is one station row, the nearest by great-circle distance. "coord" is
        // that station's position, not the point asked for as OpenWeatherMap would report it, and
        // any far-off point still gets the nearest station.
        String[] st = nearest(table("weather_stations.csv"), lat, lon, 2, 3);
        String units = q.getOrDefault("units", "standard");
        double sLat = Double.parseDouble(st[2]);
        double sLon = Double.parseDouble(st[3]);
        long[] sun = sunriseSunset(sLat, sLon, Instant.now());
        // "dt" is the request time, not the time the observation was made, and the values come
        // from the table unchanged on every call. Only sunrise and sunset follow the date.
        String body = "{\"coord\":{\"lon\":" + sLon + ",\"lat\":" + sLat + "},"
                + "\"weather\":[{\"description\":" + str(st[12]) + "}],"
                + "\"main\":{\"temp\":" + temperature(st[4], units)
                + ",\"temp_min\":" + temperature(st[5], units)
                + ",\"temp_max\":" + temperature(st[6], units)
                + ",\"pressure\":" + st[7] + ",\"humidity\":" + st[8] + "},"
                + "\"visibility\":" + st[9] + ","
                + "\"wind\":{\"speed\":" + speed(st[10], units) + ",\"deg\":" + st[11] + "},"
                + "\"dt\":" + Instant.now().getEpochSecond() + ","
                + "\"sys\":{\"country\":" + str(st[1]) + ",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1] + "},"
                + "\"name\":" + str(st[0]) + ",\"cod\":200}";
        return new Reply(200, JSON, body);
    }

    private static String temperature(String celsius, String units) {
        double c = Double.parseDouble(celsius);
        double v = units.equals("metric") ? c : units.equals("imperial") ? c * 9 / 5 + 32 : c + 273.15;
        return fmt(v);
    }

    private static String speed(String metresPerSecond, String units) {
        double v = Double.parseDouble(metresPerSecond);
        return fmt(units.equals("imperial") ? v * 3600 / 1609.344 : v);
    }

    /** Sunrise and sunset (epoch s) of the local day, by NOAA's general solar position formulas. */
    private static long[] sunriseSunset(double lat, double lon, Instant now) {
        LocalDate day = now.plusSeconds((long) (lon / 15 * 3600)).atZone(ZoneOffset.UTC).toLocalDate();
        double g = 2 * Math.PI / 365 * (day.getDayOfYear() - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double latR = Math.toRadians(lat);
        double cosH = Math.cos(Math.toRadians(90.833)) / (Math.cos(latR) * Math.cos(decl))
                - Math.tan(latR) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        long midnight = day.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        return new long[]{midnight + Math.round((720 - 4 * (lon + ha) - eqTime) * 60),
                midnight + Math.round((720 - 4 * (lon - ha) - eqTime) * 60)};
    }

    // ---- airport pressure ----

    private static Reply airports(Map<String, String> q) {
        double lat = number(q, "lat");
        double lon = number(q, "lon");
        double radiusM = (q.containsKey("radius") ? number(q, "radius") : 100) * 1000;
        StringBuilder sb = new StringBuilder("[");
        for (String[] a : table("airports.csv")) {
            if (distance(lat, lon, Double.parseDouble(a[2]), Double.parseDouble(a[3])) > radiusM) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"icao\":").append(str(a[0])).append(",\"name\":").append(str(a[1]))
                    .append(",\"lat\":").append(a[2]).append(",\"lon\":").append(a[3])
                    .append(",\"altim_in_hg\":").append(a[4]).append('}');
        }
        return new Reply(200, JSON, sb.append(']').toString());
    }

    // ---- elevation ----

    private static Reply elevation(Map<String, String> q, boolean json) {
        // The key parameter is never read. Google's Elevation API answers REQUEST_DENIED without a
        // valid key.
        String locations = q.get("locations");
        if (locations == null || locations.isEmpty()) {
            return json ? new Reply(400, JSON, "{\"results\":[],\"status\":\"INVALID_REQUEST\"}")
                    : new Reply(400, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ElevationResponse>\n <status>INVALID_REQUEST</status>\n</ElevationResponse>\n");
        }
        List<String[]> grid = table("elevation_grid.csv");
        List<double[]> points = new ArrayList<>();
        for (String loc : locations.split("\\|")) {
            String[] ll = loc.split(",");
            double lat = Double.parseDouble(ll[0].trim());
            double lng = Double.parseDouble(ll[1].trim());
            double e = interpolate(grid, lat, lng);
            // One point outside the grid empties the whole list and the reply becomes
            // ZERO_RESULTS. Google gives an elevation for every point on Earth, so a request that
            // would work there can fail here.
            if (Double.isNaN(e)) {
                points.clear();
                break;
            }
            points.add(new double[]{lat, lng, e});
        }
        String status = points.isEmpty() ? "ZERO_RESULTS" : "OK";
        // A single resolution is used for every point: the spacing of the grid's first two
        // latitude rows, times 111320 metres per degree. Google reports each point's own
        // resolution.
        String resolution = fmt(gridStep(grid) * 111320);
        StringBuilder sb = new StringBuilder();
        if (json) {
            sb.append("{\"results\":[");
            for (double[] p : points) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                sb.append("{\"elevation\":").append(fmt(p[2])).append(",\"location\":{\"lat\":").append(p[0])
                        .append(",\"lng\":").append(p[1]).append("},\"resolution\":").append(resolution).append('}');
            }
            sb.append("],\"status\":\"").append(status).append("\"}");
            return new Reply(200, JSON, sb.toString());
        }
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n <status>").append(status).append("</status>\n");
        for (double[] p : points) {
            sb.append(" <result>\n  <location>\n   <lat>").append(p[0]).append("</lat>\n   <lng>").append(p[1])
                    .append("</lng>\n  </location>\n  <elevation>").append(fmt(p[2])).append("</elevation>\n  <resolution>")
                    .append(resolution).append("</resolution>\n </result>\n");
        }
        return new Reply(200, XML, sb.append("</ElevationResponse>\n").toString());
    }

    /** Bilinear interpolation in the grid (header row: longitudes; first column: latitudes); NaN off the grid. */
    private static double interpolate(List<String[]> grid, double lat, double lng) {
        String[] lons = header("elevation_grid.csv");
        int c = -1;
        for (int i = 1; i + 1 < lons.length; i++) {
            double a = Double.parseDouble(lons[i]), b = Double.parseDouble(lons[i + 1]);
            if (lng >= Math.min(a, b) && lng <= Math.max(a, b)) { c = i; break; }
        }
        int r = -1;
        for (int i = 0; i + 1 < grid.size(); i++) {
            double a = Double.parseDouble(grid.get(i)[0]), b = Double.parseDouble(grid.get(i + 1)[0]);
            if (lat >= Math.min(a, b) && lat <= Math.max(a, b)) { r = i; break; }
        }
        if (c < 0 || r < 0) return Double.NaN;
        double x0 = Double.parseDouble(lons[c]), x1 = Double.parseDouble(lons[c + 1]);
        double y0 = Double.parseDouble(grid.get(r)[0]), y1 = Double.parseDouble(grid.get(r + 1)[0]);
        double tx = (lng - x0) / (x1 - x0), ty = (lat - y0) / (y1 - y0);
        double e00 = Double.parseDouble(grid.get(r)[c]), e01 = Double.parseDouble(grid.get(r)[c + 1]);
        double e10 = Double.parseDouble(grid.get(r + 1)[c]), e11 = Double.parseDouble(grid.get(r + 1)[c + 1]);
        return (e00 * (1 - tx) + e01 * tx) * (1 - ty) + (e10 * (1 - tx) + e11 * tx) * ty;
    }

    private static double gridStep(List<String[]> grid) {
        return Math.abs(Double.parseDouble(grid.get(1)[0]) - Double.parseDouble(grid.get(0)[0]));
    }

    // ---- cell towers ----

    private static Reply towers(Map<String, String> q) {
        int mcc = (int) number(q, "mcc"), net = (int) number(q, "net");
        int area = (int) number(q, "area"), cell = (int) number(q, "cell");
        List<String[]> found = new ArrayList<>();
        for (String[] t : table("cell_towers.csv")) {
            if (Integer.parseInt(t[1]) == mcc && Integer.parseInt(t[2]) == net
                    && Integer.parseInt(t[3]) == area && Integer.parseInt(t[4]) == cell) found.add(t);
        }
        return towerReply(found, "Cell not found");
    }

    private static Reply towersInRadius(Map<String, String> q) {
        int mcc = (int) number(q, "mcc");
        double lat = number(q, "lat"), lon = number(q, "lon"), radius = number(q, "radius");
        List<String[]> found = new ArrayList<>();
        for (String[] t : table("cell_towers.csv")) {
            if (Integer.parseInt(t[1]) == mcc && towerDistance(t, lat, lon) <= radius) found.add(t);
        }
        found.sort(Comparator.comparingDouble(t -> towerDistance(t, lat, lon)));
        return towerReply(found, "No towers in radius");
    }

    private static double towerDistance(String[] t, double lat, double lon) {
        return distance(lat, lon, Double.parseDouble(t[7]), Double.parseDouble(t[6]));
    }

    private static Reply towerReply(List<String[]> found, String noneMessage) {
        String[] cols = header("cell_towers.csv");
        StringBuilder sb = new StringBuilder("{\"data\":[");
        for (int i = 0; i < found.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('{');
            for (int c = 0; c < cols.length; c++) {
                if (c > 0) sb.append(',');
                sb.append(str(cols[c])).append(':').append(c == 0 ? str(found.get(i)[c]) : found.get(i)[c]);
            }
            sb.append('}');
        }
        sb.append("],\"message\":").append(str(found.isEmpty() ? noneMessage : "OK"))
                .append(",\"count\":").append(found.size()).append('}');
        return new Reply(200, JSON, sb.toString());
    }

    // ---- health care and crime ----

    private static Reply pointList(String file, boolean crime) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] c : table(file)) {
            int band = Math.min(6, Math.max(0, (int) (Double.parseDouble(c[3]) / 14)));
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"lat\":").append(c[1]).append(",\"lon\":").append(c[2])
                    .append(",\"color\":").append(str(BAND_COLORS[crime ? 6 - band : band]))
                    .append(",\"name\":").append(str(c[0])).append('}');
        }
        return new Reply(200, JSON, sb.append(']').toString());
    }

    private static String cityKey(String path, String prefix) {
        String key = path.substring(prefix.length());
        return key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
    }

    /** The row whose name, before its first comma and with spaces as '-', is the key. */
    private static String[] city(String file, String key) {
        for (String[] c : table(file)) {
            if (c[0].split(",")[0].replace(" ", "-").equals(key)) return c;
        }
        return null;
    }

    private static final String[] HEALTH_ROWS = {
            "Skill and competency of medical staff",
            "Speed in completing examination and reports",
            "Equipment for modern diagnosis and treatment",
            "Accuracy and completeness in filling out reports",
            "Friendliness and courtesy of the staff",
            "Satisfaction with responsiveness (waitings) in medical institutions",
            "Satisfaction with cost to you",
            "Convenience of location for you"};

    private static Reply healthCarePage(String key) {
        String[] c = city("healthcare.csv", key);
        if (c == null) return notFoundPage();
        StringBuilder sb = pageStart("Health Care in " + c[0], c);
        sb.append("<table>\n<tbody>\n<tr><th>Index</th><th>Value</th></tr>\n")
                .append("<tr><td>Health Care Index:</td><td>").append(c[3]).append("</td></tr>\n</tbody>\n</table>\n");
        sb.append("<table>\n<tbody>\n<tr><th>Component</th><th></th><th>Value</th><th>Rating</th></tr>\n");
        for (int i = 0; i < HEALTH_ROWS.length; i++) sb.append(surveyRow(HEALTH_ROWS[i], c[4 + i]));
        sb.append("</tbody>\n</table>\n</body>\n</html>\n");
        return new Reply(200, HTML, sb.toString());
    }

    private static final String[] CRIME_ROWS = {
            "Level of crime",
            "Crime increasing in the past 3 years",
            "Worries home broken and things stolen",
            "Worries being mugged or robbed",
            "Worries car stolen",
            "Worries things from car stolen",
            "Worries attacked",
            "Worries being insulted",
            "Worries being subject to a physical attack because of your skin colour, ethnic origin, gender or religion",
            "Problem people using or dealing drugs",
            "Problem property crimes such as vandalism and theft",
            "Problem violent crimes such as assault and armed robbery",
            "Problem corruption and bribery",
            "Safety walking alone during daylight",
            "Safety walking alone during night"};

    private static Reply crimePage(String key) {
        String[] c = city("crime.csv", key);
        if (c == null) return notFoundPage();
        double index = Double.parseDouble(c[3]);
        StringBuilder sb = pageStart("Crime in " + c[0], c);
        sb.append("<table>\n<tbody>\n<tr><th>Index</th><th>Value</th></tr>\n")
                .append("<tr><td>Crime Index:</td><td>").append(c[3]).append("</td></tr>\n")
                .append("<tr><td>Safety Index:</td><td>").append(fmt(100 - index)).append("</td></tr>\n")
                .append("</tbody>\n</table>\n<table>\n<tbody>\n");
        for (int i = 0; i < 13; i++) sb.append(surveyRow(CRIME_ROWS[i], c[4 + i]));
        sb.append("</tbody>\n</table>\n<table>\n<tbody>\n");
        for (int i = 13; i < 15; i++) sb.append(surveyRow(CRIME_ROWS[i], c[4 + i]));
        sb.append("</tbody>\n</table>\n</body>\n</html>\n");
        return new Reply(200, HTML, sb.toString());
    }

    /** Page head and the first table (the city's position); the tools read the tables after it. */
    private static StringBuilder pageStart(String title, String[] c) {
        return new StringBuilder("<!DOCTYPE html>\n<html>\n<head><title>").append(html(title))
                .append("</title></head>\n<body>\n<h1>").append(html(title)).append("</h1>\n")
                .append("<table>\n<tbody>\n<tr><td>Location:</td><td>").append(c[1]).append(", ").append(c[2])
                .append("</td></tr>\n</tbody>\n</table>\n");
    }

    /** Cells: name, bar, value, rating (the rating from the value, in bands of 20). */
    private static String surveyRow(String name, String value) {
        double v = Double.parseDouble(value);
        String rating = v < 20 ? "Very Low" : v < 40 ? "Low" : v < 60 ? "Moderate" : v < 80 ? "High" : "Very High";
        return "<tr><td>" + html(name) + "</td><td><div class=\"bar\" style=\"width:" + fmt(v) + "%\"></div></td><td>"
                + value + "</td><td>" + rating + "</td></tr>\n";
    }

    private static Reply notFoundPage() {
        return new Reply(404, HTML, "<!DOCTYPE html>\n<html><body><h1>Not Found</h1></body></html>\n");
    }

    // ---- data and helpers ----

    private static final Map<String, List<String[]>> TABLES = new HashMap<>();

    /** Rows of a data file, header row left out (see header()). */
    private static List<String[]> table(String file) {
        List<String[]> all = load(file);
        return all.subList(1, all.size());
    }

    private static String[] header(String file) {
        return load(file).get(0);
    }

    private static synchronized List<String[]> load(String file) {
        return TABLES.computeIfAbsent(file, f -> {
            try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + f)) {
                if (in == null) throw new IllegalStateException("no data file " + f);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<String[]> rows = new ArrayList<>();
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.isBlank()) rows.add(csv(line));
                }
                return rows;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** One CSV line; fields may be in double quotes (holding commas). */
    private static String[] csv(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') quoted = !quoted;
            else if (ch == ',' && !quoted) { fields.add(f.toString()); f.setLength(0); }
            else f.append(ch);
        }
        fields.add(f.toString());
        return fields.toArray(new String[0]);
    }

    private static String[] nearest(List<String[]> rows, double lat, double lon, int latCol, int lonCol) {
        return rows.stream().min(Comparator.comparingDouble(r ->
                distance(lat, lon, Double.parseDouble(r[latCol]), Double.parseDouble(r[lonCol])))).orElseThrow();
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
