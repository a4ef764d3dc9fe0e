package com.yixia.weibo.sdk.download;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the segment files that an HLS download writes, and nothing else of its folder.
 */
final class CacheFileFilter implements FileFilter {
	final HLSDownloader downloader;

	CacheFileFilter(HLSDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public final boolean accept(File file) {
		return file.getName().endsWith(".ts");
	}
}
