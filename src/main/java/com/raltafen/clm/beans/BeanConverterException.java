/*
 * Runtime exception that carries an error id, an optional cause and message parameters, all passed
 * to ACRSRuntimeException.
 */
package com.raltafen.clm.beans;

import com.raltafen.acrs.tools.i18n.ACRSRuntimeException;

public class BeanConverterException extends ACRSRuntimeException {

	public BeanConverterException(String errId, Throwable t, Object... params) {
		super(errId, t, params);
	}

	public BeanConverterException(String errId, Object... params) {
		super(errId, params);
	}
}
