package myorder.http.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import myorder.exception.MyOrderAPIException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * MOApiConnection handles the connection to the MyOrder servers<br>
 * Functions:
 * <ul>
 * <li>Stores generic user data<li>
 * <li>Compiles requests and adds required parameters<li>
 * <li>Signs requests with the password<li>
 * <li>Sends requests to the server<li>
 * <li>Read response from server and handle potential errors<li>
 * <li>Returns response or throws exception<li>
 * </ul>
 * <br><br>
 * <b>Note</b>
 * <ul>
 * <li>Every request gets a TimeStamp and, when set, the mobile number,
 * user ID and session ID in its body<li>
 * <li>A request is signed to ensure the correctness of the content<li>
 * <li>The server returns response data or an error code in the payload
 * of its response<li>
 * <li>The signature is the SHA-1 hash (hex encoded) of the request
 * payload followed by the password</ul>
 * <ul>
 * <li>Any server response is examined by MOApiConnection
 * for potential response codes ending with '_ERROR'. If
 * this is the case an MyOrderAPIException is thrown with
 * according error response code.
 * <li>MOApiConnection gathers details of the connection, for example:
 * <ul>
 * <li>SessionID
 * <li>User ID
 * <li>Phone</ul>
 * **/

public final class MOApiConnection {

	/**
	 * Base location where the MyOrder server is reached.
	 * 
	 */
	private static String baseURL;

	/**
	 * Session ID for submitting data
	 **/
	private static String sessionId;

	/**
	 * Timestamp for timing requests
	 **/
	private static String timeStamp;

	/**
	 * User ID for submitting data
	 **/
	private static String userId;

	/**
	 * Password used to sign the HTTP request
	 **/
	private static String password;

	/**
	 * User phone
	 **/
	private static String phone;

	/**
	 * Connection timeout time in ms
	 **/
	private final static int CONNECTION_TIMEOUT_TIME = 30000;

	/**
	 * Socket timeout time in ms
	 **/
	private final static int SOCKET_TIMEOUT_TIME = 35000;

	/**
	 * Header name for the request language
	 **/
	private final static String ACCEPT_LANGUAGE = "Accept-Language";

	private static String GENERAL_ERROR = "Ophalen mislukt. Controleer uw internetverbinding of probeer het later opnieuw.";

	private static String errorMessage;

	/**
	 * HTTP client used for all requests
	 **/
	private static HttpClient httpClient;

	/**
	 * Creates the HTTP client with the connection and socket timeouts and
	 * sets the default error message.
	 **/

