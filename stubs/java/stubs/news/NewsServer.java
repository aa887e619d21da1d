/*
 * Stand-in for three JSON services, all answered from stubs/data:
 * - the archive-news server (connect/NewsFetcher): GET /archive?t=<time token>&df=&dt=&s=<code>&r=<region>&sz=
 *   answers {"msg":"","val":"<JSON array as text>"} with the rows of news.csv in the date range, for the
 *   stock code s (or all) and the exchange r, newest first; a time token that is not the current one
 *   gets an empty list with a message.
 * - the news API (connect/NewsLoader through HttpHelper): GET /news/list?apikey=&offset=&limit=&search=
 *   answers {"news":[{"url_judul","judul","posting_date"}]} (rows whose code, title or summary holds the
 *   search word); GET /news/detail?apikey=&url_judul= answers {"news":{"judul","content","posting_date"}}.
 * - the trading-ideas (DTI) API (QuoteActivity's DtiTask, DtiActivity): GET /dti or /dti/api answers
 *   {"pri":{"status":"ok","list":[...]}} built from dti-ideas.csv and the instruments' current prices
 *   (optionally only the stock symbol=<code>; trade_type Long = bullish, Short = bearish); GET /dti?page=event&eid=... (DtiDetailsActivity's WebView)
 *   answers the idea's HTML page; GET /api/logusage answers OK.
 * - the research reports (ElasticNewsDetailsActivity's download): GET /elastic/research?id=<news id> answers a PDF.
 * Any other path gets the page stand-in's HTML page (e.g. the news article pages of NewsServer).
 */
package stubs.news;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubs.http.MiniHttpServer;
import stubs.http.MiniHttpServer.Request;
import stubs.http.MiniHttpServer.Response;
import stubs.pages.PageServer;
import stubs.qc.Instruments;
import stubs.qc.Instruments.Instrument;

public class NewsServer {
    public static final int PORT = 18086;

    private static NewsServer running;

    public static synchronized NewsServer start() throws IOException {
        if (running == null) {
            Instruments.load();
            new MiniHttpServer(PORT, NewsServer::handle).start();
            running = new NewsServer();
        }
        return running;
    }

    static Response handle(Request request) throws IOException {
        String path = request.path();
        Map<String, String> params = request.params();
        switch (path) {
            case "/archive":
                return json(archive(params));
            case "/news/list":
            case "/news/detail":
                if (params.getOrDefault("apikey", "").isEmpty()) {
                    Response denied = json("{\"error\":\"missing apikey\"}");
                    denied.status = 401;
                    return denied;
                }
                return json(path.equals("/news/list") ? newsList(params) : newsDetail(params.get("url_judul")));
            case "/dti":
            case "/dti/api":
                return "event".equals(params.get("page")) ? ideaPage(params) : json(ideas(params.get("symbol")));
            case "/api/logusage":
                return Response.text("OK");
            case "/elastic/research":
                return Response.bytes("application/pdf", PageServer.pdf("research report " + params.get("id"), params));
            default:
                return PageServer.page(request);
        }
    }

    static Response json(String text) {
        Response response = Response.text(text);
        response.contentType = "application/json; charset=utf-8";
        return response;
    }

    /** The rows of news.csv, newest first. */
    static List<String[]> newsRows() throws IOException {
        List<String[]> rows = PageServer.newsRows();
        rows.sort((a, b) -> b[1].compareTo(a[1]));
        return rows;
    }

