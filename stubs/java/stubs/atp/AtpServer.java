/*
 * Stand-in for the app's trading (ATP) back end, which cannot be had here (servers.md §2.2, §4, §11):
 * a plain-HTTP server on 127.0.0.1:18081 (setting "stubs.atp.port") answering exactly the calls
 * connect/AtpConnectUtil makes. It holds its own RSA key pair (public key served by TradeGetPK/2A),
 * RSA-decrypts the session secret of TradeGetKey2/2A and answers its double SHA-256 digest, issues the
 * pre-login and session handles, reads and writes the AES-256 frames (key SHA-256 of the secret),
 * issues the E2EE parameters and decrypts what d.b.a.b.a produces, checks logins against
 * stubs/data/atp-users.txt, checks the trading PIN of orders when the broker the user logged in through
 * turns the PIN features on (pinFeatures), and keeps accounts, limits, orders, positions, passwords, consents and
 * watchlists in memory (AtpBook). GET /mailbox?to=<e-mail> stands in for the user's inbox: the last
 * new password or PIN a forgot-password/PIN reset "sent" to that address.
 */
package stubs.atp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import javax.crypto.Cipher;

import stubs.atp.AtpBook.Account;
import stubs.atp.AtpBook.Order;
import stubs.atp.AtpBook.Position;
import stubs.atp.AtpBook.User;
import stubs.atp.AtpBook.Watchlist;
import stubs.http.MiniHttpServer;
import stubs.qc.Instruments;
import stubs.qc.Instruments.Instrument;
import xmlwise.Plist;

public class AtpServer {

	public static final int DEFAULT_PORT = 18081;

	private static AtpServer running;

	/** Starts the server once on the port of setting "stubs.atp.port" (default 18081). */
	public static synchronized AtpServer start() throws Exception {
		return start(Integer.getInteger("stubs.atp.port", DEFAULT_PORT));
	}

	public static synchronized AtpServer start(int port) throws Exception {
		if (running == null)
			running = new AtpServer(port);
		return running;
	}

	/** The running server, or null. */
	public static synchronized AtpServer get() {
		return running;
	}

	/** An error reply: sent unframed, its first line is what ErrorResponseChecker tests. */
	static class AtpError extends Exception {
		AtpError(String text) {
			super(text);
		}
	}

	static class Session {
		String handle;
		User user;
		String secret;
		long lastUse;
		boolean compress;
		/** The broker the user logged in through turns the PIN features on: orders carry the PIN the user typed. */
		boolean pinFeatures;
	}

	/** One decoded request. */
	static class Call {
		String method;
		String function;
		String bracket;
		Map<String, String> params;
		String paramText;
		byte[] key;
		boolean framed;
		String handle;
	}

	private static final String SESSION_EXPIRED = "ERROR 401 1100 ATP Session expired. Please login again.\r\n";
	private static final String LOGGED_IN_ELSEWHERE = "Your ID has been logged in from another device.";

	final AtpBook book;
	private final KeyPair keys;
	private final KeyPair e2eeKeys;
	private final MiniHttpServer http;
	private final int port;
	private final SecureRandom random = new SecureRandom();
	private final long sessionTimeoutMillis = Long.getLong("stubs.atp.sessionTimeoutSeconds", 1800L) * 1000L;

	/** B64(RSA(S)) → S, from TradeGetKey2/2A. */
	private final Map<String, String> secrets = new ConcurrentHashMap<>();
	/** Pre-login handle H0 → S, from TradeGetSession2/2A. */
	private final Map<String, String> preLogin = new ConcurrentHashMap<>();
	/** Plain-mode ATP keys from TradeGetSession. */
	private final Map<String, Long> plainKeys = new ConcurrentHashMap<>();
	/** E2EE random numbers issued and not yet used. */
	private final Map<String, Long> e2eeRandoms = new ConcurrentHashMap<>();
	/** Session handle H1 → session. */
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** The last e-mail "sent" to each address (a new password or PIN): stands in for the user's inbox. */
	private final Map<String, String> mailbox = new ConcurrentHashMap<>();

	private AtpServer(int port) throws Exception {
		book = AtpBook.load();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		e2eeKeys = generator.generateKeyPair();
		this.port = port;
		http = new MiniHttpServer(port, this::handle);
		http.start();
		log("ATP stub listening on 127.0.0.1:" + port);
	}

	public int getPort() {
		return port;
	}

	static void log(String text) {
		System.out.println("[stubs.atp] " + text);
	}

	// ------------------------------------------------------------------ request decoding

	MiniHttpServer.Response handle(MiniHttpServer.Request request) throws Exception {
		if (request.path().equals("/mailbox"))
			return MiniHttpServer.Response.text(mailbox.getOrDefault(request.params().getOrDefault("to", ""), ""));
		Call call = new Call();
		call.method = request.method;
		String path = request.path();
		String query = request.rawQuery();
		if ("POST".equals(request.method))
			query = postQuery(request, call);
		while (path.startsWith("/"))
			path = path.substring(1);
		if (path.startsWith("[")) {
			int close = path.indexOf(']');
			call.bracket = AtpCodec.percentDecode(path.substring(1, close));
			path = path.substring(close + 1);
		}
		call.function = path;
		try {
			String decoded = AtpCodec.percentDecode(query);
			AtpCodec.Frame frame = AtpCodec.readFrame(decoded);
			if (frame != null && !call.function.startsWith("TradeGet")) {
				call.framed = true;
				call.handle = AtpCodec.latin1(frame.userParam);
				String secret = secretOf(call.handle);
				if (secret == null)
					throw new AtpError(SESSION_EXPIRED);
				call.key = AtpCodec.frameKey(secret);
				byte[] plain;
				try {
					plain = AtpCodec.aes(Cipher.DECRYPT_MODE, call.key, frame.cipherText);
				} catch (Exception e) {
					throw new AtpError("ERROR 1038 ATP Unable to decrypt request.\r\n");
				}
				call.paramText = AtpCodec.latin1(plain);
			} else {
				call.handle = call.bracket;
				call.paramText = decoded;
			}
			call.params = AtpCodec.parseParams(call.paramText);
			// the client writes absent values as the text "null"
			call.params.replaceAll((k, v) -> "null".equals(v) ? "" : v);
			String reply = dispatch(call);
			if (call.framed)
				reply = AtpCodec.writeFrame(call.key, reply);
			return text(reply);
		} catch (AtpError e) {
			return text(e.getMessage());
		}
	}

	/** POST bodies: "Request=<params>[&UserParams=<user param>]", the params URL-encoded or not. */
	/** Replies are ISO-8859-1 text (frames and segments carry bytes as chars below 256). */
	private static MiniHttpServer.Response text(String reply) {
		return MiniHttpServer.Response.bytes("text/plain; charset=ISO-8859-1", AtpCodec.latin1(reply));
	}

	private String postQuery(MiniHttpServer.Request request, Call call) {
		String body = AtpCodec.latin1(request.body);
		if (body.startsWith("Request="))
			body = body.substring("Request=".length());
		int up = body.indexOf("&UserParams=");
		if (up >= 0) {
			String userParams = body.substring(up + "&UserParams=".length());
			body = body.substring(0, up);
			if (call.bracket == null)
				call.bracket = AtpCodec.percentDecode(userParams);
		}
		return body;
	}

