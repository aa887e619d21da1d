/*
 * Stand-in for the broker's account-registration page (activity/RegisterActivity):
 * GET /gc/acctReg.jsp?ind=D&category=M&...&cliName=<b64>&icNo=<b64>&email=<b64>&mobile=<b64>&loginID=<b64>
 * &pwd=<b64>&txtConfirmed=<b64>&hintType=<b64>&hint=<b64>&hintAns=<b64> (each value Base64 of the UTF-8
 * field, not URL-encoded). Answers "R|code=S|msg=<text>" when every field is there and the login ID, IC
 * number and e-mail are new (the account is then kept, in memory), else "R|code=F|msg=<reason>" for the
 * first missing or already registered field. Already registered at start: stubs/data/registered-accounts.txt.
 */
package stubs.register;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.http.MiniHttpServer;
import stubs.http.MiniHttpServer.Request;
import stubs.http.MiniHttpServer.Response;
import stubs.qc.Instruments;

public class RegistrationServer {
    public static final int PORT = 18087;

    /** The fields every registration needs, with the names the reasons use. */
    static final String[][] REQUIRED = {
        {"cliName", "name"}, {"icNo", "IC number"}, {"email", "e-mail address"}, {"mobile", "mobile number"},
        {"loginID", "login ID"}, {"pwd", "password"}, {"txtConfirmed", "password confirmation"},
        {"hint", "password hint question"}, {"hintAns", "password hint answer"},
    };

    private static RegistrationServer running;

    /** Registered accounts: login ID, IC number, e-mail, mobile. */
    private final List<String[]> accounts = new ArrayList<>();

    public static synchronized RegistrationServer start() throws IOException {
        if (running == null) {
            RegistrationServer server = new RegistrationServer();
            for (String line : Files.readAllLines(Instruments.dataDir().resolve("registered-accounts.txt"), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    server.accounts.add(line.split("\\|"));
                }
            }
            new MiniHttpServer(PORT, server::handle).start();
            running = server;
        }
        return running;
    }

    Response handle(Request request) {
        if (!request.path().equals("/gc/acctReg.jsp")) {
            return Response.status(404);
        }
        return Response.text("R|" + register(request.params()));
    }

    synchronized String register(Map<String, String> params) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String[] field : REQUIRED) {
            String value;
            try {
                value = new String(Base64.getMimeDecoder().decode(params.getOrDefault(field[0], "")), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                return "code=F|msg=The " + field[1] + " could not be read.";
            }
            if (value.isEmpty()) {
                return "code=F|msg=Please enter your " + field[1] + ".";
            }
            fields.put(field[0], value);
        }
        if (!fields.get("pwd").equals(fields.get("txtConfirmed"))) {
            return "code=F|msg=The password confirmation does not match the password.";
        }
        for (String[] account : accounts) {
            if (account[0].equalsIgnoreCase(fields.get("loginID"))) {
                return "code=F|msg=The login ID " + fields.get("loginID") + " is already registered.";
            }
            if (account[1].equalsIgnoreCase(fields.get("icNo"))) {
                return "code=F|msg=An account with this IC number is already registered.";
            }
            if (account[2].equalsIgnoreCase(fields.get("email"))) {
                return "code=F|msg=An account with this e-mail address is already registered.";
            }
        }
        accounts.add(new String[] {fields.get("loginID"), fields.get("icNo"), fields.get("email"), fields.get("mobile")});
        System.out.println("[stubs] registration received for " + fields.get("loginID") + " (" + fields.get("cliName") + ")");
        return "code=S|msg=Registration successful for " + fields.get("loginID") + ".";
    }
}
