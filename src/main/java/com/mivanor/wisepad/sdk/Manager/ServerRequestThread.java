/*
 * Performs one HTTP GET or POST against the gateway web service on its own thread and hands the
 * outcome to the onResponse hook, which subclasses override. Callers set postRequest, soapMode and
 * requestBody, then start the thread. sendRequest picks the URL from SessionConfig.gatewayEnv and
 * soapMode, sends, reads the whole body on HTTP 200, and turns every failure into text in
 * errorBuffer. onResponse is then called with the body, the error text ("" on success) and
 * errorCode, on the same worker thread.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.mivanor.wisepad.sdk.Data.SessionConfig;
import com.mivanor.wisepad.sdk.MswipeWisepadController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class provides methods to request data from the server
 */
public class ServerRequestThread extends Thread
{
	private StringBuffer 	errorBuffer;

	/**
	 * Appended to the URL only outside SOAP mode; this class only ever sets it to "".
	 */
	private String endpoint = "";
	/**
	 * Set to "301" only by the generic IOException and Exception handlers; the other failures put
	 * their number in the message text and leave this "".
	 */
	private String errorCode = "";

    private String serviceType = "webservice";
	public boolean 	postRequest = false;
	public boolean soapMode = false;
	public String	requestBody = "";

	private Handler handler = null;

	/*
	 * Constructors
	 */

	public ServerRequestThread(Context context)
	{
	}


	@Override
	public void run()
    {
		sendRequest();
	}

