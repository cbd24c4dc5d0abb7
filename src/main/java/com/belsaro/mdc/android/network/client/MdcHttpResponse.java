package com.belsaro.mdc.android.network.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A server response as the app reads it. The body can be read once, as text or as a stream; the
 * text is kept, so asking for it again gives the same text.
 */
public class MdcHttpResponse implements Closeable {

	private final Response mResponse;
	private String mBodyString;

	public MdcHttpResponse(Response response) {
		mResponse = response;
	}

	public int code() {
		return mResponse.code();
	}

	/** True for the 200 the server answers when a call did what was asked. */
	public boolean isOk() {
		return mResponse.code() == 200;
	}

	/** True for any 2xx status. */
	public boolean isSuccessful() {
		return mResponse.isSuccessful();
	}

	/** The body as text; "" when there is none or it cannot be read. */
	public String getBodyAsString() {
		if (mBodyString == null) {
			ResponseBody body = mResponse.body();
			try {
				mBodyString = body == null ? "" : body.string();
			} catch (IOException e) {
				mBodyString = "";
			}
		}
		return mBodyString;
	}

	public InputStream getBodyAsInputStream() {
		return mResponse.body().byteStream();
	}

	/** The body's length in bytes, or -1 when the server did not say. */
	public long getContentLength() {
		ResponseBody body = mResponse.body();
		return body == null ? -1 : body.contentLength();
	}

	/** The Content-Type header, or "" when absent. */
	public String getContentType() {
		String contentType = mResponse.header("Content-Type");
		return contentType == null ? "" : contentType;
	}

	@Override
	public void close() {
		mResponse.close();
	}

	@Override
	public String toString() {
		return "MdcHttpResponse{code=" + mResponse.code() + ", url=" + mResponse.request().url() + "}";
	}
}
