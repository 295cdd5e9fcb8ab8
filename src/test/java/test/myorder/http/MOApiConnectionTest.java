/*
 * Tests how MOApiConnection handles requests: signing them with the API key and secret, turning a
 * non-OK Code into MyOrderAPIException, using the general error message on HTTP failure, and
 * treating an answer without Code as UNKNOWN_ERROR.
 */
package test.myorder.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;

import org.junit.Test;

import payapi.PayApiServer;
import test.myorder.transactions.TransactionTest;

public class MOApiConnectionTest extends TransactionTest {

	@Test
	public void loadSignsRequestsAndReadsTheirCode() throws Exception {
		// This server checks signatures against the secret given here and has no charge cards.
		PayApiServer signed = new PayApiServer(0, Collections.<String, Long> emptyMap(), "s3cret");
		signed.start();
		try {
			MOApiConnection.setBaseURL("http://localhost:" + signed.getPort() + "/API/");
			myOrder.setApiKey("app");
			myOrder.setApiSecret("s3cret");
			assertEquals("OK", MOApiConnection.load("Register", null).get("Code"));
			// loadJsonObject returns the error answer as it is, while load throws with its Code
			// and message.
			assertEquals("ACCOUNT_ERROR", MOApiConnection.loadJsonObject("UserExists", null).getString("Code"));
			MyOrderAPIException error = (MyOrderAPIException) failure(() -> MOApiConnection.load("UserExists", null));
			assertEquals("ACCOUNT_ERROR", error.getErrorCode());
			assertEquals("Unknown account", error.getMessage());
			myOrder.setApiSecret("wrong");
			assertEquals("SIGNATURE_ERROR", errorCode(() -> MOApiConnection.load("Register", null)));
		} finally {
			// The secret is cleared even on failure, so unsigned requests work for later tests.
			myOrder.setApiSecret(null);
			signed.stop();
		}
	}

	@Test
	public void httpFailureGivesTheGeneralErrorMessage() {
		// The general message is restored afterwards, because other tests rely on it.
		String general = MOApiConnection.getErrorMessage();
		MOApiConnection.setErrorMessage("Offline");
		try {
			MyOrderAPIException error = (MyOrderAPIException) failure(() -> MOApiConnection.load("Unknown", null));
			assertEquals("Offline", error.getMessage());
			assertNull(error.getErrorCode());
		} finally {
			MOApiConnection.setErrorMessage(general);
		}
	}

	@Test
	public void answerWithoutCodeIsAnError() throws Exception {
		// Any answer without a Code is refused, even "{}".
		answerEveryRequestWith("{}");
		assertEquals("UNKNOWN_ERROR", errorCode(() -> MOApiConnection.load("GetBalance", null)));
	}
}