	private String secretOf(String handle) {
		Session s = sessions.get(handle);
		if (s != null)
			return s.secret;
		return preLogin.get(handle);
	}

	/** The live session of the call; expired and superseded sessions are errors. */
	private Session session(Call call) throws AtpError {
		String handle = call.framed ? call.handle : call.bracket;
		if (handle == null)
			throw new AtpError(SESSION_EXPIRED);
		Session s = sessions.get(handle);
		if (s == null)
			throw new AtpError(SESSION_EXPIRED);
		long now = System.currentTimeMillis();
		if (now - s.lastUse > sessionTimeoutMillis) {
			sessions.remove(handle);
			throw new AtpError(SESSION_EXPIRED);
		}
		if (!handle.equals(s.user.latestHandle))
			throw new AtpError("ERROR 401 1201 ATP " + LOGGED_IN_ELSEWHERE + "\r\n");
		s.lastUse = now;
		return s;
	}

	private String dispatch(Call c) throws Exception {
		switch (c.function) {
			case "TradeGetPK":
			case "TradeGetPK2A":
				return publicKey();
			case "TradeGetKey2":
			case "TradeGetKey2A":
				return tradeGetKey(c);
			case "TradeGetSession2":
			case "TradeGetSession2A":
				return tradeGetSession2(c);
			case "TradeGetSession":
				return tradeGetSession();
			case "TradeGetE2EEParams":
				return e2eeParams();
			case "TradeLogin":
				return login(c);
			case "TradeLogout":
				return logout(c);
			case "CheckSingleLogon":
				return checkSingleLogon(c);
			case "TradeClient":
				return tradeClient(c);
			case "TradeClientLimit":
				return tradeClientLimit(c);
			case "GetClientBalance":
				return clientBalance(c);
			case "GetMarginAlert":
				return marginAlert(c);
			case "TradeTicket":
				return tradeTicket(c);
			case "TradeStatus":
				return tradeStatus(c, false);
			case "TradeHistory":
				return tradeStatus(c, true);
			case "TradePortfolio":
				return portfolio(c);
			case "TradePrtfDtlRpt":
				return derivativeDetail(c);
			case "TradePrtfSubDtlRpt":
				return derivativePositions(c);
			case "TradePrtfSummRpt":
				return derivativeSummary(c);
			case "TradeChgPasswd":
				return changeSecret(c, false);
			case "TradeChgPIN":
				return changeSecret(c, true);
			case "GetAccountInfo":
			case "GetHintInfo":
				return hintInfo(c);
			case "TradeForgetPasswd":
			case "TradeForgetPasswd2":
				return forget(c, false);
			case "TradeForgetPIN":
			case "TradeForgetPIN2":
				return forget(c, true);
			case "InsCliInfo":
				return documentConsent(c);
			case "InsCliTCInfo":
				return termsConsent(c);
			case "UpdateRDSStatus":
				return rdsStatus(c);
			case "ValidatePreLogin":
				return validatePreLogin(c);
			case "GetOAuthAccessToken":
				return accessToken(c);
			case "Favorate":
				return favorite(c);
			default:
				throw new AtpError("ERROR 404 ATP Unknown function " + c.function + "\r\n");
		}
	}

	// ------------------------------------------------------------------ handshake

	private String publicKey() {
		String ip = AtpCodec.b64("127.0.0.1".getBytes(StandardCharsets.ISO_8859_1));
		// fetchPublicKey2A decodes secondary_port unconditionally, so it is always sent: this server's port
		return AtpCodec.keyLine("public_key", AtpCodec.b64(keys.getPublic().getEncoded()))
				+ AtpCodec.keyLine("public_ip", ip)
				+ AtpCodec.keyLine("private_ip", ip)
				+ AtpCodec.keyLine("secondary_port", AtpCodec.b64(Integer.toString(port).getBytes(StandardCharsets.ISO_8859_1)));
	}

	private String tradeGetKey(Call c) throws Exception {
		String encoded = c.paramText.replaceAll("\\s", "");
		String secret;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			secret = new String(rsa.doFinal(AtpCodec.b64decode(encoded)), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			throw new AtpError("ERROR 1002 ATP Invalid session key.\r\n");
		}
		secrets.put(encoded, secret);
		String first = AtpCodec.hex(AtpCodec.sha256(secret.getBytes(StandardCharsets.ISO_8859_1)));
		return AtpCodec.b64(AtpCodec.sha256(first.getBytes(StandardCharsets.ISO_8859_1)));
	}

	private String tradeGetSession2(Call c) throws Exception {
		String secret = secrets.get(c.paramText.replaceAll("\\s", ""));
		if (secret == null)
			throw new AtpError("ERROR 1003 ATP Unknown session key.\r\n");
		String handle = newHandle();
		preLogin.put(handle, secret);
		return AtpCodec.writeFrame(AtpCodec.frameKey(secret), handle);
	}

	private String tradeGetSession() {
		String key = newHandle();
		plainKeys.put(key, System.currentTimeMillis());
		return key;
	}

	private String e2eeParams() {
		RSAPublicKey pub = (RSAPublicKey) e2eeKeys.getPublic();
		String challenge = Long.toString(Math.abs(random.nextLong()));
		e2eeRandoms.put(challenge, System.currentTimeMillis());
		// modulus, exponent, key format (all Base64), random number, encoder name, encoder code (8.md)
		return AtpCodec.table(new String[] { "+", ",", "-", ".", "/", "0" }, List.<String[]>of(new String[] {
				AtpCodec.b64(unsigned(pub.getModulus())), AtpCodec.b64(unsigned(pub.getPublicExponent())),
				AtpCodec.b64("RSA".getBytes(StandardCharsets.ISO_8859_1)),
				challenge, AtpCodec.b64(pub.getEncoded()), challenge }));
	}

