package com.yixia.weibo.sdk.download;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Tells the network failures that a download retries from all others.
 */
final class NetworkException {

	static boolean isNetworkException(Exception e) {
		return e instanceof SocketTimeoutException || e instanceof SocketException;
	}
}
