/*
 * Sends XMLHttpRequest-style requests from scripts through a gateway, as MJX-prefixed headers on a
 * POST to that gateway. The caller invokes `open()`, then optionally sets headers and parameters,
 * then calls `send()`; each of these steps checks that `readyState` is 1. `send()` packs method,
 * target URL, cookies and extra headers into those headers, then runs `run()` either on the
 * calling thread or through a shared pool of four threads. `run()` posts the body, then reads the
 * status, the response body and the response headers into fields. It follows redirects by
 * reopening the connection, and it closes the connection when it ends. Progress moves `readyState`
 * through 1 to 4 and calls the matching handler, unless `abort()` has been called.
 */
package app.layout;

import com.elravan.mjx.component.Bindable;
import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.ErrorEvent;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.MJXMIDlet;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSFunction;
import com.elravan.mjx.core.types.JSNumber;
import com.elravan.mjx.util.Dictionary;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;
import com.elravan.mjx.util.URLCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.lcdui.Image;

public final class HttpRequest implements Bindable, Runnable, Prototypeable
{
    /**
     * Starting value for each instance's `readyState`; nothing here changes it, so new requests
     * start at 0.
     */
    private static int count = 0;
    /**
     * Shared by all instances: asynchronous `send()` calls are queued here instead of running on
     * the caller's thread.
     */
    private static ThreadPool queue = new ThreadPool(4);
    /**
     * When false, `open()` asks the gateway to close the connection after each request.
     */
    private static boolean keepAlive = false;

    /**
     * Gateway address every request is posted to. It is read from the Moblet in the constructor
     * and can be replaced by the `gatewayUrl` property.
     */
    private String gatewayUrl = null;
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Once set, `abort()` is never undone for this object: `open()`, `send()`, `run()` and
     * `dispatchState()` all return early afterwards.
     */
    private boolean aborted = false;

    /**
     * Cached on the first read over an HTTPS connection; it stays null for plain HTTP connections.
     */
    private CertificateScriptable serverCertificate;

    /**
     * Response headers keyed by lowercased name, filled by `run()` and cleared by each `send()`.
     */
    private Dictionary responseHeaders = new Dictionary();
    /**
     * Created on the first `setRequestParameter()` and emptied by each `open()`.
     */
    private Dictionary requestParams = null;
    // The MJX-* headers set since open(), set again on the connection a redirect opens
    private Dictionary requestHeaders = new Dictionary();

//------------------------------------------
// Implementation of the Bindable interface
//------------------------------------------

    public final void bind(String key, JSFunction listener)
    {
    }

    public final void listen(String key, JSFunction listener)
    {
    }

//------------------------------------------
// Ready state events
//------------------------------------------

    private void dispatchState(int state)
    {
        // After an abort, neither `readyState` nor any handler is updated.
        if (aborted) {
            return;
        }
        // The value is stored before any handler runs, so a handler reading `readyState` sees the
        // new state. A state outside 1 to 4 only updates the value.
        readyState.value = state;
        Object handler = null;

		// State 1 is reached from `open()`, 2 just before `send()` hands off to `run()`, 3 after a
		// 200 status before the body is read, and 4 after body and headers are stored.
		if (state == 1)
		{
			handler = this.onOpened;

			if (handler == null) {
				return;
			}
			// A handler may be a Java Runnable, run with no arguments, or a script function,
			// invoked with null arguments and this request as its second argument. Any other type
			// is rejected.
			if (handler instanceof Runnable) {
				((Runnable)handler).run();
			}
			else
			if (handler instanceof JSFunction) {
				((JSFunction)handler).invoke(null, this);
			}
			else {
				throw new CoreException("Event handler for readstate " + state + "is invalid type.");
			}
			return;
		}
		if (state == 2) {
			
			handler = this.onHeadersReceived;

			if (handler == null) {
				return;
			}
			if (handler instanceof Runnable) {
				((Runnable)handler).run();
			}
			else
			if (handler instanceof JSFunction) {
				((JSFunction)handler).invoke(null, this);
			}
			else {
				throw new CoreException("Event handler for readstate " + state + "is invalid type.");
			}
			return;
		}
		
		if (state == 3) {
			handler = this.onLoading;

			if (handler == null) {
				return;
			}
			if (handler instanceof Runnable) {
				((Runnable)handler).run();
			}
			else
			if (handler instanceof JSFunction) {
				((JSFunction)handler).invoke(null, this);
			}
			else {
				throw new CoreException("Event handler for readstate " + state + "is invalid type.");
			}
			return;
		}
		
		if (state == 4) {
			handler = this.onDone;

			if (handler == null) {
				return;
			}
			if (handler instanceof Runnable) {
				((Runnable)handler).run();
			}
			else
			if (handler instanceof JSFunction) {
				((JSFunction)handler).invoke(null, this);
			}
			else {
				throw new CoreException("Event handler for readstate " + state + "is invalid type.");
			}
			return;
		}
   } 

//------------------------------------------
// Implementation of the Runnable interface
//------------------------------------------

