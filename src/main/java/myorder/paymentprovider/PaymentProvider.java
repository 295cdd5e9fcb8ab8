package myorder.paymentprovider;

import java.util.Objects;

/**
 * Describes a payment provider: whether it can fill the wallet and pay an
 * order, its place in a list, whether it runs without a session, and the
 * payment method name sent with an order. Providers are equal by name.
 */
public class PaymentProvider {

	private boolean fillWallet;

	private boolean placeOrder;

	private String name;

	private int position;

	private boolean open;

	private String description;

	private String paymentMethodName;

	public PaymentProvider(boolean fillWallet, boolean placeOrder, String name,
			int position, boolean open, String description,
			String paymentMethodName) {
		this.fillWallet = fillWallet;
		this.placeOrder = placeOrder;
		this.name = name;
		this.position = position;
		this.open = open;
		this.description = description;
		this.paymentMethodName = paymentMethodName;
	}

	public boolean canFillWallet() {
		return fillWallet;
	}

	public boolean canPlaceOrder() {
		return placeOrder;
	}

	public String getName() {
		return name;
	}

	public int getPosition() {
		return position;
	}

	public boolean isOpen() {
		return open;
	}

	public String getDescription() {
		return description;
	}

	public String getPaymentMethodName() {
		return paymentMethodName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PaymentProvider
				&& Objects.equals(name, ((PaymentProvider) other).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
