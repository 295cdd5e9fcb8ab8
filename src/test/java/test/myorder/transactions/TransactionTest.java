package test.myorder.transactions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import myorder.MOCredentialStorage;
import myorder.MyOrder;
import myorder.http.utils.MOApiConnection;
import myorder.paymentprovider.MOTransaction;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

import payapi.PayApiServer;

/**
 * Runs MyOrder against a PayApiServer, the back end's stand-in, started on a
 * free port for each test; the client starts logged out with PHONE set.
 */
public class TransactionTest {
	protected static final String PHONE = "+31600000001";
	protected static final String CARD = "CARD1";

	protected MyOrder myOrder;
	protected PayApiServer server;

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
}
