package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.pki.CertificateException;

public final class HttpRequest implements Runnable {
	private static int mMaxRequests = 4;
	private static RingList mRunning = new RingList(mMaxRequests);
	private static RingList mPending = new RingList(4);
	private static boolean mDelayCallbacks = false;
	
	// cached default user agent of the platform's HTTP connections
	private static boolean mUserAgentFetched = false;
	private static String mUserAgent = null;
	
	private static String mProxyHost = null;
	private static String mProxyHeader = null;
	
	private Throwable mError;
	private QueuedTask mOnComplete;
	private QueuedTask mOnProgress;
	private boolean mCanceled;
	private long mLastProgressTime;
	private Runnable mOnDone;
	
	private String mUrl;
	private String mMethod = "GET";
	private Hashtable mRequestHeaders;
	private byte[] mRequestBody;
	
	private int mResponseCode;
	private String mResponseMessage;
	private Hashtable mResponseHeaders;
	private String mContentType;
	private long mDate;
	private DataOutputStream mOutContent;
	
	private byte[] mResponseBody;
	private int mContentLength;
	
	private HttpRequest mDependent;
	
	private static void enqueue(HttpRequest request) {
		synchronized (mPending) {
			// A request may be queued only once at a time; resending before it finishes throws.
			if (mPending.contains(request))
				throw new IllegalStateException("request already queued");
			
			mPending.add(request);
		}
		
		dispatch(null);
	}
	
	/**
	 * Dispatches queued requests to worker threads.
	 * @param dependent Request to notify once dispatching is done.
	 */
	private static void dispatch(HttpRequest dependent) {
		boolean spawnedThread = false;
		
		synchronized (mPending) {
			// Only one request is started per call. Later starts happen when running workers
			// finish.
			if (mRunning.size < mMaxRequests && !mPending.isEmpty()) {
				HttpRequest request = (HttpRequest)mPending.removeAt(0);
				mRunning.add(request);
				
				request.mDependent = dependent;
				spawnedThread = true;
				
				// worker threads run with the lowest priority
				Thread t = new Thread(request);
				try { t.setPriority(Thread.MIN_PRIORITY); }
				catch (Exception ex) { Logger.logError("set priority: " + ex, ex); }
                
				t.start();
			}
		}
		
		// notify completion if no worker threads were spawned
		if (!spawnedThread && dependent != null) {
			dependent.notifyComplete();
		}
	}
	
	public static void cancelCallbacks(ScriptModule context) {
		// Both lists are scanned under the same lock that guards queueing, so no request moves
		// between them during the scan.
		synchronized (mPending) {
			cancelCallbacksIn(mRunning, context);
			cancelCallbacksIn(mPending, context);
		}
	}
	
	private static void cancelCallbacksIn(RingList list, ScriptModule context) {
        HttpRequest request;
        QueuedTask cb;
		for (int i = 0; i < list.size; i++) {
            request = (HttpRequest)list.get(i);
			if ((cb = request.mOnComplete) != null && cb.module == context) {
				cb.clearFields();
			}
			
			if ((cb = request.mOnProgress) != null && cb.module == context) {
				cb.clearFields();
			}
		}
	}
	
	public static String getUserAgent() {
		// Opening a loopback connection is only a way to read the platform's default User-Agent. A
		// failure still marks it fetched, so it is never retried here; run also fills it from the
		// first real connection.
		if (!mUserAgentFetched) {
			HttpConnection conn = null;
			try {
				conn = (HttpConnection)Connector.open("http://127.0.0.1");
				mUserAgent = conn.getRequestProperty("User-Agent");
			}
			catch (Throwable ex) { }
			finally { MiscUtils.closeQuietly(conn); }
			
			// fetched, even if connection failed...
			mUserAgentFetched = true;
		}
		
		return mUserAgent;
	}
	
	public static void loadConfig(Value data) {
		if (data != null) {
			// A key overwrites the setting only if present, and both proxy values are cleared
			// unless both are non-empty.
			if (data.indexOfKey("cm_proxy_host") != -1)
				mProxyHost = MiscUtils.getStringOrDefault(data, "cm_proxy_host", null);
			
			if (data.indexOfKey("cm_proxy_header") != -1)
				mProxyHeader = MiscUtils.getStringOrDefault(data, "cm_proxy_header", null);
			
			// clear both if host/header are not set properly
			if (mProxyHost == null || mProxyHost.length() == 0 ||
				mProxyHeader == null || mProxyHeader.length() == 0)
			{
				mProxyHost = null;
				mProxyHeader = null;
			}
			
			mMaxRequests = MiscUtils.getIntOrDefault(data, "http_requests", mMaxRequests);
			mDelayCallbacks = MiscUtils.getBooleanOrDefault(data, "http_delay", mDelayCallbacks);
		}
	}
	
