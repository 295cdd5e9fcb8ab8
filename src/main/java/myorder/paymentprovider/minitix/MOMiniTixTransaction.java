/*
 * Describes a wallet payment method: getInfo builds a new PaymentProvider on each call, and the
 * class adds no paths or parameter lists to the base transaction.
 */
package myorder.paymentprovider.minitix;

import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOMiniTixTransaction extends MOTransaction
{
	private static final long serialVersionUID = 2171994652582609921L;

	public PaymentProvider getInfo() 
	{
		return new PaymentProvider(true,true,"MiniTix",1, false, "Pay your order directly from your app with your MiniTix wallet from Rabobank. Safe and fast payment!", "MiniTix");
	}
}