	private static byte[] unsigned(BigInteger n) {
		byte[] b = n.toByteArray();
		return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	private String newHandle() {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return sb.toString();
	}

	/** Decrypts d.b.a.b.a's output ("challenge:text" under the E2EE key); null when it does not verify. */
	private String openE2ee(String hex, String challenge) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, e2eeKeys.getPrivate());
			String plain = new String(rsa.doFinal(AtpCodec.unhex(hex)), StandardCharsets.ISO_8859_1);
			int colon = plain.indexOf(':');
			if (colon < 0 || !plain.substring(0, colon).equals(challenge))
				return null;
			return plain.substring(colon + 1);
		} catch (Exception e) {
			return null;
		}
	}

	/** Decrypts RSAPassword (hex of RSA/ECB/PKCS1 under the E2EE key); null when it fails. */
	private String openRsa(String hex) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, e2eeKeys.getPrivate());
			return new String(rsa.doFinal(AtpCodec.unhex(hex)), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return null;
		}
	}

	/** The E2EE secret (password or PIN) of a request: the encoder's form, else the RSA form. */
	private String openSecret(String encoded, String rsaForm, String challenge) throws AtpError {
		if (challenge == null || e2eeRandoms.remove(challenge) == null)
			throw new AtpError("ERROR,1042 ATP E2EE challenge expired. Please try again.\r\n");
		String plain = encoded == null ? null : openE2ee(encoded, challenge);
		if (plain == null && rsaForm != null)
			plain = openRsa(rsaForm);
		if (plain == null)
			throw new AtpError("ERROR,1042 ATP Unable to decrypt E2EE password.\r\n");
		return plain;
	}

	// ------------------------------------------------------------------ login

	private String login(Call c) throws Exception {
		String text = c.paramText;
		boolean e2ee = text.startsWith("[@RSAEnabled@]");
		Map<String, String> p = e2ee ? AtpCodec.parseParams(text.substring("[@RSAEnabled@]".length())) : c.params;
		String secret;
		if (c.framed) {
			secret = preLogin.get(c.handle);
			if (secret == null)
				throw new AtpError("ERROR,1038 ATP Connection handshake expired. Please try again.\r\n");
		} else {
			if (c.bracket == null || plainKeys.remove(c.bracket) == null)
				throw new AtpError("ERROR,1038 ATP Connection handshake expired. Please try again.\r\n");
			secret = c.bracket;
		}
		String userId = p.get("Username");
		String password = p.get("Password");
		if ("1".equals(p.get("EncryptedUP"))) {
			userId = AtpCodec.unmixNibbles(userId);
			password = AtpCodec.unmixNibbles(password);
		}
		if (e2ee)
			password = openSecret(password, p.get("RSAPassword"), p.get("E2EERandomNumber"));
		User u = book.user(userId);
		if (u == null)
			throw new AtpError("ERROR,1101 ATP Invalid User ID or Password.\r\n");
		synchronized (book) {
			checkStatus(u);
			if (!u.password.equals(password)) {
				u.failedLogins++;
				if (u.failedLogins >= 5) {
					u.status = "L";
					throw new AtpError("ERROR,1102 ATP User ID is locked after too many failed logins. Please contact customer service.\r\n");
				}
				throw new AtpError("ERROR,1109 ATP Invalid password. Please try again.\r\n");
			}
			u.failedLogins = 0;
		}
		Session s = new Session();
		s.handle = newHandle();
		s.user = u;
		s.secret = secret;
		s.lastUse = System.currentTimeMillis();
		s.compress = "1".equals(p.get("PullCompress"));
		s.pinFeatures = pinFeatures(p.getOrDefault("BHCode", ""));
		sessions.put(s.handle, s);
		u.latestHandle = s.handle;
		log("login " + u.id + " (" + (c.framed ? "encrypted" : "plain") + (e2ee ? ", E2EE" : "") + ")");
		return loginReply(s);
	}

	/**
	 * Whether the broker of this BrokerID (the login's BHCode; none sent: the broker listed without one)
	 * turns the PIN features on: its entry in a BrokerList of the configuration stand-in's plists
	 * (stubs/data/plist) names its plist (PlistLink), whose isEnablePinFeatures is read.
	 */
	static boolean pinFeatures(String brokerId) {
		try (DirectoryStream<Path> plists = Files.newDirectoryStream(Instruments.dataDir().resolve("plist"), "*.plist")) {
			for (Path plist : plists) {
				Object brokers = Plist.load(plist.toFile()).get("BrokerList");
				for (Object b : brokers instanceof List ? (List<?>) brokers : List.of()) {
					Map<?, ?> broker = (Map<?, ?>) b;
					if (brokerId.equals(Objects.toString(broker.get("BrokerID"), "")))
						return Boolean.TRUE.equals(Plist.load(plist.resolveSibling(broker.get("PlistLink") + ".plist").toFile())
								.get("isEnablePinFeatures"));
				}
			}
		} catch (Exception e) {
			log("broker configuration unreadable: " + e);
		}
		return false;
	}

	private void checkStatus(User u) throws AtpError {
		switch (u.status) {
			case "L":
				throw new AtpError("ERROR,1102 ATP User ID is locked. Please contact customer service.\r\n");
			case "S":
				throw new AtpError("ERROR,1104 ATP User ID is suspended. Please contact customer service.\r\n");
			case "P":
				throw new AtpError("ERROR,1105 ATP User ID is not activated.\r\n");
			case "C":
				throw new AtpError("ERROR,1106 ATP Account is closed.\r\n");
			default:
				break;
		}
	}

	private String loginReply(Session s) {
		User u = s.user;
		String name = u.accounts.isEmpty() ? u.id : u.accounts.get(0).clientName;
		StringBuilder sb = new StringBuilder();
		sb.append(AtpCodec.keyLine("UserParam", s.handle));
		sb.append(AtpCodec.keyLine("SenderCode", u.senderCode));
		sb.append(AtpCodec.keyLine("BrokerCode", u.brokerCode));
		sb.append(AtpCodec.keyLine("UserName", u.id));
		sb.append(AtpCodec.keyLine("ClientName", name));
		sb.append(AtpCodec.keyLine("Email", u.hintEmail));
		sb.append(AtpCodec.keyLine("SenderName", name));
		sb.append(AtpCodec.keyLine("ChangePassword", yn(u.mustChangePassword)));
		sb.append(AtpCodec.keyLine("ChangePIN", yn(u.mustChangePin)));
		sb.append(AtpCodec.keyLine("TCPlusChangeHint", "N"));
		sb.append(AtpCodec.keyLine("PasswordExpired", "N"));
		sb.append(AtpCodec.keyLine("EContractAccepted", yn(u.consents.contains("econtract") && u.consents.contains("online"))));
		sb.append(AtpCodec.keyLine("TNCInfoRequired", yn(!u.consents.contains("tncinfo"))));
		sb.append(AtpCodec.keyLine("DMAAccepted", yn(u.consents.contains("dma"))));
		sb.append(AtpCodec.keyLine("RDSAccepted", yn(u.consents.contains("rds"))));
		// parseUserInfo: Y = orders need the risk disclosure statement (no market/client code exempt)
		sb.append(AtpCodec.keyLine("UserInfo", u.consents.contains("rds") ? "N" : "Y"));
		sb.append(AtpCodec.keyLine("RDSUrl", "http://127.0.0.1:18088/page/risk-disclosure"));
		// the payment types the order book and portfolio filter by ("All" first)
		sb.append(AtpCodec.keyLine("MapPaymentCode", "All,Cash,CUT"));
		if (!u.idss.isEmpty()) {
			// intraday short selling: the side it allows (IDSSOption 0 both, 1 buy, 2 sell)
			sb.append(AtpCodec.keyLine("IDSSEnabled", "1"));
			sb.append(AtpCodec.keyLine("IDSSOption", u.idss));
		}
		List<String> exchanges = new ArrayList<>();
		for (Account a : u.accounts)
			if (!exchanges.contains(a.exchange))
				exchanges.add(a.exchange);
		for (String x : exchanges) {
			sb.append(AtpCodec.keyLine("Action", x + ",0,Buy,Sell"));
			sb.append(AtpCodec.keyLine("OrderType", x + ",0,Limit,Market,StopLimit"));
			// per order type: its validities; the fields it takes (Price, Qty, StopLimit = trigger price, Min = minimum quantity)
			sb.append(AtpCodec.keyLine("OrderCtrl", x + ",Limit,Day,GTC,GTD;Price,Qty"));
			sb.append(AtpCodec.keyLine("OrderCtrl", x + ",Market,Day;Qty"));
			sb.append(AtpCodec.keyLine("OrderCtrl", x + ",StopLimit,Day,GTC,GTD;Price,Qty,StopLimit,Min"));
			sb.append(AtpCodec.keyLine("Validity", x + ",0,Day,GTC,GTD"));
			sb.append(AtpCodec.keyLine("Payment", x + ",0,Cash,CUT,Cash=+Buy/Sell,CUT=+Buy"));	// the types offered, then the sides each allows
			List<String> currencies = new ArrayList<>();	// the settlement currencies: those of the user's accounts on the exchange
			for (Account a : u.accounts)
				if (a.exchange.equals(x) && !currencies.contains(a.currency))
					currencies.add(a.currency);
			sb.append(AtpCodec.keyLine("Currency", x + ",0," + String.join(",", currencies)));
			sb.append(AtpCodec.keyLine("Revise", x + ",0,P,Q"));	// the fields a revision may change: P price, Q quantity
			sb.append(AtpCodec.keyLine("ReviseV", x + ",0,Day,GTC,GTD"));
			sb.append(AtpCodec.keyLine("ReviseOT", x + ",0,Limit"));
		}
		return sb.toString();
	}

	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	private String logout(Call c) {
		Session s = c.bracket == null ? null : sessions.remove(c.bracket);
		if (s != null) {
			if (s.handle.equals(s.user.latestHandle))
				s.user.latestHandle = null;
			log("logout " + s.user.id);
		}
		return "0|Logout successful\r\n";
	}

	private String checkSingleLogon(Call c) throws AtpError {
		String handle = c.framed ? c.handle : c.bracket;
		Session s = handle == null ? null : sessions.get(handle);
		if (s == null || System.currentTimeMillis() - s.lastUse > sessionTimeoutMillis)
			throw new AtpError(SESSION_EXPIRED);
		boolean current = handle.equals(s.user.latestHandle);
		return AtpCodec.table(new String[] { "+", ",", "-" }, List.<String[]>of(new String[] {
				s.user.id, current ? "Session is valid" : LOGGED_IN_ELSEWHERE, current ? "0" : "1" }));
	}

	// ------------------------------------------------------------------ accounts and limits

	private Account account(Session s, String accountNo) throws AtpError {
		for (Account a : s.user.accounts)
			if (a.accountNo.equals(accountNo))
				return a;
		throw new AtpError("ERROR 1501 ATP Invalid account " + accountNo + ".\r\n");
	}

	private String tradeClient(Call c) throws Exception {
		Session s = session(c);
		List<String[]> rows = new ArrayList<>();
		for (Account a : s.user.accounts) {
			synchronized (book) {
				book.matchAll();
				// `-` exchange, `.` account type, `/` sender code, `'` client name (8.md: CompanyProfile's getters)
				rows.add(new String[] { a.clientCode, a.accountNo, a.exchange, a.type, s.user.senderCode, s.user.brokerCode,
						a.branchCode, AtpBook.amount(a.tradingLimit), AtpBook.amount(a.cash), AtpBook.amount(book.availableLimit(a)),
						a.exchange, "1", a.exchange, "1", "1", "T", a.clientName });
			}
		}
		return compress(s, AtpCodec.table(new String[] { "+", ",", "-", ".", "/", "0", "1", "2", "3", "4", "?", "C", "J", "N", "O", "P", "'" }, rows));
	}

	private String tradeClientLimit(Call c) throws Exception {
		Session s = session(c);
		Account a = account(s, c.params.get("."));
		synchronized (book) {
			book.matchAll();
			// buy limit: what may still be bought; sell limit: value of the holdings not queued for sale
			double sellable = 0;
			for (Position p : a.positions.values()) {
				long free = p.quantity;
				for (Order o : book.ordersOf(a))
					if ("SELL".equals(o.action) && o.code.equals(p.code))
						free -= o.openQuantity();
				sellable += Math.max(free, 0) * book.quoteOf(p.code);
			}
			return AtpCodec.table(new String[] { "Trading Limit", "Cash", "Buy Limit", "Sell Limit" }, List.<String[]>of(new String[] {
					AtpBook.amount(book.availableLimit(a)), AtpBook.amount(a.cash), AtpBook.amount(book.availableLimit(a)),
					AtpBook.amount(sellable) }));
		}
	}

	private String clientBalance(Call c) throws Exception {
		Session s = session(c);
		Account a = account(s, c.params.get("+"));
		synchronized (book) {
			book.matchAll();
			double bought = 0, sold = 0;
			for (Position p : a.positions.values()) {
				bought += p.grossBuy;
				sold += p.grossSell;
			}
			double portfolioValue = 0, queuedSell = 0;
			for (Position p : a.positions.values())
				portfolioValue += p.quantity * book.quoteOf(p.code);
			for (Order o : book.ordersOf(a))
				if ("SELL".equals(o.action))
					queuedSell += o.openQuantity() * book.quoteOf(o.code);
			// parseQuoteDetail's columns as ClientBalanceReportActivity shows them: '0' current / '1' potential ratio %,
			// '3' basic limit, 'F' credit limit, '?' net balance, ':' / ';' / '6' order buy / sell / short,
			// '7' cash position, '8' overdue, '9' remaining limit, '4' / '5' / '<' done buy / sell / short,
			// '>' potential portfolio, 'I' short sell, 'H' over limit, 'J' top up, 'G' force sell, '@' update time,
			// 'A'..'E' amounts due T+1..T+5 (today's trades settle T+2)
			return AtpCodec.table(new String[] { "+", "0", "1", "3", "F", "?", ":", ";", "6", "7", "8", "9", "4", "5", "<", ">", "I", "H",
					"J", "G", "@", "A", "B", "C", "D", "E" }, List.<String[]>of(new String[] {
					a.accountNo, "0.00", "0.00", AtpBook.amount(a.tradingLimit), "0.00", AtpBook.amount(a.cash),
					AtpBook.amount(book.reservedBuy(a)), AtpBook.amount(queuedSell), "0.00", AtpBook.amount(a.cash), "0.00",
					AtpBook.amount(book.availableLimit(a)), AtpBook.amount(bought), AtpBook.amount(sold), "0.00",
					AtpBook.amount(portfolioValue), "0.00", "0.00", "0.00", "0.00", stamp(new Date()),
					"0.00", AtpBook.amount(sold - bought), "0.00", "0.00", "0.00" }));
		}
	}

	private String marginAlert(Call c) throws Exception {
		Session s = session(c);
		Account a = null;
		for (Account x : s.user.accounts)
			if (x.isDerivative())
				a = x;
		double ratio = 0, current = 0;
		if (a != null) {
			synchronized (book) {
				double margin = 0, equity = a.cash;
				for (Position p : a.positions.values()) {
					margin += Math.abs(p.quantity) * AtpBook.INITIAL_MARGIN;
					equity += book.unrealised(a, p);
				}
				ratio = margin == 0 ? 0 : 100.0 * margin / a.openingCash;
				current = margin == 0 ? 0 : 100.0 * margin / equity;
			}
		}
		return AtpCodec.table(new String[] { "+", ",", "-", "." }, List.<String[]>of(new String[] {
				"Dealer " + s.user.brokerCode, current > 100 ? "1" : "0", AtpBook.amount(ratio), AtpBook.amount(current) }));
	}

	// ------------------------------------------------------------------ orders

	private String tradeTicket(Call c) throws Exception {
		Session s = session(c);
		Map<String, String> p = c.params;
		Account a = account(s, p.get("."));
		String userCode = p.get(AtpCodec.key(0x8E));
		if (userCode != null && !userCode.isEmpty()) {
			User dealer = book.user(userCode);
			if (dealer == null || !dealer.password.equals(p.get(AtpCodec.key(0x8C))))
				throw new AtpError("ERROR 1603 ATP Invalid user code or pass code (PIN).\r\n");
		} else if (s.pinFeatures) {
			String pin = p.get("R") == null ? "" : AtpCodec.unmixNibbles(p.get("R"));
			if (!pin.equals(s.user.pin))
				throw new AtpError("ERROR 1603 ATP Invalid trading PIN.\r\n");
		}
		String action = p.getOrDefault("4", "").toUpperCase(Locale.ROOT);
		String ticket = p.getOrDefault("*", "");
		synchronized (book) {
			switch (action) {
				case "BUY":
				case "SELL":
					return placeOrder(a, action, ticket, p);
				case "REVISE":
					return reviseOrder(a, ticket, p);
				case "CANCEL":
					return cancelOrder(a, ticket, p);
				default:
					throw new AtpError("ERROR 1500 ATP Invalid order action " + action + ".\r\n");
			}
		}
	}

	private String placeOrder(Account a, String action, String ticket, Map<String, String> p) throws AtpError {
		Instrument in = book.instrument(p.get("5"));
		if (in == null)
			throw new AtpError("ERROR 1502 ATP Invalid stock code " + p.get("5") + ".\r\n");
		long qty = number(p.get(";"), "quantity");
		if (qty <= 0)
			throw new AtpError("ERROR 1503 ATP Invalid order quantity.\r\n");
		long lot = a.isDerivative() ? 1 : in.lotSize;
		if (qty % lot != 0)
			throw new AtpError("ERROR 1503 ATP Quantity must be in multiples of board lot " + lot + ".\r\n");
		String orderType = or(p, "6", "Limit");
		boolean market = orderType.toUpperCase(Locale.ROOT).startsWith("MARKET");
		double price = decimal(p.get("<"));
		if (!market && price <= 0)
			throw new AtpError("ERROR 1504 ATP Invalid order price.\r\n");
		double quote = book.quote(in);
		double unitPrice = market ? quote : price;
		if (a.isDerivative()) {
			double used = 0, equity = a.cash;
			for (Position pos : a.positions.values()) {
				used += Math.abs(pos.quantity) * AtpBook.INITIAL_MARGIN;
				equity += book.unrealised(a, pos);
			}
			for (Order o : book.ordersOf(a))
				used += o.openQuantity() * AtpBook.INITIAL_MARGIN;
			Position held = a.positions.get(in.code);
			long heldQty = held == null ? 0 : held.quantity;
			boolean closing = "BUY".equals(action) ? heldQty < 0 : heldQty > 0;
			if (!closing && used + qty * AtpBook.INITIAL_MARGIN > equity)
				throw new AtpError("ERROR 1505 ATP Insufficient margin for this order.\r\n");
		} else if ("BUY".equals(action)) {
			if (qty * unitPrice > book.availableLimit(a))
				throw new AtpError("ERROR 1505 ATP Insufficient trading limit. Available " + a.currency + " "
						+ AtpBook.amount(book.availableLimit(a)) + ".\r\n");
		} else {
			Position held = a.positions.get(in.code);
			long free = held == null ? 0 : held.quantity;
			for (Order o : book.ordersOf(a))
				if ("SELL".equals(o.action) && o.code.equals(in.code))
					free -= o.openQuantity();
			if (qty > free && !"1".equals(p.get("L")))
				throw new AtpError("ERROR 502 ATP Short sell||Quantity exceeds your holding of " + Math.max(free, 0)
						+ " units. Proceed as short sell?\r\n");
		}
		Order o = new Order();
		o.orderNo = book.newOrderNo();
		o.ticketNo = ticket;
		o.account = a;
		o.action = action;
		o.code = in.code;
		o.quantity = qty;
		o.price = market ? 0 : price;
		o.triggerPrice = decimal(p.get(AtpCodec.key(0x9F)));
		o.orderType = orderType;
		o.validity = or(p, "9", "Day");
		o.payment = or(p, "F", "Cash");
		o.currency = or(p, "B", a.currency);
		if (o.currency.isEmpty())
			o.currency = a.currency;
		o.status = "Queued";
		o.statusCode = "0";
		o.placed = new Date();
		o.updated = o.placed;
		book.orders.add(o);
		boolean filled = book.match(o);
		log("order " + o.orderNo + " " + action + " " + qty + " " + in.code + " @ " + (market ? "MKT" : AtpBook.price(price))
				+ (filled ? " filled" : " queued"));
		return "*=" + ticket + "|+=" + o.orderNo + "|M=Order " + o.orderNo + (filled ? " filled: " : " queued: ") + action + " "
				+ qty + " " + in.code + " @ " + (market ? "Market" : AtpBook.price(price)) + "\r\n";
	}

	private String reviseOrder(Account a, String ticket, Map<String, String> p) throws AtpError {
		Order o = book.order(a, p.getOrDefault("+", ""));
		if (o == null || !o.isOpen())
			throw new AtpError("ERROR 1506 ATP Order " + p.get("+") + " can no longer be revised.\r\n");
		long qty = p.containsKey(";") && !p.get(";").isEmpty() ? number(p.get(";"), "quantity") : o.quantity;
		if (qty <= o.matchedQuantity)
			throw new AtpError("ERROR 1503 ATP Revised quantity must exceed the matched quantity " + o.matchedQuantity + ".\r\n");
		double price = p.containsKey("<") && !p.get("<").isEmpty() ? decimal(p.get("<")) : o.price;
		o.quantity = qty;
		o.price = price;
		if (p.containsKey("9") && !p.get("9").isEmpty())
			o.validity = p.get("9");
		if (p.containsKey("6") && !p.get("6").isEmpty())
			o.orderType = p.get("6");
		o.updated = new Date();
		o.remark = "Revised";
		o.status = "Replaced";
		o.statusCode = "5";
		boolean filled = book.match(o);
		return "*=" + ticket + "|+=" + o.orderNo + "|M=Order " + o.orderNo + " revised" + (filled ? " and filled" : "") + "\r\n";
	}

	private String cancelOrder(Account a, String ticket, Map<String, String> p) throws AtpError {
		Order o = book.order(a, p.getOrDefault("+", ""));
		if (o == null || !o.isOpen())
			throw new AtpError("ERROR 1507 ATP Order " + p.get("+") + " can no longer be cancelled.\r\n");
		o.status = "Cancelled";
		o.statusCode = "4";
		o.updated = new Date();
		o.remark = "Cancelled by client";
		return "*=" + ticket + "|+=" + o.orderNo + "|M=Order " + o.orderNo + " cancelled\r\n";
	}

	/** The parameter, or the default when it is absent or empty. */
	private static String or(Map<String, String> p, String key, String otherwise) {
		String v = p.get(key);
		return v == null || v.isEmpty() ? otherwise : v;
	}

	private static long number(String text, String what) throws AtpError {
		try {
			return Long.parseLong(text.replace(",", "").trim());
		} catch (Exception e) {
			throw new AtpError("ERROR 1503 ATP Invalid " + what + ".\r\n");
		}
	}

	private static double decimal(String text) {
		try {
			return text == null || text.trim().isEmpty() ? 0 : Double.parseDouble(text.replace(",", "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String stamp(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.ROOT).format(d);
	}

	private String tradeStatus(Call c, boolean history) throws Exception {
		Session s = session(c);
		Account a = account(s, c.params.get("."));
		String since = c.params.getOrDefault("L", "");
		String from = c.params.getOrDefault("^", "");
		String to = c.params.getOrDefault("_", "");
		List<String[]> rows = new ArrayList<>();
		synchronized (book) {
			book.matchAll();
			for (Order o : book.ordersOf(a)) {
				String placed = stamp(o.placed);
				if (history && ((!from.isEmpty() && placed.substring(0, 8).compareTo(from) < 0)
						|| (!to.isEmpty() && placed.substring(0, 8).compareTo(to) > 0)))
					continue;
				if (!history && !since.isEmpty() && digits(stamp(o.updated)).compareTo(digits(since)) <= 0)
					continue;
				Instrument in = book.instrument(o.code);
				rows.add(new String[] { o.orderNo, a.accountNo, o.action.equals("BUY") ? "Buy" : "Sell", o.code,
						in == null ? o.code : in.name, Long.toString(o.quantity), o.price > 0 ? AtpBook.price(o.price) : "-",
						AtpBook.amount(o.quantity * (o.price > 0 ? o.price : o.matchedPrice)), o.status, o.orderType, o.validity,
						o.payment, Long.toString(o.openQuantity()), Long.toString(o.matchedQuantity), AtpBook.price(o.matchedPrice),
						AtpBook.amount(o.matchedQuantity * o.matchedPrice), o.currency, placed, o.remark, o.statusCode,
						stamp(o.updated), stamp(o.updated), o.currency, AtpBook.price(o.triggerPrice), o.ticketNo, o.isOpen() ? "1" : "0" });
			}
		}
		String table = AtpCodec.table(new String[] { "+", ".", "4", "I", "J", ";", "<", ">", "5", "N", "6", "9", "D", "E", "F", "G", "8",
				"7", "M", ",", ":", AtpCodec.key(138), "B", "?", "*", AtpCodec.key(158) }, rows);
		return compress(s, table);
	}

	/** Digits of a timestamp, padded, so "20261214093000.5" and "20261214093000.500" compare. */
	private static String digits(String stamp) {
		String d = stamp.replaceAll("[^0-9]", "");
		while (d.length() < 17)
			d += "0";
		return d.substring(0, 17);
	}

	// ------------------------------------------------------------------ portfolio

	private String portfolio(Call c) throws Exception {
		Session s = session(c);
		Account a = account(s, c.params.get("."));
		boolean unrealised = !"0".equals(c.params.get("Z"));
		List<String[]> rows = new ArrayList<>();
		synchronized (book) {
			book.matchAll();
			for (Position p : a.positions.values()) {
				if (unrealised ? p.quantity == 0 : p.realised == 0 && p.daySell == 0)
					continue;
				Instrument in = book.instrument(p.code);
				long queuedSell = 0;
				for (Order o : book.ordersOf(a))
					if ("SELL".equals(o.action) && o.code.equals(p.code))
						queuedSell += o.openQuantity();
				long settled = Math.max(p.broughtForward, 0);
				double cost = p.broughtForwardCost * settled + p.grossBuy;
				rows.add(new String[] { p.code, in == null ? p.code : in.name, Long.toString(p.quantity),
						Long.toString(Math.max(p.quantity - queuedSell, 0)), AtpBook.price(p.averageCost),
						AtpBook.price(p.daySell == 0 ? 0 : p.grossSell / p.daySell), Long.toString(in == null ? 1 : in.lotSize),
						a.currency, "Cash", Long.toString(settled), Long.toString(Math.max(Math.min(settled, p.quantity) - queuedSell, 0)),
						Long.toString(queuedSell), Long.toString(Math.max(-p.quantity, 0)), Long.toString(p.daySell), Long.toString(settled),
						AtpBook.price(settled + p.dayBuy == 0 ? 0 : cost / (settled + p.dayBuy)),
						AtpBook.price(p.daySell == 0 ? 0 : p.grossSell / p.daySell), "0.00", AtpBook.amount(p.realised),
						AtpBook.price(p.grossSell == 0 ? 0 : p.realised / p.grossSell), unrealised ? "1" : "0",
						AtpBook.price(book.quoteOf(p.code)) });
			}
		}
		// columns of parsePositionList (8.md): symbol, name, on hand, available, avg buy, avg sell, lot size,
		// currency, payment, settled, settled available, queued sell, short, sold, from holding,
		// aggregate buy, aggregate sell, brokerage, realised P/L, its fraction, holding type (the view asked: 1 unrealised,
		// 0 realised; PortfolioActivity shows only the rows of its view), reference price
		return AtpCodec.table(new String[] { "+", ",", "-", ".", "/", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":", ";", "<",
				"=", ">", "?", "A" }, rows);
	}

	/** TradePrtfSubDtlRpt: one row per derivative position (parseDepthList's columns). */
	private String derivativePositions(Call c) throws Exception {
		Session s = session(c);
		Account a = account(s, c.params.get("."));
		List<String[]> rows = new ArrayList<>();
		synchronized (book) {
			book.matchAll();
			for (Position p : a.positions.values()) {
				if (p.quantity == 0 && p.dayBuy == 0 && p.daySell == 0)
					continue;
				Instrument in = book.instrument(p.code);
				double last = book.quoteOf(p.code);
				long bfBuy = Math.max(p.broughtForward, 0), bfSell = Math.max(-p.broughtForward, 0);
				// `,` the code the app asks the quote server for, `}` realised P/L, `_`..`d` gross buy, gross sell,
				// b/f buy, b/f sell, day buy, day sell, `o` product type (F future) ~ last, `v` the contract
				// multiplier (HoldingPosition.calcProfitLoss), char 153 base currency, 154 the rate of
				// the currency (155) to it (PortfolioSummary.sumHoldingsValue)
				rows.add(new String[] { in == null ? p.code : in.name, p.code, Long.toString(p.quantity),
						AtpBook.price(p.averageCost), AtpBook.price(AtpBook.CONTRACT_MULTIPLIER), AtpBook.amount(p.realised),
						AtpBook.price(p.averageCost), "1", "F~" + AtpBook.price(last), Long.toString(bfBuy + p.dayBuy),
						Long.toString(bfSell + p.daySell), Long.toString(bfBuy), Long.toString(bfSell),
						Long.toString(p.dayBuy), Long.toString(p.daySell), a.currency, a.currency });
			}
		}
		return AtpCodec.table(new String[] { "+", ",", "*", "R", "v", "}", "N", AtpCodec.key(154), "o", "_", "`", "a", "b", "c", "d",
				AtpCodec.key(153), AtpCodec.key(155) }, rows);
	}

	/** TradePrtfDtlRpt: mode 1 the open position of one contract, mode 2 its trades of today. */
	private String derivativeDetail(Call c) throws Exception {
		Session s = session(c);
		Account a = account(s, c.params.get("."));
		String code = c.params.getOrDefault("+", "");
		List<String[]> rows = new ArrayList<>();
		synchronized (book) {
			book.matchAll();
			Instrument in = book.instrument(code);
			String full = in == null ? code : in.code;
			if ("2".equals(c.params.get("g"))) {
				for (Order o : book.ordersOf(a))
					if (o.code.equals(full) && o.matchedQuantity > 0)
						rows.add(new String[] { "1", o.action.equals("BUY") ? "B" : "S", Long.toString(o.matchedQuantity),
								AtpBook.price(o.matchedPrice), AtpBook.price(AtpBook.CONTRACT_MULTIPLIER), a.exchange, "0.00", a.currency });
			} else {
				Position p = a.positions.get(full);
				if (p != null && p.quantity != 0)
					rows.add(new String[] { "1", p.quantity > 0 ? "B" : "S", Long.toString(Math.abs(p.quantity)), AtpBook.price(p.averageCost),
							AtpBook.price(AtpBook.CONTRACT_MULTIPLIER), a.exchange, AtpBook.amount(book.unrealised(a, p)), a.currency });
			}
		}
		return AtpCodec.table(new String[] { "*", "r", "t", "u", "v", AtpCodec.key(153), AtpCodec.key(154), AtpCodec.key(155) }, rows);
	}

	/** TradePrtfSummRpt: the derivative account's cash, margin and equity (parseMarginLimits). */
	private String derivativeSummary(Call c) throws Exception {
		Session s = session(c);
		Account a = account(s, c.params.get("."));
		synchronized (book) {
			book.matchAll();
			double margin = 0, unrealised = 0, buy = 0, sell = 0;
			for (Position p : a.positions.values()) {
				margin += Math.abs(p.quantity) * AtpBook.INITIAL_MARGIN;
				unrealised += book.unrealised(a, p);
				buy += p.grossBuy * AtpBook.CONTRACT_MULTIPLIER;
				sell += p.grossSell * AtpBook.CONTRACT_MULTIPLIER;
			}
			double equity = a.cash + unrealised;
			return AtpCodec.table(new String[] { "c", "d", "}", "g", "h", "i", "j", "k", "l", "m" }, List.<String[]>of(new String[] {
					AtpBook.amount(a.cash), AtpBook.amount(equity == 0 ? 0 : 100.0 * margin / equity), AtpBook.amount(margin),
					AtpBook.amount(a.openingCash), AtpBook.amount(buy), AtpBook.amount(sell),
					AtpBook.amount(Math.max(0, margin - equity)), AtpBook.amount(equity), AtpBook.amount(buy), AtpBook.amount(sell) }));
		}
	}

	// ------------------------------------------------------------------ password, PIN, hints

	private String changeSecret(Call c, boolean pin) throws Exception {
		Session s = session(c);
		Map<String, String> p = c.params;
		String user = p.getOrDefault("*", "");
		String old = p.getOrDefault(pin ? "-" : "+", "");
		String now = p.getOrDefault(pin ? "." : ",", "");
		if (c.framed) {
			user = AtpCodec.unmixNibbles(user);
			old = AtpCodec.unmixNibbles(old);
			now = AtpCodec.unmixNibbles(now);
		}
		User u = s.user;
		if (!u.id.equalsIgnoreCase(user))
			throw new AtpError("ERROR 1708 ATP Invalid user ID.\r\n");
		synchronized (book) {
			if (pin) {
				if (!u.pin.equals(old))
					throw new AtpError("ERROR 1802 ATP Invalid old PIN.\r\n");
				if (!now.matches("[0-9]{6}"))
					throw new AtpError("ERROR 1804 ATP New PIN must be 6 digits.\r\n");
				u.pin = now;
				u.mustChangePin = false;
				return "1803 PIN changed successfully.\r\n";
			}
			if (!u.password.equals(old))
				throw new AtpError("ERROR 1709 ATP Invalid old password.\r\n");
			if (now.length() < 6 || now.equals(old))
				throw new AtpError("ERROR 1711 ATP New password must have at least 6 characters and differ from the old one.\r\n");
			u.password = now;
			u.mustChangePassword = false;
			return "1710 Password changed successfully.\r\n";
		}
	}

	private String hintInfo(Call c) throws AtpError {
		User u = book.user(c.params.get("."));
		if (u == null && c.params.containsKey("+"))
			for (User x : book.users.values())
				if (x.senderCode.equals(c.params.get("+")))
					u = x;
		List<String[]> rows = new ArrayList<>();
		if (u != null)
			rows.add(new String[] { u.hintQuestion, u.id, u.hintEmail, "A".equals(u.status) || "L".equals(u.status) ? "A" : u.status });
		return AtpCodec.table(new String[] { "9", ":", "P", "E" }, rows);
	}

	private String forget(Call c, boolean pin) throws AtpError {
		Map<String, String> p = c.params;
		User u = book.user(p.get("*"));
		boolean match;
		synchronized (book) {
			match = u != null && u.hintAnswer.equalsIgnoreCase(p.getOrDefault("-", "").trim())
					&& (!p.containsKey("+") || p.get("+").isEmpty() || u.hintEmail.equalsIgnoreCase(p.get("+").trim()));
			if (match) {
				if (pin) {
					u.pin = String.format("%06d", random.nextInt(1000000));
					u.mustChangePin = true;
					mailbox.put(u.hintEmail, "Your new trading PIN is " + u.pin);
					log("PIN of " + u.id + " reset to " + u.pin + " (sent to " + u.hintEmail + ")");
				} else {
					u.password = newHandle().substring(0, 8);
					u.mustChangePassword = true;
					if ("L".equals(u.status))
						u.status = "A";
					u.failedLogins = 0;
					mailbox.put(u.hintEmail, "Your new password is " + u.password);
					log("password of " + u.id + " reset to " + u.password + " (sent to " + u.hintEmail + ")");
				}
			}
		}
		// framed (AES) replies are read as a reset unless they say ERROR (ForgetPinActivity)
		if (pin && c.framed && !match)
			throw new AtpError("ERROR 1805 ATP The answer does not match our records.\r\n");
		if (pin)
			return AtpCodec.table(new String[] { "+", "/" }, List.<String[]>of(new String[] {
					match ? "A new PIN has been sent to your registered e-mail." : "The answer does not match our records.", match ? "1" : "0" }));
		return AtpCodec.table(new String[] { "2", "3" }, List.<String[]>of(new String[] { match ? "0" : "1",
				match ? "A new password has been sent to your registered e-mail." : "The answer does not match our records." }));
	}

	// ------------------------------------------------------------------ consents

	private String documentConsent(Call c) throws Exception {
		Session s = session(c);
		String type = c.params.getOrDefault(",", "");
		synchronized (book) {
			if (type.equalsIgnoreCase("eContract"))
				s.user.consents.add("econtract");
			else if (type.equalsIgnoreCase("Online"))
				s.user.consents.add("online");
			else
				throw new AtpError("ERROR 1901 ATP Unknown document type " + type + ".\r\n");
		}
		log("consent " + type + " " + c.params.get(".") + " by " + s.user.id);
		return AtpCodec.table(new String[] { "-", "." }, List.<String[]>of(new String[] { "0", type + " accepted" }));
	}

	private String termsConsent(Call c) throws Exception {
		Session s = session(c);
		// the T&C info screen sends its document type in "/" (3); the DMA agreement sends none
		String consent = c.params.containsKey("/") ? "tncinfo" : "dma";
		synchronized (book) {
			s.user.consents.add(consent);
		}
		log("consent " + consent + " by " + s.user.id);
		return AtpCodec.table(new String[] { "-", "." }, List.<String[]>of(new String[] { "0", consent.toUpperCase(Locale.ROOT) + " accepted" }));
	}

	private String rdsStatus(Call c) throws Exception {
		Session s = session(c);
		boolean agree = "1".equals(c.params.get("0"));
		synchronized (book) {
			if (agree)
				s.user.consents.add("rds");
			else
				s.user.consents.remove("rds");
		}
		log("RDS " + (agree ? "agreed" : "declined") + " (version " + c.params.get("1") + ") by " + s.user.id);
		return AtpCodec.table(new String[] { "-", "." }, List.<String[]>of(new String[] { "0", agree ? "RDS accepted" : "RDS declined" }));
	}

	private String validatePreLogin(Call c) throws AtpError {
		Map<String, String> p = c.params;
		User u = book.user(p.get("+"));
		if (u == null)
			throw new AtpError("ERROR 1101 ATP Invalid User ID.\r\n");
		// the login password the user typed on the TouchID activation screen (the app names it pin)
		String password;
		if (p.containsKey("."))
			password = openSecret(p.get("-"), p.get(","), p.get("."));
		else
			password = AtpCodec.unmixNibbles(p.getOrDefault(",", ""));
		List<String[]> rows = new ArrayList<>();
		synchronized (book) {
			if (u.password.equals(password)) {
				u.preLoginToken = newHandle() + newHandle();
				rows.add(new String[] { u.preLoginToken, "0", "Device " + p.get("/") + " registered" });
			} else {
				rows.add(new String[] { "", "1", "Invalid User ID or Password." });
			}
		}
		// sent after the login (TouchID activation), so it is compressed as that login asked
		Session s = u.latestHandle == null ? null : sessions.get(u.latestHandle);
		return compress(s, AtpCodec.table(new String[] { "2", "3", "4" }, rows));
	}

	private String accessToken(Call c) throws Exception {
		Session s = session(c);
		s.user.accessToken = newHandle() + newHandle();
		return AtpCodec.table(new String[] { "-", ".", "/" }, List.<String[]>of(new String[] { "0", "OK", s.user.accessToken }));
	}

	// ------------------------------------------------------------------ watchlists

	private String favorite(Call c) throws Exception {
		Session s = session(c);
		Map<String, String> p = c.params;
		String op = p.getOrDefault("*", "");
		User u = s.user;
		synchronized (book) {
			Watchlist w = u.watchlists.get(p.getOrDefault("-", ""));
			switch (op) {
				case "GetFavListInfo": {
					List<String[]> rows = new ArrayList<>();
					for (Watchlist x : u.watchlists.values())
						rows.add(new String[] { u.senderCode, "1", x.name, x.id, Integer.toString(x.codes.size()), x.name, "" });
					return AtpCodec.table(new String[] { "+", "-", ".", "2", "3", "4", "," }, rows);
				}
				case "GetFavListStkCodeCache": {
					List<String[]> rows = new ArrayList<>();
					if (w != null)
						for (String code : w.codes) {
							int dot = code.lastIndexOf('.');
							rows.add(new String[] { dot < 0 ? code : code.substring(0, dot), dot < 0 ? "" : code.substring(dot + 1) });
						}
					return AtpCodec.table(new String[] { "+", "," }, rows);
				}
				case "UpdFavListStk": {
					if (w == null) {
						w = new Watchlist();
						w.id = p.getOrDefault("-", Integer.toString(u.watchlists.size() + 1));
						w.name = "Watchlist " + w.id;
						u.watchlists.put(w.id, w);
					}
					String symbol = p.getOrDefault("1", "");
					String exchange = p.getOrDefault("2", "");
					String code = symbol.contains(".") || exchange.isEmpty() ? symbol : symbol + "." + exchange;
					if (!code.isEmpty() && !w.codes.contains(code))
						w.codes.add(code);
					return "0|Stock added\r\n";
				}
				case "UpdFavListName": {
					// naming a watchlist the user does not have creates it; id 0 asks for a new id
					if (w == null) {
						w = new Watchlist();
						w.id = "0".equals(p.get("-")) ? Integer.toString(u.watchlists.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1) : p.getOrDefault("-", "1");
						u.watchlists.put(w.id, w);
					}
					w.name = p.getOrDefault(".", w.name);
					return "0|Watchlist renamed\r\n";
				}
				case "DelFavListStk": {
					if (w == null)
						throw new AtpError("ERROR 1301 ATP Unknown watchlist.\r\n");
					String symbol = p.getOrDefault("1", "");
					String exchange = p.getOrDefault("2", "");
					w.codes.remove(symbol.contains(".") || exchange.isEmpty() ? symbol : symbol + "." + exchange);
					return "0|Stock removed\r\n";
				}
				case "DelFavList": {
					if (w == null)
						throw new AtpError("ERROR 1301 ATP Unknown watchlist.\r\n");
					u.watchlists.remove(w.id);
					return "0|Watchlist deleted\r\n";
				}
				default:
					throw new AtpError("ERROR 1300 ATP Unknown watchlist operation " + op + ".\r\n");
			}
		}
	}

	// ------------------------------------------------------------------ compression

	/**
	 * When the login asked for PullCompress=1, the reply becomes one segment: 0x0D 0x81, the length
	 * as nibble-inverted digits of "<len>0", 0x1E, the zlib bytes, 0x0A (StockFormatter.decodeSegments).
	 */
	static String compress(Session s, String text) {
		if (s == null || !s.compress)
			return text;
		Deflater deflater = new Deflater();
		deflater.setInput(AtpCodec.latin1(text));
		deflater.finish();
		byte[] buf = new byte[text.length() * 2 + 64];
		int n = deflater.deflate(buf);
		deflater.end();
		String digits = n + "0";
		StringBuilder sb = new StringBuilder();
		sb.append((char) 0x0D).append((char) 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			int hi = 15 - (digits.charAt(i) - '0');
			int lo = i + 1 < digits.length() ? 15 - (digits.charAt(i + 1) - '0') : 0;
			sb.append((char) ((hi << 4) | lo));
		}
		sb.append((char) 0x1E);
		sb.append(AtpCodec.latin1(Arrays.copyOf(buf, n)));
		sb.append((char) 0x0A);
		return sb.toString();
	}
}
