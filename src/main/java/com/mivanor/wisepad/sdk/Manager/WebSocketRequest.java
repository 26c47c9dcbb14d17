/*
 * Sends text or bytes through the shared MSWebSocketsClient and waits for the reply on a separate
 * thread. A send starts a ResponseWaiter, registers responseHandler with the client and writes the
 * data. When the client's reply Message arrives, responseHandler copies its fields, sets replied
 * and wakes the waiter, which then calls onSocketResult. Sends happen only while getSocketStatus()
 * returns false.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WebSocketRequest
{

	private String responseData = "";
	private String httpError = "";
	private String networkErrCode = "";
	private boolean replied = false;

	Thread waitThread = null;
	Handler	handler = null;

	public WebSocketRequest(final Context context)
	{

	}

	/**
	 * Waits on its own monitor, the same object responseHandler locks through waitThread, so
	 * notifyAll reaches it. The while loop guards against spurious wake-ups. An interrupt or an
	 * exception from onSocketResult ends the thread silently.
	 */
	final class ResponseWaiter extends Thread
	{
		public final void run()
		{
			try
			{
				synchronized (this)
				{
					while (!replied)
					{
						wait();
					}
				}
				onSocketResult(responseData.toString(), httpError, networkErrCode);
			}
			catch(final Exception ex)
			{
			}
		}
	}

	public final void sendText(final String sData)
	{
		if(!MSWebSocketsClient.getSharedInstance().getSocketStatus())
        {
            // The waiter starts before the handler is registered and the data written, so
            // waitThread is set by the time a reply can arrive.
            waitThread = new ResponseWaiter();
            waitThread.start();

			MSWebSocketsClient.getSharedInstance().setHandler(responseHandler);
			MSWebSocketsClient.getSharedInstance().writeToSocket(sData);
		}
		else {
			responseData.toString();
            closeIfIdle();
        }
	}

	public final void sendBytes(final byte[] data)
	{
		if(!MSWebSocketsClient.getSharedInstance ().getSocketStatus ())
        {
            waitThread = new ResponseWaiter();
            waitThread.start();

			MSWebSocketsClient.getSharedInstance ().setHandler (responseHandler);
			MSWebSocketsClient.getSharedInstance ().writeToSocket (data);
		}
		else {
			responseData.toString();
            closeIfIdle();
        }
	}

    public static void closeIfIdle()
    {
        if(!MSWebSocketsClient.getSharedInstance().getSocketStatus())
        {
            MSWebSocketsClient.close();
        }
    }

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread
	 * constructing this object, which must have one.
	 */
	private Handler responseHandler = new Handler()
	{
		public final void handleMessage(Message msg)
        {
			Bundle data = msg.getData();
            httpError = data.getString("httperror");
            networkErrCode = data.getString("networkErrCode");
            responseData = data.getString("responsedata");
            // Unregisters itself before waking the waiter, so later client messages are not routed
            // here.
            MSWebSocketsClient.getSharedInstance().setHandler(null);

			synchronized (waitThread)
			{
				replied = true;
				waitThread.notifyAll();
			}
		}};

    public void onSocketResult(String response, String error, String code)
    {
        if(!MSWebSocketsClient.getSharedInstance().getSocketStatus())
        {
            MSWebSocketsClient.close();
        }
    }

}
