/*
 * Runs a PayPal payment that is settled outside the app. The constructor leaves out the start and
 * fill-wallet paths. It places the order through "PlaceOrderV3", sending ReturnUrl under
 * "PayPalInfo" and reading back IssuerUrl and TransactionId. The payment result later arrives as a
 * map passed to processPaymentParams, which turns its authResult into a status. The setStatus
 * override and that method share paymentParams, so a transaction with an order cannot reach
 * Finished until a result map is stored. getPayPalStatus asks the server for the state by
 * transaction id.
 */
package myorder.paymentprovider.paypal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOPayPalTransaction  extends MOTransaction
{
	@Override
	protected void setStatus(MOTransactionStatus status) 
	{		
		// With no order the status passes through unchanged. With an order, Finished is held at
		// Confirmed while no payment params are stored.
		if(getOrder()==null)
			super.setStatus(status);
		else
		{
			//If status is finished but paypal didn´t set paymentParams = confirmed
			if(status == MOTransactionStatus.Finished && paymentParams==null)
				status = MOTransactionStatus.Confirmed;
			super.setStatus(status);
		}
	}

	public void processPaymentParams(Map<String, Object> params)throws Exception {
		// Stored before any status change because setStatus reads paymentParams: a non-null map
		// here lets Finished stick, and passing null also clears earlier params.
		this.paymentParams = params;
		if(this.getOrder()!=null)
		{
			if(params!=null)
			{
				String paymentState = (String) params.get("authResult");
				if(paymentState!= null)
				{
					// The match ignores case, e.g. "completed" finishes the transaction. Every
					// other non-null value sets a status and throws, with the raw authResult as
					// the exception's first argument. Null params, a missing authResult or no
					// order leave only the stored map changed.
					if(paymentState.equalsIgnoreCase("AUTHORISATION") || paymentState.equalsIgnoreCase("COMPLETED"))
					{
						this.setStatus(MOTransactionStatus.Finished);
						return;
					}
					else
					{
						// Error is the default status; only CANCELATION becomes Canceled, while
						// FAILURE and EXPIRATION keep Error but get their own message.
						MOTransactionStatus newStatus = MOTransactionStatus.Error;
						String message = "Your data is not accepted";
						if(paymentState.equalsIgnoreCase("CANCELATION"))
						{
							newStatus = MOTransactionStatus.Canceled;
							message = "Your transaction was cancelled";
						}
						else if(paymentState.equalsIgnoreCase("FAILURE"))
						{
							message = "Your transaction failed";
						}
						else if(paymentState.equalsIgnoreCase("EXPIRATION"))
						{
							message = "Your transaction expired";
						}
						this.setStatus(newStatus);
						throw new MyOrderAPIException(paymentState, message);
					}
				}
			}
		}
	}

	public MOPayPalTransaction()
	{
		//No start path
		setStartTransactionPath(null);
		setFillWalletPath(null);
		setStartTransactionParams(null);
		List<String> params = new ArrayList<String>();
		params.add("PreapprovalKey");
		setStartTransactionReturnParams(params);
		//Set place order path
		setPlaceOrderPath("PlaceOrderV3");
		setPlaceOrderTransactionKey("PayPalInfo");
		params= new ArrayList<String>();
		params.add("ReturnUrl");
		setPlaceOrderTransactionParams(params);
		List<String> paramsOut= new ArrayList<String>();
		paramsOut.add("IssuerUrl");
		paramsOut.add("TransactionId");
		setPlaceOrderReturnParams(paramsOut);
		returnUrl = MyOrder.getInstance().getUrlScheme() + "://paypal_return_url";
	}

	private static final long serialVersionUID = -5987902600569861654L;
	private String returnUrl;
	private String issuerUrl;
	private String transactionId;
	private Map<String,Object> paymentParams ;


	public PaymentProvider getInfo() 
	{
		return new PaymentProvider(false,true,"PayPal",3, true, "Use your PayPal account to pay for orders. You only have to login once. Also, PayPal can be used to put money safely in your MiniTix wallet of Rabobank", "PayPal");
	}

	public String getReturnUrl() {
		return returnUrl;
	}
	
	public String getIssuerUrl() {
		return issuerUrl;
	}
	
	public String getTransactionId() {
		return transactionId;
	}
	
	public Map<String, Object> getPaymentParams() {
		return paymentParams;
	}
	
	public Map<String,Object> getPayPalStatus()throws Exception
	{
		try
		{
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("TransactionId", transactionId);
			return MyOrder.getInstance().load("open/GetPaymentTransactionStatus", params);
		}
		catch(Exception ex)
		{
			// Any failure of the status request marks the transaction Error and then rethrows the
			// same exception.
			this.setStatus(MOTransactionStatus.Error);
			throw ex;
		}
	}
}