	public static void saveConfig(Value data) {
		data.append(Value.pairWith("cm_proxy_host", Value.fromString(mProxyHost)));
		data.append(Value.pairWith("cm_proxy_header", Value.fromString(mProxyHeader)));
		data.append(Value.pairWith("http_requests", Value.fromInt(mMaxRequests)));
		data.append(Value.pairWith("http_delay", Value.fromBoolean(mDelayCallbacks)));
	}
	
	/**
	 * Creates a new HTTP request.
	 * @param method Method to use in request (GET, POST, HEAD,...).
	 * @param url HTTP URL to request.
	 */
	public HttpRequest(String method, String url) {
		mMethod = method;
		mUrl = url;
		
		// default to urlencoded content type when POSTing
		if ("POST".equals(mMethod)) {
			setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		}
	}
	
	/**
	 * Returns the URL associated with this request.
	 * @return The URL associated with this request.
	 */
	public final String getUrl() {
		return mUrl;
	}
	
	/**
	 * Sets an HTTP request header.
	 * @param key Name of the header field to modify.
	 * @param value Value of the header field.
	 */
    public final void setRequestHeader(String key, String value) {
		if (mRequestHeaders == null) {
			mRequestHeaders = new Hashtable();
		}
		
		mRequestHeaders.put(key, value);
	}

	/**
	 * Sets the output stream for the response content.
	 * @param out Output stream to use.
	 */
	public final void setOutputStream(DataOutputStream out) {
		mOutContent = out;
	}

	/**
	 * Sends the request without a body.
	 * @param complete Callback to invoke after completion.
	 */
	public final void send(QueuedTask complete, QueuedTask progress) {
		sendBody(null, null, complete, progress);
	}
	
	/**
	 * Sends a request message.
	 * @param content Request body (POST).
	 * @param contentType Content type for the request body (POST).
	 * @param complete Callback to invoke after completion.
	 */
	public final void sendBody(byte[] content, String contentType, QueuedTask complete, QueuedTask progress) {
		checkIdle();
		mCanceled = false;
		mError = null;
		mResponseBody = null;
		
		mRequestBody = content;
		
		if (contentType != null) {
			setRequestHeader("Content-Type", contentType);
		}
		
		if (content != null) {
			setRequestHeader("Content-Length", String.valueOf(content.length));
		}
		
		mOnComplete = complete;
		mOnProgress = progress;
		enqueue(this);
	}
	
	public final void send(Runnable complete) {
		checkIdle();
		mCanceled = false;
		mError = null;
		mResponseBody = null;
		mRequestBody = null;
		mOnDone = complete;
		enqueue(this);
	}
	
	/**
	 * Sending again while the request is queued, or while its worker runs and has not yet reported
	 * completion, throws before its callbacks or body change; its completion callback may send it
	 * again.
	 */
	private void checkIdle() {
		synchronized (mPending) {
			if (mPending.contains(this) || (mRunning.contains(this) && (mOnComplete != null || mOnDone != null)))
				throw new IllegalStateException("request already queued");
		}
	}
	
	/**
	 * Returns the result code for this request.
	 * @return Result code for this request.
	 */
	public final int getResultCode() {
		if (mCanceled)
			return -101;
		
		if (mError != null) {
			// OutOfMemoryError is tested first so it keeps its own code.
			if (mError instanceof OutOfMemoryError)
				return -106;
			
			// CertificateException is tested before IOException because it is a subclass of
			// IOException and would otherwise map to -103.
			if (mError instanceof CertificateException)
				return -105;

			if (mError instanceof SecurityException)
				return -104;
			
			if (mError instanceof IOException)
				return -103;
				
			return -102;
		}
		
		return mResponseCode;
	}
	
	public final String getStatusText() {
		if (mCanceled) {
			return "canceled";
		}
		else if (mError != null) {
			return mError.getClass().toString() + ": " + mError.getMessage();
		}
		
		return mResponseMessage;
	}
	
	public final Hashtable getResponseHeaders() {
		return mResponseHeaders;
	}
	
	public final boolean hasResponseHeader(String name) {
		if (mResponseHeaders != null) {
			return mResponseHeaders.containsKey(name.toLowerCase());
		}
		
		return false;
	}
	
	/**
	 * Returns the value of an HTTP response header field.
	 * @param name Name of the header field.
	 * @return Value of the header field.
	 */
	public final String getResponseHeader(String name) {
		if (mResponseHeaders != null) {
			return (String)mResponseHeaders.get(name.toLowerCase());
		}
		
		return null;
	}
	
	/**
	 * Returns the MIME type of the HTTP response message.
	 * @return MIME type of the HTTP response.
	 */
	public final String getContentType() {
		return mContentType;
	}
	
