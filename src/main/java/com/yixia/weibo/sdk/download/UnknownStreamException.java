package com.yixia.weibo.sdk.download;

/**
 * Thrown for a url that no downloader can fetch.
 */
public class UnknownStreamException extends Exception {
}
