/*
 * Singleton front end for a payment client that keeps a registry of transaction classes keyed by
 * PaymentProvider, the login state, and the user's stored credentials. Session id, phone, API key
 * and secret are pushed into the static MOApiConnection, which every server call in this class
 * uses through load. The constructor registers the transaction types, marks all of them as
 * configured and selects the live environment. A MOCredentialStorage must be supplied through
 * setCredentialStorage before any method that reads or writes stored values, including
 * newTransactionForProvider; otherwise getCredentialStorage throws. Only one transaction is
 * current at a time, and starting a new one cancels the previous one.
 */
package myorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;
import myorder.listeners.VerifyPaymentOrderListener;
import myorder.model.OrderHistory;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.auto.MOAutoRechargeTransaction;
import myorder.paymentprovider.card.MOCardTransaction;
import myorder.paymentprovider.cashless.MOMyCashlessTransaction;
import myorder.paymentprovider.creditcard.MOCreditCardTransaction;
import myorder.paymentprovider.ideal.MOIdealTransaction;
import myorder.paymentprovider.minitix.MOMiniTixTransaction;
import myorder.paymentprovider.minitix.MOPayYourFriendTransaction;
import myorder.paymentprovider.ota.MOOtaTransaction;
import myorder.paymentprovider.paypal.MOPayPalTransaction;
import myorder.paymentprovider.withdraw.MOWithdrawTransaction;

import org.json.JSONArray;

public class MyOrder {

    /**
     * setEnvironment maps each value to an API base URL; None and Mock both fall to the default
     * branch and share one URL.
     */
    public enum MyOrderEnvironment {
        MyOrderEnvironmentNone,
        MyOrderEnvironmentLive,
        MyOrderEnvironmentSandbox,
        MyOrderEnvironmentPlayground,
        MyOrderEnvironmentMock
        ;
    }
    /**
     * Created lazily by getInstance under the class lock; the constructor also assigns it.
     */
    private static MyOrder instance = null;

    /**
     * Logout writes an empty string under this key instead of removing it, and initSession treats
     * an empty value the same as no stored session.
     */
    private static final String LOGIN_SESSION_KEY = "login_SESSION_KEY";
    private static final String PHONE_NUMBER_KEY = "phoneNumber";
    /**
     * Static, so one storage is shared by the singleton; it stays null until setCredentialStorage
     * is called.
     */
    private static MOCredentialStorage credentialStorage ;


    /**
     * Maps each provider descriptor to the class instantiated for it, covering the plain providers
     * and the four option types.
     */
    private Map<PaymentProvider,Class<MOTransaction>> availablePaymentTransactions;
    /**
     * Holds only the four option types, which are also present in availablePaymentTransactions.
     */
    private Map<PaymentProvider,Class<MOTransaction>> availablePaymentOptions;

    /**
     * Latest transaction handed out by newTransactionForProvider; it is cancelled when the next
     * one is created.
     */
    private MOTransaction currentTransaction;
    /**
     * isLoggedIn also requires a non-empty session id on the connection, so this flag alone is not
     * the login test.
     */
    private boolean loggedIn;
    private MyOrderEnvironment environment;
    /**
     * In whole currency units (server hundredths divided by 100); null until updateBalance
     * succeeds and again after logout.
     */
    private Double balance;
    
    /**
     * Name lookups in findPaymentProviderByName search this set first, then
     * configuredPaymentOptions.
     */
    private Set<PaymentProvider> configuredPaymentProviders;
    private Set<PaymentProvider> configuredPaymentOptions;
    private String defaultMerchantDescription;

    private VerifyPaymentOrderListener verifyPaymentOrderListener;
    private String urlScheme = "";
    /**
     * Set by each login call; it decides whether the new session id is persisted.
     */
    private boolean rememberSession;

    public static synchronized MyOrder getInstance() {
        if(instance == null)
        {
            instance = new MyOrder();
        }
        return instance;
    }

    




    /**
     * Each transaction type is instantiated once only to read its getInfo descriptor, which
     * becomes the key for its class, so lookups depend on PaymentProvider equality matching these
     * descriptors.
     */
    private MyOrder () {

        instance = this;

        Map<PaymentProvider,Class<MOTransaction>> paymentTransaction = new HashMap<>();
        
        MOTransaction transaction = new MOMiniTixTransaction();
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        transaction = new MOCardTransaction();
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        transaction = new MOCreditCardTransaction();
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        
        transaction = new MOIdealTransaction();
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());
        