	/**
	 * Returns the Date header value of the HTTP response.
	 * @return Date header value of the HTTP response.
	 */
	public final long getDate() {
		return mDate;
	}
	
	/**
	 * Returns the response message content as an array of bytes.
	 * @return HTTP response content as an array of bytes.
	 */
	public final byte[] getResponseBody() {
		if (mResponseBody != null) {
			return mResponseBody;
		}
		
		return null;
	}
	
	/**
	 * Returns the response message content as a string.
	 * @return HTTP response content as a string.
	 */
	public final String getBodyText() {
		return getBodyText("UTF-8");
	}
	
	public final String getBodyText(String encoding) {
		if (mResponseBody != null) {
			return MiscUtils.bytesToString(mResponseBody, encoding);
		}
		
		return null;
	}
	
	public final Value getBodyJson() {
		return parseBodyJson("UTF-8");
	}
	
	private Value parseBodyJson(String encoding) {
		String body = getBodyText(encoding);
		if (body != null) {
			try {
				return Value.parseJson(body);
			}
			catch (Exception ex) {
				Logger.logError("getBodyAsJson", ex);
			}
		}
		
		return null;
	}
	
	/**
	 * The flag is set only for queued or running requests, but completion is always reported right
	 * away.
	 */
	public final void cancel() {
		synchronized (mPending) {
			if (mPending.contains(this) ||
				mRunning.contains(this))
			{
				mCanceled = true;
			}
		}
	
		notifyComplete();
	}
	
	// Request worker thread:
	
	public final void run() {
		if (!mCanceled) {
			try {
				HttpConnection conn = null;
				try {
                    if (mProxyHost != null) {
                        String url = mUrl;
						
                        // extract scheme/host/path
                        int pIndex = url.indexOf("//", 0);
                        String scheme = url.substring(0, pIndex + 2);
                        
                        url = url.substring(pIndex + 2, url.length());
                        
						String path = "";
                        pIndex = url.indexOf("/", 0);
						
                        // With no slash after the host the path stays empty, so the proxy URL is
                        // just scheme plus proxy host.
                        if (pIndex != -1) {
							path = url.substring(pIndex, url.length());
							url = url.substring(0, pIndex);
						}

						// extract host (and optionally port)
						String host, port;
                        pIndex = url.indexOf(":", 0);
                        if (pIndex != -1) {
							host = url.substring(0, pIndex);
							port = url.substring(pIndex + 1, url.length());
						}
						else {
							host = url;
							
							port = null;
                            if (scheme.startsWith("https:")) {
								port = "443";
                            }
						}
                        
						String proxyUrl = scheme + mProxyHost + path;
						String hostHeader = (port == null ? host : host + ":" + port);
						
                        conn = (HttpConnection)Connector.open(proxyUrl);
                        // This header is applied in performRequest together with the others.
                        setRequestHeader(mProxyHeader, hostHeader);
                    }
                    else {
                        conn = (HttpConnection)Connector.open(mUrl);
                    }
					
					if (!mUserAgentFetched) {
						mUserAgent = conn.getRequestProperty("User-Agent");
						mUserAgentFetched = true;
					}
				
					performRequest(conn);
					mContentLength = (int)conn.getLength();
					
					notifyProgress(0, mContentLength);
					if (!mCanceled)
						readBody(conn);
				
				} finally { MiscUtils.closeQuietly(conn); }
			}
			catch (Throwable error) {
				mError = error;
				Logger.logError("http worker", error);
			}
		}
		
		// With delayed callbacks, completion is not reported here. This request is passed to
		// dispatch as the dependent, and the next worker notifies it once its own body is sent, or
		// dispatch notifies it at once if no worker starts.
		if (!mDelayCallbacks)
			notifyComplete();
		
		mOnProgress = null;
		
		// notify the request waiting on this one
		if (mDependent != null) {
			mDependent.notifyComplete();
			mDependent = null;
		}

		synchronized (mPending) {
			// Every started request must still be listed as running when its worker ends.
			if (!mRunning.contains(this))
				throw new IllegalStateException("request not active");
			
			mRunning.removeObject(this);
		}
		
		// Each finishing worker starts at most one pending request, so the queue drains one slot
		// at a time.
		dispatch(mDelayCallbacks ? this : null);
	}
	
