/*
 * Carries an order to a transaction's placeOrder. It holds the external id, the price in euros,
 * the items and the server order id as plain get/set pairs, with no checks, so null values pass
 * through unchanged.
 */
package myorder.order;

import java.util.List;

/**
 * An order to be paid through {@link myorder.paymentprovider.MOTransaction#placeOrder(MOOrder)}.
 */
public class MOOrder {

	private String externalOrderId;

	/**
	 * Price in euros
	 */
	private double price;

	/**
	 * The setter stores the caller's list reference as it is.
	 */
	private List<OrderItem> orderItems;

	private String orderId;

	public String getExternalOrderId() {
		return externalOrderId;
	}

	public void setExternalOrderId(String externalOrderId) {
		this.externalOrderId = externalOrderId;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public List<OrderItem> getOrderItems() {
		return orderItems;
	}

	public void setOrderItems(List<OrderItem> orderItems) {
		this.orderItems = orderItems;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
