/*
 * Sends money to another mobile number in two server calls. The constructor sets the start call to
 * "PayYourFriends", sending ToMobileNumber, Amount and Description and reading back RequestId and
 * Status. It sets the confirmation call to "ConfirmMinitix", sending RequestId and
 * ConfirmationCode and reading back RequestId and ResultCode. confirmPayYourFriend runs the
 * confirmation call and needs the status to be InProgress first. The fields below share their
 * names with those keys. payYourFriend is a separate route that posts a map built by the caller
 * straight to the start path.
 */
package myorder.paymentprovider.minitix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOPayYourFriendTransaction extends MOTransaction
{
	public MOPayYourFriendTransaction()
	{
		//Start
		setStartTransactionPath("PayYourFriends");
		//Confirmation path
		setFillWalletPath("ConfirmMinitix");
		List<String> params = new ArrayList<String>();
		params.add("ToMobileNumber");
		params.add("Amount");
		params.add("Description");
		setStartTransactionParams(params);
		List<String> returnParams = new ArrayList<String>();
		returnParams.add("RequestId");
		returnParams.add("Status");
		setStartTransactionReturnParams(returnParams); 
		List<String> fillWalletParams = new ArrayList<String>();
		fillWalletParams.add("RequestId");
		fillWalletParams.add("ConfirmationCode");
		setFillWalletParams(fillWalletParams);
		List<String> confirmReturnParams = new ArrayList<String>();
		confirmReturnParams.add("RequestId");
		confirmReturnParams.add("ResultCode");
		setFillWalletReturnParams(confirmReturnParams);
	}
	
	public PaymentProvider getInfo() 
	{
		return new PaymentProvider(true,true,"PayYourFriend",6, true, "Pay Your Friend", "Pay Your Friend");
	}
	
	
	
	private static final long serialVersionUID = 5812230673659297082L;
	private String confirmationCode;
	private String requestId;
	private int resultCode;
	private int amount;
	private String toMobileNumber;
	private String description;

	/**
	 * Skips the key lists and this object's fields: the caller's map goes as is to
	 * "PayYourFriends", the raw response map is returned, and the status does not change.
	 */
	public Map<String,Object> payYourFriend(Map<String,Object> params)throws Exception
	{
		return MyOrder.getInstance().load("PayYourFriends", params);
	}
	
	public void confirmPayYourFriend()throws Exception
	{
		// Confirming is allowed only while the status is InProgress; any other status throws
		// before a request is sent.
		if(this.getStatus() != MOTransactionStatus.InProgress)
		{
			throw new Exception("No transaction in progress");
		}
		else
		{
			this.setStatus(MOTransactionStatus.Confirmed);
			Map<String,Object> params = prefillParams(getFillWalletParams());
			Map<String,Object> result = MyOrder.getInstance().load(getFillWalletPath(), params);
			fillParams(getFillWalletReturnParams(), result);
			// A result code above zero finishes the transaction. Zero or below, e.g. 0 for a wrong
			// code, puts the status back to InProgress and throws "Invalid code", so
			// confirmPayYourFriend can be called again with another confirmation code.
			if(getResultCode()>0)
				this.setStatus(MOTransactionStatus.Finished);
			else
			{
				this.setStatus(MOTransactionStatus.InProgress);
				throw new MyOrderAPIException("Invalid code");
			}
		}
	}
	public String getConfirmationCode() {
		return confirmationCode;
	}
	public void setConfirmationCode(String confirmationCode) {
		this.confirmationCode = confirmationCode;
	}
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public String getToMobileNumber() {
		return toMobileNumber;
	}
	public void setToMobileNumber(String toMobileNumber) {
		this.toMobileNumber = toMobileNumber;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
