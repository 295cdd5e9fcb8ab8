package myorder.paymentprovider;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.order.MOOrder;
import myorder.order.OrderItem;
import myorder.order.utils.MOConstant;

/**
 * MOTransaction is the abstract parent class for the different payment
 * provider transactions.<br/>
 * <br/>
 * This class has couple of extended functionalities:
 * <ul>
 * 
 * <li>Set paths for starting a transaction, filling the wallet and placing an
 * order</li>
 * 
 * <li>Prepares the request parameters of each step from the fields of the
 * transaction</li>
 * 
 * <li>Stores the return data of each step in the fields of the
 * transaction</li>
 * 
 * <li>Distinguishes between a logged in session and an open transaction,
 * which uses the "Open" variants of the paths</li>
 * 
 * </ul>
 * 
 * <br/>
 * 
 */

public abstract class MOTransaction implements Serializable {

	private static final long serialVersionUID = 3955037989902544865L;

	public static String InfoKeyProvider = "InfoKeyProvider";

	public enum MOTransactionStatus {
		NotStarted, InProgress, Confirmed, Canceled, Finished, Error
	}

	/**
	 * status indicating the stage of the current transaction indicating if it's
	 * initiated, under process, confirmed, finished, or any other errors that
	 * may occur through out the process.
	 * <p>
	 * <ul>
	 * <li>Not Started - Transaction has not been started</li>
	 * <li>In progress - Transaction is being executed</li>
	 * <li>Confirmed - Transaction confirmation user input for confirming
	 * transactions that need further data input/li>
	 * <li>Canceled - Transaction is cancelled</li>
	 * <li>Finished - Transaction has finished successfully</li>
	 * <li>Error - Transaction may have failed or gets discontinued placing the
	 * process in error status</li>
	 * </ul>
	 * 
	 * 
	 **/

	private MOTransactionStatus status = MOTransactionStatus.NotStarted;

	/**
	 * To be appended to baseURL Denotes path for initiation or start of
	 * transaction appended to the base path. For an open transaction it is
	 * prefixed with "Open/" and suffixed with "Open".
	 *
	 */
	private String startTransactionPath;
	/**
	 * To be appended to baseURL denotes path used for funding wallet. Open
	 * process renders the appended string.
	 *
	 */
	private String fillWalletPath;

	/**
	 * To be appended to baseURL denotes path used for placing an order in
	 * MyOrder servers. Open process renders the appended string.
	 *
	 */
	private String placeOrderPath;
	/**
	 * Parameter array used for initiating or start of a transaction and filter
	 * the required parameters.
	 *
	 */
	private List<String> startTransactionParams;
	/**
	 * Response array from server used for return after startTransaction
	 * 
	 * @see MOTransaction#startTransactionParams
	 */
	private List<String> startTransactionReturnParams;

	/**
	 * Parameter array used for a fill wallet transaction and filter the
	 * required parameters.
	 *
	 */
	private List<String> fillWalletParams;
	/**
	 * Response array from server used for return after fillWallet
	 * 
	 * @see MOTransaction#fillWalletParams
	 */
	private List<String> fillWalletReturnParams;

	/**
	 * Parameter array used for a placeOrder transaction and filter the required
	 * parameters.
	 *
	 */
	private List<String> placeOrderParams;
	/**
	 * Response array from server used for return after placeOrder
	 * 
	 * @see MOTransaction#placeOrderParams
	 */
	private List<String> placeOrderReturnParams;
	/**
	 * Description of transaction provided by implemented repective provider
	 * class or the MyOrder server side
	 *
	 */
	private String description;

	private String placeOrderTransactionKey;

	private List<String> placeOrderTransactionParams;

	private Long price;

	private MOOrder order;

	@SuppressWarnings("unused")
	private boolean isOrder;

	private String externalOrderId;

	@SuppressWarnings("unused")
	private String paymentMethod;

	private List<OrderItem> items;

	private String orderId;

	/**
	 * Basic initialization of object: Prepares parameters for transaction.
	 *
	 */

