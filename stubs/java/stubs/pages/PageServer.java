/*
 * Stand-in for the document server (connect/FileDownloader, used by EContractTermsActivity: the
 * plist's onlineTnCPdfLink / econtractPdfLink) and for the web pages the app's WebViews load
 * (statements, bonds, wealth, exchange rates, announcements, fundamentals, disclaimers, DMA, T&C,
 * subscription pages, news articles /news/<id> that the quote stand-in's news rows point at, ...).
 * GET /doc/<name>.pdf answers a small PDF made for that name; GET /news/<id> the article from
 * stubs/data/news.csv; a path ending .png a small PNG; any other path an HTML page naming the page
 * and listing the request's parameters (HTML-escaped).
 */
package stubs.pages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubs.http.MiniHttpServer;
import stubs.http.MiniHttpServer.Request;
import stubs.http.MiniHttpServer.Response;
import stubs.qc.Instruments;

public class PageServer {
    public static final int PORT = 18088;

    private static PageServer running;

    public static synchronized PageServer start() throws IOException {
        if (running == null) {
            new MiniHttpServer(PORT, PageServer::handle).start();
            running = new PageServer();
        }
        return running;
    }

    static Response handle(Request request) throws IOException {
        String path = request.path();
        if (path.endsWith(".pdf")) {
            return Response.bytes("application/pdf", pdf(pageName(path), request.params()));
        }
        if (path.endsWith(".png")) {
            return Response.bytes("image/png", png());
        }
        return page(request);
    }

    /** The HTML page for a request: the news article it names, else the page name and its parameters. */
    public static Response page(Request request) throws IOException {
        Map<String, String> params = request.params();
        String path = request.path();
        String newsId = path.startsWith("/news/") ? path.substring("/news/".length()) : params.getOrDefault("id", params.get("nid"));
        if (newsId != null) {
            for (String[] n : newsRows()) {
                if (newsId.equals(n[0]) || newsId.equals(n[0] + "EN")) {
                    return html(n[5], "<p>" + escape(n[1]) + " &middot; " + escape(n[2]) + " &middot; " + escape(n[4]) + "</p><p>"
                            + escape(n[6]) + "</p>");
                }
            }
        }
        StringBuilder body = new StringBuilder("<table>");
        for (Map.Entry<String, String> p : params.entrySet()) {
            body.append("<tr><th>").append(escape(p.getKey())).append("</th><td>").append(escape(p.getValue())).append("</td></tr>");
        }
        body.append("</table>");
        return html(pageName(path), body.toString());
    }

    public static Response html(String title, String body) {
        Response response = Response.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>");
        response.contentType = "text/html; charset=utf-8";
        return response;
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The last non-empty segment of a path without its extension, e.g. "/page/account-statement" gives "account-statement". */
    static String pageName(String path) {
        String name = "";
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                name = segment;
            }
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name.isEmpty() ? "home" : name;
    }

    /** The rows of news.csv; a date "today-N hh:mm:ss" becomes the date N days before today, so the news stays recent. */
    public static List<String[]> newsRows() throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(Instruments.dataDir().resolve("news.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.split("\\|");
            String[] date = row[1].split(" ");
            row[1] = LocalDate.now().minusDays(Integer.parseInt(date[0].substring("today-".length()))) + " " + date[1];
            rows.add(row);
        }
        return rows;
    }

    /** A one-page PDF 1.4 with the document's name and the request's parameters as text lines. */
    public static byte[] pdf(String title, Map<String, String> params) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 72 770 Td (" + pdfText(title) + ") Tj /F1 11 Tf");
        text.append(" 0 -30 Td (Placeholder document served by the stand-in document server.) Tj");
        for (Map.Entry<String, String> p : params.entrySet()) {
            text.append(" 0 -16 Td (").append(pdfText(p.getKey() + " = " + p.getValue())).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c >= 32 && c < 127 ? c : '?');
        }
        return sb.toString();
    }

    /** A 1x1 PNG. */
    static byte[] png() {
        return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    }
}
