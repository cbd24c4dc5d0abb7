/*
 * Sends OkHttp requests for the app, either synchronously through execute or asynchronously
 * through asyncExecute, using one shared client created by getInstance. The constructor first
 * loads timeouts that setParams saved as JSON under the app files folder, then builds the
 * OkHttpClient with a capped dispatcher and optional certificate pins. A 200 reply to a sign-in
 * URL stores its session in MdcHttpSessionCache. A non-200 reply whose error status is
 * SESSION_EXPIRED is closed, refreshToken posts the cached refresh token for a new session, and
 * the request is sent again. Asynchronous replies also feed timing histograms and top-10 lists.
 */
package com.belsaro.mdc.android.network.client;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.ClosableUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.BuildConfig;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppGChat;
import com.belsaro.mdc.android.network.util.ServerEndPointUtil;
import com.belsaro.mdc.android.util.HumansUtil;
import com.belsaro.mdc.android.util.metrics.Histogram;
import com.belsaro.mdc.android.util.metrics.MetricsCollector;
import com.belsaro.mdc.android.util.metrics.MetricsUnit;
import com.belsaro.mdc.android.util.metrics.TopK;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public final class MdcHttpClient {

	public final static String TAG = "MDC_HTTP_CLIENT";
	/**
	 * Content type of the refresh-token POST body built in refreshToken.
	 */
	public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	
	/**
	 * Default timeouts in milliseconds, kept when no saved params file can be read.
	 */
	private static final int CONNECTION_TIMEOUT      = 10000; // 10 seconds
	private static final int CONNECTION_READ_TIMEOUT = 30000; // 30 seconds
	private static final int CONNECTION_WRITE_TIMEOUT = 10000; // 10 seconds

	// Status
	private static final String STATUS_SESSION_EXPIRED = "SESSION_EXPIRED";

	// Max concurrent request
	private static final int MAX_REQUEST_CONCURRENCY = 16;

	/**
	 * Resolved when the class loads, so App.getInstance() must already return the running
	 * application before MdcHttpClient is first used.
	 */
	private static final String PARAMS_FOLDER_NAME = App.getInstance().getFilesDir() + "/connectionparams";
	private static final String PARAMS_FILE_NAME   = "cache-mdchttpclientparams.json";
	
	/**
	 * These are the live timeouts that the constructor reads. readParams and setParams overwrite
	 * them, but an OkHttpClient that is already built keeps the values it was built with.
	 */
	private static long mConnectTimeout = CONNECTION_TIMEOUT;      // 10 seconds
	private static long mReadTimeout    = CONNECTION_READ_TIMEOUT; // 30 seconds
	private static long mWriteTimeout   = CONNECTION_WRITE_TIMEOUT; // 10 seconds
		
	private final OkHttpClient mOkHttpClient;
	
	/**
	 * Each metric is registered with MetricsCollector when the client instance is created. The two
	 * client-time metrics hold the full elapsed time measured in asyncExecute.
	 */
	private final Histogram httpTimeHisto =
			new MetricsCollector.Builder()
					.setName("mdc_http_time_histo")
					.setLabel("MDC Http Client Execution Times")
					.setUnit(MetricsUnit.TIME_MS)
					.register(new Histogram(Histogram.DEFAULT_DURATION_BOUNDS));

	private final TopK httpTimeTopK =
			new MetricsCollector.Builder()
					.setName("mdc_http_top_times")
					.setLabel("MDC Http Client Top Execution Times")
					.setUnit(MetricsUnit.TIME_MS)
					.register(new TopK(TopK.TopKStoreType.MinMax, 10));

	/**
	 * The round-trip metrics hold the client time minus the server's X-QueueAndExecTime header
	 * value; see updateStats.
	 */
	private final Histogram httpRtTimeHisto =
			new MetricsCollector.Builder()
					.setName("mdc_http_rt_time_histo")
					.setLabel("MDC Http Client Round Trip Times")
					.setUnit(MetricsUnit.TIME_MS)
					.register(new Histogram(Histogram.DEFAULT_DURATION_BOUNDS));

	private final TopK httpRtTimeTopK =
			new MetricsCollector.Builder()
					.setName("mdc_http_rt_top_times")
					.setLabel("MDC Http Client Top Round Trip Times")
					.setUnit(MetricsUnit.TIME_MS)
					.register(new TopK(TopK.TopKStoreType.MinMax, 10));

	// ---------------------------------------------------------------------------------------------
	// Constructor and init
	// ---------------------------------------------------------------------------------------------

	private static MdcHttpClient INSTANCE = null;
	/**
	 * Creates the client only while INSTANCE is null, so timeouts saved later by setParams never
	 * reach the instance already returned.
	 */
	public static MdcHttpClient getInstance() {		
		if (INSTANCE == null)
			INSTANCE = new MdcHttpClient();

		return INSTANCE;
	}
	
	/**
	 * readParams must run before the timeout setters below, because it replaces the static
	 * defaults that the builder reads.
	 */
	private MdcHttpClient() {
		final OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// Read saved params
		readParams();

		// Set Timeout
		builder.connectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS);
		builder.readTimeout(mReadTimeout, TimeUnit.MILLISECONDS);
		builder.writeTimeout(mWriteTimeout, TimeUnit.MILLISECONDS);

		// Set concurrent request
		final Dispatcher dispatcher = new Dispatcher();
		// At most 16 asynchronous calls run at once; further enqueued calls wait in the dispatcher
		// queue.
		dispatcher.setMaxRequests(MAX_REQUEST_CONCURRENCY);
		builder.dispatcher(dispatcher);

		// Set Certificate Pinning
		final String[] certHostNames = BuildConfig.CERTIFICATE_PINNING_HOSTNAME;
		final String[] certPins      = BuildConfig.CERTIFICATE_PINNING_PINS;
		// Pins are paired with hostnames by index, so entry idx of CERTIFICATE_PINNING_PINS pins
		// entry idx of CERTIFICATE_PINNING_HOSTNAME. With no hostnames, no pinner is installed and
		// OkHttp's default certificate checks apply.
		if (certHostNames.length > 0) {
			final CertificatePinner.Builder certificatePinner = new CertificatePinner.Builder();
			for (int idx = 0; idx < certHostNames.length; idx++) {
				certificatePinner.add(certHostNames[idx], certPins[idx]);
			}
			builder.certificatePinner(certificatePinner.build());
		}

		mOkHttpClient = builder.build();
	}

	/**
	 * Creates the params folder on first use. The result of mkdirs is only logged, so a failed
	 * creation shows up later as a read or write error on the file.
	 */
	private static File getParamsFile() {
		final File paramsDir = new File(PARAMS_FOLDER_NAME);
		if (!paramsDir.exists()) {
			final boolean created = paramsDir.mkdirs();
			Logger.d(TAG, "getParamsFile(), created http client params folder {}", created);
		}
		return new File(paramsDir, PARAMS_FILE_NAME);
	}

	/**
	 * Saves the three timeouts as JSON through JSONModel. The static fields are updated only when
	 * the write succeeds; on IOException the old values stay and the error is logged.
	 */
	public static void setParams(long connectTimeout, long readTimeout, long writeTimeout) {
		final File paramsFile = getParamsFile();
		final Params params = new Params(connectTimeout, readTimeout, writeTimeout);

		try {
			FileUtils.writeStringToFile(paramsFile, params.toJson(), "UTF-8");
			mConnectTimeout = params.getConnectTimeout();
			mReadTimeout    = params.getReadTimeout();
			mWriteTimeout   = params.getWriteTimeout();

		} catch (IOException e) {
			Logger.e(e);
		}
	}

	/**
	 * A missing or unreadable file lands in the catch and keeps the current timeouts. A blank file
	 * or a null parse result also leaves them unchanged.
	 */
	private void readParams() {

		final File paramsFile = getParamsFile();
		try {
			final String jsonParams = StringUtils.trim(FileUtils.readFileToString(paramsFile, "UTF-8"));
			if (!jsonParams.isEmpty()) {
				final Params params = Params.fromJson(jsonParams, Params.class);
				if (params != null) {
					mConnectTimeout = params.getConnectTimeout();
					mReadTimeout    = params.getReadTimeout();
					mWriteTimeout   = params.getWriteTimeout();
				}
			}

		} catch (Exception e) {
			Logger.e(TAG, e, "readParams() MdcHttpClient params file not found");
		}
	}


	/**
	 * Records timing for one asynchronous reply. The top-K lists key it by method, URL and status
	 * code, for example "GET <url> - 404".
	 */
	private void updateStats(Response response, long clientTimeMillis) {
		final String requestName = response.request().method() + " " + response.request().url() + " - " + response.code();

		// Client Time
		httpTimeHisto.add(clientTimeMillis);
		httpTimeTopK.add(requestName, clientTimeMillis);

		// RT Time
		final String queueAndExecTime = response.headers().get("X-QueueAndExecTime");
		// With a header value of 180 and a client time of 250 ms, 70 ms is added to both
		// round-trip metrics.
		if (queueAndExecTime != null && !queueAndExecTime.isEmpty()) {
			final long roundTripMillis = Long.parseLong(queueAndExecTime);
			httpRtTimeHisto.add(clientTimeMillis - roundTripMillis);
			httpRtTimeTopK.add(requestName, clientTimeMillis - roundTripMillis);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Http request
	// ---------------------------------------------------------------------------------------------

	public void asyncExecute(final MdcHttpRequest mdcHttpRequest, final MdcHttpRequestCallback requestCallback) {

		// Taken before enqueueing, so the measured time includes waiting in the dispatcher queue
		// as well as the network exchange.
		final long startTime = System.nanoTime();

		// print the request
		Logger.d(TAG, "asyncExecute - request body {}", mdcHttpRequest.getHttpRequest().toString());
		
		// Execute the request
		final Call call = mOkHttpClient.newCall(mdcHttpRequest.getHttpRequest());
		// OkHttp runs these callbacks on its dispatcher threads, so requestCallback is invoked off
		// the caller's thread.
		call.enqueue(new Callback() {
			
			 @Override public void onFailure(Call call, IOException e) {
				 // notify error
				 requestCallback.onFailure(e);
			 }

			 @Override public void onResponse(Call call, Response response) {

				 // Compute the requests time
				 final long timeNanos = System.nanoTime() - startTime;
				 final long timeMillis = TimeUnit.NANOSECONDS.toMillis(timeNanos);
				 // Stats are updated only for this first reply; the retried reply further down is
				 // not measured.
				 updateStats(response, timeMillis);

				 // Print log the response body, but for a sign-in, whose body holds the session tokens
				 Logger.d(TAG, "asyncExecute - {}\nresponse code:{}\nduration millis:{}\nresponse body:{}",
						 call.request().url(),
						 response.code(),
						 HumansUtil.humanTimeMillis(timeMillis),
						 isSignin(call.request()) ? "(not logged)" : peekBody(response));
				 
				 // Check for saving session
				 checkSaveSession(call.request(), response);
				 
				 // check if request need of token renewal
				 if (needRefreshToken(response)) {
					 // The expired reply is closed because it is never passed on. The callback
					 // gets either the retried reply or a failure instead.
					 response.close();
					 if (mdcHttpRequest.hasRefreshTokenBaseUrl()) {
						 // refreshToken runs synchronously here and blocks this dispatcher thread
						 // until the refresh call completes.
						 if (refreshToken(mdcHttpRequest.getRefreshTokenBaseUrl())) {
							 
							 // Re-send the request with the new session token
							 Request newHttpRequest = new Request.Builder()
									 						.url(mdcHttpRequest.getHttpRequest().url())
									 						.method(mdcHttpRequest.getHttpRequest().method(), mdcHttpRequest.getHttpRequest().body())
									 						.build();
							 
							 // Only the URL, method and body of the original Request are copied.
							 // The header choice and the refresh base URL travel in the new
							 // MdcHttpRequest.
							 final MdcHttpRequest newMdcHttpRequest =
									 						new MdcHttpRequest(mdcHttpRequest.getRefreshTokenBaseUrl(),
										 									   newHttpRequest,
										 									   mdcHttpRequest.getRequestHeader());
							 
							 Logger.d(TAG, "asyncExecute - re-request body {}", newMdcHttpRequest.getHttpRequest().url());
							 // The retried reply goes straight to the callback without stats,
							 // session saving or another expiry check, so at most one refresh is
							 // tried per asyncExecute call.
							 mOkHttpClient.newCall(newMdcHttpRequest.getHttpRequest()).enqueue(new Callback() {
								 
								 @Override public void onFailure(Call call, IOException e) {
									// notify error
									 requestCallback.onFailure(e);
								 }

								 @Override public void onResponse(Call call, Response response) throws IOException {
									 // Print log the response body
									 Logger.d(TAG, "asyncExecute - re-request response body {}", peekBody(response));
									 										  
									 // notify the custom callback 
									 requestCallback.onResponse(new MdcHttpResponse(response));
								 }
								 
							 });
						 
						 } else {
							 // notify error
							 requestCallback.onFailure(new IOException("Unable to refresh token"));
						 }
						 
					 } else {
						 // notify error
						 requestCallback.onFailure(new IOException("Unable to refresh token"));
					 }
				 } else {

					 // notify the custom callback
					 requestCallback.onResponse(new MdcHttpResponse(response));
				 }
			 }			 
		});	
	}
	
	 /**
	  * Synchronous counterpart of asyncExecute. It blocks the calling thread and records no timing
	  * stats.
	  */
	 public MdcHttpResponse execute (final MdcHttpRequest request) throws IOException {

		// Execute the request
		final Call call = mOkHttpClient.newCall(request.getHttpRequest());
		// On the normal path the response stays open inside the returned MdcHttpResponse; it is
		// closed here only on the refresh path.
		final Response response = call.execute();

		// Check for saving session
		checkSaveSession(call.request(), response);
		 					
		// check if request need of token renewal
		if (needRefreshToken(response)) {
			response.close();
			if (request.hasRefreshTokenBaseUrl()) {
				if (refreshToken(request.getRefreshTokenBaseUrl())) {
					
					 // Re-send the request with the new session token
					 Request newHttpRequest = new Request.Builder()
									.url(request.getHttpRequest().url())
									.method(request.getHttpRequest().method(), request.getHttpRequest().body())
									.build();
					 
					 MdcHttpRequest newMdcHttpRequest =
									new MdcHttpRequest(request.getRefreshTokenBaseUrl(),
												   newHttpRequest,
												   request.getRequestHeader());
					
					 // Recursion sends the retried reply through the same session saving and
					 // expiry check. Each further SESSION_EXPIRED answer therefore triggers
					 // another refresh before a result is returned.
					 return execute(newMdcHttpRequest);

				} else {
					// Both refresh failures reach the caller as this same IOException: a refresh
					// that failed, and a request without a refresh base URL.
					throw new IOException("Unable to refresh token");
				}	
			} else {
				throw new IOException("Unable to refresh token");
			}
		} else {
			return new MdcHttpResponse(response);
		}		
	}
	 
	/*
	 * Return true if current session is in cache
	 */
	public boolean sessionTokenExists() {
		return MdcHttpSessionCache.sessionExists();
	}
	
	/*
	 * Return the current user session
	 */
	public MdcHttpSession getCurrentSession() {
		return MdcHttpSessionCache.getSession();
	}
	
	/*
	 * Call the refresh token service to get a new session and return true if process is successful
	 */
	public boolean refreshToken(String baseUrl) {
		
		// Stays false unless a 200 reply parses into a session. No cached session, any other
		// status, a null parse or any exception all return false.
		boolean returnValue = false;
		
		// Get the current user session
		MdcHttpSession session = MdcHttpSessionCache.getSession();
		if (session != null) {			
			// Declared outside the try so the finally block can close it on every path.
			Response response = null;
			try {
				// build the refresh token URL
				String refreshUrl = baseUrl + ServerEndPointUtil.getPath(ServerEndPointUtil.Path.REFRESH_TOKEN);
				
				// build the body
				final ReqRefreshTokenMDC reqRefreshToken = new ReqRefreshTokenMDC(session.getRefreshToken());
				RequestBody body = RequestBody.create(reqRefreshToken.toJson(), MEDIA_TYPE_JSON);
				
				// create the http request
				Request httpRequest = new Request.Builder().url(refreshUrl).post(body).build();				
				// The refresh call goes through mOkHttpClient directly, not execute, so its own
				// reply is never checked for sign-in or session expiry.
				MdcHttpRequest refreshMdcHttpRequest = new MdcHttpRequest(baseUrl, httpRequest, MdcHttpRequest.RequestHeader.APIKEY_AND_MDC);
				
				Logger.d(TAG, "refreshToken, auth: {}", session.getAuthProvider());
				
				// execute the request
				response = mOkHttpClient.newCall(refreshMdcHttpRequest.getHttpRequest()).execute();
				
				// check if request is success
				final int responseCode = response.code();
				Logger.d(TAG, "refreshToken responseCode: {}", responseCode);
				// Only exactly 200 counts as success. Any other code leaves returnValue false
				// without reading the body.
				if (responseCode == 200) {
					
					String respBody = peekBody(response);
					final RespSession respSession = RespSession.fromJson(respBody, RespSession.class);
					if (respSession != null) {

						// get the new session and save into cache
						MdcHttpSession newSession = respSession.getSession();
						// The new session replaces the cached one and is also handed to AppGChat,
						// so both holders carry the same session.
						MdcHttpSessionCache.setSession(newSession);
						AppGChat.getInstance().setSession(newSession);
						
						returnValue = true;
						Logger.d(TAG, "refreshToken, true");
					} else {
						Logger.w(TAG, "refreshToken respSession is null!!");
					}					
				} 
				 
			} catch (Exception e) {
				Logger.e(TAG, e, "refreshToken");
			} finally {
				ClosableUtils.closeSilently(response);
			}
		}
		
		return returnValue;
	}
	
	/*
	 * Return the response as a string without consuming it.
	 */
	private String peekBody(Response response) {
		// Peeking copies the body into a separate buffer up to the byte limit, so the caller can
		// still read the original body. Long.MAX_VALUE means the whole body is held in memory.
		String returnValue = "";
		try {
			returnValue = response.peekBody(Long.MAX_VALUE).string();
		} catch (IOException e) {
			// unreadable body, return an empty string
		}
			
		return returnValue;
	}
	
	/*
	 * Return true if the request's trimmed URL ends with the SIGNIN or SIGNIN_OAUTH path
	 */
	private static boolean isSignin(Request request) {
		// Trimming first means whitespace around the URL string does not stop the suffix match.
		String url = StringUtils.trim(request.url().toString());
		return ServerEndPointUtil.endWithPath(url, ServerEndPointUtil.Path.SIGNIN) ||
				ServerEndPointUtil.endWithPath(url, ServerEndPointUtil.Path.SIGNIN_OAUTH);
	}

	/*
	 * Check if service is signin and save the response session into cache
	 */
	private void checkSaveSession(Request serviceRequest, final Response response) {
		// If response have the signin service and status is 200, save the user session into cache
		if (response.code() == 200) {
			if (isSignin(serviceRequest)) {
				// A parse exception is logged and leaves the cached session as it was.
				try {
					// get the response as a JSON 
					final RespSession respSession = RespSession.fromJson(peekBody(response), RespSession.class);
					if (respSession != null) {
						MdcHttpSessionCache.setSession(respSession.getSession());
					}	
				} catch (Exception e) {
					Logger.e(e);
				}				
			}
		}

	}
	
	/*
	 * Return true if response is error and body contain STATUS_SESSION_EXPIRED 
	 */

	private  boolean needRefreshToken(Response response) {
		
		// Check if request is error (status code is 200 if all is ok)
		if (response.code() != 200) {
			// Any non-200 status is parsed as a RespError. A body that is not such JSON, or one
			// without a status, ends in the catch and counts as not expired.
			try {
				// get the response as an error JSON 
				final RespError error = RespError.fromJson(response.peekBody(Long.MAX_VALUE).string(), RespError.class);
				
				// return true if error status is STATUS_SESSION_EXPIRED  
				if (error != null && error.getStatus().equals(STATUS_SESSION_EXPIRED)) {
					return true;
				}
			} catch (Exception e) {
				Logger.e(TAG, e, "needRefreshToken");
			}
		}
		
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// JSON
	// ---------------------------------------------------------------------------------------------

	private static class Params extends JSONModel {
		/**
		 * Timeouts in milliseconds, written by setParams and read back by readParams through
		 * JSONModel.
		 */
		private final long connectTimeout;
		private final long readTimeout;
		private final long writeTimeout;
		public Params(long connectTimeout, long readTimeout, long writeTimeout) {
			this.connectTimeout  = connectTimeout;
			this.readTimeout     = readTimeout;
			this.writeTimeout    = writeTimeout;
		}
		public long getConnectTimeout() { return connectTimeout; }
		public long getReadTimeout() { return readTimeout; }
		public long getWriteTimeout() { return writeTimeout; }
	}
	
	private static class RespError extends JSONModel {
		/**
		 * Error body of a non-200 reply; needRefreshToken reads only status.
		 */
		private final String status;
		private final String message;
		private final String traceId;
		public RespError(String status, String message, String traceId) {
			this.status = status;
			this.message = message;
			this.traceId = traceId;
		}
		public String 	getStatus() 	{ return status; }
		public String 	getMessage() 	{ return message; }
		public String 	getTraceId() 	{ return traceId; }
	}
	
	
	private static class RespSession extends JSONModel {
		/**
		 * Wrapper parsed from 200 replies to sign-in and refresh-token calls.
		 */
		private final MdcHttpSession session;
		public RespSession(MdcHttpSession session) {
			this.session = session;
		}
		public MdcHttpSession 	getSession() 	{ return session; }
		@Override
		public String toString() {
			return "RespSession{" +
					"session=" + session +
					'}';
		}
	}
	
	private static class ReqRefreshToken extends JSONModel {
		private final String authProvider;
		private final String authIdToken;
		private final String refreshToken;
		public ReqRefreshToken(String authProvider, String authIdToken, String refreshToken) {
			this.authProvider = authProvider;
			this.authIdToken = authIdToken;
			this.refreshToken = refreshToken;
		}
		public String 	getAuthProvider() 	{ return authProvider; }
		public String 	getAuthIdToken() 	{ return authIdToken; }
		public String 	getRefreshToken() 	{ return refreshToken; }
	}
	private static class ReqRefreshTokenMDC extends JSONModel {
		/**
		 * Refresh request body, carrying only the cached session's refresh token.
		 */
		private final String refreshToken;
		public ReqRefreshTokenMDC(String refreshToken) {
			this.refreshToken = refreshToken;
		}
		public String 	getRefreshToken() 	{ return refreshToken; }
	}

}
