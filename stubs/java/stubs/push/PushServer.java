/*
 * Stand-in for the push/alert registration server (push/RegistrationApi, push/JwtFactory,
 * StockAlertActivity). It makes its own RSA key pair at start and:
 * - POST /publickey {"ct":"1","ae":"1","ev":{"appId":"MA","bh":..},"cs":md5(ev)} answers its public key
 *   set {"s":"200","msg":"","keys":[<JWK with kty, kid, alg, use, n, e>]};
 * - GET /register?ct=0&ae=0&ev=<{"jwt":<JWE>,"bh":..,"appId":"MA"}>&cs=md5(ev) decrypts the JWE
 *   (RSA-OAEP + A128CBC-HS256, header keyID = the key's kid) with its private key, checks the inner JWS
 *   (RS256, audience SANS, issuer bh, within its time window) against the app's key
 *   (stubs/data/push-app-key.txt, the value of the plist's stockAlertSigningKey) and acts on the claim
 *   "ev": no "opt" registers the device token dvTkn, "S" answers whether it is registered, "X" removes it;
 *   answers {"s":"200",...} or {"s":<400/401/404>,"msg":<reason>};
 * - GET /alert?jwt=<JWE>&bh=..&appId=MA answers the stock-alert page for the account in the token.
 */
package stubs.push;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwa.AlgorithmConstraints.ConstraintType;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.http.MiniHttpServer;
import stubs.http.MiniHttpServer.Request;
import stubs.http.MiniHttpServer.Response;
import stubs.pages.PageServer;
import stubs.qc.Instruments;

public class PushServer {
    public static final int PORT = 18084;

    private static PushServer running;

    private final RsaJsonWebKey key;
    private final PublicKey appKey;
    /** Registered devices: broker code + "/" + device token → the device's "ev" claim. */
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();