	/**
	 * Send a http request to server with specified content type
	 */
    public final void sendRequest()
    {
		InputStream iStream = null;
		HttpURLConnection hConnection = null;
        StringBuffer respBuf = null;
        OutputStream os = null;

		errorBuffer = new StringBuffer();

        respBuf = new StringBuffer();

		try
        {
			String  serviceUrl = "";
            // The labs base comes from the system property wisepad.labs.service, with a built-in
            // test address as fallback; every other environment uses the fixed production host.
            // SOAP calls go to ws1.asmx itself, while non-SOAP calls append endpoint as a path
            // segment.
            if (SessionConfig.gatewayEnv == MswipeWisepadController.GATEWAYENV.LABS) {
                String labsBase = System.getProperty("wisepad.labs.service", "https://labs.gateway.example/test/");
                if (serviceType.equals("webservice")) {
                    if (soapMode) {
                        serviceUrl = labsBase + "ws1.asmx";
                    } else {
                        serviceUrl = labsBase + "ws1.asmx/" + endpoint;
                    }
                } else {
                    serviceUrl = labsBase;
                }
            } else {
                if (serviceType.equals("webservice")) {
                    if (soapMode) {
                        serviceUrl = "https://www.gateway.example/pad/ws1.asmx";
                    } else {
                        serviceUrl = "https://www.gateway.example/pad/ws1.asmx/" + endpoint;
                    }
                } else {
                    serviceUrl = "https://www.gateway.example/pad/";
                }

            }

			URL url = new URL(serviceUrl);
			String httpstr = "";

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			{
				System.setProperty("http.keepAlive", "false");
			}

			// http.keepAlive is a JVM-wide setting, so turning off connection reuse here applies
			// to every later HttpURLConnection in the process, on every API level.
			System.setProperty("http.keepAlive", "false");
			URLConnection conn = url.openConnection();
			if(!(conn instanceof URLConnection))
			{
				errorBuffer.append("Incorrect HTTP URL.");
			}
			else
			{
				if (url.getProtocol().toLowerCase().equals("https"))
                {
					hConnection = (HttpsURLConnection) conn;
				}
                else
                {
					hConnection = (HttpURLConnection) conn;
				}

                // Connect waits at most 15 seconds and each read 60 seconds; expiry raises
                // SocketTimeoutException, reported below as 403.
                hConnection.setConnectTimeout(15000);
                hConnection.setReadTimeout(60000);


				if(!postRequest)
				{
				hConnection.setAllowUserInteraction(false);
				hConnection.setRequestMethod("GET");
				hConnection.setInstanceFollowRedirects(true);
				hConnection.connect();
				}
				else
				{
				hConnection.setDoOutput(true);
				hConnection.setDoInput(true);
				if (!soapMode) {
					hConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				} else {
					hConnection.setRequestProperty("Content-Type", "application/soap+xml;");
				}

                // The body is encoded to UTF-8 once, so the byte count given to
                // setFixedLengthStreamingMode matches exactly what is written; a mismatch would
                // make the request fail.
                byte[] dataBuf = requestBody.getBytes("UTF-8");
                hConnection.setFixedLengthStreamingMode(dataBuf.length);

				os = new BufferedOutputStream(hConnection.getOutputStream());
				os.write(dataBuf);
                os.flush();
                os.close();
                // Nulling os after closing keeps the finally block from closing it a second time.
                os = null;
				}

				int status = hConnection.getResponseCode();
				// A non-200 status records the code and reason phrase and skips reading the body,
				// so onResponse gets an empty response and only the error.
				if(status != HttpURLConnection.HTTP_OK)
				{
                    errorBuffer.append("Unable to connect to Acme server, "
                            + hConnection.getResponseCode()
                            + " "
                            + hConnection.getResponseMessage());
        		}
				else
				{
					iStream = new BufferedInputStream(hConnection.getInputStream());
                    byte[] bytes = new byte[1024];
					ByteArrayBuffer inpBuff = new ByteArrayBuffer(1024);

                    int count = -1;
		    		// Bytes are gathered in 1024-byte chunks and decoded as UTF-8 once at the end,
		    		// so a multi-byte character split across two reads still decodes correctly.
		    		while((count = iStream.read(bytes)) != -1)
                    {
		    		  inpBuff.append(bytes,0,count);
		    		}

		    		httpstr = new String(inpBuff.toByteArray(), "UTF-8");
		    		respBuf.append(httpstr);

					inpBuff.clear();

                    iStream.close();
                    // disconnect
                    hConnection.disconnect();
                    hConnection = null;
				}
			}
		}
        catch(MalformedURLException mex)
        {
            mex.printStackTrace();
            errorBuffer.append("Error connecting to the internet, please try again,"  + mex.getLocalizedMessage());
		}
        catch(UnknownHostException ex)
        {
            // UnknownHostException, SocketTimeoutException and ConnectException are IOException
            // subclasses, so their handlers must come before the IOException one, which Java would
            // otherwise reject as unreachable.
            errorBuffer.append("Error conencting to Acme, (" + 401 + ")" + ", " + "Internet appears to be offline, please check the network connection.");
		}
        catch(SocketTimeoutException ex)
        {
			// A message containing "read timed out" (any case) gives "…(403), read timed out". A
			// message such as "connect timed out" gives "…(403), read timed out connect timed
			// out". A null message also yields "read timed out".
			if(ex.getLocalizedMessage() == null || (ex.getLocalizedMessage() != null && !ex.getLocalizedMessage().toLowerCase().contains("read timed out") ) )
            {
                errorBuffer.append("Error conencting to Acme, (" + 403 + ")" + ", " + (ex.getLocalizedMessage() == null ? "read timed out" : "read timed out " + ex.getLocalizedMessage()));
            }
            else
            {
                errorBuffer.append("Error conencting to Acme, (" + 403 + ")" + ", read timed out");
            }
		}
        catch(ConnectException ex)
        {
            errorBuffer.append("Error conencting to Acme, (" + 402 + ")" + ", " + "no route to host");
		}
        catch(IOException ex)
        {
            errorCode = "301";
            errorBuffer.append("Error conencting to Acme (" + errorCode + "), " + ex.getLocalizedMessage());
            ex.printStackTrace();
		}
        catch(Exception ex)
        {
            errorCode = "301";
            errorBuffer.append("Error conencting to Acme (" + errorCode + "), " + ex.getLocalizedMessage());
            ex.printStackTrace();
		}
        finally
        {
                // Clean up
                try
                {
                    // Each resource is released in its own try, so a failure closing one does not
                    // skip the others.
                    if (iStream != null)
                    {
                        iStream.close();
                    }
                }
                catch (Exception ex)
                {
                }
                try
                {
                    if (os != null)
                    {
                        os.flush();
                        os.close();
                    }
                }
                catch (Exception ex)
                {
                }
                try
                {
                    if(hConnection != null)
                    {
                        hConnection.disconnect();
                    }
                }
                catch (Exception ex)
                {
                }
            }

        // Runs after the finally block, so the hook sees released resources and is called exactly
        // once per sendRequest, whether or not an error occurred.
        onResponse(respBuf.toString(), errorBuffer.toString(), errorCode);
    }


    /**
     * Does nothing by default; an empty error string is the success signal for overriding classes.
     */
    protected void onResponse(String response, String error, String code)
    {

    }

}