    public final void run()
    {
        if (aborted) {
            return;
        }
        // With no gateway configured there is nowhere to post. The check repeats the one in
        // `open()` because a redirect replaces `gatewayUrl`.
        if (gatewayUrl == null) {
            throw new CoreException("Moblet Gateway URL not specified");
        }
        try {
            // Every request goes to the gateway as a POST. The script's own method travels in the
            // MJX-Method header set by `send()`.
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Date", new Date().toString());
            this.connection.setRequestProperty("User-Agent", Moblet.getInstance().getUserAgent());

            if ((requestBody != null) && (!aborted))
            {
                // A byte array is sent as is. Any other body is converted to a string and encoded
                // as UTF-8, so the length headers count bytes, not characters.
                byte[] body = (this.requestBody instanceof byte[])
                    ? (byte[]) this.requestBody
                    : TypeUtil.toString(this.requestBody).getBytes("UTF-8");

                this.connection.setRequestProperty(
                    "Content-Length",
                    Integer.toString(body.length));
                this.connection.setRequestProperty(
                    "MJX-Content-Length",
                    Integer.toString(body.length));
                this.outputStream = this.connection.openOutputStream();
                this.outputStream.write(body);
                this.outputStream.flush();
            }
            DebugLog.log(4, "Downloading " + url);
            // The status and text are stored before the switch below, so a failed request still
            // exposes them to `onError` handlers and to `get("status")`.
            status = this.connection.getResponseCode();
            statusText = URLCodec.decode(this.connection.getResponseMessage(), "UTF-8");
            this.getServerCertificate(); // read while connected: the finally below closes the connection
            DebugLog.log(4, "Connected Status: " + statusText);

            switch (this.connection.getResponseCode())
            {
                case HttpConnection.HTTP_OK:
                {
                    this.inputStream = this.connection.openInputStream();

                    // The Data-Length header, defaulting to 0, always overrides the connection
                    // length. For example, without that header `len` becomes 0 and the body is
                    // read byte by byte until end of stream.
                    int len = (int) this.connection.getLength();
                    int fieldLength = this.connection.getHeaderFieldInt("Data-Length", 0);

                    if (len != fieldLength) {
                        len = fieldLength;
                    }

                    this.dispatchState(3);

                    if ((len > 0) && (!aborted))
                    {
                        int offset = 0;
                        int bytesRead = 0;

                        // Reads are capped at 4096 bytes and at the remaining count. For example,
                        // `len` 10000 gives reads of at most 4096, 4096 and 1808 bytes.
                        byte[] buffer = new byte[Math.min(len, 4096)];
                        ByteArrayOutputStream received = new ByteArrayOutputStream();

                        // The loop stops when the declared length is reached or the stream ends
                        // early. In the second case `responseBody` holds the shorter data
                        // received.
                        while (offset != len && bytesRead != -1)
                        {
                            // An abort during download returns without storing the body, reading
                            // headers or dispatching state 4; the finally block still closes the
                            // streams.
                            if (aborted) {
                                return;
                            }
                            bytesRead = this.inputStream.read(buffer, 0, Math.min(buffer.length, len - offset));
                            if (bytesRead > 0) {
                                received.write(buffer, 0, bytesRead);
                                offset += bytesRead;
                            }
                        }
                        this.responseBody = received.toByteArray();
                    }
                    else
                    {
                        int b = 0;

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        do
                        {
                            if ((b = this.inputStream.read()) == -1) {
                                this.responseBody = byteArrayOutputStream.toByteArray();
                                break;
                            }
                            if (aborted) {
                                return;
                            }
                            byteArrayOutputStream.write(b);
                        }
                        while (true);
                    }
                    // Header indexes are walked until the key is null. Under the ME4SE emulator
                    // the walk starts at index 1 instead of 0.
                    for (int index = MJXMIDlet.isME4SEEmulator() ? 1 : 0;;++index)
                    {
                        String key = this.connection.getHeaderFieldKey(index);

                        if (key == null) {
                            break;
                        }
                        String value = this.connection.getHeaderField(index);

                        // Set-Cookie values go to the CookieManager under the resolved target URL
                        // and never into `responseHeaders`, so `getResponseHeader("set-cookie")`
                        // returns null.
                        if (key.toLowerCase().equals("set-cookie")) {
                            CookieManager.setCookie(resolveUrl(url), value);
                        }
                        else {
                            this.responseHeaders.set(key.toLowerCase(), value);
                        }
                    }
                    DebugLog.log(4, "Downloaded: " + this.responseBody.length + "bytes");
                    this.dispatchState(4);
                    break;
                }
                case HttpConnection.HTTP_MULT_CHOICE:
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_USE_PROXY:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                {
                    if (aborted) {
                        break;
                    }
                    // Only a Location header is followed; without one the redirect fails with an
                    // error.
                    String redirectTo = this.connection.getHeaderField("location");
                    if (redirectTo != null)
                    {
                        // The new location becomes the gateway for the rest of this request, so
                        // the check at the top of the recursive `run()` passes.
                        gatewayUrl = redirectTo;
                        this.connection.close();
                        this.connection = (HttpConnection) Connector.open(redirectTo);
                        // The fresh connection is given the recorded MJX-* headers again. The
                        // recursive `run()` adds the method, Date, User-Agent and body itself.
                        for (int i = 0; i < requestHeaders.size(); i++) {
                            this.connection.setRequestProperty(requestHeaders.getField(i).key, (String) requestHeaders.getField(i).value);
                        }
                        // The redirected request runs on the same thread. Its own finally closes
                        // the streams and the new connection before this frame's finally runs.
                        run();
                        break;
                    }

                    // This plain Exception is caught below and rethrown wrapped as "Failed to send
                    // request".
                    throw new Exception("Unable to perform redirect, no location specified.");
                 }
                 default:
                 {
                     // Every status other than 200 and the listed redirects lands here, for
                     // example a 404 or 500.
                     String error = "Unhandled HttpRequest Error " + status + ": " + statusText;
                     CoreException exception = new CoreException(error);
                     ErrorEvent errorEvent = new ErrorEvent(this, error, exception);

                     // A script function receives the ErrorEvent as its single argument and a
                     // Runnable receives nothing. With no handler, a handler of another type, or
                     // after an abort, the error goes to the Moblet.
                     if ((this.onError != null) && (!aborted))
                     {
                         if (onError instanceof Runnable)
                         {
                             ((Runnable)onError).run();
                         }
                         else
                         if (onError instanceof JSFunction)
                         {
                             List errorHandlerArgs = new List(1);
                             errorHandlerArgs.push(errorEvent);

                             ((JSFunction)onError).invoke(errorHandlerArgs, this);
                         } 
                         else {
                             Moblet.getInstance().error(errorEvent);
                         }
                     }
                     else {
                         Moblet.getInstance().error(errorEvent);
                     }
                 }
            }
        }
        catch (CoreException e) {
            // CoreExceptions pass through unchanged so they are not wrapped a second time by the
            // generic catch below.
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new CoreException("Failed to send request", e);
        }
        finally
        {
            // Each resource is closed whatever the outcome, so after `run()` only the fields it
            // stored (status, body, headers, certificate) stay usable.
            try {
                if (this.inputStream != null) {
                        this.inputStream.close();
                }
                if (this.outputStream != null) {
                        this.outputStream.close();
                }
                if (this.connection != null) {
                        this.connection.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

//-----------------------------------------------------------------------
// Initialization from a prototype
//-----------------------------------------------------------------------

    public final void initialize(Prototypeable template)
    {
        // Only the five event handlers are copied from a prototype. Request settings and results
        // stay at this object's own values.
        if (template instanceof HttpRequest)
        {
            HttpRequest prototype = (HttpRequest)template;

            this.onOpened = prototype.onOpened;
            this.onHeadersReceived = prototype.onHeadersReceived;
            this.onLoading = prototype.onLoading;
            this.onDone = prototype.onDone;
            this.onError = prototype.onError;
        }
    }

//-----------------------------------------------------------------------
// Initialization from arguments
//-----------------------------------------------------------------------

    public final void initialize(List args)
    {
    }

//-----------------------------------------------------------------------
// Script property access and method invocation
//-----------------------------------------------------------------------

    public final Object get(String key)
    {
        Object value = null;

        // Keys are matched by hash only. An unlisted key returns null instead of failing.
        switch (key.hashCode())
        {
            // Script names differ from the field names: onReceiving reads `onLoading`, onLoaded
            // reads `onDone`, onOpen reads `onOpened` and onSent reads `onHeadersReceived`.
            case 668704705: // onReceiving
                value = this.onLoading;
                break;
            case 1300891332: // onLoaded
                value = this.onDone;
                break;
            case 1847544854: // responseXML
                // A null or empty body reads as null. Otherwise a new XmlObject is built from the
                // bytes on every read.
                value = (this.responseBody == null || this.responseBody.length == 0)
                    ? null
                    : new XmlObject(this.responseBody, -1, true);
                break;
            case 557287598: // readyState
                value = this.readyState;
                break;
            case -892481550: // status
                value = new JSNumber(this.status);
                break;
            case 248004671: // statusText
                value = this.statusText;
                break;
            case 1439221006: // responseText
                value = (this.responseBody == null) || (this.responseBody.length == 0)
                   ? null
                   : new String(responseBody);
                break;
            case -340323263: // response
                value = (this.responseBody == null) || (this.responseBody.length == 0)
                   ? null
                   : this.responseBody;
                break;
            case 1656235418: // responseImage
				value = (this.responseBody == null) || (this.responseBody.length == 0)
					? null
					: Image.createImage(this.responseBody, 1, this.responseBody.length - 1);
                break;
            case -1013079863: // onOpen
                value = this.onOpened;
                break;
            case -1012970985: // onSent
                value = this.onHeadersReceived;
                break;
            case 1952399767: // certificate
                value = this.getServerCertificate();
                break;
        }
        return value;
    }

    public final void set(String key, Object value)
    {
        // Unlike `get`, an unknown key throws. Handler keys silently ignore values that are not
        // script functions, so Runnable handlers can only arrive through the public fields or
        // `initialize(Prototypeable)`.
        switch (key.hashCode())
        {
            case -906273929: // secure
                  this.secure = TypeUtil.toBoolean(value);
                  break;
            case 955789451: // gatewayUrl
                // A relative address is resolved against the Moblet's base URL before it is
                // stored.
                this.gatewayUrl = resolveUrl(TypeUtil.toString(value));
                break;
            case -1349867671: // onError
                if (value instanceof JSFunction) {
                    this.onError = value;
                }
                break;
            case -1013079863: // onOpen
                if (value instanceof JSFunction) {
                    this.onOpened = value;
                }
                break;
            case -1012970985: // onSent
                if (value instanceof JSFunction) {
                    this.onHeadersReceived = value;
                }
                break;
            case 668704705: // onReceiving
                if (value instanceof JSFunction) {
                    this.onLoading = value;
                }
                break;
            case 1300891332: // onLoaded
                if (value instanceof JSFunction) {
                    this.onDone = value;
                }
                break;
            default:
                throw new CoreException(key + " can only be read from HttpRequest.");
        }
    }

    public final void invoke(String key, List args, Frame stack)
    {
        switch (key.hashCode())
        {
            case 2046324870: // applyFilter()
                if (args.size() >= 1)
                {
                    // Sent as the MJX-Filter header, holding the resolved address of the first
                    // argument.
                    this.setRequestHeader("Filter", resolveUrl(TypeUtil.toString(args.get(0))));
                }
                else {
                    throw new CoreException("Invalid args for HttpRequest.applyFilter()");
                }
                break;
            case 3417674: // open()
                // With fewer than two arguments, the method and URL from the previous call are
                // kept.
                if (args.size() >= 2)
                {
                    this.method = TypeUtil.toString(args.get(0));
                    this.url    = TypeUtil.toString(args.get(1));
                }

                if (args.size() >= 3) {
                    this.async  = TypeUtil.toBoolean(args.get(2));
                }
                else {
                    // Without a third argument the request becomes synchronous, even though the
                    // field starts as true.
                    this.async = false;
                }
                // Username and password keep their earlier values when they are not given again.
                if (args.size() >= 4) {
                    this.username = TypeUtil.toString(args.get(3));
                }
                if (args.size() >= 5) {
                    this.password = TypeUtil.toString(args.get(4));
                }
                this.open();
                break;
            case -232239807: // isSecure()
                // Pushes whether the current connection is HTTPS, which reflects the `secure` flag
                // or an https target at `open()`, or a later redirect.
                stack.push(this.connection instanceof HttpsConnection);
                break;
            case 1882017372: // setRequestParameter()
                if (args.size() == 2) {
                    this.setRequestParameter(
                        TypeUtil.toString(args.get(0)),
                        TypeUtil.toString(args.get(1)));
                }
                else {
                    throw new CoreException(
                        "Invalid args for HttpRequest.addParam(key, value)");
                }
                break;
            case 92611376: // abort()
                this.abort();
                break;
            case 3526536: // send()
                // A missing argument means no body, which lets `send()` build a query string from
                // the parameters instead.
                this.send((args.size() > 0) ? args.get(0) : null);
                break;
            case -1875084102: // setRequestHeader()
                if (args.size() >= 2) {
                    this.setRequestHeader(
                        TypeUtil.toString(args.get(0)),
                        TypeUtil.toString(args.get(1)));
                }
                else {
                    throw new CoreException("Invalid args for HttpRequest.setRequestHeader()");
                }
                break;
            case -685776358: // getAllResponseHeaders(): run() closed the connection, so the headers it kept
                stack.push(this.responseHeaders.toString("\n", ":"));
                break;
            case -524371164: // getResponseHeader()
                if (args.size() >= 1) {
                    stack.push(getResponseHeader(TypeUtil.toString(args.get(0))));
                }
                else {
                    throw new CoreException("Invalid args for HttpRequest.getResponseHeader()");
                }
                break;
            case -1481318022: // overrideMimeType()
                if (args.size() >= 1) {
                    overrideMimeType(TypeUtil.toString(args.get(0)));
                }
                else {
                    throw new CoreException("Invalid args for HttpRequest.overrideMimeType()");
                }
                break;
            default: 
                throw new CoreException("method " + key + " not support by type HttpRequest");
        }
    }

//------------------------------------------
// Support API
//------------------------------------------

    public void abort()
    {
        aborted = true;
    }

    public void overrideMimeType(String type)
    {
        setRequestHeader("Content-Override", type);
    }

    public void setRequestHeader(String key, String value)
    {
        // Headers can only be added between `open()` and the end of `send()`, which reaches state
        // 2. A second `send()` without a new `open()` fails here.
        if (readyState.value != 1) {
            throw new CoreException("setRequestHeader() may only be called when HttpRequest is in an OPEN readyState");
        }
        try {
            // A null key or value is ignored without error.
            if ((value != null) && (key != null))
            {
                String mjxKey = "MJX-" + key;
                String existing = this.connection.getRequestProperty(mjxKey);

                if (existing != null) {
                    // Repeated names are merged with commas. For example, Accept "a" then Accept
                    // "b" sends MJX-Accept: a,b.
                    value = existing + "," + value;
                }
                this.connection.setRequestProperty(mjxKey, value);
                // Recorded so a redirect in `run()` can set the same headers on its new
                // connection.
                requestHeaders.set(mjxKey, value);
            }
        }
        catch (IOException e) {
            throw new CoreException("Unknown error trying to call setRequestHeader()", e);
        }
    }

    private void setRequestParameter(String key, String value)
    {
        if (readyState.value != 1) {
            throw new CoreException("setRequestParameter() may only be called when HttpRequest is in an OPEN readyState");
        }
        if (key == null || value == null) {
            return;
        }
        if (requestParams == null) {
            requestParams = new Dictionary();
        }
        requestParams.set(key, value);
    }

    /**
     * Stored keys are lowercase, so lookup ignores the case of the requested name.
     */
    private String getResponseHeader(String key)
    {
        return (String)
            this.responseHeaders.get(key.toLowerCase());
    }

    public void open()
    {
        System.out.println("secure: " + secure);
        // An aborted request is not reset. The state fields below are cleared only on a real open.
        if (aborted) {
            return;
        }
        this.responseBody = null;
        this.status = -1;
        this.statusText = null;
        this.requestBody = null;
        // State is set to 1 before the gateway check, so a missing gateway still leaves the object
        // marked open.
        this.readyState.value = 1;

        if (requestParams != null) {
            requestParams.clear();
        }
        if (gatewayUrl == null) {
            throw new CoreException("Moblet Gateway URL not specified");
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }

            // Only the target URL's scheme decides security here. The target itself is sent later
            // as a header, not connected to.
            String resolvedUrl = resolveUrl(url);

            boolean hasSecureScheme = secure || resolvedUrl.startsWith("https://");
            String connectionUrl = hasSecureScheme ? toSecureUrl(gatewayUrl) : gatewayUrl;

            String urlAddition = getUrlAddition();
            // The addition, and the ";EndToEndRequired" suffix for secure connections, are added
            // only when the Moblet defines an MJX-URL-Addition.
            if (urlAddition != null)
            {
                connectionUrl = connectionUrl + urlAddition;

                if (hasSecureScheme) {
                    connectionUrl = connectionUrl + ";EndToEndRequired";
                }
            }
            DebugLog.log(4, "Opening connection to gateway: " + connectionUrl);

            this.connection = (HttpConnection) Connector.open(connectionUrl);
            // Cleared after the new connection exists, so MJX-* headers from an earlier request
            // are not replayed on a redirect.
            requestHeaders.clear();

            if (!keepAlive) {
                this.connection.setRequestProperty("Connection", "close");
            }
            // Handlers for state 1 run before the credentials below are added, so they can still
            // call `setRequestHeader()`.
            this.dispatchState(1);
        }
        catch (IOException e) {
            throw new CoreException("Unknown error trying to open HttpRequest", e);
        }
        // Credentials are sent only when both are set, as MJX-Username and MJX-Password.
        if (username != null && password != null)
        {
            this.setRequestHeader("Username", username);
            this.setRequestHeader("Password", password);
        }
    }

    public void send(Object bodyOfRequest)
    {
        if (aborted) {
            return;
        }
        Moblet moblet = Moblet.getInstance();

        // Moblet values that are missing still become header values once converted to strings, so
        // these headers are usually present.
        this.setRequestHeader("From", TypeUtil.toString(moblet.get("MJX-From")));
        this.setRequestHeader("Referer", TypeUtil.toString(moblet.get("MJX-Referer")));
        // A request opened without a method defaults to GET. Case is normalised so the comparisons
        // below match "get" and "post".
        this.method = (this.method == null) ? "GET" : this.method;
        this.method = this.method.toUpperCase();
        this.setRequestHeader("Method", this.method);
        this.requestBody = bodyOfRequest;

        // An explicit body always wins, and parameters are then ignored. Without a body, GET
        // appends the parameters to the URL and POST sends them as a form-encoded body.
        if (bodyOfRequest == null)
        {
            if (this.method.equals("GET") && buildQueryString() != null)
            {
                this.setRequestHeader("Url", resolveUrl(url) + "?" + buildQueryString());
                this.requestBody = null;
            }
            else
            if (this.method.equals("POST") && buildQueryString() != null)
            {
                this.setRequestHeader("Url", resolveUrl(url));
                this.requestBody = buildQueryString();
                this.setRequestHeader(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                    );
            }
            else {
                this.setRequestHeader("Url", resolveUrl(url));
            }
        }
        else {
            this.setRequestHeader("Url", resolveUrl(url));
        }
        this.setRequestHeader(
            "Debug-Metadata",
            "" + Moblet.getInstance().isDebugMetadataEnabled());

        // Cookies are added last, after the target URL is known.
        setCookieHeader();

        if (this.responseHeaders != null) {
            this.responseHeaders.clear();
        }

        // Headers are final at this point. State 2 also blocks any later `setRequestHeader()` or
        // `setRequestParameter()` call.
        this.dispatchState(2);

        if (this.async) {
            // An asynchronous request returns at once; results and later states arrive from a pool
            // thread.
            queue.submit(this);
        }
        else {
            this.run();
        }
    }

    private String buildQueryString()
    {
        if (requestParams == null || requestParams.size() <= 0) {
            return null;
        }
        // Pairs are joined as key=value with '&'. Values are used as given, with no URL encoding
        // here.
        return requestParams.toString("&", "=");
    }

    /*
     * Sends the cookies stored for the target url and for the gateway.
     */
    private void setCookieHeader()
    {
        StringBuffer cookies = new StringBuffer();

        // Cookies for the target and for the gateway are joined with one space. With none at all
        // an empty MJX-Cookie header is still set.
        String urlCookies = CookieManager.getCookies(resolveUrl(url));
        if (urlCookies != null) {
            cookies.append(urlCookies);
        }
        String gatewayCookies = CookieManager.getCookies(gatewayUrl);
        if (gatewayCookies != null) {
            cookies.append(" ").append(gatewayCookies);
        }
        this.setRequestHeader("Cookie", cookies.toString());
    }

    private static String getUrlAddition()
    {
        return (String)
            Moblet.getInstance().get("MJX-URL-Addition");
    }

    /*
     * An https url is returned as is. Otherwise the configured secure gateway
     * url is used, or, if there is none, an http url on the standard port is
     * converted to https.
     */
    private static String toSecureUrl(String gatewayUrl)
    {
        if (gatewayUrl.startsWith("https://"))
        {
            return gatewayUrl;
        }
        else {
            String secureGatewayUrl =
                (String)Moblet.getInstance().get(
                    "MJX-Secure-Gateway-Url");

            if ((secureGatewayUrl == null) && gatewayUrl.startsWith("http://")) {
                int pathIndex = gatewayUrl.indexOf('/', "http://".length());

                if (pathIndex == -1) {
                    throw new CoreException(
                        "No path found while creating secure gateway url for: " +
                            gatewayUrl    
                            );
                }
                String path = gatewayUrl.substring(pathIndex);
                String hostAndPort = gatewayUrl.substring(
                    "http://".length(),
                    pathIndex);
                int portIndex = hostAndPort.indexOf(':');
                String host = hostAndPort;

                if (portIndex != -1) {
                    host = hostAndPort.substring(0, portIndex);
                    String port = hostAndPort.substring(portIndex+1);

                    if (!port.equals("80")) {
                        throw new CoreException(
                            "Non-standard HTTP port found while creating secure gateway for: " +
                                gatewayUrl);
                    }
                }
                StringBuffer secureUrl = new StringBuffer(
                    gatewayUrl.length() + 1);

                secureUrl.append("https://");
                secureUrl.append(host);
                secureUrl.append(path);
                secureGatewayUrl = secureUrl.toString();
            }
            return secureGatewayUrl;
        }
    }

    public static String resolveUrl(String url)
    {
        Url urlObj = new Url(url);

        // Absolute URLs are returned unchanged. Relative ones are resolved against the Moblet's
        // base URL.
        if (urlObj.isRelative())
        {
            Url currentUrl = Moblet.getInstance().getParsedBaseUrl();

            url = currentUrl.resolve(urlObj).assemble();
        }
        return url;
    }

//------------------------------------------
// Implementation of the HttpRequest scriptable object
//------------------------------------------
    //Instance fields
    public JSNumber readyState = new JSNumber(count);
    public int status = -1;
    public String statusText = null;
    public byte[] responseBody = null;
    public Object requestBody = null;
    public Object onOpened = null;
    public Object onHeadersReceived = null;
    public Object onLoading = null;
    public Object onDone = null;
    public Object onError = null;

    //Request settings given to open()
    public String method = null;
    public boolean async = true;
    public String url = null;
    public String username = null;
    public String password = null;
    public boolean secure = false;

//----------------------------
// SSL-related Support API
//----------------------------

    private CertificateScriptable getServerCertificate()
    {
        // Read once per request object. The result is cached even across later `open()` calls, and
        // it stays null for non-HTTPS connections.
        if (serverCertificate == null && connection instanceof HttpsConnection)
        {
            HttpsConnection httpsConnection = (HttpsConnection)this.connection;
            try {
                SecurityInfo securityInfo = httpsConnection.getSecurityInfo();
                serverCertificate = new CertificateScriptable(securityInfo.getServerCertificate());
            }
            catch (IOException e) {
                throw new CoreException("Error requesting connection security information", e);
            }    
        }
        return serverCertificate;
    }

//----------------------------
// Constructors
//----------------------------

    public HttpRequest()
    {
        // The gateway comes from the Moblet setting MJX-Gateway-Url. If that is missing, `open()`
        // fails until the `gatewayUrl` property is set.
        this.gatewayUrl = (String) Moblet.getInstance().get("MJX-Gateway-Url");
    }
}
