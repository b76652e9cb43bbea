// STAND-IN: not the real GMapViewer gateway, which cannot be had here. It serves what
// GMapViewer.getDataFromServer asks of a gateway, on 127.0.0.1: map tiles drawn from their own
// coordinates, and searches over the places in places.txt beside this file.
//
// Start: java stubs/gateway/Gateway.java PORT [LOGIN_CODE]
// Without a login code every request is taken; with one, a request whose p differs is refused.
//
// Requests: GET /?p=<login code>&a=<request><arguments>; the answer is a status word, ':', data.
//   a=maptile&tx=&ty=&tz=            MAPTILE: and a 128x128 PNG of that tile
//   a=search&x=&y=&z=&sw=&sh=&q=     SEARCHRESULTS: and a line "x y text\n" for each match
//   anything that fails              ERROR: and a message
// Coordinates are zoom-0 map units: Mercator, the world 2^23 units wide, centred on latitude 0
// and longitude 0, y growing southward; at zoom z one pixel is 2^z units.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Gateway
{
    static final double WORLD = 1 << 23;
    static final int TILE = 128;
    static final int MAX_RESULTS = 20;
    static final double[] GRID_STEPS = {0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 15, 30, 45, 90};

    record Place(String name, String country, double x, double y) {}

    static List<Place> places = new ArrayList<>();
    static String login;

    public static void main(String[] args) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        login = args.length > 1 ? args[1] : null;

        Path data = Path.of(Gateway.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .resolveSibling("places.txt");
        for (String line : Files.readAllLines(data, UTF_8))
        {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|");
            double lat = Double.parseDouble(f[2]), lon = Double.parseDouble(f[3]);
            places.add(new Place(f[0], f[1], lonToX(lon), latToY(lat)));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Gateway::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Gateway stand-in: http://127.0.0.1:" + port + "/ (" + places.size() + " places)");
    }

    static void handle(HttpExchange exchange) throws IOException
    {
        byte[] body;
        try
        {
            body = answer(parseQuery(exchange.getRequestURI().getRawQuery()));
        }
        catch (Exception ex)
        {
            body = ("ERROR:" + ex.getMessage()).getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static byte[] answer(Map<String, String> q) throws Exception
    {
        if (login != null && !login.equals(q.get("p")))
            throw new Exception("wrong login code");

        String request = q.getOrDefault("a", "");
        switch (request)
        {
            case "maptile":
                int tz = number(q, "tz");
                if (tz < 0 || tz > 30)
                    throw new Exception("zoom out of range: " + tz);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write("MAPTILE:".getBytes(UTF_8));
                ImageIO.write(drawTile(number(q, "tx"), number(q, "ty"), tz), "png", out);
                return out.toByteArray();
            case "search":
                int x = number(q, "x"), y = number(q, "y");
                number(q, "z");
                number(q, "sw");
                number(q, "sh");
                return ("SEARCHRESULTS:" + search(q.getOrDefault("q", ""), x, y)).getBytes(UTF_8);
            default:
                throw new Exception("unknown request: " + request);
        }
    }

    /**
     * Places whose name or country holds every word of the query, nearest to (x, y) first.
     */
    static String search(String query, double x, double y)
    {
        List<String> words = new ArrayList<>();
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+"))
            if (!word.isEmpty())
                words.add(word);

        return places.stream()
            .filter(p -> words.stream().allMatch(w -> p.name().toLowerCase(Locale.ROOT).contains(w)
                || p.country().toLowerCase(Locale.ROOT).contains(w)))
            .sorted(Comparator.comparingDouble(p -> (p.x() - x) * (p.x() - x) + (p.y() - y) * (p.y() - y)))
            .limit(MAX_RESULTS)
            .map(p -> Math.round(p.x()) + " " + Math.round(p.y()) + " " + p.name() + ", " + p.country() + "\n")
            .collect(Collectors.joining());
    }

    /**
     * The tile covers x from tx*128*2^tz to (tx+1)*128*2^tz, and y likewise.
     */
    static BufferedImage drawTile(int tx, int ty, int tz)
    {
        double scale = Math.pow(2, tz);
        double x0 = tx * TILE * scale, y0 = ty * TILE * scale, span = TILE * scale;

        BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, TILE, TILE);

        // Lines of longitude and latitude, a few to a tile whatever the zoom.
        g.setColor(new Color(0xA0B4D0));
        double lonStep = gridStep(xToLon(x0 + span) - xToLon(x0));
        for (double lon = Math.ceil(xToLon(x0) / lonStep) * lonStep; lon < xToLon(x0 + span); lon += lonStep)
        {
            int px = (int) Math.floor((lonToX(lon) - x0) / scale);
            g.drawLine(px, 0, px, TILE - 1);
        }
        double latTop = yToLat(y0), latBottom = yToLat(y0 + span);
        double latStep = gridStep(latTop - latBottom);
        for (double lat = Math.ceil(latBottom / latStep) * latStep; lat < latTop; lat += latStep)
        {
            int py = (int) Math.floor((latToY(lat) - y0) / scale);
            g.drawLine(0, py, TILE - 1, py);
        }

        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        for (Place p : places)
        {
            if (p.x() < x0 || p.x() >= x0 + span || p.y() < y0 || p.y() >= y0 + span)
                continue;
            int px = (int) Math.floor((p.x() - x0) / scale), py = (int) Math.floor((p.y() - y0) / scale);
            g.setColor(Color.RED);
            g.fillOval(px - 3, py - 3, 7, 7);
            g.setColor(Color.BLACK);
            g.drawString(p.name(), px + 5, py + 4);
        }

        g.setColor(Color.GRAY);
        g.drawString(tz + "/" + tx + "/" + ty, 2, 11);
        g.dispose();
        return image;
    }

    static double gridStep(double degrees)
    {
        for (double step : GRID_STEPS)
            if (step >= degrees / 2)
                return step;
        return GRID_STEPS[GRID_STEPS.length - 1];
    }

    static double lonToX(double lon)
    {
        return lon / 360 * WORLD;
    }

    static double xToLon(double x)
    {
        return x / WORLD * 360;
    }

    static double latToY(double lat)
    {
        return -Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI) * WORLD;
    }

    static double yToLat(double y)
    {
        return Math.toDegrees(Math.atan(Math.sinh(-y / WORLD * 2 * Math.PI)));
    }

    static int number(Map<String, String> q, String key) throws Exception
    {
        try
        {
            return Integer.parseInt(q.get(key));
        }
        catch (NumberFormatException ex)
        {
            throw new Exception("not a number: " + key + "=" + q.get(key));
        }
    }

    static Map<String, String> parseQuery(String raw)
    {
        Map<String, String> q = new HashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }
}