        transaction = new MOOtaTransaction();
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        
        transaction = new MOPayPalTransaction();
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        Map<PaymentProvider,Class<MOTransaction>> paymentOptions = new HashMap<>();

        // Option types go into both maps so newTransactionForProvider can create them as well.
        transaction = new MOAutoRechargeTransaction();
        paymentOptions.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        transaction = new MOMyCashlessTransaction();
        paymentOptions.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        transaction = new MOPayYourFriendTransaction();
        paymentOptions.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        transaction = new MOWithdrawTransaction();
        paymentOptions.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());
        paymentTransaction.put(transaction.getInfo(),(Class<MOTransaction>) transaction.getClass());

        setAvailablePaymentTransactions(paymentTransaction);
        // keySet views of the maps are passed; setConfiguredPaymentProviders validates every key
        // and copies the set only if it has to add MiniTix.
        setConfiguredPaymentProviders(paymentTransaction.keySet());
        setAvailablePaymentOptions(paymentOptions);
        setConfiguredPaymentOptions(paymentOptions.keySet());
        // environment starts null, so this call always runs: it sets the live base URL and clears
        // any session id.
        setEnvironment(MyOrderEnvironment.MyOrderEnvironmentLive);
        setDefaultMerchantDescription("MyOrder");
    }
    
    /**
     * Returns null when the name resolves to no registered class or instantiation fails; in the
     * failure case currentTransaction is left unchanged. A name such as "ideal" matches
     * case-insensitively through findPaymentProviderByName.
     */
    public  MOTransaction newTransactionForProvider(String providerName) {

        MOTransaction t = null;
        Class<MOTransaction> transactionClass = availablePaymentTransactions.get(findPaymentProviderByName(providerName));
        if (transactionClass == null) {
            return null;
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor on the transaction
            // class.
            t = transactionClass.newInstance();
            t.setDescription(defaultMerchantDescription);
            // The previous transaction is cancelled before it is replaced, so only the newest can
            // still proceed.
            checkAndUpdatePreviousTransaction();
            currentTransaction = t;
            // Throws a RuntimeException, which is not caught here, when no credential storage has
            // been set.
            MOApiConnection.setPhone(getPhoneNumber());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Never returns null: a miss in both configured sets yields a fresh placeholder descriptor
     * carrying the given name, and a null name matches nothing and yields the placeholder too.
     */
    public PaymentProvider findPaymentProviderByName(String providerName) {        
        PaymentProvider pro = new PaymentProvider(false,false,providerName,0,false,null,null);
        boolean foundProvider = false;
        for (  PaymentProvider provider : this.configuredPaymentProviders) {
            if(provider.getName().equalsIgnoreCase(providerName))
            {
                pro = provider;
                foundProvider = true;
                break;
            }
        }
        if(!foundProvider)
        {
            for (  PaymentProvider provider : this.configuredPaymentOptions) {
                if(provider.getName().equalsIgnoreCase(providerName))
                {
                    pro = provider;
                    foundProvider = true;
                    break;
                }
            }
        }

        return pro;
    }

    /**
     * Builds a throwaway instance only to read its descriptor, leaving currentTransaction
     * untouched; reflection exceptions reach the caller.
     */
    public PaymentProvider transactionInfoForProvider(String providerName ) throws InstantiationException, IllegalAccessException {
        Class<MOTransaction> transactionClass = availablePaymentTransactions.get(findPaymentProviderByName(providerName));
        if (transactionClass == null) {
            return null;
        }
        MOTransaction t = transactionClass.newInstance();
        return t.getInfo();
    }

    public boolean isLoggedIn () {
        if (loggedIn) {
            // For example, after setEnvironment clears the session id this returns false even if
            // the flag was set earlier.
            return ((MOApiConnection.getSessionId()!=null) && !((MOApiConnection.getSessionId() .equals("")))) ;
        }
        return false;
    }

    /**
     * A null or empty password leads to a phone-only login: the stored phone number is pushed to
     * the connection first and the Password parameter is sent as given.
     */
    public void login (String password , boolean saveCredentials ) throws  Exception {

        rememberSession = saveCredentials;
        if (password ==null || password.equalsIgnoreCase("") ) {
            MOApiConnection.setPhone(getPhoneNumber());
        }
        
        Map<String,Object> params = new HashMap<>();
        params.put("Password",password);

        Map<String,Object> returnParam = load("Login.ashx",params);

        String sessionId = returnParam.get("SessionId").toString();
        String timeStamp = returnParam.get("TimeStamp").toString();
        if (sessionId !=null) {
            MOApiConnection.setSessionId(sessionId);
            MOApiConnection.setTimeStamp(timeStamp);
            this.loggedIn = true;
            // Persisted only when saveCredentials was true, so initSession can restore the session
            // when storage is set again.
            if(rememberSession)
                getCredentialStorage().put(LOGIN_SESSION_KEY,sessionId);
        }

    }

    /**
     * Passwordless login that always asks for the session to be remembered.
     */
    public void login() throws Exception {
        login(null,true);
    }
    
    public void logout()
    {
        // Clears every stored value, including API key, secret and phone number, before the empty
        // session marker is written back.
        getCredentialStorage().removeAll();

        MOApiConnection.setSessionId(null);
        getCredentialStorage().put(LOGIN_SESSION_KEY, "");
        this.loggedIn = false;
        balance = null;
    }
    
     public void register () throws Exception {
         Map<String,Object> params = new HashMap<>();
         // Always sends ForceRegistration=true; the response is discarded.
         params.put("ForceRegistration",true);
         load("Register.ashx",params);
     }
     
    /**
     * Null arguments are left out of the request; on success the session is set on the connection
     * but never written to credential storage.
     */
    public void verifyRegistration(String activationCode , String newPassword) throws Exception {
        Map<String,Object> params = new HashMap<>();
        if (activationCode!=null) {
            params.put("ActivationCode",activationCode);
        }
        if(newPassword != null) {
            params.put("NewPassword",newPassword);
        }
        Map<String,Object> returnParam = load("VerifyRegistration.ashx",params);

        String sessionId = returnParam.get("SessionId").toString();
        if (sessionId != null) {
            MOApiConnection.setSessionId(sessionId);
            loggedIn = true;
        }
    }
    
    /**
     * A null oldPassword selects SetPassword.ashx with only NewPassword; otherwise
     * EditPassword.ashx is called with both passwords.
     */
    public void updatePassword(String password , String oldPassword) throws Exception {
        String endpoint = "SetPassword.ashx";
        Map<String,Object> params = new HashMap<>();
        params.put("NewPassword",password);
        if (oldPassword != null ) {
            endpoint = "EditPassword.ashx";
            params.put("OldPassword",oldPassword);
        }
        load(endpoint,params);
    }
    
    /**
     * Checks only the loggedIn flag, not the session id, before calling the server.
     */
    public void updateBalance() throws Exception {
        if (!loggedIn) {
            throw new Exception("User is not logged in");
        }
        Map<String,Object> params = load("GetBalance.ashx",null);
        Integer tempBalance = (Integer) params.get("Balance");
        // The server amount is in hundredths, so 1250 becomes 12.5; if Balance is absent the
        // previous balance is kept.
        if (tempBalance != null) {
            balance = tempBalance / 100.0;
        }
        
    }

    /**
     * Uses the authenticated endpoint when a non-empty session id exists and the Open variant
     * otherwise; a reply without RequestId becomes a MyOrderAPIException.
     */
    public Object startEmailVerification(String email) throws Exception {
        String path = null;
        if (MOApiConnection.getSessionId()!=null && !"".equals(MOApiConnection.getSessionId())) {
            path = "StartEmailVerification";
        }
        else {
            path = "Open/StartEmailVerificationOpen";
        }

        Map<String,Object> params = new HashMap<>();
        params.put("Email", email);
        Map<String,Object> returnParam = load(path,params);
        if (returnParam.containsKey("RequestId")) {
            return returnParam.get("RequestId");
        }
        else {
            throw new MyOrderAPIException("Something went wrong Please try again");
        }

    }

    /**
     * Both values are checked for null and empty before any request; the endpoint is chosen from
     * the session id as in startEmailVerification.
     */
    public void verifyEmail (String requestId, String confirmationCode) throws Exception {
        if (requestId == null || "".equals(requestId) || confirmationCode==null||"".equals(confirmationCode)) {
            throw new MyOrderAPIException("Missing requestId/confirmationCode");
        }
        String path = null;
        if (MOApiConnection.getSessionId()!=null && !"".equals(MOApiConnection.getSessionId())) {
            path = "VerifyEmailAddress";
        }
        else {
            path = "Open/VerifyEmailAddressOpen";
        }
        Map<String,Object> params = new HashMap<>();
        params.put("RequestId", requestId);
        params.put("ConfirmationCode", confirmationCode);
        load(path,params);
    }
    
    public MyOrderEnvironment getEnvironment() {
        return environment;
    }
    
    /**
     * Re-selecting the current environment returns early and keeps the session; switching changes
     * the base URL and logs out in memory, while any session id kept in credential storage is left
     * in place.
     */
    public void setEnvironment(MyOrderEnvironment environment) {
        if(this.environment == environment) return;
        this.environment = environment;

        String url = null;
        switch (environment) {
            case MyOrderEnvironmentLive:
                url = "https://secure.payapi.example/mobile/API/";
                break;
            case MyOrderEnvironmentSandbox:
                url = "http://acc.payapi.example/API/";
                break;
            case MyOrderEnvironmentPlayground:
                url = "http://playground.payapi.example/API/";
                break;
            default:
                url = "http://pos.payapi.example/API/";
                break;
        }
        MOApiConnection.setBaseURL(url);
        MOApiConnection.setSessionId(null);
        loggedIn = false;
    }

    public String getApiKey() {
        return getCredentialStorage().get("apiKey");
    }

    /**
     * The key is stored and also set as the connection's user id.
     */
    public void setApiKey(String apiKey) {
        getCredentialStorage().put("apiKey", apiKey);
        MOApiConnection.setUserId(apiKey);
    }

    public String getApiSecret() {
        return getCredentialStorage().get("apiSecret");
    }

    /**
     * The secret is stored and also set as the connection's password.
     */
    public void setApiSecret(String apiSecret) {
        getCredentialStorage().put("apiSecret", apiSecret);
        MOApiConnection.setPassword(apiSecret);
    }

    public String getPhoneNumber() {
        return getCredentialStorage().get(PHONE_NUMBER_KEY);
    }

    /**
     * Stored and pushed at once, so later calls use the new number without another setup step.
     */
    public void setPhoneNumber(String phoneNumber) {
        getCredentialStorage().put(PHONE_NUMBER_KEY, phoneNumber);
        MOApiConnection.setPhone(phoneNumber);
    }

    /**
     * Throws a RuntimeException rather than returning null, so callers must set storage first.
     */
    public synchronized MOCredentialStorage getCredentialStorage() {
        if (credentialStorage == null) {
            throw   new RuntimeException("Provide the implementation class for MOCredentialStorage");
        }
        return credentialStorage;
    }

    /**
     * Replaces the static storage and immediately tries to restore a saved session from it.
     */
    public synchronized void setCredentialStorage(MOCredentialStorage credentialStorage) {
        MyOrder.credentialStorage = credentialStorage;
        initSession();
    }

    /**
     * A non-empty saved session id restores both the connection session and loggedIn; the phone
     * number is pushed either way.
     */
    private void initSession()
    {
        if(credentialStorage == null)return;
        String sessionKey = getCredentialStorage().get(LOGIN_SESSION_KEY);
        if(sessionKey != null && !sessionKey.equals("")) {
            MOApiConnection.setSessionId(sessionKey);
            loggedIn = true;
        }
        MOApiConnection.setPhone(getPhoneNumber());

    }

    /**
     * Returns a live keySet view that includes the option types as well.
     */
    public Set<PaymentProvider> getAvailablePaymentProviders() {
        return this.availablePaymentTransactions.keySet();
    }
    public Set<PaymentProvider> getAvailablePaymentOptions() {
        return this.availablePaymentOptions.keySet();
    }

    private void setAvailablePaymentOptions(Map<PaymentProvider, Class<MOTransaction>> availablePaymentOptions) {
        this.availablePaymentOptions = availablePaymentOptions;
    }

    private void setAvailablePaymentTransactions(Map<PaymentProvider, Class<MOTransaction>> availablePaymentTransactions) {
        this.availablePaymentTransactions = availablePaymentTransactions;
    }
    
    public Double getBalance () {
        return this.balance;
    }


    /**
     * Throws on the first provider without a registered transaction class, then adds a MiniTix
     * descriptor built here if the set lacks it; the set is copied only then, so the caller's set
     * is not changed by the addition.
     */
    public void setConfiguredPaymentProviders(Set<PaymentProvider> providers) {
        for (PaymentProvider provider:providers) {
            if (!availablePaymentTransactions.containsKey(provider)) {
                throw new RuntimeException("Provider "+ provider.getName() +" does not exist");
            }
        }

        PaymentProvider miniTix = new PaymentProvider(true,true,"MiniTix",1,false,null,null);
        if(!providers.contains(miniTix))
        {
            providers = new HashSet<>(providers);
            providers.add(miniTix);
        }
        this.configuredPaymentProviders = providers;
        
    }

    /**
     * Validated against the option registry only; unlike providers, nothing is added.
     */
    public void setConfiguredPaymentOptions(Set<PaymentProvider> providers) {
        for (PaymentProvider provider:providers) {
            if (!availablePaymentOptions.containsKey(provider)) {
                throw new RuntimeException("Option "+ provider.getName() +" does not exist");
            }
        }
        this.configuredPaymentOptions = providers;

    }

    public Set<PaymentProvider> getConfiguredPaymentOptions() {
        return configuredPaymentOptions;
    }

    public Set<PaymentProvider> getConfiguredPaymentProviders() {
        return configuredPaymentProviders;
    }

    public MOTransaction getCurrentTransaction () {
        return currentTransaction;
    }


    /**
     * Called before currentTransaction is replaced; with no previous transaction it does nothing.
     */
    private void checkAndUpdatePreviousTransaction()
    {
        if (currentTransaction== null) return;
        currentTransaction.cancel();
    }
    
    
    
    /**
     * Returns null, not an empty list, when History is missing or empty; each array element
     * becomes one OrderHistory in server order.
     */
    public List<OrderHistory> loadPurchaseHistory() throws Exception {
        Map<String,Object> params = load("GetHistory",null);
        JSONArray array = (JSONArray) params.get("History");
        if(array != null && array.length() > 0)
        {
            int length = array.length();
            List<OrderHistory> orderHistory = new ArrayList<>();
            for(int i = 0; i<length;i++)
            {
                orderHistory.add(new OrderHistory(array.getJSONObject(i)));
            }
            return orderHistory ;
        }
        return null;
    }

    /**
     * Returns the raw response map without parsing it.
     */
    public Map<String,Object>  loadWalletHistory() throws Exception  {
        return load("GetMinitixHistory",null);

    }

    /**
     * Every server call in this class passes through here; a SESSION_ERROR clears the connection
     * session and loggedIn before rethrowing, while the stored session key is not touched.
     */
    public Map<String,Object>  load(String path, Map<String,Object> parms) throws Exception {

        try{
            return MOApiConnection.load(path, parms);
        }
        catch(MyOrderAPIException apiException) {

            if(apiException != null && apiException.getErrorCode()!=null && apiException.getErrorCode().equalsIgnoreCase("SESSION_ERROR")){
                MOApiConnection.setSessionId(null);
                loggedIn = false;
                throw apiException;
            }
            else
            {
                throw apiException;
            }

        }
    }

    public String getDefaultMerchantDescription() {
        return defaultMerchantDescription;
    }

    public void setDefaultMerchantDescription(String defaultMerchantDescription) {
        this.defaultMerchantDescription = defaultMerchantDescription;
    }

    public VerifyPaymentOrderListener getVerifyPaymentOrderListener() {
        return verifyPaymentOrderListener;
    }

    public void setVerifyPaymentOrderListener(VerifyPaymentOrderListener verifyPaymentOrderListener) {
        this.verifyPaymentOrderListener = verifyPaymentOrderListener;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
    }

    /**
     * Success means the user exists; ACCOUNT_ERROR returns false, any other API error is rethrown,
     * and other exceptions are printed and rethrown.
     */
    public boolean userExist() throws Exception
    {
        try {
            load("UserExists",null);
        } catch (MyOrderAPIException ex) {
            if("ACCOUNT_ERROR".equalsIgnoreCase(ex.getErrorCode())){
                return false;
            }
            throw ex;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        return true;
    }

    /**
     * Reflects the saveCredentials value of the most recent login call, and is false before any
     * login.
     */
    public boolean isRememberSession() {
        return rememberSession;
    }

}
