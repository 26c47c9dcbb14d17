/*
 * Receives gateway connection status strings; the shown socket client passes each one to
 * Connecting.
 */
package com.mivanor.wisepad.sdk;

public interface MswipeWisePadGatewayConnectionListener {

	public void Connecting(final String message);

	public void Connected(final String message);

	public void disConnect(final String message);

}
