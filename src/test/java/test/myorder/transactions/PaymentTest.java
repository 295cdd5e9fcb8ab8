package test.myorder.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.MOTransaction.MOTransactionStatus;
import myorder.paymentprovider.auto.MOAutoRechargeTransaction;
import myorder.paymentprovider.card.MOCardTransaction;
import myorder.paymentprovider.ideal.MOIdealTransaction;
import myorder.paymentprovider.minitix.MOPayYourFriendTransaction;
import myorder.paymentprovider.ota.MOOtaTransaction;
import myorder.paymentprovider.paypal.MOPayPalTransaction;
import myorder.paymentprovider.withdraw.MOWithdrawTransaction;

import org.junit.Test;

public class PaymentTest extends TransactionTest {
	/**
	 * The IBAN used by both the OTA top-up and the auto reload mandate.
	 */
	private static final String IBAN = "NL91ABNA0417164300";

	/**
	 * The balance is refreshed before it is read, and the comparison allows 0.001 for rounding of
	 * doubles.
	 */
	private void assertBalance(double balance) throws Exception {
		myOrder.updateBalance();
		assertEquals(balance, myOrder.getBalance(), 0.001);
	}

	/**
	 * Sets an issuer id and a price of 25 on a new transaction. The other tests rely on that 25,
	 * which is 2500 cents.
	 */
	private MOIdealTransaction ideal() {
		MOIdealTransaction transaction = (MOIdealTransaction) myOrder.newTransactionForProvider("iDeal");
		transaction.setIssuerId("RABOBANK");
		transaction.setPrice(25);
		return transaction;
	}

	/**
	 * Copies the request id and confirmation code from the mandate answer, which the later OTA
	 * steps need.
	 */
	private MOOtaTransaction otaWithMandate() throws Exception {
		MOOtaTransaction transaction = (MOOtaTransaction) myOrder.newTransactionForProvider("OTA");
		Map<String, Object> mandate = transaction.getInitMandate(null);
		transaction.setRequestId((String) mandate.get("RequestId"));
		transaction.setConfirmationCode((String) mandate.get("ConfirmationCode"));
		return transaction;
	}

	@Test
	public void paysOrderFromMiniTixWallet() throws Exception {
		registerAndLogIn();
		topUp();
		// 10.00 from topUp minus 2.50 leaves 7.5. With no orderId the order goes to PlaceOrderV2.
		MOTransaction transaction = pay("MiniTix", order("ORDER-1", 2.5, null));
		assertApiRequestExecuted("PlaceOrderV2");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		assertBalance(7.5);
	}

	@Test
	public void paysOrderWithMyCashlessLoggedOut() throws Exception {
		// The order is paid while logged out, yet it is expected in the purchase history once the
		// same phone number registers.
		MOTransaction transaction = pay("MyCashless", order("ORDER-2", 4, null));
		assertApiRequestExecuted("Open/PlaceOrderV2Open");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		registerAndLogIn();
		assertEquals("MyCashless", myOrder.loadPurchaseHistory().get(0).getPaymentMethod());
	}

	@Test
	public void paysOrderWithCreditCard() throws Exception {
		registerAndLogIn();
		// No top-up is done first, so the order does not draw on the wallet balance.
		MOTransaction transaction = pay("CreditCard", order("ORDER-3", 12, null));
		assertApiRequestExecuted("PlaceOrderV2");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		assertEquals("CreditCard", myOrder.loadPurchaseHistory().get(0).getPaymentMethod());
	}

	@Test
	public void loadsIdealIssuers() throws Exception {
		MOIdealTransaction transaction = ideal();
		transaction.loadIssuers();
		// Three issuers are expected, and the first has the id that ideal() sets.
		assertEquals(3, transaction.getIssuers().size());
		assertEquals("RABOBANK", transaction.getIssuers().get(0).getId());
		assertEquals("Rabobank", transaction.getIssuers().get(0).getName());
	}

	@Test
	public void topsUpWithIdeal() throws Exception {
		registerAndLogIn();
		MOIdealTransaction transaction = ideal();
		transaction.fillWallet();
		assertApiRequestExecuted("ChargeIdeal");
		// The payment stays "Open" until userPays fetches the issuer URL. After that, confirm sees
		// "Paid" and the wallet grows by 25.
		assertEquals("Open", transaction.getIdealStatus().get("Status"));
		userPays(transaction.getIssuerUrl());
		transaction.confirm();
		assertApiRequestExecuted("ConfirmIdeal");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		assertEquals("Paid", transaction.getIdealStatus().get("Status"));
		assertBalance(25);
	}

	@Test
	public void paysOrderWithIdeal() throws Exception {
		MOIdealTransaction transaction = ideal();
		// placeOrder sends nothing; only confirm sends the order. The status then stays Confirmed
		// until a "Success" authResult finishes it. 12.5 euros reads back as 1250 cents.
		stubTransaction(transaction);
		transaction.placeOrder(order("ORDER-4", 12.5, null));
		assertApiRequestExecuted(null);
		transaction.confirm();
		assertApiRequestExecuted("Open/PlaceOrderV2Open");
		assertEquals(MOTransactionStatus.Confirmed, transaction.getStatus());
		userPays(transaction.getIssuerUrl());
		transaction.processPaymentParams(Collections.<String, Object> singletonMap("authResult", "Success"));
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		Map<String, Object> status = transaction.getIdealStatus();
		assertEquals("Paid", status.get("Status"));
		assertEquals(1250, status.get("Price"));
	}

