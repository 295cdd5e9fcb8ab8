/*
 * Checks MyOrder's session, account and provider setup against a fresh PayApiServer for each test:
 * login and logout, session restore from credential storage, passwords, balance, email
 * verification, histories, provider configuration and the current transaction. Requests are
 * checked through the path the server recorded last. Logged-out calls are expected to use "Open/"
 * paths, and logged-in calls the plain ones.
 */
package test.myorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import myorder.MOCredentialStorage;
import myorder.http.utils.MOApiConnection;
import myorder.model.OrderHistory;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.MOTransaction.MOTransactionStatus;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.ideal.MOIdealTransaction;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

import test.myorder.transactions.TransactionTest;

public class MyOrderTest extends TransactionTest {

	/**
	 * Tests below narrow the configured providers and options on the instance that getInstance
	 * gives. This resets both to everything available, so later tests start from the full sets.
	 */
	@After
	public void configureAllProviders() {
		myOrder.setConfiguredPaymentProviders(myOrder.getAvailablePaymentProviders());
		myOrder.setConfiguredPaymentOptions(myOrder.getAvailablePaymentOptions());
	}

	@Test
	public void credentialStorageRestoresTheSavedSession() throws Exception {
		registerAndLogIn();
		// Logging in with true keeps the session in storage. Clearing the connection's session id
		// then logs the client out, and handing the same storage back is expected to log it in
		// again, with a working balance call.
		myOrder.login(PASSWORD, true);
		MOCredentialStorage storage = myOrder.getCredentialStorage();
		MOApiConnection.setSessionId(null);
		assertFalse(myOrder.isLoggedIn());
		myOrder.setCredentialStorage(storage);
		assertTrue(myOrder.isLoggedIn());
		myOrder.updateBalance();
		assertEquals(0.0, myOrder.getBalance(), 0);
	}

	@Test
	public void logsInWithOrWithoutPasswordAndOut() throws Exception {
		registerAndLogIn();
		myOrder.logout();
		assertFalse(myOrder.isLoggedIn());
		// The phone number is set again before each login after a logout. The second login uses no
		// password at all.
		myOrder.setPhoneNumber(PHONE);
		myOrder.login(PASSWORD, false);
		assertTrue(myOrder.isLoggedIn());
		myOrder.logout();
		myOrder.setPhoneNumber(PHONE);
		myOrder.login();
		assertTrue(myOrder.isLoggedIn());
	}

	@Test
	public void registrationLogsIn() throws Exception {
		registerAndLogIn();
		assertTrue(myOrder.isLoggedIn());
		myOrder.updateBalance();
	}

	@Test
	public void userExistsOnceRegistered() throws Exception {
		// Each test gets a new server, so the phone number is unknown until registration.
		assertFalse(myOrder.userExist());
		registerAndLogIn();
		assertTrue(myOrder.userExist());
	}

	@Test
	public void setsAndChangesThePassword() throws Exception {
		registerAndLogIn();
		// A null old password is expected to go to SetPassword, and a given old password to
		// EditPassword. Logging in with "third" proves the second change took.
		myOrder.updatePassword("second", null);
		assertApiRequestExecuted("SetPassword");
		myOrder.updatePassword("third", "second");
		assertApiRequestExecuted("EditPassword");
		myOrder.login("third", false);
	}

	@Test
	public void updatesTheBalance() throws Exception {
		registerAndLogIn();
		// The balance is null right after login. topUp adds the card's 1000 cents, which reads
		// back as 10.0.
		assertNull(myOrder.getBalance());
		topUp();
		myOrder.updateBalance();
		assertEquals(10.0, myOrder.getBalance(), 0);
	}

	@Test
	public void verifiesEmailLoggedInOrNot() throws Exception {
		String email = "user@example.org";
		String requestId = (String) myOrder.startEmailVerification(email);
		assertApiRequestExecuted("Open/StartEmailVerificationOpen");
		myOrder.verifyEmail(requestId, server.lastCode(email));
		assertApiRequestExecuted("Open/VerifyEmailAddressOpen");
		registerAndLogIn();
		requestId = (String) myOrder.startEmailVerification(email);
		assertApiRequestExecuted("StartEmailVerification");
		myOrder.verifyEmail(requestId, server.lastCode(email));
		assertApiRequestExecuted("VerifyEmailAddress");
	}

	@Test
	public void refusesBeforeAnyRequest() throws Exception {
		// The recorded paths are cleared, and the null request id, empty code and logged-out
		// balance call must each fail without sending anything.
		server.paths.clear();
		failure(() -> myOrder.verifyEmail(null, "1234"));
		failure(() -> myOrder.verifyEmail("1001", ""));
		assertEquals("User is not logged in", failure(() -> myOrder.updateBalance()).getMessage());
		assertApiRequestExecuted(null);
	}