	static {
		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CONNECTION_TIMEOUT_TIME);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_TIME);

		httpClient = new DefaultHttpClient(httpParameters);
		errorMessage = GENERAL_ERROR;
	}

	/**
	 * Shuts down the connections of the current client and replaces it.
	 * 
	 * @param client
	 *            HttpClient instance to use from now on.
	 **/
	public static void setHttpClient(HttpClient client) {
		httpClient.getConnectionManager().shutdown();
		httpClient = client;
	}

	public static HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Returns base URL location.
	 * 
	 * @return String Location of base url.
	 **/
	public static String getBaseURL() {
		return baseURL;
	}

	/**
	 * Sets base URL location.
	 * 
	 * @param baseURL
	 *            String Location of base url.
	 **/
	public static void setBaseURL(String baseURL) {
		MOApiConnection.baseURL = baseURL;
	}

	/**
	 * Function to return session ID.
	 * 
	 * @return String Session ID.
	 **/
	public static String getSessionId() {
		return sessionId;
	}

	/**
	 * Function to set session ID.
	 * 
	 * @param sessionId
	 *            Session ID.
	 **/
	public static void setSessionId(String sessionId) {
		MOApiConnection.sessionId = sessionId;
	}

	/**
	 * Function to gain User ID.
	 * 
	 * @return String User ID.
	 **/
	public static String getUserId() {
		return userId;
	}

	/**
	 * Function to set User ID.
	 * 
	 * @param userId
	 *            User ID
	 **/
	public static void setUserId(String userId) {
		MOApiConnection.userId = userId;
	}

	/**
	 * Function to gain password
	 * 
	 **/
	public static String getPassword() {
		return password;
	}

	/**
	 * Function to set password
	 * 
	 **/
	public static void setPassword(String password) {
		MOApiConnection.password = password;

	}

	public static String getPhone() {
		return phone;
	}

	public static void setPhone(String phone) {
		MOApiConnection.phone = phone;
	}

	/**
	 * Function used for loading http data to the server
	 * 
	 * 
	 * @param path
	 *            Request path to be appended to the baseURL path (method name).
	 *            The path should not start with a /
	 * 
	 * @param params
	 *            Request key and value pairs in json format.
	 * 
	 * @return Map JSON encapsulated response data
	 * 
	 * @throws Exception
	 *             When a connection error occurs an Exception with the error
	 *             description would be thrown.
	 * 
	 * @see HashMap
	 **/
	public static Map<String, Object> load(String path,
			Map<String, Object> params) throws Exception {
		if (path.contains(".ashx") == false)
			path += ".ashx";
		HttpUriRequest request = createRequest(params, path);
		String json = executeRequest(request);

		JSONObject obj = new JSONObject(json);
		Map<String, Object> values = new HashMap<String, Object>();
		Iterator iter = obj.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			values.put(key, obj.get(key));
		}

		checkErrorInResponse(values);
		return values;
	}

	public static JSONObject loadJsonObject(String path,
			Map<String, Object> params) throws Exception {
		if (path.contains(".ashx") == false)
			path += ".ashx";
		HttpUriRequest request = createRequest(params, path);
		String json = executeRequest(request);
		return new JSONObject(json);
	}

	/**
	 * Checks the server response for an error code.
	 * 
	 * @param response
	 *            Parsed response of the server.
	 * @throws MyOrderAPIException
	 *             MyOrderAPIException is thrown when the code is missing or
	 *             ends with '_ERROR'.
	 * @see MyOrderAPIException
	 **/
	private static void checkErrorInResponse(Map<String, Object> response)
			throws MyOrderAPIException {
		String code = (String) response.get("Code");
		if (code == null)
			throw new MyOrderAPIException("UNKNOWN_ERROR",
					"Bad server response");
		if (code.endsWith("_ERROR"))
			throw new MyOrderAPIException(code, (String) response
					.get("Description"));
	}

	/**
	 * Handles request to the server.
	 * 
	 * @param request
	 *            Request holding the compiled request.
	 * @return String JSON encoded response as string.
	 * @throws Exception
	 *             Any failure or error status is converted into a
	 *             MyOrderAPIException with the general error message.
	 **/

	private static synchronized String executeRequest(HttpUriRequest request)
			throws Exception {
		HttpResponse httpResponse;
		String response = null;
		try {
			httpResponse = httpClient.execute(request);

			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				response = convertStreamToString(
						entity.getContent(), httpResponse);
			}

			switch (httpResponse.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_BAD_REQUEST:

			case HttpStatus.SC_UNAUTHORIZED:

			case HttpStatus.SC_FORBIDDEN:

			case HttpStatus.SC_NOT_FOUND:
			case HttpStatus.SC_CONFLICT:
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:

			case HttpStatus.SC_GATEWAY_TIMEOUT:
				throw new MyOrderAPIException(errorMessage);
			default:
				break;
			}
		} catch (SocketTimeoutException ste) {
			throw new MyOrderAPIException(errorMessage);
		} catch (MyOrderAPIException e) {
			throw e;
		} catch (ClientProtocolException cpe) {
			throw new MyOrderAPIException(errorMessage);
		} catch (IOException ex) {
			throw new MyOrderAPIException(errorMessage);
		} catch (Exception ex) {
			throw new MyOrderAPIException(errorMessage);
		}

		return response;
	}

	/**
	 * Converts http requested resource to String.
	 * 
	 * @param in
	 *            stream; instream.
	 * @param httpResponse
	 *            HttpResponse.
	 * @return String content from requested resource.
	 **/

	private static String convertStreamToString(InputStream in,
			HttpResponse httpResponse) throws IOException {
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		if (in != null) {
			String line;
			try {
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(in)));
				} else {
					reader = new BufferedReader(new InputStreamReader(in));
				}
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				System.out.println(e.getMessage());
				throw e;
			} finally {
				try {
					in.close();
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					System.out.println(e.getMessage());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Compiles request and prepares it for dispatch to server
	 * 
	 * @param params
	 *            key and value pairs of the request.
	 * @param path
	 *            request path to be appended to the baseURL path (method
	 *            name). The path should not start with a /
	 * @return HttpUriRequest The request contains all the connection
	 *         Information.
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 *             if the signature algorithm is not available
	 * @throws InvalidKeyException
	 */
	private static HttpUriRequest createRequest(Map<String, Object> params,
			String path) throws UnsupportedEncodingException,
			InvalidKeyException, NoSuchAlgorithmException {
		params = addRequiredParams(params);
		HttpPost request = new HttpPost(baseURL + path);
		request.addHeader(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
		request.addHeader("Content-Type", "application/json");
		request.addHeader("Accept-Encoding", "gzip,deflate");
		request.addHeader("User-Agent", "myorder-andorid");

		String content = getRequestContent(params);
		request.addHeader("Signature", getSignature(content));
		request.setEntity(new StringEntity(content, "UTF-8"));
		return request;
	}

	/**
	 * Function to add mobile number, user ID, session ID (when set) and the
	 * current GMT timestamp
	 * 
	 * @param params
	 *            key and value pairs; a new map is created when null.
	 * @return Map Modified incoming Map
	 **/

	private static Map<String, Object> addRequiredParams(
			Map<String, Object> params) {
		if (params == null) {
			params = new HashMap<String, Object>();

		}

		if (phone != null && phone.length() > 0)
			params.put("mobileNumber", phone);

		if (userId != null && userId.length() > 0) {
			params.put("UserId", userId);
		}

		if (sessionId != null && sessionId.length() > 0) {
			params.put("SessionId", sessionId);
		}
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		params.put("TimeStamp", formatter.format(new Date()));
		return params;
	}

	/**
	 * Builds the JSON request body from the parameters; nested maps are
	 * written as nested objects and null values are skipped.
	 * 
	 * @param params
	 *            key and value pairs of the request.
	 * @return String Entire content
	 * @throws UnsupportedEncodingException
	 **/

	private static String getRequestContent(Map<String, Object> params)
			throws UnsupportedEncodingException {
		if (params == null) {
			return "";
		}

		StringBuilder combinedParams = new StringBuilder();

		if (!params.isEmpty()) {
			combinedParams.append("{");
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value == null) {
					continue;
				}
				String paramString = "\"" + key + "\":";
				if (value instanceof String) {
					paramString += JSONObject.quote((String) value);
				} else if (value instanceof Map) {
					paramString += getRequestContent((Map) value);
				} else {
					paramString += value;
				}
				if (combinedParams.length() > 1) {
					combinedParams.append(",");
					combinedParams.append(paramString);
				} else {
					combinedParams.append(paramString);
				}
			}

			combinedParams.append("}");
		} else {
			combinedParams.append("{}");
		}
		return combinedParams.toString();
	}

	/**
	 * Creation of signature for requests
	 * 
	 * @param requestContent
	 *            entire request.
	 * @return String hex encoded SHA-1 hash of the request content followed by
	 *         the password.
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 *             if the given name is not known
	 * @throws InvalidKeyException
	 **/
	private static String getSignature(String requestContent)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException {

		String newContent = requestContent + password;
		MessageDigest md;

		md = MessageDigest.getInstance("SHA1");

		md.reset();
		byte[] buffer = newContent.getBytes("UTF-8");
		md.update(buffer);
		byte[] digest = md.digest();

		String hexStr = "";
		for (int i = 0; i < digest.length; i++) {
			hexStr += Integer.toString((digest[i] & 0xff) + 0x100, 16)
					.substring(1);
		}
		return hexStr;
	}

	public static String getTimeStamp() {
		return timeStamp;
	}

	public static void setTimeStamp(String timeStamp) {
		MOApiConnection.timeStamp = timeStamp;
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	public static void setErrorMessage(String errorMessage) {
		MOApiConnection.errorMessage = errorMessage;
	}

}
