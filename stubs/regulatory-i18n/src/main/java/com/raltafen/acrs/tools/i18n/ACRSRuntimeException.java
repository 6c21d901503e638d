// Stand-in for the regulatory.i18n module's ACRSRuntimeException: only the members regulatory.beans calls.
package com.raltafen.acrs.tools.i18n;

import java.util.Arrays;

/**
 * Unchecked. The message is the errId followed by its params, e.g. "DMP1_BEAN_000 [com.example.Customer, nope]".
 */
public class ACRSRuntimeException extends RuntimeException {

	public ACRSRuntimeException(String errId, Throwable t, Object... params) {
		super(errId + " " + Arrays.toString(params), t);
	}

	public ACRSRuntimeException(String errId, Object... params) {
		super(errId + " " + Arrays.toString(params));
	}
}
