/*
 * Builds error events and hands them to ErrorStore, either filled from explicit values or with an
 * error code chosen from the type of a network exception.
 */
package com.chinamobile.app.lib.bl.handler;

import com.chinamobile.app.lib.logic.ErrorStore;
import com.chinamobile.app.lib.data.EV;
import com.chinamobile.app.lib.util.MessageException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Date;

public final class ErrorEvents {
	public static EV createEvent(int errorAction, String errorCode, String reason, String custCode){
		EV errorEvent = new EV();
		errorEvent.errorAction = errorAction;
		errorEvent.reason = reason;
		errorEvent.createAt = new Date();
		errorEvent.custCode = custCode;
		errorEvent.errorCode = errorCode;
		errorEvent.osType = "0";
		errorEvent.sdkVersion = "";
		return errorEvent;
		
	}
	
	/**
	 * Maps the exception to a code: a SocketTimeoutException gives 810 when neither stream was
	 * opened and 811 when only the input stream was, a ConnectException gives 806, a
	 * MessageException 800 and anything else 888. A timeout with the output stream open matches
	 * neither branch and leaves errorCode at EV's default. Unlike createEvent, this stores the
	 * event in ErrorStore before returning it and does not set osType or sdkVersion.
	 */
	public static EV createNetworkErrorEvent(Exception e, int errorAction, String custCode, InputStream is, OutputStream os){
		EV errorEvent = new EV();
		errorEvent.errorAction = errorAction;
		errorEvent.reason = e.getMessage();
		errorEvent.createAt = new Date();
		errorEvent.custCode = custCode;
		if (e instanceof SocketTimeoutException) {
			if (is == null && os == null) {
				errorEvent.errorCode = "810";
			} else if (is != null && os == null) {
				errorEvent.errorCode = "811";
			}
		} else if (e instanceof ConnectException) {
			errorEvent.errorCode = "806";
		} else if (e instanceof MessageException) {
			errorEvent.errorCode = "800";
		} else {
			errorEvent.errorCode = "888";
		}
		ErrorStore.addError(errorEvent);
		return errorEvent;
	}

	/**
	 * Applies the same code mapping as createNetworkErrorEvent to an existing event, without
	 * storing it.
	 */
	private static void classifyError(Exception e, InputStream is, OutputStream os, EV errorEvent){
		if (e instanceof SocketTimeoutException) {
			if (is == null && os == null) {
				errorEvent.errorCode = "810";
			} else if (is != null && os == null) {
				errorEvent.errorCode = "811";
			}
		} else if (e instanceof ConnectException) {
			errorEvent.errorCode = "806";
		} else if (e instanceof MessageException) {
			errorEvent.errorCode = "800";
		} else {
			errorEvent.errorCode = "888";
		}
	}
	
	/**
	 * Sets the same fields as createEvent, but the event goes straight to ErrorStore instead of
	 * being returned.
	 */
	private static void createAndReport(int errorAction, String errorCode, String reason, String custCode){
		EV errorEvent = new EV();
		errorEvent.errorAction = errorAction;
		errorEvent.reason = reason;
		errorEvent.createAt = new Date();
		errorEvent.custCode = custCode;
		errorEvent.errorCode = errorCode;
		errorEvent.osType = "0";
		errorEvent.sdkVersion = "";
		ErrorStore.addError(errorEvent);
	}
	
	public static void report(EV errorEvent){
		ErrorStore.addError(errorEvent);
	}
}