	public MOTransaction() {

		setPlaceOrderPath("PlaceOrderV3");
		List<String> placeOrderParams = new ArrayList<String>();
		placeOrderParams.add("ExternalOrderId");
		placeOrderParams.add("Price");
		placeOrderParams.add("PaymentMethod");
		placeOrderParams.add("Items");
		placeOrderParams.add("OrderId");
		setPlaceOrderParams(placeOrderParams);
		paymentMethod = getInfo().getPaymentMethodName();

		List<String> placeOrderReturnParams = new ArrayList<String>();
		setPlaceOrderReturnParams(placeOrderReturnParams);

	}

	public PaymentProvider getInfo() {
		return new PaymentProvider(false, false, "Generic", 0, false,
				"Generic transaction", "Generic transaction");
	}

	/**
	 * Starts a transaction for filling the wallet, only if the path for filling
	 * the wallet exists. Otherwise an exception is thrown.
	 * 
	 * @throws Exception
	 *             Thrown if any error occurs.
	 */

	public void fillWallet() throws Exception {
		order = null;
		isOrder = false;

		if (getFillWalletPath() == null) {

			throw new Exception("can not find the url for fill wallet");
		}

		start();
	}

	/**
	 * Starts a transaction for placing an order, only if the path for placing
	 * an order exists. Otherwise an exception is thrown.
	 * 
	 * @param order
	 *            Instance of decoded MOOrder	 
	 * @throws Exception
	 *             Thrown if any error occurs.
	 */

	public void placeOrder(MOOrder order) throws Exception {
		isOrder = true;
		populatePlaceOrderParams(order);
		if (getPlaceOrderPath() == null) {

			throw new Exception("can not find the url for place order");
		}

		start();
	}

	/**
	 * Internal function prepares required parameters for the placeOrder
	 * process.
	 * <p>
	 * @see MOTransaction#placeOrder(MOOrder)
	 * @see MOOrder
	 * @param order
	 *            Instance of decoded MOOrder
	 */

	private void populatePlaceOrderParams(MOOrder order) {

		this.order = order;
		externalOrderId = order.getExternalOrderId();
		items = order.getOrderItems();
		price = Math.round(order.getPrice() * 100);
		orderId = order.getOrderId();
	}

	/**
	 * Confirms the general transaction depending on whether it is an order or
	 * wallet transaction
	 * 
	 * @throws Exception
	 *             Thrown if no transaction is in progress.
	 * 
	 */
	public void confirm() throws Exception {
		if (status != MOTransactionStatus.InProgress)
			throw new Exception("No transaction in progress");
		setStatus(MOTransactionStatus.Confirmed);
		if (order == null) {
			confirmFillWallet();
		} else {
			confirmPlaceOrder();
		}
	}

	/**
	 * Confirm step with arguments when the payment method is an automatic
	 * recharge.
	 * 
	 * @param isTwoStepProcess
	 *            Boolean for calling saveMinitix.
	 * @throws Exception
	 *             Thrown if no transaction is in progress.
	 * 
	 */

	public void confirmAutoRechargeStep(boolean isTwoStepProcess)
			throws Exception {
		if (status != MOTransactionStatus.InProgress) {
			throw new Exception("No transaction in progress");
		}

		List<String> confirmMinitixParams = new ArrayList<String>();
		confirmMinitixParams.add("RequestId");
		confirmMinitixParams.add("ConfirmationCode");
		Map<String, Object> params = prefillParams(confirmMinitixParams);
		List<String> confirmMinitixReturnParams = new ArrayList<String>();
		confirmMinitixReturnParams.add("RequestId");
		Map<String, Object> response = MyOrder.getInstance()
				.load("ConfirmMinitix", params);
		fillParams(confirmMinitixReturnParams, response);
		if (isTwoStepProcess) {
			saveMinitix();
		}
	}

