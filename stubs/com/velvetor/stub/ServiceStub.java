/*
 * Stand-in for the app's service (AmiServiceInfo.getServerHttp()), which can't be had here. It
 * serves only what APIActionsImpl and VelvetorServerAuthenticate call, keeps its accounts in
 * memory, and "sends" its SMS into an outbox that it prints. /amipay/login stands in for billing:
 * it always answers unpaid and nothing adds credit.
 *
 * Run alone: java stubs/com/velvetor/stub/ServiceStub.java 8080
 * then start the app with -Dvelvetor.server=http://127.0.0.1:8080
 */
package com.velvetor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServiceStub {
	/** A new account's credit, and what a callback and an SMS cost, in cents. */
	public static final int START_CREDIT = 50, CALL_COST = 20, SMS_COST = 10;

	private static class Account {
		String password, anumber;
		int balance = START_CREDIT;
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final List<String[]> outbox = new ArrayList<>();
	private final List<String[]> callbacks = new ArrayList<>();
	private final List<String[]> sentSms = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	public ServiceStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply(exchange, 500, e.toString());
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ServiceStub stub = new ServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Service stand-in at " + stub.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The SMS texts "sent" to a number, oldest first. */
	public synchronized List<String> outbox(String msisdn) {
		List<String> texts = new ArrayList<>();
		for (String[] sms : outbox) {
			if (sms[0].equals(msisdn)) texts.add(sms[1]);
		}
		return texts;
	}

	/** Each callback asked for: the account, the number called and the number called back. */
	public synchronized List<String[]> callbacks() {
		return new ArrayList<>(callbacks);
	}

	/** Each SMS sent through the service: the account, the recipient and the text. */
	public synchronized List<String[]> sentSms() {
		return new ArrayList<>(sentSms);
	}

	public synchronized String anumber(String msisdn) {
		return accounts.get(msisdn).anumber;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.split("/");
		String method = ex.getRequestMethod();
		if (path.equals("/amipay/login")) {
			reply(ex, 200, "<html><body>Unpaid: no payment was made.</body></html>");
		} else if (path.equals("/abs/createuser/") && method.equals("POST")) {
			createUser(ex, form(ex));
		} else if (path.startsWith("/abs/forgotpassword/") && parts.length == 5) {
			Account account = accounts.get(parts[3]);
			if (account == null) {
				json(ex, false, "Unknown number", null);
			} else {
				sendPassword(parts[3], account, parts[4]);
				json(ex, true, null, account);
			}
		} else if (path.equals("/abs/api/getbalanceinfo") && method.equals("POST")) {
			login(ex);
		} else if (path.startsWith("/abs/api/")) {
			String msisdn = tokens.get(ex.getRequestHeaders().getFirst("X-Auth-Token"));
			if (msisdn == null) {
				reply(ex, 401, "Unknown token");
			} else {
				api(ex, parts, msisdn, accounts.get(msisdn));
			}
		} else {
			reply(ex, 404, "Not found: " + method + " " + path);
		}
	}

	private void createUser(HttpExchange ex, Map<String, String> form) throws IOException {
		String msisdn = form.get("msisdn");
		if (!"true".equals(form.get("termsAccept"))) {
			json(ex, false, "The terms must be accepted", null);
		} else if (msisdn == null || !msisdn.matches("\\+?\\d{6,16}")) {
			json(ex, false, "Invalid number", null);
		} else if (accounts.containsKey(msisdn)) {
			json(ex, false, "The number is already registered", null);
		} else {
			Account account = new Account();
			accounts.put(msisdn, account);
			sendPassword(msisdn, account, form.get("transport"));
			json(ex, true, null, account);
		}
	}

	private void sendPassword(String msisdn, Account account, String transport) {
		account.password = String.valueOf(1000 + random.nextInt(9000));
		String text = "Your Velvetor password is " + account.password;
		outbox.add(new String[] {msisdn, text});
		System.out.println("SMS to " + msisdn + " (transport " + transport + "): " + text);
	}

	private void login(HttpExchange ex) throws IOException {
		String msisdn = ex.getRequestHeaders().getFirst("X-Username");
		Account account = accounts.get(msisdn);
		if (account == null || !account.password.equals(ex.getRequestHeaders().getFirst("X-Password"))) {
			json(ex, false, "Wrong number or password", null);
			return;
		}
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, msisdn);
		ex.getResponseHeaders().add("X-Auth-Token", token);
		json(ex, true, null, account);
	}

	private void api(HttpExchange ex, String[] parts, String msisdn, Account account) throws IOException {
		String call = parts.length > 3 ? parts[3] : "";
		if (call.equals("getbalanceinfo")) {
			json(ex, true, null, account);
		} else if (call.equals("newanumber") && parts.length == 5) {
			account.anumber = parts[4];
			json(ex, true, null, account);
		} else if (call.equals("makecall") && (parts.length == 5 || parts.length == 6)) {
			if (charge(ex, account, CALL_COST)) {
				String callback = parts.length == 6 ? parts[5] : account.anumber != null ? account.anumber : msisdn;
				callbacks.add(new String[] {msisdn, parts[4], callback});
				json(ex, true, null, account);
			}
		} else if (call.equals("sendsms") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> form = form(ex);
			if (charge(ex, account, SMS_COST)) {
				sentSms.add(new String[] {msisdn, form.get("recipient"), form.get("message")});
				json(ex, true, null, account);
			}
		} else {
			reply(ex, 404, "Not found: " + ex.getRequestURI().getPath());
		}
	}

	/** Takes the cost from the balance, or answers "no credit" and returns false. */
	private boolean charge(HttpExchange ex, Account account, int cost) throws IOException {
		if (account.balance < cost) {
			json(ex, false, "Not enough credit, please top up", account);
			return false;
		}
		account.balance -= cost;
		return true;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : readAll(ex.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange ex, boolean success, String reason, Account account) throws IOException {
		StringBuilder body = new StringBuilder("{\"success\":").append(success);
		if (reason != null) {
			body.append(",\"reason\":\"").append(reason).append('"');
		}
		if (account != null) {
			body.append(String.format(Locale.ROOT, ",\"balanceInfo\":{\"balance\":%.2f,\"currency\":\"EUR\"}",
					account.balance / 100.0));
		}
		ex.getResponseHeaders().add("Content-Type", "application/json");
		reply(ex, 200, body.append('}').toString());
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
