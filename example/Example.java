/*
 * Example: an app's part, and no more, run once against the back end's stand-in (stubs/).
 * Arguments: the stand-in's API URL, a phone number and a charge card code. The activation code,
 * which the stand-in prints, is read from standard input.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import myorder.MOCredentialStorage;
import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;
import myorder.model.OrderHistory;
import myorder.order.MOOrder;
import myorder.order.OrderItem;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.card.MOCardTransaction;

/**
 * Its steps run in a fixed order: register and verify, top up the wallet with the charge card, pay
 * an order from the wallet, then read the balance and history. At least three arguments are
 * needed; args[2] is only read after registration, so a short argument list fails after the first
 * server calls.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The anonymous storage below only delegates to this map, so the session and account
		// values last only as long as the process.
		final Map<String, String> credentials = new HashMap<String, String>();
		MyOrder myOrder = MyOrder.getInstance();
		myOrder.setCredentialStorage(new MOCredentialStorage() {
			public String get(String key) {
				return credentials.get(key);
			}

			public void put(String key, String value) {
				credentials.put(key, value);
			}

			public void removeAll() {
				credentials.clear();
			}
		});
		// The environment and base URL are set before any server call, and the base URL comes from
		// args[0].
		myOrder.setEnvironment(MyOrder.MyOrderEnvironment.MyOrderEnvironmentMock);
		MOApiConnection.setBaseURL(args[0]);
		myOrder.setPhoneNumber(args[1]);
		try {
			myOrder.register();
			System.out.print("Activation code: ");
			// One line must be waiting on standard input. At end of input, readLine gives null and
			// trim throws.
			myOrder.verifyRegistration(new BufferedReader(new InputStreamReader(System.in)).readLine().trim(),
					"example-password");

			// The cast depends on the "Card" provider yielding an MOCardTransaction. The
			// fillWallet, setCode and confirm order is the same one the tests' topUp uses.
			MOCardTransaction card = (MOCardTransaction) myOrder.newTransactionForProvider("Card");
			card.fillWallet();
			card.setCode(args[2]);
			card.confirm();

			MOOrder order = new MOOrder();
			order.setExternalOrderId("EXAMPLE-1");
			order.setOrderItems(Arrays.asList(new OrderItem("Coffee", 2, 1.50), new OrderItem("Cake", 1, 2.75)));
			// The price is set apart from the items and must match them: 2 × 1.50 + 1 × 2.75 =
			// 5.75. OrderItem sends each item price in cents, 150 and 275.
			order.setPrice(5.75);
			MOTransaction miniTix = myOrder.newTransactionForProvider("MiniTix");
			miniTix.placeOrder(order);
			miniTix.confirm();

			// Tests show that getBalance stays null until updateBalance has run.
			myOrder.updateBalance();
			System.out.println("Charged amount: " + card.getChargedAmount());
			System.out.println("Balance: " + myOrder.getBalance());
			for (OrderHistory entry : myOrder.loadPurchaseHistory()) {
				System.out.println("Order " + entry.getExternalOrderId() + ": " + entry.getPrice() + " paid with "
						+ entry.getPaymentMethod());
			}
		} catch (MyOrderAPIException e) {
			// The error code is null when the server gave no Code, for example when the HTTP call
			// itself failed.
			System.out.println("Error " + e.getErrorCode() + ": " + e.getMessage());
			System.exit(1);
		}
	}
}
