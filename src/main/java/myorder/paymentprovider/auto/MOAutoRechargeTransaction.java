/*
 * Models an auto-recharge payment transaction that runs in two steps against a backend. The
 * constructor sets up the first step: path "Open/GetInitMandate" sends FullBankaccount and IsOta
 * and expects ResultCode, RequestId, ConfirmationCode and MandateText back. The second,
 * fill-wallet step is set up only inside getFillWalletPath. It sends RequestId and
 * ConfirmationCode and expects RequestId and ResultCode. Each parameter name in these lists
 * matches one of this class's bean properties, and the other fields are plain values set by
 * callers.
 */
package myorder.paymentprovider.auto;

import java.util.ArrayList;
import java.util.List;

import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOAutoRechargeTransaction extends MOTransaction
{

	private static final long	serialVersionUID	= 6077271154819117096L;
	/**
	 * RequestId and ConfirmationCode appear among the start step's return names and also among the
	 * fill-wallet step's parameter names, so these two values link the two calls.
	 */
	private String						confirmationCode;
	private String						requestId;
	private int								resultCode;
	private String						emailAddress;
	private String						fullBankaccount;
	private long							amount;
	private boolean						active;
	private boolean						monthly;
	private String						mobileNrtoquery;
	private boolean						isOta;
	private String						mandateText;
	private boolean						autoCharge;

	/**
	 * Sets up only the start step. The fill-wallet path and lists stay unset until
	 * getFillWalletPath is first called.
	 */
	public MOAutoRechargeTransaction()
	{
		setStartTransactionPath("Open/GetInitMandate");
		List<String> startTransactionParams = new ArrayList<String>();
		startTransactionParams.add("FullBankaccount");
		startTransactionParams.add("IsOta");
		setStartTransactionParams(startTransactionParams);
		List<String> startTransactionReturnParams = new ArrayList<String>();
		startTransactionReturnParams.add("ResultCode");
		startTransactionReturnParams.add("RequestId");
		startTransactionReturnParams.add("ConfirmationCode");
		startTransactionReturnParams.add("MandateText");
		setStartTransactionReturnParams(startTransactionReturnParams);
	}

	/**
	 * Passes the status to the base class unchanged. Unlike the iDEAL transaction, this class
	 * never remaps any status.
	 */
	@Override
	protected void setStatus(MOTransactionStatus status)
	{

		super.setStatus(status);
	}

	/**
	 * Rebuilds the fill-wallet path and both name lists on every call, then returns the base
	 * value. Repeated calls replace the lists with fresh instances each time, so changes made to
	 * them in between are lost.
	 */
	@Override
	public String getFillWalletPath()
	{
		setFillWalletPath("ConfirmMinitix");
		List<String> fillWalletParams = new ArrayList<String>();
		fillWalletParams.add("RequestId");
		fillWalletParams.add("ConfirmationCode");
		setFillWalletParams(fillWalletParams);
		List<String> fillWalletReturnParams = new ArrayList<String>();
		fillWalletReturnParams.add("RequestId");
		fillWalletReturnParams.add("ResultCode");
		setFillWalletReturnParams(fillWalletReturnParams);
		return super.getFillWalletPath();
	}

	/**
	 * Builds a new descriptor on every call, so two calls never return the same instance.
	 */
	@Override
	public PaymentProvider getInfo()
	{
		return new PaymentProvider(true, true, "AUTO", 7, true, "Auto Reload", "Auto Reload");
	}

	public String getConfirmationCode()
	{
		return this.confirmationCode;
	}

	public void setConfirmationCode(String confirmationCode)
	{
		this.confirmationCode = confirmationCode;
	}

	public String getRequestId()
	{
		return this.requestId;
	}

	public void setRequestId(String requestId)
	{
		this.requestId = requestId;
	}

	public String getEmailAddress()
	{
		return this.emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public long getAmount()
	{
		return this.amount;
	}

	public void setAmount(long amount)
	{
		this.amount = amount;
	}

	public boolean isActive()
	{
		return this.active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isMonthly()
	{
		return this.monthly;
	}

	public void setMonthly(boolean monthly)
	{
		this.monthly = monthly;
	}

	public String getFullBankaccount()
	{
		return this.fullBankaccount;
	}

	public void setFullBankaccount(String fullBankaccount)
	{
		this.fullBankaccount = fullBankaccount;
	}

	public String getMobileNrtoquery()
	{
		return this.mobileNrtoquery;
	}

	public void setMobileNrtoquery(String mobileNrtoquery)
	{
		this.mobileNrtoquery = mobileNrtoquery;
	}

	/**
	 * Uses a get prefix rather than is, matching the "IsOta" parameter name in the start step's
	 * list.
	 */
	public boolean getIsOta()
	{
		return this.isOta;
	}

	public void setIsOta(boolean isOta)
	{
		this.isOta = isOta;
	}

	public String getMandateText()
	{
		return this.mandateText;
	}

	public void setMandateText(String mandateText)
	{
		this.mandateText = mandateText;
	}

	public boolean isAutoCharge()
	{
		return this.autoCharge;
	}

	public void setAutoCharge(boolean autoCharge)
	{
		this.autoCharge = autoCharge;
	}

	public int getResultCode()
	{
		return this.resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

}
