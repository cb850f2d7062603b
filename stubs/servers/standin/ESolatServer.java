/*
 * Stand-in for JAKIM's e-Solat server (www.e-solat.gov.my), which core/data/JakimESolatApiSource
 * calls at the origin set in tazaprayer.esolat.origin. It replaces that server on this machine:
 * GET /index.php?r=esolatApi/TakwimSolat&period=year|week&zone=<zone> answers the timetable of
 * the zone, computed with com.batoulapps.adhan:adhan:1.2.1 for a town in the zone with JAKIM's
 * angles (Fajr 20°, Isha 18°, Shafi Asr); unknown zones and periods are refused with HTTP 400.
 */
package standin;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ESolatServer {
    private static final ZoneId MALAYSIA = ZoneId.of("Asia/Kuala_Lumpur");
    private static final String[] MALAY_MONTHS =
            {"Jan", "Feb", "Mac", "Apr", "Mei", "Jun", "Jul", "Ogos", "Sep", "Okt", "Nov", "Dis"};
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter HIJRI = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** A town in each zone of core/data/MalaysianZones (latitude, longitude). */
    private static final Map<String, double[]> ZONES = Map.ofEntries(
            Map.entry("JHR01", new double[] {2.450, 104.520}), Map.entry("JHR02", new double[] {1.493, 103.741}),
            Map.entry("JHR03", new double[] {2.025, 103.333}), Map.entry("JHR04", new double[] {1.855, 102.933}),
            Map.entry("KDH01", new double[] {6.125, 100.368}), Map.entry("KDH02", new double[] {5.647, 100.488}),
            Map.entry("KDH03", new double[] {6.255, 100.610}), Map.entry("KDH04", new double[] {5.677, 100.917}),
            Map.entry("KDH05", new double[] {5.365, 100.562}), Map.entry("KDH06", new double[] {6.327, 99.843}),
            Map.entry("KDH07", new double[] {5.789, 100.433}), Map.entry("KTN01", new double[] {6.125, 102.238}),
            Map.entry("KTN02", new double[] {4.884, 101.968}), Map.entry("MLK01", new double[] {2.190, 102.250}),
            Map.entry("NGS01", new double[] {2.470, 102.230}), Map.entry("NGS02", new double[] {2.739, 102.249}),
            Map.entry("NGS03", new double[] {2.726, 101.942}), Map.entry("PHG01", new double[] {2.818, 104.156}),
            Map.entry("PHG02", new double[] {3.808, 103.326}), Map.entry("PHG03", new double[] {3.450, 102.417}),
            Map.entry("PHG04", new double[] {3.793, 101.857}), Map.entry("PHG05", new double[] {3.329, 101.863}),
            Map.entry("PHG06", new double[] {4.471, 101.377}), Map.entry("PHG07", new double[] {2.800, 103.483}),
            Map.entry("PLS01", new double[] {6.441, 100.199}), Map.entry("PNG01", new double[] {5.414, 100.329}),
            Map.entry("PRK01", new double[] {4.198, 101.262}), Map.entry("PRK02", new double[] {4.598, 101.090}),
            Map.entry("PRK03", new double[] {5.429, 101.127}), Map.entry("PRK04", new double[] {5.580, 101.340}),
            Map.entry("PRK05", new double[] {4.026, 101.021}), Map.entry("PRK06", new double[] {4.850, 100.733}),
            Map.entry("PRK07", new double[] {4.862, 100.793}), Map.entry("SBH01", new double[] {5.840, 118.118}),
            Map.entry("SBH02", new double[] {5.894, 117.556}), Map.entry("SBH03", new double[] {5.027, 118.327}),
            Map.entry("SBH04", new double[] {4.245, 117.891}), Map.entry("SBH05", new double[] {6.884, 116.848}),
            Map.entry("SBH06", new double[] {6.075, 116.558}), Map.entry("SBH07", new double[] {5.980, 116.074}),
            Map.entry("SBH08", new double[] {5.338, 116.160}), Map.entry("SBH09", new double[] {5.347, 115.746}),
            Map.entry("SGR01", new double[] {3.073, 101.519}), Map.entry("SGR02", new double[] {3.340, 101.250}),
            Map.entry("SGR03", new double[] {3.045, 101.446}), Map.entry("SWK01", new double[] {4.750, 115.000}),
            Map.entry("SWK02", new double[] {4.400, 113.991}), Map.entry("SWK03", new double[] {3.171, 113.042}),
            Map.entry("SWK04", new double[] {2.287, 111.831}), Map.entry("SWK05", new double[] {2.127, 111.524}),
            Map.entry("SWK06", new double[] {1.238, 111.462}), Map.entry("SWK07", new double[] {1.167, 110.567}),
            Map.entry("SWK08", new double[] {1.554, 110.359}), Map.entry("SWK09", new double[] {4.870, 115.410}),
            Map.entry("TRG01", new double[] {5.330, 103.141}), Map.entry("TRG02", new double[] {5.736, 102.493}),
            Map.entry("TRG03", new double[] {5.070, 103.010}), Map.entry("TRG04", new double[] {4.757, 103.416}),
            Map.entry("WLY01", new double[] {3.139, 101.687}), Map.entry("WLY02", new double[] {5.283, 115.231}));

    private ESolatServer() {
    }

    public static HttpsServer start(int port) throws Exception {
        HttpsServer server = StubTls.server(port);
        server.createContext("/index.php", ESolatServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            String zone = query.getOrDefault("zone", "").toUpperCase(Locale.ROOT);
            String period = query.get("period");
            double[] place = ZONES.get(zone);
            if (!exchange.getRequestMethod().equals("GET") || !"esolatApi/TakwimSolat".equals(query.get("r"))) {
                StubTls.send(exchange, 404, StubTls.JSON, "{\"status\":\"NOT_FOUND\"}");
            } else if (place == null || !("year".equals(period) || "week".equals(period))) {
                StubTls.send(exchange, 400, StubTls.JSON, "{\"status\":\"NO_RECORD!\"}");
            } else {
                StubTls.send(exchange, 200, StubTls.JSON, timetable(zone, period, place, LocalDate.now(MALAYSIA)));
            }
        } finally {
            exchange.close();
        }
    }

    /** Rows for 1 January to 31 December of today's year (year), or eight days from today (week). */
    private static String timetable(String zone, String period, double[] place, LocalDate today) {
        LocalDate from = period.equals("year") ? LocalDate.of(today.getYear(), 1, 1) : today;
        LocalDate through = period.equals("year") ? LocalDate.of(today.getYear(), 12, 31) : today.plusDays(7);
        CalculationParameters parameters = new CalculationParameters(20.0, 18.0);
        parameters.madhab = Madhab.SHAFI;
        Coordinates coordinates = new Coordinates(place[0], place[1]);
        List<String> rows = new ArrayList<>();
        for (LocalDate date = from; !date.isAfter(through); date = date.plusDays(1)) {
            PrayerTimes times = new PrayerTimes(coordinates,
                    new DateComponents(date.getYear(), date.getMonthValue(), date.getDayOfMonth()), parameters);
            rows.add("{\"hijri\":\"" + HIJRI.format(HijrahDate.from(date))
                    + "\",\"date\":\"" + String.format(Locale.ROOT, "%02d-%s-%d", date.getDayOfMonth(),
                    MALAY_MONTHS[date.getMonthValue() - 1], date.getYear())
                    + "\",\"day\":\"" + date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                    // JAKIM's imsak is ten minutes before Fajr and dhuha 28 minutes after sunrise.
                    + "\",\"imsak\":\"" + clock(new Date(times.fajr.getTime() - 10 * 60_000L))
                    + "\",\"fajr\":\"" + clock(times.fajr)
                    + "\",\"syuruk\":\"" + clock(times.sunrise)
                    + "\",\"dhuha\":\"" + clock(new Date(times.sunrise.getTime() + 28 * 60_000L))
                    + "\",\"dhuhr\":\"" + clock(times.dhuhr)
                    + "\",\"asr\":\"" + clock(times.asr)
                    + "\",\"maghrib\":\"" + clock(times.maghrib)
                    + "\",\"isha\":\"" + clock(times.isha) + "\"}");
        }
        return "{\"status\":\"OK!\",\"zone\":\"" + zone + "\",\"periodType\":\"" + period
                + "\",\"prayerTime\":[" + String.join(",", rows) + "]}";
    }

    private static String clock(Date time) {
        return CLOCK.format(time.toInstant().atZone(MALAYSIA));
    }
}
