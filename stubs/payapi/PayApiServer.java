/*
 * PayApiServer: a plain stand-in for the payment back end that the library talks to, which can't be
 * had here. It is not that back end: it keeps its state in memory, answers the calls the library
 * makes with the least that lets them run, and prints on standard output the codes the back end
 * would send by SMS or e-mail. Tests start it in-process; main starts it by hand.
 */
package payapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PayApiServer {

	private static final List<String> CALLS = Arrays.asList("Login", "Register", "VerifyRegistration",
			"UserExists", "SetPassword", "EditPassword", "GetBalance", "StartEmailVerification",
			"VerifyEmailAddress", "GetHistory", "GetMinitixHistory", "GetIdealIssuers", "ChargeIdeal",
			"ConfirmIdeal", "GetIdealStatus", "GetPaymentTransactionStatus", "PlaceOrderV2", "PlaceOrderV3",
			"ChargeCard", "OtaAllowed", "ChargeOta", "GetInitMandate", "PayYourFriends", "WithdrawFromWallet",
			"ConfirmMinitix", "SaveMinitixAccount", "GetMinitixAccount");

	private static final List<String> WITHOUT_SESSION = Arrays.asList("Login", "Register",
			"VerifyRegistration", "UserExists", "GetIdealIssuers");

	/** Path of each request, as sent after /API/. */
	public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;
	private final Map<String, Long> cards;
	private final String secret;
	private final Random random = new Random();
	private int lastId = 1000;

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, JSONObject> payments = new HashMap<>();
	private final Map<String, JSONObject> requests = new HashMap<>();

	private static class Account {
		boolean registered;
		String password;
		long balance;
		JSONArray orders = new JSONArray();
		JSONArray movements = new JSONArray();
		JSONObject minitixAccount = new JSONObject();
	}

	private static class Failure extends Exception {
		final String code;

		Failure(String code, String description) {
			super(description);
			this.code = code;
		}
	}

	/**
	 * @param port 0 for a free port
	 * @param cards charge card codes and their values in cents, each good once
	 * @param secret API secret the signatures are checked against, or null for no check
	 */
	public PayApiServer(int port, Map<String, Long> cards, String secret) throws IOException {
		this.cards = new HashMap<>(cards);
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = 8090;
		Map<String, Long> cards = new HashMap<>();
		String secret = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--secret")) {
				secret = args[++i];
			} else if (args[i].contains("=")) {
				String[] card = args[i].split("=", 2);
				cards.put(card[0], Long.parseLong(card[1]));
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		PayApiServer server = new PayApiServer(port, cards, secret);
		server.start();
		System.out.println("PayApiServer answers at http://localhost:" + server.getPort() + "/API/");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The last code sent by SMS to a number or by e-mail to an address. */
	public synchronized String lastCode(String to) {
		return codes.get(to);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().getPath();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if (uri.startsWith("/pay/") && payments.containsKey(uri.substring(5))) {
			// stands in for the user paying at the bank or PayPal
			payments.get(uri.substring(5)).put("Status", "Paid");
			send(exchange, 200, "Paid");
			return;
		}
		String path = uri.startsWith("/API/") ? uri.substring(5) : uri;
		paths.add(path);
		String name = path.replaceFirst("\\.ashx$", "");
		boolean open = false;
		while (name.regionMatches(true, 0, "Open/", 0, 5)) {
			name = name.substring(5);
			open = true;
		}
		if (open && name.endsWith("Open"))
			name = name.substring(0, name.length() - 4);
		name = name.substring(name.lastIndexOf('/') + 1);
		if (!CALLS.contains(name)) {
			send(exchange, 404, "Unknown call " + name);
			return;
		}
		JSONObject answer = new JSONObject().put("Code", "OK");
		try {
			String signature = exchange.getRequestHeaders().getFirst("Signature");
			if (secret != null && !sha1(body + secret).equals(signature))
				throw new Failure("SIGNATURE_ERROR", "Wrong signature");
			JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			String session = in.optString("SessionId", null);
			if (!open && !WITHOUT_SESSION.contains(name) && !sessions.containsKey(session))
				throw new Failure("SESSION_ERROR", "Session has expired");
			String mobile = sessions.containsKey(session) ? sessions.get(session) : in.optString("mobileNumber", null);
			call(name, mobile, in, answer);
		} catch (Failure f) {
			answer = new JSONObject().put("Code", f.code).put("Description", f.getMessage());
		}
		send(exchange, 200, answer.toString());
	}

	private void call(String name, String mobile, JSONObject in, JSONObject out) throws Failure {
		Account account = account(mobile);
		switch (name) {
		case "Login":
			if (!account.registered)
				throw new Failure("ACCOUNT_ERROR", "Unknown account");
			if (in.has("Password") && !in.getString("Password").equals(account.password))
				throw new Failure("LOGIN_ERROR", "Wrong password");
			out.put("SessionId", newSession(mobile)).put("TimeStamp", Instant.now().toString());
			break;
		case "Register":
			sendCode("SMS", mobile);
			break;
		case "VerifyRegistration":
			if (!in.optString("ActivationCode").equals(codes.get(mobile)))
				throw new Failure("CODE_ERROR", "Wrong activation code");
			account.password = in.optString("NewPassword", null);
			account.registered = true;
			out.put("SessionId", newSession(mobile));
			break;
		case "UserExists":
			if (!account.registered)
				throw new Failure("ACCOUNT_ERROR", "Unknown account");
			break;
		case "EditPassword":
			if (!in.optString("OldPassword").equals(account.password))
				throw new Failure("PASSWORD_ERROR", "Wrong password");
			// fall through
		case "SetPassword":
			account.password = in.optString("NewPassword", null);
			break;
		case "GetBalance":
			out.put("Balance", account.balance);
			break;
		case "StartEmailVerification":
			out.put("RequestId", newRequest(mobile, "Email").put("Code", sendCode("E-mail", in.optString("Email")))
					.getString("RequestId"));
			break;
		case "VerifyEmailAddress":
			if (confirmed(in) == null)
				throw new Failure("CODE_ERROR", "Wrong confirmation code");
			break;
		case "ConfirmMinitix":
			JSONObject request = confirmed(in);
			if (request != null && !request.has("Done"))
				carryOut(request);
			out.put("RequestId", in.optString("RequestId")).put("ResultCode", request != null ? 1 : 0);
			break;
		case "GetHistory":
			out.put("History", account.orders);
			break;
		case "GetMinitixHistory":
			out.put("History", account.movements);
			break;
		case "GetIdealIssuers":
			JSONArray issuers = new JSONArray();
			for (String issuer : new String[] { "Rabobank", "ING", "ABN AMRO" })
				issuers.put(new JSONObject().put("IssuerId", issuer.replace(" ", "").toUpperCase())
						.put("IssuerName", issuer).put("ImageUrl", "http://localhost:" + getPort() + "/" + issuer));
			out.put("IdealIssuers", issuers);
			break;
		case "ChargeIdeal":
			newPayment(in.optLong("Price"), out);
			break;
		case "ConfirmIdeal":
			JSONObject paid = payments.get(in.optString("TransactionId"));
			if (paid == null || !paid.getString("Status").equals("Paid") || paid.has("Credited"))
				throw new Failure("PAYMENT_ERROR", "Payment is not paid");
			move(account, paid.put("Credited", true).getLong("Price"), "iDEAL");
			break;
		case "GetIdealStatus":
		case "GetPaymentTransactionStatus":
			JSONObject payment = payments.get(in.optString("TransactionId"));
			if (payment == null)
				throw new Failure("TRANSACTION_ERROR", "Unknown transaction");
			out.put("Status", payment.get("Status")).put("Price", payment.get("Price"));
			break;
		case "PlaceOrderV2":
		case "PlaceOrderV3":
			long price = in.optLong("Price");
			String method = in.optString("PaymentMethod");
			newPayment(price, out);
			if (method.equalsIgnoreCase("MiniTix")) {
				move(account, -price, "Order " + in.optString("ExternalOrderId"));
				payments.get(out.getString("TransactionId")).put("Status", "Paid");
			}
			account.orders.put(new JSONObject().put("ExternalOrderId", in.opt("ExternalOrderId"))
					.put("OrderId", in.opt("OrderId")).put("Price", price).put("PaymentMethod", method));
			break;
		case "ChargeCard":
			Long value = cards.remove(in.optString("Code"));
			if (value == null)
				throw new Failure("CARD_ERROR", "Unknown or used card");
			move(account, value, "Charge card");
			out.put("ChargedAmount", value / 100.0);
			break;
		case "OtaAllowed":
			break;
		case "ChargeOta":
			move(account, in.optLong("Price"), "OTA " + in.optString("Iban"));
			break;
		case "GetInitMandate":
			JSONObject mandate = newRequest(mobile, "Mandate").put("Code", newCode());
			out.put("ResultCode", 1).put("RequestId", mandate.get("RequestId"))
					.put("ConfirmationCode", mandate.get("Code"))
					.put("MandateText", "I allow debits from account " + in.optString("FullBankaccount"));
			break;
		case "PayYourFriends":
			JSONObject friend = newRequest(mobile, "Friend").put("Code", sendCode("SMS", mobile))
					.put("To", in.optString("ToMobileNumber")).put("Amount", in.optLong("Amount"))
					.put("Description", in.optString("Description"));
			out.put("RequestId", friend.get("RequestId")).put("Status", "Open");
			break;
		case "WithdrawFromWallet":
			JSONObject withdrawal = newRequest(mobile, "Withdrawal").put("Code", sendCode("SMS", mobile))
					.put("Amount", in.optLong("Amount"));
			out.put("RequestId", withdrawal.get("RequestId"));
			break;
		case "SaveMinitixAccount":
			for (String key : new String[] { "EmailAddress", "FullBankaccount", "Amount", "Active", "Monthly" })
				account.minitixAccount.put(key, in.opt(key));
			out.put("RequestId", newId()).put("ResultCode", 1);
			break;
		case "GetMinitixAccount":
			for (String key : account.minitixAccount.keySet())
				out.put(key, account.minitixAccount.get(key));
			break;
		}
	}

	/** The request named by RequestId when ConfirmationCode is its code, else null. */
	private JSONObject confirmed(JSONObject in) {
		JSONObject request = requests.get(in.optString("RequestId"));
		return request != null && request.getString("Code").equals(in.optString("ConfirmationCode")) ? request : null;
	}

	private void carryOut(JSONObject request) throws Failure {
		Account payer = account(request.optString("Mobile", null));
		if (request.getString("Kind").equals("Friend")) {
			move(payer, -request.getLong("Amount"), request.getString("Description"));
			move(account(request.getString("To")), request.getLong("Amount"), request.getString("Description"));
		} else if (request.getString("Kind").equals("Withdrawal")) {
			move(payer, -request.getLong("Amount"), "Withdrawal");
		}
		request.put("Done", true);
	}

	private Account account(String mobile) {
		return accounts.computeIfAbsent(mobile, key -> new Account());
	}

	private void move(Account account, long cents, String description) throws Failure {
		if (account.balance + cents < 0)
			throw new Failure("BALANCE_ERROR", "Balance too low");
		account.balance += cents;
		account.movements.put(new JSONObject().put("Amount", cents).put("Description", description));
	}

	private void newPayment(long price, JSONObject out) {
		String id = newId();
		payments.put(id, new JSONObject().put("Price", price).put("Status", "Open"));
		out.put("IssuerUrl", "http://localhost:" + getPort() + "/pay/" + id).put("TransactionId", id);
	}

	private JSONObject newRequest(String mobile, String kind) {
		JSONObject request = new JSONObject().put("RequestId", newId()).put("Mobile", mobile).put("Kind", kind);
		requests.put(request.getString("RequestId"), request);
		return request;
	}

	private String newSession(String mobile) {
		String session = Long.toHexString(random.nextLong());
		sessions.put(session, mobile);
		return session;
	}

	private String sendCode(String how, String to) {
		String code = newCode();
		codes.put(to, code);
		System.out.println(how + " to " + to + ": " + code);
		return code;
	}

	private String newCode() {
		return String.valueOf(1000 + random.nextInt(9000));
	}

	private String newId() {
		return String.valueOf(++lastId);
	}

	private static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