    PushServer() throws Exception {
        key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("stub-" + Long.toHexString(System.currentTimeMillis()));
        key.setAlgorithm("RSA-OAEP");
        key.setUse("enc");
        String appKeyText = "";
        for (String line : Files.readAllLines(Instruments.dataDir().resolve("push-app-key.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                appKeyText += line.trim();
            }
        }
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey appPrivate = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(appKeyText)));
        appKey = rsa.generatePublic(new RSAPublicKeySpec(appPrivate.getModulus(), appPrivate.getPublicExponent()));
    }

    public static synchronized PushServer start() throws Exception {
        if (running == null) {
            PushServer server = new PushServer();
            new MiniHttpServer(PORT, server::handle).start();
            running = server;
        }
        return running;
    }

    Response handle(Request request) throws Exception {
        switch (request.path()) {
            case "/publickey":
                return json(publicKeys(new String(request.body, StandardCharsets.UTF_8)));
            case "/register":
                return json(register(rawParam(request, "ev"), rawParam(request, "cs")));
            case "/alert":
                return alertPage(request.params());
            default:
                return Response.status(404);
        }
    }

    static Response json(JsonObject reply) {
        Response response = Response.text(reply.toString());
        response.contentType = "application/json; charset=utf-8";
        return response;
    }

    static JsonObject status(String s, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("s", s);
        reply.addProperty("msg", msg);
        return reply;
    }

    /** A query value decoded as URLEncoder.encode(.., "ISO-8859-1") wrote it. */
    static String rawParam(Request request, String name) throws IOException {
        for (String pair : request.rawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "ISO-8859-1");
            }
        }
        return "";
    }

    static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** The text of the JSON object that follows "name": in json, as sent. */
    static String rawObject(String json, String name) {
        int start = json.indexOf("\"" + name + "\":");
        start = start < 0 ? -1 : json.indexOf('{', start);
        if (start < 0) {
            return "";
        }
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}' && --depth == 0) {
                return json.substring(start, i + 1);
            }
        }
        return "";
    }

    JsonObject publicKeys(String body) throws Exception {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String ev = rawObject(body, "ev");
        if (ev.isEmpty() || !md5(ev).equals(request.has("cs") ? request.get("cs").getAsString() : "")) {
            return status("400", "Checksum does not match.");
        }
        JsonObject reply = status("200", "");
        reply.add("keys", JsonParser.parseString("[" + key.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY) + "]"));
        return reply;
    }

    /** The claims of the app's token: the JWE opened with the private key of its keyID, the JWS inside checked. */
    JwtClaims openToken(String jwe, String brokerCode) throws Exception {
        JsonWebEncryption encryption = new JsonWebEncryption();
        encryption.setAlgorithmConstraints(new AlgorithmConstraints(ConstraintType.PERMIT, "RSA-OAEP"));
        encryption.setContentEncryptionAlgorithmConstraints(new AlgorithmConstraints(ConstraintType.PERMIT, "A128CBC-HS256"));
        encryption.setCompactSerialization(jwe);
        if (!key.getKeyId().equals(encryption.getHeader("keyID"))) {
            throw new Exception("Unknown key " + encryption.getHeader("keyID") + ".");
        }
        encryption.setKey(key.getPrivateKey());
        String signed = encryption.getPayload();
        JwtConsumer consumer = new JwtConsumerBuilder()
                .setJwsAlgorithmConstraints(new AlgorithmConstraints(ConstraintType.PERMIT, "RS256"))
                .setVerificationKey(appKey)
                .setExpectedAudience("SANS")
                .setExpectedIssuer(brokerCode)
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(60)
                .build();
        return consumer.processToClaims(signed);
    }

    synchronized JsonObject register(String ev, String cs) throws Exception {
        if (ev.isEmpty() || !md5(ev).equals(cs)) {
            return status("400", "Checksum does not match.");
        }
        JsonObject event = JsonParser.parseString(ev).getAsJsonObject();
        String brokerCode = event.has("bh") ? event.get("bh").getAsString() : "";
        JsonObject device;
        try {
            device = JsonParser.parseString(openToken(event.get("jwt").getAsString(), brokerCode).getStringClaimValue("ev")).getAsJsonObject();
        } catch (Exception e) {
            return status("401", "Invalid token: " + e.getMessage());
        }
        String token = device.has("dvTkn") ? device.get("dvTkn").getAsString() : "";
        if (token.isEmpty()) {
            return status("400", "No device token.");
        }
        String id = brokerCode + "/" + token;
        String option = device.has("opt") ? device.get("opt").getAsString() : "";
        if (option.equals("S")) {
            return devices.containsKey(id) ? status("200", "Device registered.") : status("404", "Device not registered.");
        }
        if (option.equals("X")) {
            return devices.remove(id) != null ? status("200", "Device unregistered.") : status("404", "Device not registered.");
        }
        devices.put(id, device);
        System.out.println("[stubs] push device registered: " + id);
        return status("200", "Device registered.");
    }

    /** The devices registered for a broker code, for the alert page and tests. */
    public synchronized Map<String, JsonObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    Response alertPage(Map<String, String> params) {
        String brokerCode = params.getOrDefault("bh", "");
        JsonObject account;
        try {
            account = JsonParser.parseString(openToken(params.getOrDefault("jwt", ""), brokerCode).getStringClaimValue("ev")).getAsJsonObject();
        } catch (Exception e) {
            Response denied = PageServer.html("Stock alerts", "<p>" + PageServer.escape("Invalid token: " + e.getMessage()) + "</p>");
            denied.status = 401;
            return denied;
        }
        StringBuilder body = new StringBuilder("<p>Account ").append(PageServer.escape(account.has("lid") ? account.get("lid").getAsString() : ""))
                .append(" (").append(PageServer.escape(brokerCode)).append(")</p><table>");
        for (String name : account.keySet()) {
            body.append("<tr><th>").append(PageServer.escape(name)).append("</th><td>").append(PageServer.escape(account.get(name).isJsonPrimitive() ? account.get(name).getAsString() : account.get(name).toString()))
                    .append("</td></tr>");
        }
        body.append("</table><h2>Devices</h2><ul>");
        synchronized (this) {
            for (String id : devices.keySet()) {
                if (id.startsWith(brokerCode + "/")) {
                    body.append("<li>").append(PageServer.escape(id.substring(brokerCode.length() + 1))).append("</li>");
                }
            }
        }
        return PageServer.html("Stock alerts", body.append("</ul>").toString());
    }
}
