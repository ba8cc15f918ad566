// Stand-in for the price service that MainActivity and Main2Activity ask (not compiled into the
// app): it prices domestic and international mailings from its own small tables over plain HTTP
// on 127.0.0.1. Run it as `java stubs/server/priceserver/PriceServer.java <port>`; the tests and
// the start launcher call start(port) in their own JVM.
package priceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public final class PriceServer {
    public static final String RUSSIA_PATH = "/engine/russia/api.php";
    public static final String INTERNATIONAL_PATH = "/engine/international/api.php";

    record Locality(String name, boolean closed) {
    }

    record Country(String name, int zone) {
    }

    /**
     * Over limit grams the kind is not offered and costs 0. base pays for the first step of
     * stepGrams; each started step after it adds stepPrice. Flags: z, times the zone factor;
     * v, plus the fee on the declared value; o, times the surcharge when oversized.
     */
    record Row(String key, int limit, double base, int stepGrams, double stepPrice, String flags) {
    }

    private static final Map<String, Locality> LOCALITIES = Map.of(
            "101000", new Locality("МОСКВА", false),
            "190000", new Locality("САНКТ-ПЕТЕРБУРГ", false),
            "420000", new Locality("КАЗАНЬ", false),
            "620000", new Locality("ЕКАТЕРИНБУРГ", false),
            "630000", new Locality("НОВОСИБИРСК", false),
            "690000", new Locality("ВЛАДИВОСТОК", false),
            "689000", new Locality("АНАДЫРЬ", true));

    /** Keyed as the app's countries_keys; zone 1 is the nearest. */
    private static final Map<String, Country> COUNTRIES = Map.of(
            "040", new Country("АВСТРИЯ", 2),
            "112", new Country("БЕЛАРУСЬ", 1),
            "276", new Country("ГЕРМАНИЯ", 2),
            "398", new Country("КАЗАХСТАН", 1),
            "156", new Country("КИТАЙ", 3),
            "840", new Country("США", 3),
            "250", new Country("ФРАНЦИЯ", 2),
            "392", new Country("ЯПОНИЯ", 3));

    private static final Row[] DOMESTIC = {
            new Row("simple_letter", 100, 29, 20, 3, ""),
            new Row("reg_letter", 100, 61, 20, 3, ""),
            new Row("val_letter", 100, 95, 20, 3, "v"),
            new Row("letter_reg_1class", 500, 110, 20, 5, "z"),
            new Row("letter_val_1class", 500, 140, 20, 5, "zv"),
            new Row("simple_parcel", 2000, 70, 20, 3, ""),
            new Row("reg_parcel", 2000, 90, 20, 3, ""),
            new Row("val_parcel", 2000, 130, 20, 3, "v"),
            new Row("reg_parcel1class", 2500, 160, 500, 25, "z"),
            new Row("val_parcel1class", 2500, 190, 500, 25, "zv"),
            new Row("pkg_1class", 2500, 250, 500, 30, "zo"),
            new Row("pkg_val_1class", 2500, 280, 500, 30, "zvo"),
            new Row("pkg", 20000, 200, 500, 20, "zvo")};

    private static final Row[] INTERNATIONAL = {
            new Row("simple_letter", 20, 50, 20, 0, "z"),
            new Row("simple_letter_avia", 20, 75, 20, 0, "z"),
            new Row("reg_letter_avia", 2000, 180, 20, 4, "z"),
            new Row("val_letter_avia", 2000, 260, 20, 4, "zv"),
            new Row("simple_parcel", 2000, 120, 20, 3, "z"),
            new Row("simple_parcel_avia", 2000, 170, 20, 4, "z"),
            new Row("reg_parcel_avia", 2000, 280, 20, 4, "z"),
            new Row("simple_pocketm", 5000, 300, 1000, 150, "z"),
            new Row("reg_pocketm", 5000, 420, 1000, 150, "z"),
            new Row("simple_pocketm_avia", 5000, 450, 1000, 220, "z"),
            new Row("reg_pocketm_avia", 5000, 570, 1000, 220, "z"),
            new Row("simple_smallpackage", 2000, 250, 100, 20, "z"),
            new Row("simple_smallpackage_avia", 2000, 350, 100, 30, "z"),
            new Row("reg_smallpackage_avia", 2000, 470, 100, 30, "zv"),
            new Row("pkg", 20000, 900, 1000, 120, "zv"),
            new Row("pkg_avia", 20000, 1300, 1000, 180, "zv")};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Price server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + RUSSIA_PATH + " and " + INTERNATIONAL_PATH);
    }

    /** Starts serving both paths on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(RUSSIA_PATH, exchange -> answer(exchange, PriceServer::domestic));
        server.createContext(INTERNATIONAL_PATH, exchange -> answer(exchange, PriceServer::international));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Function<Map<String, String>, String> pricing)
            throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = pricing.apply(query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String domestic(Map<String, String> query) {
        Locality from = LOCALITIES.get(query.get("from"));
        Locality to = LOCALITIES.get(query.get("to"));
        if (from == null) {
            return "incorrect index1";
        }
        if (to == null) {
            return "incorrect index2";
        }
        if (from.closed() || to.closed()) {
            return "forbidden";
        }
        int mass = mass(query.get("mass"));
        if (mass == 0) {
            return "incorrect mass";
        }
        try {
            double valuation = valuation(query.get("valuation"));
            double vat = Integer.parseInt(query.get("vat")) == 1 ? 1.2 : 1;
            boolean oversized = Integer.parseInt(query.get("oversized")) == 1;
            int day = Integer.parseInt(query.get("day"));
            int month = Integer.parseInt(query.get("month"));
            // From 15 June the second tariff period is dearer.
            double period = month * 100 + day >= 615 ? 1.1 : 1;
            // The zone grows with the distance between the two indices' regions.
            int regions = Math.abs(Integer.parseInt(query.get("from")) / 1000 - Integer.parseInt(query.get("to")) / 1000);
            double zone = 1 + 0.15 * Math.min(regions / 150, 3);
            StringBuilder json = new StringBuilder("{\"locality_from\":\"" + from.name()
                    + "\",\"locality_to\":\"" + to.name() + "\"");
            for (Row row : DOMESTIC) {
                double price = price(row, mass, valuation, zone, oversized ? 1.4 : 1) * period * vat;
                json.append(",\"").append(row.key()).append("\":\"").append(format(price)).append('"');
            }
            // Cash on delivery: the declared value plus a 2% commission of at least 30.
            double cod = valuation > 0 ? valuation + Math.max(30, valuation * 0.02) : 0;
            return json.append(",\"cod\":\"").append(format(cod)).append("\"}").toString();
        } catch (RuntimeException e) {
            return "error";
        }
    }

    static String international(Map<String, String> query) {
        int mass = mass(query.get("mass"));
        if (mass == 0) {
            return "incorrect mass";
        }
        Country country = COUNTRIES.get(query.get("country"));
        if (country == null) {
            return "error";
        }
        try {
            double valuation = valuation(query.get("valuation"));
            double vat = Integer.parseInt(query.get("vat")) == 1 ? 1.2 : 1;
            double zone = 1 + 0.3 * (country.zone() - 1);
            StringBuilder json = new StringBuilder("{\"locality_to\":\"" + country.name() + "\"");
            for (Row row : INTERNATIONAL) {
                double price = price(row, mass, valuation, zone, 1) * vat;
                json.append(",\"").append(row.key()).append("\":\"").append(format(price)).append('"');
            }
            return json.append('}').toString();
        } catch (RuntimeException e) {
            return "error";
        }
    }

    /** The mass in grams, or 0 where it is not a whole number from 1 to 20000. */
    private static int mass(String text) {
        try {
            int mass = Integer.parseInt(text);
            return mass >= 1 && mass <= 20000 ? mass : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An empty declared value means none; a missing or non-numeric one throws. */
    private static double valuation(String text) {
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private static double price(Row row, int mass, double valuation, double zone, double oversized) {
        if (mass > row.limit()) {
            return 0;
        }
        double price = row.base() + (mass - 1) / row.stepGrams() * row.stepPrice();
        if (row.flags().contains("z")) {
            price *= zone;
        }
        if (row.flags().contains("o")) {
            price *= oversized;
        }
        if (row.flags().contains("v")) {
            price += valuation * 0.04;
        }
        return price;
    }

    private static String format(double price) {
        return price == 0 ? "0" : String.format(Locale.ROOT, "%.2f", price);
    }
}
