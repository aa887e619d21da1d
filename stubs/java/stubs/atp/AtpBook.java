/*
 * Stand-in for the state of the app's trading (ATP) back end, which cannot be had here: users,
 * accounts, limits, positions, orders, watchlists and consents, loaded from stubs/data/atp-users.txt,
 * with order matching at the replacement quote server's prices (stubs.qc.Instruments, stubs/data/instruments.csv).
 * Used by AtpServer.
 */
package stubs.atp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubs.qc.Instruments;
import stubs.qc.Instruments.Instrument;

public class AtpBook {

	/** Derivative contract multiplier (currency per index point) and initial margin per contract. */
	static final double CONTRACT_MULTIPLIER = 50;
	static final double INITIAL_MARGIN = 5000;

	static class User {
		String id;
		String password;
		String pin;
		String hintQuestion;
		String hintAnswer;
		String hintEmail;
		String status;
		String senderCode;
		String brokerCode;
		final Set<String> consents = new LinkedHashSet<>();
		String idss = "";
		final List<Account> accounts = new ArrayList<>();
		final Map<String, Watchlist> watchlists = new LinkedHashMap<>();
		int failedLogins;
		boolean mustChangePassword;
		boolean mustChangePin;
		String latestHandle;
		String preLoginToken;
		String accessToken;
	}

	static class Account {
		User user;
		String clientCode;
		String accountNo;
		String branchCode;
		String exchange;
		String type;
		String clientName;
		double tradingLimit;
		double cash;
		double openingCash;
		String currency;
		final Map<String, Position> positions = new LinkedHashMap<>();

		boolean isDerivative() {
			return "D".equalsIgnoreCase(type);
		}
	}

	static class Position {
		String code;
		long quantity;
		double averageCost;
		long broughtForward;
		double broughtForwardCost;
		long dayBuy;
		long daySell;
		double grossBuy;
		double grossSell;
		double realised;
	}

	static class Watchlist {
		String id;
		String name;
		final List<String> codes = new ArrayList<>();
	}

	static class Order {
		String orderNo;
		String ticketNo;
		Account account;
		String action;
		String code;
		long quantity;
		double price;
		double triggerPrice;
		String orderType;
		String validity;
		String payment;
		String currency;
		String status;
		String statusCode;
		long matchedQuantity;
		double matchedPrice;
		Date placed;
		Date updated;
		String remark = "";

		/** Quantity still in the market: none once cancelled ("4") or rejected ("8"). */
		long openQuantity() {
			return "4".equals(statusCode) || "8".equals(statusCode) ? 0 : quantity - matchedQuantity;
		}

		boolean isOpen() {
			return openQuantity() > 0;
		}
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Account> accountsByNo = new LinkedHashMap<>();
	final List<Order> orders = new ArrayList<>();
	private int nextOrderNo = 1;

	static AtpBook load() throws IOException {
		AtpBook book = new AtpBook();
		Instruments.load();
		book.loadUsers(Instruments.dataDir().resolve("atp-users.txt"));
		return book;
	}

