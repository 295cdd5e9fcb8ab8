/*
 * Describes a cashless payment transaction that clears the start-step path, parameters and return
 * names. It adds only a getInfo descriptor and takes all other behaviour from the base
 * transaction.
 */
package myorder.paymentprovider.cashless;

import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOMyCashlessTransaction extends MOTransaction
{
	private static final long	serialVersionUID	= 7823611293908588698L;

	public MOMyCashlessTransaction()
	{
		setStartTransactionPath(null);
		setStartTransactionParams(null);
		setStartTransactionReturnParams(null);
	}

	@Override
	public PaymentProvider getInfo()
	{
		return new PaymentProvider(true, true, "MyCashless", 7, true, "MyCashless", "MyCashless");
	}

}
