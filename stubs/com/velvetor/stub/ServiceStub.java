/*
 * Stand-in for the app's service (AmiServiceInfo.getServerHttp()), which can't be had here. It
 * serves only what APIActionsImpl and VelvetorServerAuthenticate call, keeps its accounts in
 * memory, and "sends" its SMS into an outbox that it prints. /amipay/login stands in for billing:
 * it always answers unpaid and nothing adds credit.
 *
 * Run alone: java stubs/com/velvetor/stub/ServiceStub.java 8080
 * then start the app with -Dvelvetor.server=http://127.0.0.1:8080
 *
 * It speaks plain HTTP/1.1 over a socket, one request a connection, because the app reads the
 * X-Auth-Token header in exactly that spelling and the JDK's own HTTP server changes its case.
 */
package com.velvetor.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's HTTP calls from in-memory state. One daemon thread accepts each connection in
 * turn, and read parses the request line, the headers and a body of Content-Length bytes. handle
 * picks the route and fills the Exchange through json or reply, then write sends it with
 * Connection: close. handle and the readers are synchronized, so a test thread reading outbox or
 * callbacks sees whole updates. POST /abs/api/getbalanceinfo with X-Username and X-Password is the
 * login that issues a token, and every other /abs/api/ path needs that token in X-Auth-Token.
 */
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
	private final ServerSocket socket;

	/** One request and its reply. */
	private static class Exchange {
		String method, path, body;
		final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, String> replyHeaders = new LinkedHashMap<>();
		int status;
		String reply;
	}

	public ServiceStub(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "service-stub");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket connection = socket.accept()) {
				Exchange ex = read(connection.getInputStream());
				try {
					handle(ex);
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply(ex, 500, e.toString());
				}
				write(connection.getOutputStream(), ex);
			} catch (IOException e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ServiceStub stub = new ServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Service stand-in at " + stub.url());
		Thread.currentThread().join();
	}

	public String url() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	/** The password messages "sent" to a number, oldest first: the text and the transport asked for. */
	public synchronized List<String[]> outbox(String msisdn) {
		List<String[]> texts = new ArrayList<>();
		for (String[] sms : outbox) {
			if (sms[0].equals(msisdn)) texts.add(new String[] {sms[1], sms[2]});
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

	private synchronized void handle(Exchange ex) {
		String path = ex.path;
		// A path such as /abs/api/makecall/123456/654321 splits into "", abs, api, makecall and
		// the two numbers, so parts[3] names the call and a length of 6 means it also carries a
		// callback number.
		String[] parts = path.split("/");
		String method = ex.method;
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
			String msisdn = tokens.get(ex.headers.get("X-Auth-Token"));
			if (msisdn == null) {
				reply(ex, 401, "Unknown token");
			} else {
				api(ex, parts, msisdn, accounts.get(msisdn));
			}
		} else {
			reply(ex, 404, "Not found: " + method + " " + path);
		}
	}

	private void createUser(Exchange ex, Map<String, String> form) {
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
		outbox.add(new String[] {msisdn, text, transport});
		System.out.println("SMS to " + msisdn + " (transport " + transport + "): " + text);
	}

	private void login(Exchange ex) {
		String msisdn = ex.headers.get("X-Username");
		Account account = accounts.get(msisdn);
		if (account == null || !account.password.equals(ex.headers.get("X-Password"))) {
			json(ex, false, "Wrong number or password", null);
			return;
		}
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, msisdn);
		ex.replyHeaders.put("X-Auth-Token", token);
		json(ex, true, null, account);
	}

	private void api(Exchange ex, String[] parts, String msisdn, Account account) {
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
		} else if (call.equals("sendsms") && ex.method.equals("POST")) {
			Map<String, String> form = form(ex);
			if (charge(ex, account, SMS_COST)) {
				sentSms.add(new String[] {msisdn, form.get("recipient"), form.get("message")});
				json(ex, true, null, account);
			}
		} else {
			reply(ex, 404, "Not found: " + ex.path);
		}
	}

	/** Takes the cost from the balance, or answers "no credit" and returns false. */
	private boolean charge(Exchange ex, Account account, int cost) {
		if (account.balance < cost) {
			json(ex, false, "Not enough credit, please top up", account);
			return false;
		}
		account.balance -= cost;
		return true;
	}

	/** The form's fields, decoded in the charset its Content-Type names, else in HTTP/1.1's default ISO-8859-1. */
	private static Map<String, String> form(Exchange ex) {
		Matcher named = Pattern.compile("charset=\"?([^\";]+)").matcher(ex.headers.getOrDefault("Content-Type", ""));
		Charset charset = named.find() ? Charset.forName(named.group(1).trim()) : StandardCharsets.ISO_8859_1;
		Map<String, String> form = new HashMap<>();
		for (String pair : ex.body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return form;
	}

	private static Exchange read(InputStream in) throws IOException {
		Exchange ex = new Exchange();
		String[] request = line(in).split(" ");
		ex.method = request[0];
		ex.path = URI.create(request[1]).getPath();
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			int colon = header.indexOf(':');
			ex.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
		}
		byte[] body = in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("Content-Length", "0")));
		ex.body = new String(body, StandardCharsets.UTF_8);
		return ex;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
			if (c != '\r') line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void write(OutputStream out, Exchange ex) throws IOException {
		byte[] body = ex.reply.getBytes(StandardCharsets.UTF_8);
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(ex.status).append(ex.status == 200 ? " OK" : " Error");
		ex.replyHeaders.put("Content-Length", String.valueOf(body.length));
		ex.replyHeaders.put("Connection", "close");
		for (Map.Entry<String, String> header : ex.replyHeaders.entrySet()) {
			head.append("\r\n").append(header.getKey()).append(": ").append(header.getValue());
		}
		out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static void json(Exchange ex, boolean success, String reason, Account account) {
		StringBuilder body = new StringBuilder("{\"success\":").append(success);
		if (reason != null) {
			body.append(",\"reason\":\"").append(reason).append('"');
		}
		if (account != null) {
			// Balances are kept in cents and sent as units with two decimals: the start credit of
			// 50 goes out as 0.50, and after one call as 0.30.
			body.append(String.format(Locale.ROOT, ",\"balanceInfo\":{\"balance\":%.2f,\"currency\":\"EUR\"}",
					account.balance / 100.0));
		}
		ex.replyHeaders.put("Content-Type", "application/json");
		reply(ex, 200, body.append('}').toString());
	}

	private static void reply(Exchange ex, int status, String body) {
		ex.status = status;
		ex.reply = body;
	}
}
