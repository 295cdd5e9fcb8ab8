/*
 * Configures a withdrawal from the wallet in two server steps. "WithdrawFromWallet" sends Amount
 * and reads back RequestId. "ConfirmMinitix" then sends RequestId and ConfirmationCode and again
 * reads back RequestId. The class only holds fields named after those keys and adds no method that
 * runs the steps. Unlike the pay-your-friend flow, no ResultCode is read back, so the confirmation
 * response carries no success code for this class to check.
 */
package myorder.paymentprovider.withdraw;

import java.util.ArrayList;
import java.util.List;

import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOWithdrawTransaction extends MOTransaction
{
	public MOWithdrawTransaction()
	{
		//Start
		setStartTransactionPath("WithdrawFromWallet");
		//Confirmation path
		setFillWalletPath("ConfirmMinitix");
		List<String> params = new ArrayList<String>();
		params.add("Amount");
		setStartTransactionParams(params);
		List<String> returnParams = new ArrayList<String>();
		returnParams.add("RequestId");
		setStartTransactionReturnParams(returnParams); 
		List<String> fillWalletParams = new ArrayList<String>();
		fillWalletParams.add("RequestId");
		fillWalletParams.add("ConfirmationCode");
		setFillWalletParams(fillWalletParams);
		List<String> confirmReturnParams = new ArrayList<String>();
		confirmReturnParams.add("RequestId");
		setFillWalletReturnParams(confirmReturnParams);
	}
	
	public PaymentProvider getInfo() 
	{
		return new PaymentProvider(true,true,"Withdraw",8, true, "Withdraw", "Withdraw");
	}
	
	
	private static final long serialVersionUID = -5494700932129422468L;
	private String confirmationCode;
	private String requestId;
	private int amount;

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

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
