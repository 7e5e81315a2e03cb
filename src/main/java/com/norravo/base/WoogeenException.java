/*
 * Checked exception whose getMessage returns the string kept by its own constructor.
 */
package com.norravo.base;

public class WoogeenException extends Exception {
	private String message;
	public WoogeenException(String message) {
		this.message = message;
	}
	@Override
	public String getMessage() {
		return message;
	}
}