	private void performRequest(HttpConnection conn) throws IOException {
		conn.setRequestMethod(mMethod);
		if (mRequestHeaders != null) {
			for (Enumeration e = mRequestHeaders.keys(); e.hasMoreElements(); ) {
				String name = (String)e.nextElement();
				conn.setRequestProperty(name, (String)mRequestHeaders.get(name));
			}
			
			// Headers and body are dropped once sent. A request sent again must set its headers
			// again, including the POST Content-Type set by the constructor.
			mRequestHeaders = null;
		}
		
		if (mRequestBody != null) {
			DataOutputStream out = conn.openDataOutputStream();
			MiscUtils.writeFully(out, mRequestBody, true);
			mRequestBody = null;
		}
		
		// The previous request's delayed completion fires only after this request's body is
		// written, before the response is awaited.
		if (mDependent != null) {
			mDependent.notifyComplete();
			mDependent = null;
		}
		
		mResponseCode = conn.getResponseCode();
		mResponseMessage = conn.getResponseMessage();
		
		Hashtable headers = new Hashtable();
		String key;
		// Keys are stored in lower case, and the lookups below lower-case their argument, so
		// header names match case-insensitively. A null name throws.
		for (int i = 0; ((key = conn.getHeaderFieldKey(i)) != null); i++) {
			String value;
			if ((value = conn.getHeaderField(i)) != null) {
				headers.put(key.toLowerCase(), value);
			}
		}
		
		mResponseHeaders = headers;
		mContentType = conn.getType();
		mDate = conn.getDate();
	}
	
	private void readBody(HttpConnection conn) throws IOException {
		byte[] body = null;
		int received = 0;
		
		if (mOutContent == null) {
			int capacity;
            // allocate content length if available (up to 32K), otherwise 32K;
            // the buffer grows as data is actually received
            if (mContentLength > 0) {
                capacity = Math.min(mContentLength, 32768);
            }
            else {
                capacity = 32768;
            }
			
			body = new byte[capacity];
		}
		
		InputStream in = null;
		try {
			in = conn.openInputStream();
			
			// In this case mResponseBody stays null.
			if (in == null) {
				Logger.logMessage("No body " + mUrl);
				return;
			}
			
			byte[] buffer = new byte[2048];
			for (int count; ; ) {
				count = in.read(buffer);
				// After a cancel the stream is still read to EOF, but the data is discarded and no
				// body is kept.
				if (mCanceled) {
					body = null;
					if (count < 0)
						break;
				}
				else if (count >= 0) {
					if (mOutContent != null) {
						mOutContent.write(buffer, 0, count);
					}
					else {
						if (received + count > body.length) {
							int capacity = Math.max(received + count, body.length + 32768);
							
							byte[] newBody = new byte[capacity];
							System.arraycopy(body, 0, newBody, 0, received);
							body = newBody;
						}
						
						System.arraycopy(buffer, 0, body, received, count);
					}
					
					received += count;
					notifyProgress(received, mContentLength);
					
				}
				else {
					// A known length must match exactly. A length of zero or less means unknown
					// and is not checked.
					if (mContentLength > 0 && received != mContentLength) {
						throw new IOException("expected " + mContentLength + " bytes, received " + received);
					}
					
					if (body != null) {
						if (body.length != received) {
							// trim the buffer to the received length
							byte[] newBody = new byte[received];
							System.arraycopy(body, 0, newBody, 0, received);
							body = newBody;
						}
						
						// Output written to mOutContent leaves mResponseBody null.
						mResponseBody = body;
					}
					
					break;
				}
			}
		}
		finally {
			MiscUtils.closeQuietly(in);
		}
	}
	
	/**
	 * The handles are cleared before invoking, so a second call, such as the worker finishing
	 * after cancel(), runs no callback. mOnDone is cleared even if it throws.
	 */
	private void notifyComplete() {
		QueuedTask callback = mOnComplete;
		mOnComplete = null;
		mOnProgress = null;
	
		if (StackInterpreter.canRun(callback)) {
			StackInterpreter inv = Suite.instance.getModuleManager().obtainInterpreter();
			try {
				inv.setObject(1, this);
				inv.execute(callback);
			}
			catch (Throwable ex) {
				Logger.logError("http callback", ex);
			}
			finally {
				Suite.instance.getModuleManager().releaseInterpreter(inv);
			}
		}
		
		if (mOnDone != null) {
			try {
				mOnDone.run();
			}
			finally {
				mOnDone = null;
			}
		}
	}
	
	private void notifyProgress(int received, int contentLength) {
		// Progress is reported at most once per second. mLastProgressTime starts at 0, so the
		// first call always fires.
		if (System.currentTimeMillis() - mLastProgressTime < 1000)
			return;
		
		mLastProgressTime = System.currentTimeMillis();
		
		QueuedTask callback = mOnProgress;
		if (!StackInterpreter.canRun(callback))
			return;
		
		StackInterpreter inv = Suite.instance.getModuleManager().obtainInterpreter();
		try {
			inv.setObject(1, this);
			inv.setInt(2, received);
			inv.setInt(3, contentLength);
			inv.execute(callback);
		}
		catch (Throwable ex) {
			Logger.logError("http progress", ex);
			cancel();
		}
		finally {
			Suite.instance.getModuleManager().releaseInterpreter(inv);
		}
	}
}
