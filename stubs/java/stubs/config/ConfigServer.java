/*
 * Stand-in for the broker's plist configuration server (the server PlistDownloadTask asks through
 * BrokerConfig.getSettingUrl). Serves the plists in stubs/data/plist: GET ...?id=<name>&ver=<version>
 * answers 200 with stubs/data/plist/<name>.plist, 304 when <version> is the plist's own Version,
 * 404 for an unknown name.
 */
package stubs.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.http.MiniHttpServer;
import stubs.http.MiniHttpServer.Request;
import stubs.http.MiniHttpServer.Response;

public class ConfigServer {
    public static final int PORT = 18080;
    private static final Pattern VERSION = Pattern.compile("<key>Version</key>\\s*<string>([^<]*)</string>");

    private final Path dir;

    public ConfigServer(Path dir) {
        this.dir = dir;
    }

    public void start() throws IOException {
        new MiniHttpServer(PORT, this::handle).start();
    }

    Response handle(Request request) throws IOException {
        Map<String, String> params = request.params();
        String id = params.getOrDefault("id", "");
        Path file = dir.resolve(id + ".plist");
        if (id.isEmpty() || id.contains("/") || !Files.isRegularFile(file)) {
            return Response.status(404);
        }
        byte[] body = Files.readAllBytes(file);
        Matcher m = VERSION.matcher(new String(body, StandardCharsets.UTF_8));
        if (m.find() && m.group(1).equals(params.get("ver"))) {
            return Response.status(304);
        }
        return Response.bytes("text/xml; charset=utf-8", body);
    }
}
