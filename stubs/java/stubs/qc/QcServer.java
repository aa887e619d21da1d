/*
 * Stand-in for the quote/feed (QC) server that connect/QcHttpConnectUtil talks to. Keys and
 * sessions: GetKey/GetNewKey issue a key, Login2 accepts only an issued key (for GetKey's byte form,
 * the AES digest N2nUtil.generateAesKey makes of it) and opens a session; any other call with an
 * unknown session gets the invalid-client error. Quotes, depth, sectors, indices, search, movers,
 * market summary, time & sales, business done and news come from Instruments (stubs/data), each
 * line carrying the [FIELD] ids requested, in their order (ids as in QuoteConfig).
 */
package stubs.qc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.http.MiniHttpServer;
import stubs.http.MiniHttpServer.Request;
import stubs.http.MiniHttpServer.Response;
import stubs.qc.Instruments.Instrument;
import stubs.qc.Instruments.Sector;

public class QcServer {
    public static final int PORT = 80;
    static final String INVALID_CLIENT = "ERROR 401 INVALID CLIENT\r\n";

    private final SecureRandom random = new SecureRandom();
    private final Set<String> keys = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();

    public void start() throws IOException {
        Instruments.load();
        new MiniHttpServer(PORT, this::handle).start();
    }

    private static String envelope(List<String> lines) {
        return "[]\r\n" + String.join("\r\n", lines) + "\r\n[END]";
    }

