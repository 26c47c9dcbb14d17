/*
 * Forwards only the error side of a socket result to the caller's Handler. The error text and
 * network code go into a Bundle under "httperror" and "networkErrCode" with what 0, and the
 * response body is ignored.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final public class HttpErrorManager extends WebSocketRequest {

	private Handler handler = null;
	
	public HttpErrorManager(Context context, Handler handler) {
		super(context);
		
		this.handler = handler;
	}
	
	@Override
	public final void onSocketResult(String szResponse, String szErrString, String szNetworkErrorCode) {
		
		super.onSocketResult(szResponse, szErrString, szNetworkErrorCode);

		String szErrMsg = szErrString;
		Message msg = new Message();
		Bundle b = new Bundle();
		
		msg.what = 0;
		b.putString("httperror", szErrMsg);
		b.putString("networkErrCode", szNetworkErrorCode);
		msg.setData(b);
		handler.sendMessage(msg);
	}
}