	@Test
	public void loadsPurchaseHistory() throws Exception {
		registerAndLogIn();
		// The history is null before any order. An order carrying an orderId ("42") is expected to
		// go to PlaceOrderV3, while orders without one use PlaceOrderV2. The 2.5 price returns
		// through cents as 2.5.
		assertNull(myOrder.loadPurchaseHistory());
		topUp();
		pay("MiniTix", order("ORDER-1", 2.5, "42"));
		assertApiRequestExecuted("PlaceOrderV3");
		OrderHistory entry = myOrder.loadPurchaseHistory().get(0);
		assertEquals("ORDER-1", entry.getExternalOrderId());
		assertEquals("42", entry.getOrderId());
		assertEquals(2.5, entry.getPrice(), 0);
		assertEquals("MiniTix", entry.getPaymentMethod());
	}

	@Test
	public void loadsWalletHistory() throws Exception {
		registerAndLogIn();
		topUp();
		JSONArray history = (JSONArray) myOrder.loadWalletHistory().get("History");
		// The top-up entry holds 1000 cents, the card's worth.
		assertEquals(1000, history.getJSONObject(0).getInt("Amount"));
	}

	@Test
	public void configuresAndFindsProviders() throws Exception {
		Set<String> names = new HashSet<String>();
		for (PaymentProvider provider : myOrder.getAvailablePaymentProviders())
			names.add(provider.getName());
		// Ten providers are available, and four of them are also payment options.
		assertEquals(new HashSet<String>(Arrays.asList("MiniTix", "Card", "CreditCard", "iDeal", "OTA", "PayPal",
				"AUTO", "MyCashless", "PayYourFriend", "Withdraw")), names);
		assertEquals(4, myOrder.getAvailablePaymentOptions().size());
		// Lookups by name ignore case: "paypal", "IDEAL" and "ideal" all match.
		assertEquals("PayPal", myOrder.transactionInfoForProvider("paypal").getPaymentMethodName());
		myOrder.setConfiguredPaymentProviders(Collections.singleton(myOrder.findPaymentProviderByName("IDEAL")));
		myOrder.setConfiguredPaymentOptions(Collections.singleton(myOrder.findPaymentProviderByName("Withdraw")));
		// One provider was configured, yet two are present, because MiniTix is kept (see the next
		// test).
		assertEquals(2, myOrder.getConfiguredPaymentProviders().size());
		assertEquals("iDEAL", myOrder.findPaymentProviderByName("ideal").getPaymentMethodName());
		assertEquals("Withdraw", myOrder.findPaymentProviderByName("withdraw").getPaymentMethodName());
		assertNull(myOrder.findPaymentProviderByName("Card").getPaymentMethodName());
	}

	@Test
	public void configuredProvidersRefuseUnknownAndKeepMiniTix() {
		// A provider that is not among the available ones is refused in both configured sets. An
		// empty set still leaves MiniTix.
		PaymentProvider unknown = new PaymentProvider(true, true, "Unknown", 9, true, null, null);
		failure(() -> myOrder.setConfiguredPaymentProviders(Collections.singleton(unknown)));
		failure(() -> myOrder.setConfiguredPaymentOptions(Collections.singleton(unknown)));
		myOrder.setConfiguredPaymentProviders(Collections.<PaymentProvider> emptySet());
		assertEquals("MiniTix", myOrder.getConfiguredPaymentProviders().iterator().next().getName());
	}

	@Test
	public void newTransactionCancelsThePreviousOne() {
		// Creating a transaction makes it the current one and cancels the one before it. A new
		// transaction's description is "MyOrder".
		MOTransaction first = myOrder.newTransactionForProvider("ideal");
		assertTrue(first instanceof MOIdealTransaction);
		assertEquals("MyOrder", first.getDescription());
		MOTransaction second = myOrder.newTransactionForProvider("Card");
		assertSame(second, myOrder.getCurrentTransaction());
		assertEquals(MOTransactionStatus.Canceled, first.getStatus());
	}

	@Test
	public void sessionErrorLogsOut() throws Exception {
		registerAndLogIn();
		MOApiConnection.setSessionId("expired");
		assertEquals("SESSION_ERROR", errorCode(() -> myOrder.updateBalance()));
		assertFalse(myOrder.isLoggedIn());
		assertNull(MOApiConnection.getSessionId());
	}
}
