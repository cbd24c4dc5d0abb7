package com.belsaro.mdc.android.network.client;

import java.io.IOException;

/**
 * Outcome of MdcHttpClient.asyncExecute: a response of any status code, or the failure that kept
 * the request from getting one. Called on the HTTP client's thread.
 */
public interface MdcHttpRequestCallback {
	void onFailure(IOException e);
	void onResponse(MdcHttpResponse response);
}
