/*
 * Models an iDEAL bank payment configured for three steps: start ("ChargeIdeal"), fill wallet
 * ("ConfirmIdeal") and place order ("PlaceOrderV3" under the key "IdealInfo"). start() drops the
 * start step when an order is attached and clears any stored payment parameters before delegating.
 * processPaymentParams turns the "authResult" callback value into a transaction status, throwing
 * on anything but success. setStatus then holds a Finished status back as Confirmed until such
 * parameters have arrived. loadIssuers and getIdealStatus make separate API calls for the bank
 * list and the transaction state.
 */
package myorder.paymentprovider.ideal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class MOIdealTransaction extends MOTransaction
{
	private static final long					serialVersionUID	= -5987902600569861654L;
	private String										issuerId;
	private String										returnUrl;
	/**
	 * There are no setters for issuerUrl or transactionId here. Both names appear in the start and
	 * place-order return lists.
	 */
	private String										issuerUrl;
	private String										transactionId;
	private List<MOIdealTransactionIssuer>	issuers;
	private Number										expirationMinutes;
	private Map<String, Object>				paymentParams;

	public MOIdealTransaction()
	{
		setStartTransactionPath("ChargeIdeal");

		List<String> startTransactionParams = new ArrayList<String>();
		startTransactionParams.add("IssuerId");
		startTransactionParams.add("Price");
		startTransactionParams.add("IsOrder");
		startTransactionParams.add("ReturnUrl");
		setStartTransactionParams(startTransactionParams);

		List<String> startTransactionReturnParams = new ArrayList<String>();
		startTransactionReturnParams.add("IssuerUrl");
		startTransactionReturnParams.add("TransactionId");
		setStartTransactionReturnParams(startTransactionReturnParams);

		setFillWalletPath("ConfirmIdeal");

		List<String> fillWalletParams = new ArrayList<String>();
		fillWalletParams.add("TransactionId");
		setFillWalletParams(fillWalletParams);

		setFillWalletReturnParams(null);

		setPlaceOrderPath("PlaceOrderV3");

		setPlaceOrderTransactionKey("IdealInfo");

		List<String> placeOrderTransactionParams = new ArrayList<String>();
		placeOrderTransactionParams.add("IssuerId");
		placeOrderTransactionParams.add("ReturnUrl");
		placeOrderTransactionParams.add("Description");
		placeOrderTransactionParams.add("ExpirationMinutes");
		setPlaceOrderTransactionParams(placeOrderTransactionParams);

		List<String> placeOrderReturnParams = new ArrayList<String>();
		placeOrderReturnParams.add("IssuerUrl");
		placeOrderReturnParams.add("TransactionId");
		setPlaceOrderReturnParams(placeOrderReturnParams);

		returnUrl = MyOrder.getInstance().getUrlScheme() + "://ideal_return_url";

		// Defaults to 15. It is sent under the "ExpirationMinutes" name in the place-order
		// parameters.
		expirationMinutes = 15;
	}

	@Override
	public PaymentProvider getInfo()
	{
		return new PaymentProvider(true, true, "iDeal", 2, true, "With iDEAL you directly debit from your bank account. Also, iDEAL can be used to put money safely in your MiniTix wallet of Rabobank", "iDEAL");
	}

	/**
	 * With an order attached, a Finished status becomes Confirmed while no payment parameters are
	 * stored. For example, after start() (which stores null) setStatus(Finished) records
	 * Confirmed, but processPaymentParams with authResult "Success" stores its map first, so its
	 * Finished stays Finished.
	 */
	@Override
	protected void setStatus(MOTransactionStatus status)
	{
		if (getOrder() != null && status == MOTransactionStatus.Finished && paymentParams == null)
		{
			status = MOTransactionStatus.Confirmed;
		}
		super.setStatus(status);
	}

	@Override
	protected void start() throws Exception
	{
		// This change persists on the object, so once an order exists the ChargeIdeal start step
		// stays cleared for any later start.
		if (getOrder() != null)
		{
			setStartTransactionPath(null);
		}

		// Clears any earlier callback map, so a stale result cannot let a later Finished status
		// through setStatus.
		processPaymentParams(null);

		super.start();
	}

	public void processPaymentParams(Map<String, Object> paymentParams) throws Exception
	{
		// Stored before any check, including when the map is null or no order exists, because
		// setStatus reads this field during the calls below.
		this.paymentParams = paymentParams;

		if (getOrder() != null && paymentParams != null)
		{
			String result = (String) paymentParams.get("authResult");

			// A map without "authResult", or any call without an order, leaves the status
			// unchanged.
			if (result != null)
			{
				// Matching ignores case, and both "AUTHORISATION" and "Success" count as success.
				if (!result.equalsIgnoreCase("AUTHORISATION") && !result.equalsIgnoreCase("Success"))
				{
					// Any other value defaults to Error with a generic message. FAILURE and
					// EXPIRATION keep Error but change the message, and CANCELATION switches to
					// Canceled.
					MOTransactionStatus status = MOTransactionStatus.Error;
					String message = "Your data is not accepted";

					if (result.equalsIgnoreCase("CANCELATION"))
					{
						status = MOTransactionStatus.Canceled;
						message = "Your transaction was cancelled";
					}
					else if (result.equalsIgnoreCase("FAILURE"))
					{
						message = "Your transaction failed";
					}
					else if (result.equalsIgnoreCase("EXPIRATION"))
					{
						message = "Your transaction expired";
					}

					// The status is set before throwing, so a caller catching the exception
					// already sees the new status.
					setStatus(status);

					throw new MyOrderAPIException(result, message);
				}
				else
				{
					setStatus(MOTransactionStatus.Finished);
				}
			}
		}
	}

	public void loadIssuers() throws Exception
	{
		// Filled locally and assigned only after every entry parses, so a failure partway through
		// leaves the previous issuers in place.
		List<MOIdealTransactionIssuer> issuers = new ArrayList<MOIdealTransactionIssuer>();

		Map<String, Object> response = MOApiConnection.load("GetIdealIssuers", null);

		JSONArray jsonIssuers = (JSONArray) response.get("IdealIssuers");
		for (int i = 0; i < jsonIssuers.length(); i++)
		{
			JSONObject issuer = (JSONObject) jsonIssuers.get(i);
			// The org.json getString method throws if any of the three keys is absent, which
			// aborts the whole load.
			issuers.add(new MOIdealTransactionIssuer(issuer.getString("IssuerId"), issuer.getString("IssuerName"), issuer.getString("ImageUrl")));
		}
		this.issuers = issuers;
	}

	/**
	 * Queries using the current transactionId. Any failure marks the transaction Error and
	 * rethrows the same exception.
	 */
	public Map<String, Object> getIdealStatus() throws Exception
	{
		try
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("TransactionId", transactionId);
			return MyOrder.getInstance().load("open/GetIdealStatus", params);
		}
		catch (Exception e)
		{
			setStatus(MOTransactionStatus.Error);
			throw e;
		}
	}

	public List<MOIdealTransactionIssuer> getIssuers()
	{
		return issuers;
	}

	public String getReturnUrl()
	{
		return returnUrl;
	}

	public String getIssuerId()
	{
		return issuerId;
	}

	public void setIssuerId(String issuerId)
	{
		this.issuerId = issuerId;
	}

	public String getIssuerUrl()
	{
		return issuerUrl;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	/**
	 * As a non-static inner class, each issuer keeps a reference to the transaction that created
	 * it.
	 */
	public class MOIdealTransactionIssuer
	{
		private String	id;
		private String	name;
		private String	imageUrl;

		public MOIdealTransactionIssuer(String id, String name, String imageUrl)
		{
			this.id = id;
			this.name = name;
			this.imageUrl = imageUrl;
		}

		public String getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getImageUrl()
		{
			return imageUrl;
		}

		@Override
		public String toString()
		{
			// Concatenating an empty string yields the text "null" instead of a null result when
			// no name was set.
			return name + "";
		}
	}

	public Number getExpirationMinutes()
	{
		return expirationMinutes;
	}

	public void setExpirationMinutes(Number expirationMinutes)
	{
		this.expirationMinutes = expirationMinutes;
	}

	public Map<String, Object> getPaymentParams()
	{
		return paymentParams;
	}
}