	/**
	 * Function to save the MiniTix account of the user on the server
	 *
	 */
	public void saveMinitix() throws Exception {
		if (status != MOTransactionStatus.InProgress) {
			throw new Exception("No transaction in progress");
		}
		List<String> saveMinitixParams = new ArrayList<String>();
		saveMinitixParams.add("EmailAddress");
		saveMinitixParams.add("FullBankaccount");
		saveMinitixParams.add("Amount");
		saveMinitixParams.add("Active");
		saveMinitixParams.add("Monthly");
		Map<String, Object> params = prefillParams(saveMinitixParams);
		List<String> saveMinitixReturnParams = new ArrayList<String>();
		saveMinitixReturnParams.add("RequestId");
		saveMinitixReturnParams.add("ResultCode");
		Map<String, Object> response = MyOrder.getInstance().load(
				"Minitix/SaveMinitixAccount", params);
		fillParams(saveMinitixReturnParams, response);
	}

	public void cancel() {
		setStatus(MOTransactionStatus.Canceled);
	}

	/**
	 *  Gathers the start parameters, clears the return fields of all steps and
	 *  sets the transaction in progress. When a start path exists, the start
	 *  request is sent and its response fills the start return fields.
	 * <ul>
	 * <li>In progress if successful</li>
	 * <li>Error if the start request fails; the error is rethrown</li>
	 * <ul>
	 * 
	 * 
	 * @throws Exception When the session is missing or the server returns an error.
	 */
	protected void start() throws Exception {
		if (!isOpen() && !MyOrder.getInstance().isLoggedIn())
			throw new MyOrderAPIException(MOConstant.SESSION_ERROR,
					"User does not exist or session has expired.");

		Map<String, Object> params = prefillParams(startTransactionParams);
		setStatus(MOTransactionStatus.NotStarted);

		fillParams(startTransactionReturnParams, null, true);
		fillParams(fillWalletReturnParams, null, true);
		fillParams(placeOrderReturnParams, null, true);
		setStatus(MOTransactionStatus.InProgress);
		if (getStartTransactionPath() == null)
			return;
		try {
			Map<String, Object> response = MyOrder.getInstance().load(
					getStartTransactionPath(), params);
			fillParams(startTransactionReturnParams, response);

		} catch (Exception e) {
			setStatus(MOTransactionStatus.Error);

			throw e;
		}

	}

	/**
	 * Called when the status of the transaction between the client and server
	 * is confirmed.
	 * 
	 * @throws Exception
	 *             When server refuses to complete
	 * @see MOTransactionStatus
	 * 
	 *      <ul>
	 *      <li>Prefills parameters from given parameters and assigns response
	 *      paramters for finalizing transaction. Sets status of transaction
	 *      finished</li>
	 * 
	 *      </ul>
	 */
	private void confirmFillWallet() throws Exception {
		// fill wallet

		Map<String, Object> params = prefillParams(fillWalletParams);
		Map<String, Object> response = MyOrder.getInstance().load(
				getFillWalletPath(), params);
		fillParams(fillWalletReturnParams, response);
		setStatus(MOTransactionStatus.Finished);
	}

	/**
	 * Internal function responsible for completing the order process by
	 * collecting all the available data surrounding the transaction. Provider
	 * specific parameters are nested under the transaction key when set.
	 *
	 * @throws Exception
	 *             Error messages for any failure in the transaction process
	 *             received from the server response.
	 */

	private void confirmPlaceOrder() throws Exception {

		Map<String, Object> params = prefillParams(placeOrderParams);

		if (placeOrderTransactionKey != null) {
			Map<String, Object> transactionParams = prefillParams(placeOrderTransactionParams);
			if (transactionParams == null)
				throw new Exception("Can not find the required params");
			params.put(placeOrderTransactionKey, transactionParams);
		}
		Map<String, Object> response = MyOrder.getInstance().load(
				getPlaceOrderPath(), params);
		fillParams(placeOrderReturnParams, response);
		setStatus(MOTransactionStatus.Finished);
	}