    /** name=value pairs of a QC query such as "[SORT]=0,1&[FIELD]=33,38". */
    static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }

    synchronized Response handle(Request request) throws Exception {
        String target = request.target;
        if (target.startsWith("/GetKey")) {
            return target.startsWith("/GetKey?") ? Response.bytes("application/octet-stream", byteKey()) : Response.text(newKey());
        }
        if (target.startsWith("/GetNewKey")) {
            return Response.text("\r\n" + newKey() + "\r\n");
        }
        int close = target.indexOf(']');
        if (!target.startsWith("/[") || close < 0) {
            return Response.status(404);
        }
        String session = new String(MiniHttpServer.decode(target.substring(2, close)).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        String rest = target.substring(close + 1);
        int q = rest.indexOf('?');
        String function = q < 0 ? rest : rest.substring(0, q);
        String query = q < 0 ? "" : rest.substring(q + 1);
        if (function.equals("Login2")) {
            return Response.text(login(session));
        }
        if (!sessions.contains(session)) {
            return Response.text(INVALID_CLIENT);
        }
        Map<String, String> p = params(query);
        switch (function) {
            case "Alive":
                return Response.text("OK");
            case "FSEARCH":
                return Response.text(envelope(List.of(symbolCode(p.get("[F]")))));
            case "Sector":
                return Response.text(envelope(sectors(p.get("[EXCHANGE]"))));
            case "Indices":
                return Response.text(envelope(indices(query, p.get("[FIELD]"))));
            case "Image":
                return Response.text(image(p));
            case "Image6":
                return Response.text(envelope(quoteLines(List.of(p.get("[LSQUOTE]").split(",")), p.get("[FIELD]"))));
            case "BusinessDone":
                return Response.text(businessDone(query.split(",")[2]));
            case "TRANSACT":
                return Response.text(timeAndSales(p.get("[T]").split(",")));
            case "News":
                return Response.text(news(query));
            case "V2NEWS":
                return Response.text(v2News(p));
            case "NEWSCATEGORY":
                return Response.text(envelope(newsCategories()));
            default:
                return Response.text("ERROR 404 UNKNOWN REQUEST " + function + "\r\n");
        }
    }

    private String newKey() {
        String key = String.format("%016x", random.nextLong());
        keys.add(key);
        return key;
    }

    /** GetKey's byte form: nibble-inverted digits; the key the client derives is registered. */
    private byte[] byteKey() throws Exception {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            digits.append(random.nextInt(10));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(((15 - (digits.charAt(i) - '0')) << 4) | (15 - (digits.charAt(i + 1) - '0')));
        }
        String key = digits.substring(1, digits.length() - 1);
        String ref = key.substring(0, 8);
        Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((ref + ref).getBytes(StandardCharsets.US_ASCII), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal((key + "00").getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        keys.add(hex.toString());
        return out.toByteArray();
    }

    private String login(String key) {
        if (!keys.remove(key)) {
            return "ERROR 1001 INVALID KEY\r\n";
        }
        String session = "Q" + String.format("%012x", random.nextLong() & 0xffffffffffffL);
        sessions.add(session);
        StringBuilder sb = new StringBuilder();
        sb.append("[UserParams]=").append(session).append("\r\n");
        // 90 seconds, nibble-inverted: 0x6F gives "90", 0x20 a blank that the client drops.
        sb.append("[AliveTimeOut]=").append((char) 0x6F).append((char) 0x20).append("\r\n");
        Set<String> exchanges = new LinkedHashMap<String, String>() {{
            for (Sector s : Instruments.sectors()) put(s.exchange, s.exchange);
        }}.keySet();
        sb.append("[Exchange]=").append(String.join(",", exchanges)).append("\r\n");
        for (Sector s : Instruments.sectors()) {
            sb.append("[Sector]=").append(s.exchange).append(',').append(s.code).append(",[").append(s.name).append("]\r\n");
        }
        for (Instrument i : Instruments.all()) {
            if (i.board.equals("INDEX")) {
                sb.append("[Indices]=").append(i.exchange()).append(',').append(i.code).append("\r\n");
            }
        }
        return sb.toString();
    }

    private static String fmt(double d) {
        return String.format(Locale.US, "%.3f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** The value of one [FIELD] id for an instrument (ids as in QuoteConfig); unknown ids give 0. */
    static String field(Instrument i, int id, int row) {
        int level = 0;
        if (id >= 58 && id <= 62 || id >= 68 && id <= 72 || id >= 78 && id <= 82 || id >= 88 && id <= 92) {
            level = id % 10 - 8 + 1;
            if (level <= 0) {
                level += 10;
            }
        }
        if (id >= 160 && id <= 179) {
            int n = Math.max(0, i.tick - (id - 160) / 4);
            switch ((id - 160) % 4) {
                case 0: return String.valueOf(i.timeAt(n));
                case 1: return fmt(i.priceAt(n));
                case 2: return String.valueOf(i.volumeAt(n));
                default: return fmt(i.volumeAt(n) * i.priceAt(n));
            }
        }
        switch (id) {
            case 33: return i.code;
            case 34: return "5";
            case 38: return i.name;
            case 39: return i.name + " BHD";
            case 40: return String.valueOf(row);
            case 41:
            case 42: return String.valueOf(i.tick); // number of the last trade (time & sales reads up to it)
            case 43: return "1";
            case 44: return "A";
            case 45: return "-A------N";
            case 46: return String.valueOf(i.lotSize);
            case 47: return fmt(i.step());
            case 48: return fmt(i.base * 1.3);
            case 49: return fmt(i.base * 0.7);
            case 50: return fmt(i.priceAt(0));
            case 51: return fmt(i.base);
            case 55: return fmt(i.tick == 0 ? i.last() : i.value() / i.volume());
            case 56: return fmt(i.high());
            case 57: return fmt(i.low());
            case 98: return fmt(i.last());
            case 101: return String.valueOf(i.volume());
            case 102: return String.valueOf(Math.round(i.value())); // whole: Image6 (parseSecurityDetail) reads it as a long
            case 103: return String.valueOf(i.volume() / 2);
            case 104: return String.valueOf(i.volume() - i.volume() / 2);
            case 105: return String.valueOf((long) (i.value() / 2));
            case 106: return String.valueOf((long) (i.value() - (long) (i.value() / 2)));
            case 132: return String.valueOf(i.timeAt(i.tick));
            case 133: return String.format("%06d", i.timeAt(i.tick)).replaceAll("(\\d\\d)(\\d\\d)(\\d\\d)", "$1:$2:$3");
            case 134: return i.board;
            case 135: return i.sector;
            case 136: return i.currency;
            case 137: return i.par;
            case 138: return i.eps;
            case 139: return i.pe;
            case 140: return i.nta;
            case 141: return i.shares;
            case 191: return fmt(i.base / 10);
            case 231: return fmt(i.base * 0.8);
            case 232: return fmt(i.base * 1.2);
            default: break;
        }
        if (level > 0) {
            double last = i.last();
            long volume = i.lotSize * (level * 10L + 5);
            if (id <= 62) return fmt(last - level * i.step());
            if (id <= 72) return String.valueOf(volume);
            if (id <= 82) return fmt(last + level * i.step());
            return String.valueOf(volume + i.lotSize);
        }
        return "0";
    }

    private static List<String> quoteLines(List<String> codes, String fields) {
        List<String> lines = new ArrayList<>();
        int row = 0;
        for (String code : codes) {
            Instrument i = Instruments.get(code.trim());
            if (i != null) {
                i.tick++;
                lines.add(fieldLine(i, fields, row++));
            }
        }
        return lines;
    }

    private static String fieldLine(Instrument i, String fields, int row) {
        StringBuilder line = new StringBuilder();
        for (String id : (fields == null ? "33,38" : fields).split(",")) {
            if (line.length() > 0) {
                line.append(',');
            }
            line.append(field(i, Integer.parseInt(id.trim()), row));
        }
        return line.toString();
    }

    private static String symbolCode(String function) {
        // getstkmap(<symbol>,<exchange>)
        String[] args = function.substring(function.indexOf('(') + 1, function.lastIndexOf(')')).split(",");
        for (Instrument i : Instruments.all()) {
            if ((i.name.equalsIgnoreCase(args[0]) || i.code.equalsIgnoreCase(args[0]) || i.code.startsWith(args[0] + "."))
                    && (args.length < 2 || i.exchange().equalsIgnoreCase(args[1]))) {
                return i.code;
            }
        }
        return "";
    }

    private static List<String> sectors(String exchange) {
        List<String> lines = new ArrayList<>();
        for (Sector s : Instruments.sectors()) {
            if (exchange == null || exchange.isEmpty() || s.exchange.equalsIgnoreCase(exchange)) {
                // the fourth value is the sector's number of stocks (the quote list's record count)
                lines.add(s.code + "," + s.name + "," + s.parent + "," + Instruments.all().stream().filter(i -> inSector(i, s.code, s.exchange)).count());
            }
        }
        return lines;
    }

    private static List<String> indices(String query, String fields) {
        String codes = query.contains("&[FIELD]") ? query.substring(0, query.indexOf("&[FIELD]")) : query;
        codes = codes.replace("[FAST]=", "");
        List<String> list = new ArrayList<>();
        for (String code : codes.split(",")) {
            if (code.contains(".")) {
                list.add(code);
                continue;
            }
            // an exchange code (the app's IndicesActivity/IndicesFragment ask "KL"): that exchange's indices
            for (Instrument i : Instruments.all()) {
                if (i.board.equals("INDEX") && i.exchange().equalsIgnoreCase(code.trim())) {
                    list.add(i.code);
                }
            }
        }
        return quoteLines(list, fields);
    }

    private static boolean inSector(Instrument i, String sector, String exchange) {
        if (exchange != null && !exchange.isEmpty() && !i.exchange().equalsIgnoreCase(exchange)) {
            return false;
        }
        if (i.board.equals("INDEX")) {
            return false;
        }
        return sector == null || sector.isEmpty() || sector.equals("10") || i.sector.equals(sector);
    }

    private String image(Map<String, String> p) {
        String fields = p.get("[FIELD]");
        if (p.containsKey("[LSQUOTE]")) {
            return envelope(quoteLines(List.of(p.get("[LSQUOTE]").split(",")), fields));
        }
        if (p.containsKey("[COUNT]")) {
            String[] a = p.get("[COUNT]").split(",");
            long count = Instruments.all().stream().filter(i -> inSector(i, a[0], a.length > 1 ? a[1] : null)).count();
            return envelope(List.of("COUNT=" + count));
        }
        if (p.containsKey("[BIDASK]")) {
            Instrument i = Instruments.get(p.get("[BIDASK]"));
            int levels = Integer.parseInt(p.getOrDefault("[LEVEL]", "5"));
            List<String> lines = new ArrayList<>();
            for (int level = 1; i != null && level <= Math.min(levels, 5); level++) {
                lines.add(level + "," + i.code + "," + field(i, 67 + level, 0) + "," + field(i, 57 + level, 0) + ","
                        + field(i, 77 + level, 0) + "," + field(i, 87 + level, 0) + "," + level);
            }
            return envelope(lines);
        }
        if (p.containsKey("[MSEARCH]") || p.containsKey("[SEARCH]")) {
            String text;
            String sector = null;
            String exchange = p.get("[EXCHANGE]");
            if (p.containsKey("[MSEARCH]")) {
                text = p.get("[MSEARCH]");
            } else {
                String[] a = p.get("[SEARCH]").split(",");
                sector = a[3];
                text = a.length > 6 ? a[6] : "";
                exchange = a.length > 7 ? a[7] : null;
            }
            List<String> lines = new ArrayList<>();
            int row = 0;
            for (Instrument i : Instruments.all()) {
                if (inSector(i, sector, exchange) && (i.name.toUpperCase().contains(text.toUpperCase()) || i.code.toUpperCase().startsWith(text.toUpperCase()))) {
                    lines.add(fieldLine(i, fields, row++));
                }
            }
            return envelope(lines);
        }
        if (p.containsKey("[SORT]")) {
            return sort(p.get("[SORT]").split(","), fields, p.get("[SUMMARY]"));
        }
        return envelope(new ArrayList<>());
    }

    /** [SORT]=0,<key>,<1 descending>,<count>,<page>,0,<exchange>,1,<sector or, with [SUMMARY], the index>. */
    private String sort(String[] a, String fields, String summaryExchange) {
        String exchange = a[6];
        if (summaryExchange != null) {
            Instrument index = Instruments.get(a[8]);
            List<String> lines = new ArrayList<>();
            if (index != null) {
                index.tick++;
                lines.add("[INSERT]");
                lines.add(fieldLine(index, fields, 0));
            }
            int up = 0, down = 0, unchanged = 0;
            long volume = 0;
            double value = 0;
            int trades = 0;
            for (Instrument i : Instruments.all()) {
                if (!i.board.equals("INDEX") && i.exchange().equalsIgnoreCase(summaryExchange.equals("MY") ? "KL" : summaryExchange)) {
                    double change = i.last() - i.base;
                    if (change > 1e-9) up++; else if (change < -1e-9) down++; else unchanged++;
                    volume += i.volume();
                    value += i.value();
                    trades += i.tick;
                }
            }
            lines.add("[SUMMARY]");
            lines.add(summaryExchange + "," + exchange + "," + up + "," + down + "," + unchanged + ",0," + (up + down + unchanged)
                    + "," + volume + "," + fmt(value) + "," + trades);
            return envelope(lines);
        }
        String key = a[1];
        boolean descending = "1".equals(a[2]);
        int count = Integer.parseInt(a[3]);
        int page = Integer.parseInt(a[4]);
        String sector = a.length > 8 ? a[8] : null;
        List<Instrument> list = new ArrayList<>();
        for (Instrument i : Instruments.all()) {
            if (inSector(i, sector, exchange)) {
                i.tick++;
                list.add(i);
            }
        }
        Comparator<Instrument> order;
        switch (key) {
            case "1": order = Comparator.comparingDouble(i -> i.last() - i.base); break;
            case "2": order = Comparator.comparingDouble(i -> (i.last() - i.base) / i.base); break;
            case "101": order = Comparator.comparingLong(Instrument::volume); break;
            case "102": order = Comparator.comparingDouble(Instrument::value); break;
            case "38": order = Comparator.comparing(i -> i.name); break;
            default: order = Comparator.comparing(i -> i.code); break;
        }
        list.sort(descending ? order.reversed() : order);
        List<String> lines = new ArrayList<>();
        for (int n = page * count; n < Math.min(list.size(), (page + 1) * count); n++) {
            lines.add(fieldLine(list.get(n), fields, n));
        }
        return envelope(lines);
    }

    /** Trades aggregated by price: price, buy volume, sell volume, value, volume. */
    private static String businessDone(String code) {
        Instrument i = Instruments.get(code);
        StringBuilder sb = new StringBuilder("[]\r\n");
        if (i != null) {
            TreeMap<Double, long[]> byPrice = new TreeMap<>();
            for (int n = 1; n <= i.tick; n++) {
                long[] row = byPrice.computeIfAbsent(i.priceAt(n), k -> new long[4]);
                row[0] += i.volumeAt(n);
                row[i.priceAt(n) >= i.priceAt(n - 1) ? 1 : 2] += i.volumeAt(n);
                row[3]++;
            }
            for (Map.Entry<Double, long[]> e : byPrice.descendingMap().entrySet()) {
                long[] r = e.getValue();
                sb.append(fmt(e.getKey())).append(',').append(r[1]).append(',').append(r[2]).append(',').append(Math.round(e.getKey() * r[0])).append(',').append(r[0]).append("\r\n");
            }
        }
        return sb.append("[END]").toString();
    }

    /** [T]=<code>,0,0,0,<start>,<end>: trades <start> to <end> (the first is 1), 100 at most, oldest first; side M (buy) or N (sell), the codes the time & sales page maps to b/s. */
    private static String timeAndSales(String[] a) {
        Instrument i = Instruments.get(a[0]);
        StringBuilder sb = new StringBuilder("[]\r\n[TRANSACT]\r\n");
        if (i != null) {
            int end = a.length > 5 ? Math.min(Integer.parseInt(a[5]), i.tick) : i.tick;
            int start = Math.max(Math.max(a.length > 4 ? Integer.parseInt(a[4]) : 1, 1), end - 99);
            for (int n = start; n <= end; n++) {
                char side = i.priceAt(n) >= i.priceAt(n - 1) ? 'M' : 'N';
                sb.append(String.format("%06d", i.timeAt(n))).append(',').append(side).append(',').append(fmt(i.priceAt(n)))
                        .append(',').append(i.volumeAt(n)).append(",0,").append(n).append("\r\n");
            }
        }
        return sb.append("[END]").toString();
    }

    static List<String[]> newsRows() throws IOException {
        return stubs.pages.PageServer.newsRows();
    }

    /** The announcement category codes (ReferenceData.getNumericCodes) of news.csv's categories. */
    static final Map<String, String> CATEGORY_CODES = Map.of("GENERAL", "30", "ENTITLEMENT", "32", "CHANGE", "37");

    /**
     * News?,<code> for one stock, News?<exchange> for all, as StockFeedParser.parseMarketRecords reads
     * them: stock code, article id (NewsActivity's id=), headline, date, category code, summary at
     * 1, 2, 3, 4, 7, 11.
     */
    private static String news(String query) throws IOException {
        String code = query.startsWith(",") ? query.substring(1) : null;
        List<String> lines = new ArrayList<>();
        for (String[] n : newsRows()) {
            if (code == null || n[2].equals(code)) {
                lines.add("0," + n[2] + "," + n[0] + "," + n[5] + "," + n[1] + "," + n[4] + "," + n[3] + ","
                        + CATEGORY_CODES.getOrDefault(n[3], "") + ",0,0,0," + n[6]);
            }
        }
        return envelope(lines);
    }

    /**
     * V2NEWS (StockFeedParser.parseMarketRecordList): [TOTAL]=n, then per item id (the detail screen's
     * nid=/id=), -, date, title, code, title, code, date, source (the detail screen's NEWS_SOURCE),
     * summary, category. [KWORD] is looked for in the code and title ([TARGET] 2), the summary (1) or
     * both (3 or empty); [SOURCE] and [CAT] are the source and category of NEWSCATEGORY.
     */
    private static String v2News(Map<String, String> p) throws IOException {
        String word = p.getOrDefault("[KWORD]", "").toUpperCase();
        String target = p.getOrDefault("[TARGET]", "");
        String source = p.getOrDefault("[SOURCE]", "");
        String category = p.getOrDefault("[CAT]", "");
        String from = p.getOrDefault("[FRDT]", "");
        String to = p.getOrDefault("[TODT]", "");
        List<String> matches = new ArrayList<>();
        for (String[] n : newsRows()) {
            String day = n[1].substring(0, 10);
            String text = (target.equals("2") ? n[2] + " " + n[5] : target.equals("1") ? n[6] : n[2] + " " + n[5] + " " + n[6]).toUpperCase();
            if ((word.isEmpty() || text.contains(word))
                    && (source.isEmpty() || n[4].equalsIgnoreCase(source))
                    && (category.isEmpty() || n[3].equalsIgnoreCase(category))
                    && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                matches.add(n[0] + ",-," + n[1] + "," + n[5] + "," + n[2] + "," + n[5] + "," + n[2] + "," + n[1] + ","
                        + n[4] + "," + n[6] + "," + n[3]);
            }
        }
        int offset = p.getOrDefault("[FROM]", "").isEmpty() ? 0 : Integer.parseInt(p.get("[FROM]"));
        int size = p.getOrDefault("[SIZE]", "").isEmpty() ? matches.size() : Integer.parseInt(p.get("[SIZE]"));
        List<String> lines = new ArrayList<>();
        lines.add("[TOTAL]=" + matches.size());
        lines.addAll(matches.subList(Math.min(offset, matches.size()), Math.min(matches.size(), offset + size)));
        return envelope(lines);
    }

    /** NEWSCATEGORY (StockFeedParser.parseNewsCategory): source|category|English name|weight|-, one line per source and category of news.csv. */
    private static List<String> newsCategories() throws IOException {
        Map<String, String> categories = new LinkedHashMap<>();
        for (String[] n : newsRows()) {
            categories.put(n[4] + "|" + n[3], n[3]);
        }
        List<String> lines = new ArrayList<>();
        int weight = 1;
        for (Map.Entry<String, String> c : categories.entrySet()) {
            lines.add(c.getKey() + "|" + c.getValue().charAt(0) + c.getValue().substring(1).toLowerCase() + "|" + weight++ + "|-");
        }
        return lines;
    }
}
