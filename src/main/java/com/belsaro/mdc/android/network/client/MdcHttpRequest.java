package com.belsaro.mdc.android.network.client;

import com.belsaro.android.lib.util.StringUtils;

import java.util.List;

import okhttp3.Request;

/**
 * A request with the headers its RequestHeader asks for, taken from the cached session when the
 * request is made. A request rebuilt after a token refresh therefore carries the new token. The
 * base URL, when given, is where MdcHttpClient refreshes the session on SESSION_EXPIRED.
 */
public class MdcHttpRequest {

	/** Which credentials go with the request; every kind but NONE also sends the MDC header. */
	public enum RequestHeader {
		NONE, BEARER_AND_MDC, APIKEY_AND_MDC, IDTOKEN_AND_MDC
	}

	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_API_KEY = "X-Api-Key";
	public static final String HEADER_MDC = "X-Mdc-Header";

	private final String mRefreshTokenBaseUrl;
	private final Request mHttpRequest;
	private final RequestHeader mRequestHeader;

	public MdcHttpRequest(Request httpRequest, RequestHeader requestHeader) {
		this(null, httpRequest, requestHeader);
	}

	public MdcHttpRequest(String refreshTokenBaseUrl, Request httpRequest, RequestHeader requestHeader) {
		mRefreshTokenBaseUrl = refreshTokenBaseUrl;
		mRequestHeader = requestHeader;
		mHttpRequest = addHeaders(httpRequest, requestHeader);
	}

	private static Request addHeaders(Request httpRequest, RequestHeader requestHeader) {
		if (requestHeader == null || requestHeader == RequestHeader.NONE) {
			return httpRequest;
		}
		final MdcHttpSession session = MdcHttpSessionCache.getSession();
		final Request.Builder builder = httpRequest.newBuilder();

		// The command is the call's last path segment; its dashes become underscores because the
		// header's fields are separated by dashes.
		final List<String> segments = httpRequest.url().pathSegments();
		final String command = StringUtils.replace(segments.get(segments.size() - 1), "-", "_");
		final String area = session != null ? StringUtils.trim(session.getEnvName()) : "";
		builder.header(HEADER_MDC, new MdcHttpHeader(command, area, MdcHttpHeader.HeaderFormat.NORMAL).getFormattedHeader());

		if (session != null) {
			String credential = "";
			switch (requestHeader) {
				case BEARER_AND_MDC:  credential = session.getAccessToken(); break;
				case IDTOKEN_AND_MDC: credential = session.getIdToken();     break;
				case APIKEY_AND_MDC:  credential = session.getApiKey();      break;
			}
			if (!StringUtils.trim(credential).isEmpty()) {
				if (requestHeader == RequestHeader.APIKEY_AND_MDC) {
					builder.header(HEADER_API_KEY, credential);
				} else {
					builder.header(HEADER_AUTHORIZATION, "Bearer " + credential);
				}
			}
		}
		return builder.build();
	}

	public Request getHttpRequest() {
		return mHttpRequest;
	}

	public String getRefreshTokenBaseUrl() {
		return mRefreshTokenBaseUrl;
	}

	public RequestHeader getRequestHeader() {
		return mRequestHeader;
	}

	public boolean hasRefreshTokenBaseUrl() {
		return !StringUtils.trim(mRefreshTokenBaseUrl).isEmpty();
	}
}