	/**
	 * Assigns data to a map of required parameters array from a list.
	 * 
	 * @param params
	 *            List of the required fields for the next part of the
	 *            transaction
	 * @return Map<String, Object> Map of parameters for next stage of
	 *         transaction
	 */

	protected Map<String, Object> prefillParams(List<String> params) {
		if (params == null)
			return null;

		Map<String, Object> filledParams = new HashMap<String, Object>();

		String getter;
		Object value;
		for (String param : params) {
			getter = param.substring(0, 1).toLowerCase() + param.substring(1);
			value = runtimeGet(getter);
			if (value != null)
				filledParams.put(param, value);
		}
		return filledParams;
	}

	/**
	 * Sets the fields named in params from the response values. Wrapper of
	 * {@link #fillParams(List, Map, Boolean)} requiring that all
	 * <u>supplied</u> parameters have a value
	 * 
	 * @param params
	 *            List of required parameters.
	 * @param values
	 *            Map of response data
	 * @throws Exception
	 *             In case a parameter fulfilment fails.
	 */
	protected void fillParams(List<String> params, Map<String, Object> values)
			throws Exception {
		fillParams(params, values, false);
	}

	/**
	 * Sets the fields named in params from the response values.
	 * 
	 * @param params
	 *            List of required parameters
	 * @param values
	 *            Map of response data
	 * @param allowNull
	 *            Whether missing values are allowed
	 * @throws Exception
	 *             Error in case of a missing value
	 */
	private void fillParams(List<String> params, Map<String, Object> values,
			Boolean allowNull) throws Exception {
		if (params == null)
			return;
		if (values == null)
			values = new HashMap<String, Object>();
		String setter;
		Object value;
		for (String param : params) {
			setter = param.substring(0, 1).toLowerCase() + param.substring(1);
			value = values.get(param);
			if (value == null && !allowNull)
				throw new MyOrderAPIException("Incorrect parameters");
			runtimeSet(setter, value);
		}
	}

	/**
	 * Function to determine the latest transaction status
	 * 
	 * @param transactionId
	 *            Internal order and transaction identifier
	 * @return Map (<String, Object>) Key and value (in object) pairs containing
	 *         detailed transaction information request.
	 * @throws Exception
	 *             Thrown when either fails due to incorrect request or server
	 *             error.
	 */

