/*
 * An immutable pair of a Play billing response code and a readable message; success means the code
 * is 0.
 */
package com.allatia.billing;

/**
 * The outcome of a billing operation: one of Play billing's response codes (0 OK, 1 user cancelled,
 * 3 billing unavailable, 4 item unavailable, 6 error, 7 item already owned, 8 item not owned) and a
 * message.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// For example, "Setup successful (response: 0)".
		return message + " (response: " + response + ")";
	}
}
