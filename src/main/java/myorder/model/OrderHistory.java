package myorder.model;

import org.json.JSONObject;

/**
 * One placed order of the purchase history, read from an entry of the
 * History array of the server response.
 */
public class OrderHistory {

	private String externalOrderId;

	private String orderId;

	/**
	 * Price in euro-cents
	 */
	private long price;

	private String paymentMethod;

	public OrderHistory(JSONObject json) {
		externalOrderId = json.optString("ExternalOrderId", null);
		orderId = json.optString("OrderId", null);
		price = json.optLong("Price");
		paymentMethod = json.optString("PaymentMethod", null);
	}

	public String getExternalOrderId() {
		return externalOrderId;
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * @return double, price in euros
	 */
	public double getPrice() {
		return (double) (price) / 100;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}
}
