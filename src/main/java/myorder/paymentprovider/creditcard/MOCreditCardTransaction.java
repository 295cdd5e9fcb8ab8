/*
 * Reports a credit-card provider that pays orders but cannot fill the wallet, at position 4, open,
 * with method name CreditCard.
 */
package myorder.paymentprovider.creditcard;

import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOCreditCardTransaction extends MOTransaction
{
	private static final long serialVersionUID = -3208917340236412846L;

	public PaymentProvider getInfo() 
	{
		return new PaymentProvider(false,true,"CreditCard",4, true, "Pay your order with your credit card.", "CreditCard");
	}
}
