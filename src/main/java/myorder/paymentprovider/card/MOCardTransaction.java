/*
 * Models a payment made with a charge card, which has a single fill-wallet step. Path "ChargeCard"
 * sends Code and expects ChargedAmount back. The constructor explicitly clears the
 * start-transaction path, the place-order path and the start parameter lists, so only this one
 * step is configured.
 */
package myorder.paymentprovider.card;

import java.util.ArrayList;
import java.util.List;

import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOCardTransaction extends MOTransaction
{
	private static final long	serialVersionUID	= -5593113616799180124L;
	private String						code;
	private double						chargedAmount;

	/**
	 * Nulls the start and place-order settings rather than leaving the base defaults, so this
	 * class sets up no start or place-order step.
	 */
	public MOCardTransaction()
	{
		setStartTransactionPath(null);

		setFillWalletPath("ChargeCard");

		setPlaceOrderPath(null);

		setStartTransactionParams(null);

		setStartTransactionReturnParams(null);

		List<String> fillWalletParams = new ArrayList<String>();
		fillWalletParams.add("Code");
		setFillWalletParams(fillWalletParams);

		List<String> fillWalletReturnParams = new ArrayList<String>();
		fillWalletReturnParams.add("ChargedAmount");
		setFillWalletReturnParams(fillWalletReturnParams);
	}

	@Override
	public PaymentProvider getInfo()
	{
		// A new descriptor is created on each call.
		return new PaymentProvider(true, false, "Card", 5, false, "Here you can charge your MiniTix wallet. Enter the code from a MyOrder charge card below.", "Card");
	}

	public String getCode()
	{
		return this.code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public double getChargedAmount()
	{
		return this.chargedAmount;
	}

	public void setChargedAmount(double chargedAmount)
	{
		this.chargedAmount = chargedAmount;
	}
}