	@Test
	public void topsUpWithChargeCard() throws Exception {
		registerAndLogIn();
		// The card is worth 1000 cents, so the charged amount is 10.0.
		MOCardTransaction transaction = topUp();
		assertApiRequestExecuted("ChargeCard");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		assertEquals(10.0, transaction.getChargedAmount(), 0);
		assertBalance(10);
	}

	@Test
	public void topsUpWithOta() throws Exception {
		registerAndLogIn();
		MOOtaTransaction transaction = otaWithMandate();
		// The order is allowance check, then fillWallet (ConfirmMinitix), then confirm
		// (ChargeOta), which adds 15 to the balance.
		transaction.checkAllowance();
		assertApiRequestExecuted("OtaAllowed");
		transaction.setPrice(15);
		transaction.setIban(IBAN);
		transaction.fillWallet();
		assertApiRequestExecuted("ConfirmMinitix");
		transaction.confirm();
		assertApiRequestExecuted("ChargeOta");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		assertBalance(15);
	}

	@Test
	public void paysOrderWithOta() throws Exception {
		MOOtaTransaction transaction = otaWithMandate();
		String requestId = transaction.getRequestId();
		// While logged out, placeOrder calls Open/ConfirmMinitixOpen and keeps the mandate's
		// request id, and confirm then places the order.
		transaction.placeOrder(order("ORDER-5", 3, null));
		assertApiRequestExecuted("Open/ConfirmMinitixOpen");
		assertEquals(requestId, transaction.getRequestId());
		transaction.confirm();
		assertApiRequestExecuted("Open/PlaceOrderV2Open");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
	}

	@Test
	public void setsUpAutoReload() throws Exception {
		registerAndLogIn();
		MOAutoRechargeTransaction transaction = (MOAutoRechargeTransaction) myOrder.newTransactionForProvider("AUTO");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("FullBankaccount", IBAN);
		// The mandate text is expected to contain the IBAN that was passed in, both from
		// getInitMandate and after fillWallet.
		assertTrue(((String) transaction.getInitMandate(params).get("MandateText")).contains(IBAN));
		transaction.setFullBankaccount(IBAN);
		transaction.fillWallet();
		assertApiRequestExecuted("Open/GetInitMandate");
		assertTrue(transaction.getMandateText().contains(IBAN));
		transaction.confirm();
		assertApiRequestExecuted("ConfirmMinitix");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		// After the first confirm, 1 is the result code the test expects.
		assertEquals(1, transaction.getResultCode());

		// The same transaction runs fillWallet a second time. The email address and amount, 2000
		// cents, are then saved through confirmAutoRechargeStep(true) and read back from the
		// account.
		transaction.fillWallet();
		transaction.setEmailAddress("user@example.org");
		transaction.setAmount(2000);
		transaction.confirmAutoRechargeStep(true);
		assertApiRequestExecuted("Minitix/SaveMinitixAccount");
		Map<String, Object> account = transaction.getMoMinitixAccount(null);
		assertEquals("user@example.org", account.get("EmailAddress"));
		assertEquals(2000, account.get("Amount"));
	}

	@Test
	public void paysAFriend() throws Exception {
		registerAndLogIn();
		topUp();
		MOPayYourFriendTransaction transaction = (MOPayYourFriendTransaction) myOrder
				.newTransactionForProvider("PayYourFriend");
		transaction.setToMobileNumber("+31600000002");
		transaction.setAmount(400);
		transaction.setDescription("Lunch");
		transaction.fillWallet();
		assertApiRequestExecuted("PayYourFriends");
		// A wrong code throws but leaves the status InProgress, so the right code can still be
		// tried on the same transaction.
		transaction.setConfirmationCode("wrong");
		assertEquals("Invalid code", failure(transaction::confirmPayYourFriend).getMessage());
		assertEquals(MOTransactionStatus.InProgress, transaction.getStatus());
		transaction.setConfirmationCode(server.lastCode(PHONE));
		transaction.confirmPayYourFriend();
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		// 10.00 minus 400 cents leaves 6.
		assertBalance(6);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ToMobileNumber", "+31600000002");
		params.put("Amount", 100);
		// payYourFriend with a parameter map returns the answer, including a RequestId, directly.
		assertNotNull(transaction.payYourFriend(params).get("RequestId"));
	}