	public Map<String, Object> getPaymentTransactionStatus(String transactionId)
			throws Exception {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("TransactionId", transactionId);
			return MyOrder.getInstance().load(
					"open/GetPaymentTransactionStatus", params);
		} catch (Exception e) {
			setStatus(MOTransactionStatus.Error);

			throw e;
		}
	}

	/**
	 * Returns the current transaction state detailing the progress of the order
	 * fulfilment
	 * 
	 * @return MOTransactionStatus Enum State used to manage the transaction
	 */

	public MOTransactionStatus getStatus() {
		return status;
	}

	/**
	 *
	 * Sets the path for starting the transaction.
	 * 
	 * @param startTransactionPath
	 *            String of the order step path required for the server to
	 *            indicate that transaction has started successfully.
	 *
	 */
	public void setStartTransactionPath(String startTransactionPath) {
		this.startTransactionPath = startTransactionPath;
	}

	/**
	 * Sets application programming interface path for filling the MyOrder user
	 * wallet
	 * 
	 * @param fillWalletPath
	 *            Sets the path for filling the wallet.
	 */
	public void setFillWalletPath(String fillWalletPath) {
		this.fillWalletPath = fillWalletPath;
	}

	/**
	 * Sets application programming interface path for placing an order to
	 * MyOrder servers.
	 *
	 * @param placeOrderPath
	 *            String Sets the path for placing the order.
	 * 
	 */
	public void setPlaceOrderPath(String placeOrderPath) {
		this.placeOrderPath = placeOrderPath;
	}

	/**
	 * Sets the parameters required to start the transaction
	 * 
	 * @param startTransactionParams
	 *            List of the required parameters for MyOrderServers in order to
	 *            complete a transaction via specific payment provider.
	 */
	public void setStartTransactionParams(List<String> startTransactionParams) {
		this.startTransactionParams = startTransactionParams;
	}

	/**
	 * Sets the return parameters of the start request
	 * 
	 * @param startTransactionReturnParams
	 *            List of return parameters for interpreting server response
	 */
	public void setStartTransactionReturnParams(
			List<String> startTransactionReturnParams) {
		this.startTransactionReturnParams = startTransactionReturnParams;
	}

	/**
	 * Sets the parameters submitted for filling the wallet
	 * 
	 * @param fillWalletParams
	 *            List of required parameter names
	 */
	public void setFillWalletParams(List<String> fillWalletParams) {
		this.fillWalletParams = fillWalletParams;
	}

	/**
	 * Retrieves the fill wallet parameters
	 * 
	 * @return Returns an List of the required parameters to be submitted to the
	 *         server for interpretation
	 */
	public List<String> getFillWalletParams() {
		return fillWalletParams;
	}

	/**
	 * Sets the return parameters of the fill wallet request
	 * 
	 * @param fillWalletReturnParams
	 *            List of return parameter names
	 */
	public void setFillWalletReturnParams(
			List<String> fillWalletReturnParams) {
		this.fillWalletReturnParams = fillWalletReturnParams;
	}

	/**
	 * Retrieves the return parameters of the fill wallet request
	 * 
	 * @return Returns a list of the parameters expected in the server response
	 */
	public List<String> getFillWalletReturnParams() {
		return fillWalletReturnParams;
	}

	/**
	 * Sets the parameters submitted for placing an order.
	 * 
	 * @param placeOrderParams
	 *            List of required data about order transaction
	 *
	 */
	public void setPlaceOrderParams(List<String> placeOrderParams) {
		this.placeOrderParams = placeOrderParams;
	}

	/**
	 * @param placeOrderReturnParams
	 *            Return parameters of the place order request
	 */
	public void setPlaceOrderReturnParams(
			List<String> placeOrderReturnParams) {
		this.placeOrderReturnParams = placeOrderReturnParams;
	}

	/**
	 * Sets the key under which the transaction parameters are nested in the
	 * place order request
	 * 
	 * @param placeOrderTransactionKey
	 *            Key for the provider specific parameters
	 */
	public void setPlaceOrderTransactionKey(String placeOrderTransactionKey) {
		this.placeOrderTransactionKey = placeOrderTransactionKey;
	}

	/**
	 * Filtered provider required parameters for progressing an order process.
	 * 
	 * @param placeOrderTransactionParams
	 *            List of the required parameter by servers for interaction
	 *            pertaining to the provider
	 */
	public void setPlaceOrderTransactionParams(
			List<String> placeOrderTransactionParams) {
		this.placeOrderTransactionParams = placeOrderTransactionParams;
	}

	/**
	 * Returns true when the provider supports open transactions and the user
	 * is not logged in, otherwise false.
	 * 
	 * @return boolean Whether the transaction runs without a session.
	 *
	 */
	public boolean isOpen() {

		return getInfo().isOpen() && !MyOrder.getInstance().isLoggedIn();
	}

	/**
	 * Returns the path for transaction to start. Depends on getting
	 * parameterisation and session status<br>
	 * OPEN and Logged In (with session) are mutually exclusive<br>
	 * <br>
	 * <ul>
	 * <li>Open: Start Transaction path is extended with <b>Open</b> in order not to require a session</li>
	 * <li>Logged In (placing a new order): Start transaction keeps its original path</li>
	 * </ul>
	 * 
	 * @return String Path with indicated sessions
	 * @see #isOpen()
	 **/
	public String getStartTransactionPath() {
		if (startTransactionPath == null)
			return null;
		return (isOpen()) ? "Open/" + startTransactionPath + "Open"
				: startTransactionPath;
	}

	/**
	 * Returns path for filling wallet with respect to the session status.
	 * <ul>
	 * <li>Open - the path is prefixed with "Open/" and extended with
	 * "Open"</li>
	 * <li>Logged in - the path is returned unchanged</li>
	 * </ul>
	 * 
	 * @return fillWalletPath: String
	 * @see #isOpen()
	 **/

	public String getFillWalletPath() {
		if (fillWalletPath == null)
			return null;

		return (isOpen()) ? "Open/" + fillWalletPath + "Open" : fillWalletPath;
	}

	/**
	 * Returns the place order path: PlaceOrderV3 when the order has an order
	 * ID, otherwise PlaceOrderV2.<br>
	 * <br>
	 * <ul>
	 * 
	 * <li>Open - the path is prefixed with "Open/" and extended with "Open".
	 * eg. Open/PlaceOrderV2Open</li>
	 * 
	 * <li>Regular - Path is returned the same way without appending</li>
	 * 
	 * </ul>
	 *
	 * @return placeOrderPath: String Address for initiating order transaction
	 *         process
	 *
	 */

	public String getPlaceOrderPath() {
		if (placeOrderPath == null)
			return null;
		if (order != null && order.getOrderId() != null
				&& !order.getOrderId().equalsIgnoreCase("")) {
			setPlaceOrderPath("PlaceOrderV3");
		} else {
			setPlaceOrderPath("PlaceOrderV2");
		}

		return (isOpen()) ? "Open/" + placeOrderPath + "Open" : placeOrderPath;
	}

	/**
	 * Sets a field of this object or one of its superclasses by name via
	 * reflection.
	 * 
	 * @param fieldName
	 *            Name of the field
	 * @param fieldValue
	 *            Value of the field
	 * @return boolean regarding the success of the setting field value
	 * 
	 */

	private boolean runtimeSet(String fieldName, Object fieldValue) {
		Class<?> clazz = this.getClass();
		while (clazz != null) {
			try {

				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(this, fieldValue);
				return true;
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Get function for {@link #runtimeSet(String, Object) runtimeSet}
	 * 
	 * @param fieldName
	 *            Name of the entity field to be retrieved
	 */
	@SuppressWarnings("unchecked")
	private <E> E runtimeGet(String fieldName) {
		Class<?> clazz = this.getClass();
		while (clazz != null) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return (E) field.get(this);
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * @return double, price in euros
	 */
	public double getPrice() {
		return (double) (price) / 100;
	}

	/**
	 * 
	 * @param price
	 *            in euros, stored as euro-cents
	 */
	public void setPrice(double price) {
		this.price = Math.round(price * 100);

	}

	/**
	 * @return the external order ID
	 */
	public String getExternalOrderId() {
		return externalOrderId;
	}

	/**
	 * @param externalOrderId
	 *            the externalOrderId to set
	 */
	public void setExternalOrderId(String externalOrderId) {
		this.externalOrderId = externalOrderId;
	}

	public List<OrderItem> getItems() {
		return items;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(List<OrderItem> items) {
		this.items = items;
	}

	/**
	 * Retrieve minitix account of user
	 * 
	 * @param params
	 * @return Map
	 * @throws Exception
	 */

	public Map<String, Object> getMoMinitixAccount(Map<String, Object> params)
			throws Exception {
		return MyOrder.getInstance().load("Minitix/GetMinitixAccount", params);
	}

	/**
	 * Fetches the initial mandate data from the server
	 *
	 * @return InitMandate
	 **/
	public Map<String, Object> getInitMandate(Map<String, Object> params)
			throws Exception {
		return MyOrder.getInstance().load("Open/GetInitMandate", params);
	}

	/**
	 * @return Order
	 */
	public MOOrder getOrder() {
		return order;
	}

	/**
	 * @param status
	 */
	protected void setStatus(MOTransactionStatus status) {
		this.status = status;
	}

	/**
	 * @return Description: Description of the transaction process
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            : Description initially set from transaction provider
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return orderId
	 */
	public String getOrderId() {
		return orderId;
	}

	/**
	 * @param orderId
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

}
