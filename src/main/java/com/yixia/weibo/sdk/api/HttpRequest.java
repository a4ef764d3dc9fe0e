package com.yixia.weibo.sdk.api;

import com.yixia.weibo.sdk.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The http-request library's request, made as this type, and able to receive a body into a file
 * while it reports its progress.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

	/**
	 * Hears a download into a file: its percent as it grows, whether to stop early, and the bytes
	 * received once it ends.
	 */
	public interface OnReceiveProgress {
		void onProgress(int percent);

		void onStopProgress(int bytesReceived);

		boolean needCancel();
	}

	public HttpRequest(CharSequence url, String method) throws HttpRequestException {
		super(url, method);
	}

	public static HttpRequest get(CharSequence url) throws HttpRequestException {
		return new HttpRequest(url, METHOD_GET);
	}

	public static HttpRequest get(CharSequence baseUrl, Map<?, ?> params, boolean encode) {
		String url = append(baseUrl, params);
		return get(encode ? encode(url) : url);
	}

	public static HttpRequest post(CharSequence url) throws HttpRequestException {
		return new HttpRequest(url, METHOD_POST);
	}

	/**
	 * Writes the body to the file, reporting each new percent, and stops early when the listener
	 * asks; it ends with onStopProgress and the bytes received.
	 */
	public HttpRequest receive(File file, OnReceiveProgress listener) throws HttpRequestException {
		final int length = contentLength();
		int received = 0;
		int percent = -1;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = stream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[bufferSize()];
			int read;
			while (!listener.needCancel() && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				received += read;
				if (length > 0 && received * 100L / length > percent) {
					percent = (int) (received * 100L / length);
					listener.onProgress(percent);
				}
			}
		} catch (IOException e) {
			throw new HttpRequestException(e);
		} finally {
			IOUtils.closeSilently(in);
			IOUtils.closeSilently(out);
		}
		listener.onStopProgress(received);
		return this;
	}
}