	@Test
	public void withdrawsFromTheWallet() throws Exception {
		registerAndLogIn();
		topUp();
		MOWithdrawTransaction transaction = (MOWithdrawTransaction) myOrder.newTransactionForProvider("Withdraw");
		transaction.setAmount(300);
		transaction.fillWallet();
		assertApiRequestExecuted("WithdrawFromWallet");
		transaction.setConfirmationCode(server.lastCode(PHONE));
		transaction.confirm();
		assertApiRequestExecuted("ConfirmMinitix");
		assertEquals(MOTransactionStatus.Finished, transaction.getStatus());
		// 10.00 minus 300 cents leaves 7.
		assertBalance(7);
	}

	@Test
	public void readsPaymentStatusByTransactionId() throws Exception {
		MOIdealTransaction transaction = ideal();
		transaction.fillWallet();
		// While logged out, fillWallet uses Open/ChargeIdealOpen.
		assertApiRequestExecuted("Open/ChargeIdealOpen");
		userPays(transaction.getIssuerUrl());
		// The status is read by transaction id through a different, new transaction. 25 euros
		// reads back as 2500 cents.
		Map<String, Object> status = myOrder.newTransactionForProvider("MiniTix")
				.getPaymentTransactionStatus(transaction.getTransactionId());
		assertEquals("Paid", status.get("Status"));
		assertEquals(2500, status.get("Price"));
	}

	@Test
	public void cancelEndsTheTransaction() throws Exception {
		MOIdealTransaction transaction = ideal();
		transaction.fillWallet();
		transaction.cancel();
		assertEquals(MOTransactionStatus.Canceled, transaction.getStatus());
		// After cancel, confirm is refused with this message.
		assertEquals("No transaction in progress", failure(transaction::confirm).getMessage());
	}

	@Test
	public void refusesStepsItCannotRun() {
		MOTransaction card = myOrder.newTransactionForProvider("Card");
		stubTransaction(card);
		// A logged-out card top-up fails with SESSION_ERROR before any request goes out. The card
		// cannot place orders, and the "PayPal" provider cannot fill the wallet.
		assertEquals("SESSION_ERROR", errorCode(card::fillWallet));
		assertApiRequestExecuted(null);
		failure(() -> card.placeOrder(order("ORDER-6", 1, null)));
		failure(myOrder.newTransactionForProvider("PayPal")::fillWallet);
	}

	@Test
	public void answerWithoutReturnKeyIsAnError() throws Exception {
		// An OK answer without the expected return value is refused and moves the status to Error.
		answerEveryRequestWith("{\"Code\":\"OK\"}");
		MOTransaction transaction = myOrder.newTransactionForProvider("Withdraw");
		assertEquals("Incorrect parameters", failure(transaction::fillWallet).getMessage());
		assertEquals(MOTransactionStatus.Error, transaction.getStatus());
	}

	@Test
	public void paymentResultsSetTheOrderStatus() throws Exception {
		for (String provider : new String[] { "iDeal", "PayPal" }) {
			MOTransaction withoutOrder = myOrder.newTransactionForProvider(provider);
			// A "CANCELATION" result before any order leaves NotStarted. After confirm, a null
			// result leaves Confirmed, "CANCELATION" gives Canceled with that error code, and
			// "FAILURE" then gives Error.
			processPaymentParams(withoutOrder, "CANCELATION");
			assertEquals(MOTransactionStatus.NotStarted, withoutOrder.getStatus());
			MOTransaction transaction = myOrder.newTransactionForProvider(provider);
			transaction.placeOrder(order("ORDER-7", 1, null));
			transaction.confirm();
			processPaymentParams(transaction, null);
			assertEquals(MOTransactionStatus.Confirmed, transaction.getStatus());
			assertEquals("CANCELATION", errorCode(() -> processPaymentParams(transaction, "CANCELATION")));
			assertEquals(MOTransactionStatus.Canceled, transaction.getStatus());
			assertEquals("Your transaction failed",
					failure(() -> processPaymentParams(transaction, "FAILURE")).getMessage());
			assertEquals(MOTransactionStatus.Error, transaction.getStatus());
		}
	}

	/**
	 * processPaymentParams is called through the iDeal or PayPal type, so any other transaction
	 * type fails the cast.
	 */
	private static void processPaymentParams(MOTransaction transaction, String authResult) throws Exception {
		Map<String, Object> params = Collections.<String, Object> singletonMap("authResult", authResult);
		if (transaction instanceof MOIdealTransaction)
			((MOIdealTransaction) transaction).processPaymentParams(params);
		else
			((MOPayPalTransaction) transaction).processPaymentParams(params);
	}

	@Test
	public void failingStatusQueryIsAnError() {
		MOIdealTransaction ideal = ideal();
		// Asking for the status before any payment gives TRANSACTION_ERROR and moves the status to
		// Error, for both providers.
		assertEquals("TRANSACTION_ERROR", errorCode(ideal::getIdealStatus));
		assertEquals(MOTransactionStatus.Error, ideal.getStatus());
		MOPayPalTransaction payPal = (MOPayPalTransaction) myOrder.newTransactionForProvider("PayPal");
		assertEquals("TRANSACTION_ERROR", errorCode(payPal::getPayPalStatus));
		assertEquals(MOTransactionStatus.Error, payPal.getStatus());
	}
}
