/*
 * Market data of the stand-in quote server (stubs/data/instruments.csv and sectors.csv): each
 * instrument's price moves one step along a fixed path each time it is quoted, so polls see changing
 * but repeatable prices; trades, depth, highs and lows follow from that path.
 */
package stubs.qc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Instruments {

    public static class Instrument {
        public String code;
        public String name;
        public String sector;
        public String board;
        public String currency;
        public long lotSize;
        public double base;
        public int tick;
        /** Par value, earnings per share, P/E ratio, net tangible assets per share, shares issued, as the data file gives them. */
        public String par, eps, pe, nta, shares;

        public String exchange() {
            return code.substring(code.lastIndexOf('.') + 1);
        }

        public double step() {
            return base >= 100 ? 0.5 : base >= 10 ? 0.02 : base >= 1 ? 0.01 : 0.005;
        }

        /** Price after n moves: a fixed wave around the base price, on the price step. */
        public double priceAt(int n) {
            double wave = 0.03 * Math.sin(n * 0.7 + code.hashCode() % 7);
            double step = step();
            return Math.round(base * (1 + wave) / step) * step;
        }

        public double last() {
            return priceAt(tick);
        }

        public long volumeAt(int n) {
            return lotSize * (10 + Math.floorMod(n * 7 + code.hashCode(), 50));
        }

        public long volume() {
            long total = 0;
            for (int i = 1; i <= tick; i++) {
                total += volumeAt(i);
            }
            return total;
        }

        public double value() {
            double total = 0;
            for (int i = 1; i <= tick; i++) {
                total += volumeAt(i) * priceAt(i);
            }
            return total;
        }

        public double high() {
            double high = priceAt(0);
            for (int i = 1; i <= tick; i++) {
                high = Math.max(high, priceAt(i));
            }
            return high;
        }

        public double low() {
            double low = priceAt(0);
            for (int i = 1; i <= tick; i++) {
                low = Math.min(low, priceAt(i));
            }
            return low;
        }

        /** Time of trade n, HHmmss, from 09:00:00 every 30 seconds. */
        public int timeAt(int n) {
            int seconds = 9 * 3600 + n * 30;
            return (seconds / 3600) * 10000 + (seconds / 60 % 60) * 100 + seconds % 60;
        }
    }

    public static class Sector {
        public String exchange;
        public String code;
        public String name;
        public String parent;
        public String level;
    }

    private static final Map<String, Instrument> instruments = new LinkedHashMap<>();
    private static final List<Sector> sectors = new ArrayList<>();

    public static Path dataDir() {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"));
    }

    public static synchronized void load() throws IOException {
        if (!instruments.isEmpty()) {
            return;
        }
        List<String> lines = Files.readAllLines(dataDir().resolve("instruments.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            Instrument i = new Instrument();
            i.code = f[0];
            i.name = f[1];
            i.sector = f[2];
            i.board = f[3];
            i.lotSize = Long.parseLong(f[4]);
            i.base = Double.parseDouble(f[5]);
            i.currency = f[6];
            i.par = f[7];
            i.eps = f[8];
            i.pe = f[9];
            i.nta = f[10];
            i.shares = f[11];
            instruments.put(i.code, i);
        }
        lines = Files.readAllLines(dataDir().resolve("sectors.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            Sector s = new Sector();
            s.exchange = f[0];
            s.code = f[1];
            s.name = f[2];
            s.parent = f[3];
            s.level = f[4];
            sectors.add(s);
        }
    }

    public static synchronized Instrument get(String code) {
        return instruments.get(code);
    }

    /** The instrument's current price, the one orders fill at. */
    public static synchronized double price(String code) {
        Instrument i = instruments.get(code);
        return i == null ? 0 : i.last();
    }

    public static synchronized List<Instrument> all() {
        return new ArrayList<>(instruments.values());
    }

    public static synchronized List<Sector> sectors() {
        return sectors;
    }
}
