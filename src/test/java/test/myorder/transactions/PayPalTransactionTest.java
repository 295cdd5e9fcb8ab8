/*
 * Tests the PayPal transaction flow: setUp gets a PayPal transaction from the base class's order
 * fixture and stubs it, then the test places an order, confirms it, simulates payment and feeds
 * back a return result, checking each step's request or status in order.
 */
package test.myorder.transactions;

import java.util.Collections;

import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.paypal.MOPayPalTransaction;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PayPalTransactionTest extends TransactionTest {
	MOPayPalTransaction transaction;

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		// The cast relies on the "PayPal" key yielding an MOPayPalTransaction; any other type
		// fails setUp with a ClassCastException.
		transaction = (MOPayPalTransaction) myOrder.newTransactionForProvider("PayPal");
		Assert.assertNotNull(transaction);
		stubTransaction(transaction);
	}

	@Test
	public final void testTransactionPlaceOrder() {
		try {
			MOOrder order = new MOOrder();
			order.setExternalOrderId("XX-12345");
			order.setPrice(20.00);
			transaction.placeOrder(order);
			assertApiRequestExecuted(transaction.getStartTransactionPath());
			Assert.assertTrue(transaction.getStatus() == MOTransaction.MOTransactionStatus.InProgress);
			// placeOrder only starts the transaction (InProgress); the place-order request follows
			// confirm, and Finished follows PayPal's return to processPaymentParams.
			transaction.confirm();
			assertApiRequestExecuted(transaction.getPlaceOrderPath());
			userPays(transaction.getIssuerUrl());
			// The single-entry map is the only return payload here; "COMPLETED" is expected to
			// give Finished and "Paid".
			transaction.processPaymentParams(Collections.<String, Object>singletonMap("authResult", "COMPLETED"));
			Assert.assertTrue(transaction.getStatus() == MOTransaction.MOTransactionStatus.Finished);
			Assert.assertEquals("Paid", transaction.getPayPalStatus().get("Status"));
		} catch (Exception e) {
			// Turns any thrown exception into a test failure that shows its message.
			Assert.fail(e.getMessage());
		}
	}
}
