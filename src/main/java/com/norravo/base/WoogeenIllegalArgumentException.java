/*
 * Thrown by Stream for null, duplicate or unknown renderers; its message is stored by
 * WoogeenException.
 */
package com.norravo.base;

public class WoogeenIllegalArgumentException extends WoogeenException {
	public WoogeenIllegalArgumentException(String message) {
		super(message);
	}
}