	private void loadUsers(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "user": {
					User u = new User();
					u.id = f[1];
					u.password = f[2];
					u.pin = f[3];
					u.hintQuestion = f[4];
					u.hintAnswer = f[5];
					u.hintEmail = f[6];
					u.status = f[7];
					u.senderCode = f[8];
					u.brokerCode = f[9];
					for (String c : f[10].split(","))
						if (!c.trim().isEmpty())
							u.consents.add(c.trim().toLowerCase(Locale.ROOT));
					if (f.length > 11)
						u.idss = f[11].trim();
					users.put(u.id.toLowerCase(Locale.ROOT), u);
				} break;
				case "account": {
					Account a = new Account();
					a.user = users.get(f[1].toLowerCase(Locale.ROOT));
					a.clientCode = f[2];
					a.accountNo = f[3];
					a.branchCode = f[4];
					a.exchange = f[5];
					a.type = f[6];
					a.clientName = f[7];
					a.tradingLimit = Double.parseDouble(f[8]);
					a.cash = Double.parseDouble(f[9]);
					a.openingCash = a.cash;
					a.currency = f[10];
					a.user.accounts.add(a);
					accountsByNo.put(a.accountNo, a);
				} break;
				case "position": {
					Account a = accountsByNo.get(f[1]);
					Position p = new Position();
					p.code = f[2];
					p.quantity = Long.parseLong(f[3]);
					p.averageCost = Double.parseDouble(f[4]);
					p.broughtForward = p.quantity;
					p.broughtForwardCost = p.averageCost;
					a.positions.put(p.code, p);
				} break;
				case "watchlist": {
					User u = users.get(f[1].toLowerCase(Locale.ROOT));
					Watchlist w = new Watchlist();
					w.id = f[2];
					w.name = f[3];
					for (String c : f.length > 4 ? f[4].split(",") : new String[0])
						if (!c.trim().isEmpty())
							w.codes.add(c.trim());
					u.watchlists.put(w.id, w);
				} break;
				default:
					break;
			}
		}
	}

	User user(String id) {
		return id == null ? null : users.get(id.trim().toLowerCase(Locale.ROOT));
	}

	/** Code without its exchange suffix ("1001.KL" → "1001"). */
	static String baseCode(String code) {
		int dot = code.lastIndexOf('.');
		return dot < 0 ? code : code.substring(0, dot);
	}

	/** The instrument for a code with or without suffix; null when unknown. */
	Instrument instrument(String code) {
		if (code == null)
			return null;
		Instrument in = Instruments.get(code);
		if (in != null)
			return in;
		String base = baseCode(code);
		for (Instrument i : Instruments.all())
			if (baseCode(i.code).equalsIgnoreCase(base) || i.code.equalsIgnoreCase(base))
				return i;
		return null;
	}

	/** The quoted price: the replacement quote server's current price of the instrument. */
	double quote(Instrument in) {
		return Instruments.price(in.code);
	}

	synchronized String newOrderNo() {
		return String.format("%08d", nextOrderNo++);
	}

	/** Fills an open order when its price meets the quote; returns true when it filled. */
	synchronized boolean match(Order o) {
		if (!o.isOpen())
			return false;
		Instrument in = instrument(o.code);
		if (in == null)
			return false;
		double quote = quote(in);
		boolean market = o.orderType != null && o.orderType.toUpperCase(Locale.ROOT).startsWith("MARKET");
		boolean buy = "BUY".equals(o.action);
		if (!market && (buy ? o.price < quote : o.price > quote))
			return false;
		if (o.triggerPrice > 0 && (buy ? quote < o.triggerPrice : quote > o.triggerPrice))
			return false;	// a stop order waits for the quote to reach its trigger price
		long qty = o.openQuantity();
		double value = o.matchedPrice * o.matchedQuantity + quote * qty;
		o.matchedQuantity += qty;
		o.matchedPrice = value / o.matchedQuantity;
		o.status = "Filled";
		o.statusCode = "2";
		o.updated = new Date();
		o.remark = "Matched " + qty + " @ " + price(quote);
		apply(o.account, in, buy, qty, quote);
		return true;
	}

	/** Books a fill into the account's position and cash. */
	private void apply(Account a, Instrument in, boolean buy, long qty, double price) {
		Position p = a.positions.get(in.code);
		if (p == null) {
			p = new Position();
			p.code = in.code;
			a.positions.put(in.code, p);
		}
		double multiplier = a.isDerivative() ? CONTRACT_MULTIPLIER : 1;
		long signed = buy ? qty : -qty;
		double realisedBefore = p.realised;
		if (buy) {
			p.dayBuy += qty;
			p.grossBuy += qty * price;
		} else {
			p.daySell += qty;
			p.grossSell += qty * price;
		}
		if (p.quantity == 0 || Long.signum(p.quantity) == Long.signum(signed)) {
			// opening or adding: new average cost
			double cost = p.averageCost * Math.abs(p.quantity) + price * qty;
			p.quantity += signed;
			p.averageCost = cost / Math.abs(p.quantity);
		} else {
			// closing (part of) the position: realise the difference
			long closing = Math.min(qty, Math.abs(p.quantity));
			double perUnit = p.quantity > 0 ? price - p.averageCost : p.averageCost - price;
			p.realised += perUnit * closing * multiplier;
			p.quantity += signed;
			if (Math.abs(signed) > closing)
				p.averageCost = price;
			if (p.quantity == 0)
				p.averageCost = 0;
		}
		if (a.isDerivative()) {
			// futures settle only their realised profit or loss into cash
			a.cash += p.realised - realisedBefore;
		} else {
			a.cash += buy ? -qty * price : qty * price;
		}
	}

	/** Matches every open order against the current quotes (called before reading order state). */
	synchronized void matchAll() {
		for (Order o : orders)
			match(o);
	}

	/** Value of the account's queued buy orders (reserved against the trading limit). */
	synchronized double reservedBuy(Account a) {
		double sum = 0;
		for (Order o : orders)
			if (o.account == a && "BUY".equals(o.action) && o.isOpen())
				sum += o.openQuantity() * (o.price > 0 ? o.price : quoteOf(o.code)) * (a.isDerivative() ? 0 : 1);
		return sum;
	}

	/** Today's bought value of the account (filled buys), for the limit. */
	synchronized double boughtToday(Account a) {
		double sum = 0;
		for (Position p : a.positions.values())
			sum += p.grossBuy;
		return a.isDerivative() ? 0 : sum;
	}

	/** Trading limit still available: limit − today's filled buys − queued buys. */
	synchronized double availableLimit(Account a) {
		return a.tradingLimit - boughtToday(a) - reservedBuy(a);
	}

	double quoteOf(String code) {
		Instrument in = instrument(code);
		return in == null ? 0 : quote(in);
	}

	/** Unrealised profit of a position at the current quote. */
	double unrealised(Account a, Position p) {
		double multiplier = a.isDerivative() ? CONTRACT_MULTIPLIER : 1;
		return (quoteOf(p.code) - p.averageCost) * p.quantity * multiplier;
	}

	synchronized List<Order> ordersOf(Account a) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders)
			if (o.account == a)
				list.add(o);
		return list;
	}

	synchronized Order order(Account a, String orderNo) {
		for (Order o : orders)
			if (o.account == a && o.orderNo.equals(orderNo))
				return o;
		return null;
	}

	static String price(double d) {
		return String.format(Locale.ROOT, "%.4f", d).replaceAll("0{1,2}$", "");
	}

	static String amount(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}
}
