package myorder.order;

import org.json.JSONObject;

/**
 * One line of an order. The request body holds it as the JSON object that
 * {@link #toString()} gives, with the price in euro-cents.
 */
public class OrderItem {

	private String name;

	private int quantity;

	/**
	 * Price in euros
	 */
	private double price;

	public OrderItem(String name, int quantity, double price) {
		this.name = name;
		this.quantity = quantity;
		this.price = price;
	}

	@Override
	public String toString() {
		return new JSONObject().put("Name", name).put("Quantity", quantity)
				.put("Price", Math.round(price * 100)).toString();
	}
}
