/*
 * Shared string constants, implicitly public static final; MOTransaction.start throws
 * SESSION_ERROR when no session exists.
 */
package myorder.order.utils;

public interface MOConstant {
	/**
	 * Ends in _ERROR, the suffix MOApiConnection treats as a server error code.
	 */
	String SESSION_ERROR = "SESSION_ERROR";
	String PAYMENT_PROVIDER_MINITIX = "MiniTix";
	String PAYMENT_PROVIDER_IDEAL = "iDeal";
	String PAYMENT_PROVIDER_PAYPAL = "PayPal";
	String PAYMENT_PROVIDER_CARD = "Card";
	String PAYMENT_PROVIDER_OTA = "OTA";
	String PAYMENT_PROVIDER_AUTO = "AUTO";
	String PAYMENT_PROVIDER_CASHLESS = "MyCashless";
	String PAYMENT_PROVIDER_CREDITCARD = "CreditCard";
	String PAYMENT_PROVIDER_WITHDRAW = "Withdraw";

	String SHOW_HOME = "showHome";
	String PAYMENT_PROVIDER_PAY_YOUR_FRIEND = "PayYourFriend";
}
