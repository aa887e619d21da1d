/*
 * Stand-in for the chart image servers (plist IntradayChartServer / HistoricalChartServer, used by
 * QcHttpConnectUtil.getChartImage then loadBitmap: the stock chart page, ChartActivity, the market
 * summary screen and its dashboard tile). GET /?type=<0-4>&code=<symbol>[&d=<duration>] answers the
 * image's URL framed by 12 characters before and after it (getChartImage strips them); GET
 * /img/<type>/<symbol>.png answers a PNG line chart of the symbol's prices (stubs.qc.Instruments).
 */
package stubs.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.http.MiniHttpServer;
import stubs.http.MiniHttpServer.Request;
import stubs.http.MiniHttpServer.Response;
import stubs.qc.Instruments;

public class ChartServer {
    public static final int PORT = 18085;
    private static final String HEAD = "[CHART_URL]\n";
    private static final String TAIL = "\n[CHART_END]";

    public static Object start() throws IOException {
        Instruments.load();
        new MiniHttpServer(PORT, ChartServer::handle).start();
        return null;
    }

    static Response handle(Request request) throws Exception {
        String path = request.path();
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            String[] parts = path.substring("/img/".length(), path.length() - ".png".length()).split("/", 2);
            Instruments.Instrument instrument = Instruments.get(parts.length > 1 ? parts[1] : "");
            return instrument == null ? Response.status(404) : Response.bytes("image/png", chart(instrument));
        }
        Map<String, String> params = request.params();
        String code = params.get("code");
        if (code == null || Instruments.get(code) == null) {
            return Response.text(HEAD + TAIL);
        }
        return Response.text(HEAD + "http://127.0.0.1:" + PORT + "/img/" + params.getOrDefault("type", "0") + "/" + code + ".png" + TAIL);
    }

    /** The prices so far (one point per quote poll), as a 320x160 line chart. */
    private static byte[] chart(Instruments.Instrument instrument) throws IOException {
        int points = Math.max(2, instrument.tick + 1);
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (int n = 0; n < points; n++) {
            low = Math.min(low, instrument.priceAt(n));
            high = Math.max(high, instrument.priceAt(n));
        }
        double range = Math.max(high - low, instrument.step());
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 160);
        g.setColor(new Color(0, 102, 204));
        for (int n = 1; n < points; n++) {
            g.drawLine((n - 1) * 319 / (points - 1), 150 - (int) ((instrument.priceAt(n - 1) - low) / range * 140),
                    n * 319 / (points - 1), 150 - (int) ((instrument.priceAt(n) - low) / range * 140));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