    /**
     * NewsFetcher.buildTimeToken's value for a moment: "hhmmss" XOR "yyMMdd", character by character, in
     * the zone the app names, "GMT+8.00" (an id TimeZone does not parse, so it is GMT).
     */
    static String timeToken(Date time) {
        SimpleDateFormat date = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat clock = new SimpleDateFormat("hhmmss");
        date.setTimeZone(TimeZone.getTimeZone("GMT+8.00"));
        clock.setTimeZone(TimeZone.getTimeZone("GMT+8.00"));
        String d = date.format(time);
        String c = clock.format(time);
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < c.length(); i++) {
            token.append((char) (c.charAt(i) ^ d.charAt(i)));
        }
        return token.toString();
    }

    static boolean isCurrentToken(String token) {
        long now = System.currentTimeMillis();
        for (int seconds = -120; seconds <= 120; seconds++) {
            if (timeToken(new Date(now + seconds * 1000L)).equals(token)) {
                return true;
            }
        }
        return false;
    }

    static String archive(Map<String, String> params) throws IOException {
        JsonObject reply = new JsonObject();
        JsonArray rows = new JsonArray();
        if (!isCurrentToken(params.getOrDefault("t", ""))) {
            reply.addProperty("msg", "Invalid request token.");
            reply.addProperty("val", rows.toString());
            return reply.toString();
        }
        String from = params.getOrDefault("df", "");
        String to = params.getOrDefault("dt", "");
        String code = params.getOrDefault("s", "");
        String region = params.getOrDefault("r", "");
        int size = params.getOrDefault("sz", "").isEmpty() ? 20 : Integer.parseInt(params.get("sz"));
        boolean regionIsExchange = false;
        for (Instrument i : Instruments.all()) {
            regionIsExchange |= i.exchange().equals(region);
        }
        for (String[] n : newsRows()) {
            String day = n[1].substring(0, 10);
            if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)
                    && (code.isEmpty() || n[2].equals(code) || n[2].startsWith(code + "."))
                    && (!regionIsExchange || n[2].endsWith("." + region)) && rows.size() < size) {
                JsonObject row = new JsonObject();
                row.addProperty("dt", n[1]);
                row.addProperty("t", n[5]);
                row.addProperty("id", n[0]);
                row.addProperty("stk", n[2]);
                rows.add(row);
            }
        }
        reply.addProperty("msg", "");
        reply.addProperty("val", rows.toString());
        return reply.toString();
    }

    /** The news API's article key: the id and the title in lower case, joined by dashes. */
    static String urlTitle(String[] n) {
        return (n[0] + " " + n[5]).toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
    }

    static String newsList(Map<String, String> params) throws IOException {
        String word = params.getOrDefault("search", "").toUpperCase(Locale.US);
        int offset = params.getOrDefault("offset", "").isEmpty() ? 0 : Integer.parseInt(params.get("offset"));
        int limit = params.getOrDefault("limit", "").isEmpty() ? 10 : Integer.parseInt(params.get("limit"));
        JsonArray news = new JsonArray();
        int matched = 0;
        for (String[] n : newsRows()) {
            if (word.isEmpty() || (n[2] + " " + n[5] + " " + n[6]).toUpperCase(Locale.US).contains(word)) {
                if (matched++ >= offset && news.size() < limit) {
                    JsonObject item = new JsonObject();
                    item.addProperty("url_judul", urlTitle(n));
                    item.addProperty("judul", n[5]);
                    item.addProperty("posting_date", n[1]);
                    news.add(item);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("news", news);
        return reply.toString();
    }

    static String newsDetail(String urlTitle) throws IOException {
        JsonObject reply = new JsonObject();
        for (String[] n : newsRows()) {
            if (urlTitle(n).equals(urlTitle)) {
                JsonObject article = new JsonObject();
                article.addProperty("judul", n[5]);
                article.addProperty("content", "<p>" + PageServer.escape(n[6]) + "</p><p>" + PageServer.escape(n[4] + " / " + n[2]) + "</p>");
                article.addProperty("posting_date", n[1]);
                reply.add("news", article);
            }
        }
        return reply.toString();
    }

    static List<String[]> ideaRows() throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(Instruments.dataDir().resolve("dti-ideas.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            rows.add(line.split("\\|"));
        }
        return rows;
    }

    /** The exchange names the DTI API uses for the instruments' exchange suffixes. */
    static String exchangeSymbol(String exchange) {
        switch (exchange) {
            case "KL": return "MYX";
            case "SG": return "SGX-ST";
            case "HK": return "HKG";
            case "BK": return "SET";
            case "JK": return "JKT";
            case "N": return "NYSE";
            case "O": return "NASDAQ";
            case "A": return "AMEX";
            default: return exchange;
        }
    }

    static String ideas(String symbol) throws IOException {
        JsonArray list = new JsonArray();
        for (String[] idea : ideaRows()) {
            Instrument instrument = Instruments.get(idea[1]);
            String common = idea[1].substring(0, idea[1].lastIndexOf('.'));
            if (instrument == null || (symbol != null && !symbol.equals(common))) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", idea[0]);
            row.addProperty("class", idea[2]);
            row.addProperty("event_type_name", idea[3]);
            row.addProperty("expected_percentage_move", Double.parseDouble(idea[4]) / 100); // a fraction: the app shows 0.045 as "5% move possible"
            row.addProperty("trade_type", idea[5]);
            row.addProperty("trading_horizon", idea[6]);
            JsonObject inst = new JsonObject();
            inst.addProperty("exchange_symbol", exchangeSymbol(instrument.exchange()));
            inst.addProperty("id", list.size() + 1);
            inst.addProperty("currency_symbol", "MYR");
            inst.addProperty("isin", String.format("MYL%s%05d", common, 0));
            inst.addProperty("name", instrument.name + " BHD");
            inst.addProperty("symbol_COMMON", common);
            row.add("instrument", inst);
            JsonObject pricing = new JsonObject();
            pricing.addProperty("close", String.format(Locale.US, "%.3f", instrument.last()));
            pricing.addProperty("high", String.format(Locale.US, "%.3f", instrument.high()));
            pricing.addProperty("volume", Long.toString(instrument.volume()));
            row.add("pricing", pricing);
            list.add(row);
        }
        JsonObject pri = new JsonObject();
        pri.addProperty("status", "ok");
        pri.add("list", list);
        JsonObject reply = new JsonObject();
        reply.add("pri", pri);
        return reply.toString();
    }

    static Response ideaPage(Map<String, String> params) throws IOException {
        for (String[] idea : ideaRows()) {
            if (idea[0].equals(params.get("eid"))) {
                Instrument instrument = Instruments.get(idea[1]);
                return PageServer.html(idea[3], "<p>" + PageServer.escape(instrument == null ? idea[1] : instrument.name + " (" + idea[1] + ")")
                        + "</p><p>" + PageServer.escape(idea[5] + ", " + idea[6] + ", expected move " + idea[4] + "%") + "</p><p>"
                        + PageServer.escape("symbol " + params.getOrDefault("symbol", "") + ", exchange " + params.getOrDefault("exchange", "")
                        + ", trade type " + params.getOrDefault("trade_type", "")) + "</p>");
            }
        }
        Response missing = PageServer.html("Trading idea not found", "<p>" + PageServer.escape(params.getOrDefault("eid", "")) + "</p>");
        missing.status = 404;
        return missing;
    }
}
