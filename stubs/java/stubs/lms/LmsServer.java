/*
 * Stand-in for the LMS subscription server (login/ExchangeFetcher): answers
 * GET /authen?identifier=<user>&sponsor=<id>&prod=<product> with the --_BeginX_ sections the app parses,
 * one AllService row and one MD feature per line of stubs/data/lms-services.txt, each row's FeedURL
 * pointing at the quote server stand-in on 127.0.0.1. Also serves the two subscription pages.
 */
package stubs.lms;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubs.http.MiniHttpServer;
import stubs.http.MiniHttpServer.Request;
import stubs.http.MiniHttpServer.Response;

public class LmsServer {
    public static final int PORT = 18083;
    public static final String FEED_URL = "0:127.0.0.1:80:80:";

    private final Path servicesFile;

    public LmsServer(Path servicesFile) {
        this.servicesFile = servicesFile;
    }

    public void start() throws IOException {
        new MiniHttpServer(PORT, this::handle).start();
    }

    String loginReply(String identifier, String product) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--_BeginData_\r\n");
        if (identifier == null || identifier.trim().isEmpty()) {
            return sb.append("1|Invalid identifier|\r\n--_EndData_\r\n").toString();
        }
        sb.append("0|success|\r\n--_EndData_\r\n");
        sb.append("--_BeginPackage_\r\n1|P16|").append(product).append(" End User Package|-|-|-|-|-|2|\r\n--_EndPackage_\r\n");
        StringBuilder features = new StringBuilder();
        sb.append("--_BeginAllService_\r\n");
        String allBits = Base64.getEncoder().encodeToString(new byte[] {(byte) 0xFF});
        List<String> lines = Files.readAllLines(servicesFile, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.split("\\|");
            sb.append(f[0]).append('|').append(f[1]).append('|').append(f[2]).append('|').append(f[3]).append('|')
                    .append(f[4]).append('|').append(f[5]).append('|').append(f[6]).append('|').append(f[7]).append('|')
                    .append(allBits).append('|').append(f[8]).append("|-|-|-|-|0|1|").append(FEED_URL).append('|')
                    .append(f[9]).append('|').append(allBits).append("|\r\n");
            features.append("MD-").append(f[6]).append('-').append(String.format("%02d", Integer.parseInt(f[8])))
                    .append('|').append(Base64.getEncoder().encodeToString(new byte[] {1})).append("|\r\n");
        }
        sb.append("--_EndAllService_\r\n--_BeginCart_\r\n--_EndCart_\r\n");
        sb.append("--_BeginFeatures_\r\n").append(features).append("--_EndFeatures_\r\n");
        sb.append("--_BeginDownloader_\r\n--_EndDownloader_");
        return sb.toString();
    }

    Response handle(Request request) throws IOException {
        if (!request.path().startsWith("/authen")) {
            Response page = Response.text("<html><body><h1>Subscription</h1><p>" + request.path() + "</p></body></html>");
            page.contentType = "text/html; charset=utf-8";
            return page;
        }
        Map<String, String> params = request.params();
        return Response.text(loginReply(params.get("identifier"), params.getOrDefault("prod", "")));
    }
}
