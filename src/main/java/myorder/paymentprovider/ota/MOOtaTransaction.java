/*
 * Sets up a direct-debit transaction in three server steps. The start step confirms a code through
 * "ConfirmMinitix", sending RequestId and ConfirmationCode and reading back RequestId. The charge
 * step goes through "ChargeOta" with Price, IsOrder and Iban, and no return keys are listed for
 * it. The order is then placed through "PlaceOrder", with ConfirmationCode and RequestId under the
 * "OtaInfo" key. checkAllowance is a separate request that stands apart from these steps.
 */
package myorder.paymentprovider.ota;

import java.util.ArrayList;
import java.util.List;

import myorder.MyOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;

public class MOOtaTransaction extends MOTransaction
{
	public MOOtaTransaction()
	{
		//Start
		setStartTransactionPath("ConfirmMinitix");
		//Charge path
		setFillWalletPath("ChargeOta");
		//Set place order path
		setPlaceOrderPath("PlaceOrder");
		List<String> params = new ArrayList<String>();
		params.add("RequestId");
		params.add("ConfirmationCode");
		setStartTransactionParams(params);
		List<String> returnParams = new ArrayList<String>();
		returnParams.add("RequestId");
		setStartTransactionReturnParams(returnParams); 
		List<String> fillWalletParams = new ArrayList<String>();
		fillWalletParams.add("Price");
		fillWalletParams.add("IsOrder");		
		fillWalletParams.add("Iban");		
		setFillWalletParams(fillWalletParams);
		setFillWalletReturnParams(null);
		setPlaceOrderTransactionKey("OtaInfo");
		List<String> placeOrderTransactionParams= new ArrayList<String>();
		placeOrderTransactionParams.add("ConfirmationCode");
		placeOrderTransactionParams.add("RequestId");
		setPlaceOrderTransactionParams(placeOrderTransactionParams);
	}
	
	public PaymentProvider getInfo() 
	{
		return new PaymentProvider(true,true,"OTA",6, true, "With OTA you directly debit from your previously used bank account. Also, OTA can be used to put money safely in your MiniTix wallet of Rabobank", "Eenmalige machtiging");
	}
	

	private static final long serialVersionUID = 1973629183634238173L;
	private String confirmationCode;
	private String requestId;
	private boolean isOrder;
	private String iban;

	public void checkAllowance()throws Exception
	{
		// Chooses the endpoint from the base isOpen() flag, e.g. true gives "Open/OtaAllowedOpen".
		// No parameters are sent and the response is dropped, so the only result a caller sees is
		// whether load throws.
		String path = isOpen() ? "Open/OtaAllowedOpen" : "OtaAllowed";
		MyOrder.getInstance().load(path, null)	;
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
	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}
}
