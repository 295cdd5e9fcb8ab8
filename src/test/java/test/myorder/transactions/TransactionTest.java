package test.myorder.transactions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import myorder.MOCredentialStorage;
import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;
import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.card.MOCardTransaction;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

import payapi.PayApiServer;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs MyOrder against a PayApiServer, the back end's stand-in, started on a
 * free port for each test; the client starts logged out with PHONE set.
 */
public class TransactionTest {
	protected static final String PHONE = "+31600000001";
	protected static final String CARD = "CARD1";
	protected static final String PASSWORD = "password";

	protected MyOrder myOrder;
	protected PayApiServer server;
	private HttpServer fixedServer;

	protected interface Step {
		void run() throws Exception;
	}

	/** The app's part: keeps the credentials in memory. */
	static class MemoryStorage implements MOCredentialStorage {
		private final Map<String, String> values = new HashMap<String, String>();

		public String get(String key) {
			return values.get(key);
		}

		public void put(String key, String value) {
			values.put(key, value);
		}

		public void removeAll() {
			values.clear();
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new PayApiServer(0, Collections.singletonMap(CARD, 1000L), null);
		server.start();
		myOrder = MyOrder.getInstance();
		myOrder.setCredentialStorage(new MemoryStorage());
		myOrder.setEnvironment(MyOrder.MyOrderEnvironment.MyOrderEnvironmentMock);
		MOApiConnection.setBaseURL("http://localhost:" + server.getPort() + "/API/");
		myOrder.logout();
		myOrder.setPhoneNumber(PHONE);
	}

	@After
	public void tearDown() {
		server.stop();
		if (fixedServer != null)
			fixedServer.stop(0);
	}

	/** Starts a fresh record of requests, so that only the transaction's own are seen. */
	protected void stubTransaction(MOTransaction transaction) {
		server.paths.clear();
	}

	/** Asserts that the last request since stubTransaction went to path; null: that none came. */
	protected void assertApiRequestExecuted(String path) {
		String last = server.paths.isEmpty() ? null : server.paths.get(server.paths.size() - 1);
		Assert.assertEquals(path == null || path.contains(".ashx") ? path : path + ".ashx", last);
	}

	protected void registerAndLogIn() throws Exception {
		myOrder.register();
		myOrder.verifyRegistration(server.lastCode(PHONE), PASSWORD);
	}

	/** Fills the wallet with the charge card worth 10.00. */
	protected MOCardTransaction topUp() throws Exception {
		MOCardTransaction transaction = (MOCardTransaction) myOrder.newTransactionForProvider("Card");
		transaction.fillWallet();
		transaction.setCode(CARD);
		transaction.confirm();
		return transaction;
	}

	protected static MOOrder order(String externalOrderId, double price, String orderId) {
		MOOrder order = new MOOrder();
		order.setExternalOrderId(externalOrderId);
		order.setPrice(price);
		order.setOrderId(orderId);
		return order;
	}

	protected MOTransaction pay(String provider, MOOrder order) throws Exception {
		MOTransaction transaction = myOrder.newTransactionForProvider(provider);
		transaction.placeOrder(order);
		transaction.confirm();
		return transaction;
	}

	/** Stands in for the user paying at the bank or PayPal. */
	protected static void userPays(String issuerUrl) throws IOException {
		new URL(issuerUrl).openStream().close();
	}

	/** Points the client at a server that answers every request with json. */
	protected void answerEveryRequestWith(String json) throws IOException {
		fixedServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		fixedServer.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, json.length());
			exchange.getResponseBody().write(json.getBytes());
			exchange.close();
		});
		fixedServer.start();
		MOApiConnection.setBaseURL("http://localhost:" + fixedServer.getAddress().getPort() + "/API/");
	}

	/** The exception that step must throw. */
	protected static Exception failure(Step step) {
		try {
			step.run();
		} catch (Exception e) {
			return e;
		}
		throw new AssertionError("no exception thrown");
	}

	protected static String errorCode(Step step) {
		return ((MyOrderAPIException) failure(step)).getErrorCode();
	}
}
