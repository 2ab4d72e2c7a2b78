/*
 * Pairs a response code with a readable message that always includes the code's description from
 * getResponseDesc.
 */
package billing;

/**
 * The outcome of a billing operation: the store's response code and a message.
 */
public class BillingResult {
	public final int response;
	public final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		// A blank message becomes the bare description, so code 1 gives "1:User Canceled".
		// Otherwise the description is appended, as in "Setup successful. (response: 0:OK)".
		this.message = message == null || message.trim().length() == 0
				? ActivityResultHandler.getResponseDesc(response)
				: message + " (response: " + ActivityResultHandler.getResponseDesc(response) + ")";
	}

	public boolean isSuccess() {
		return response == ActivityResultHandler.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message;
	}
}
