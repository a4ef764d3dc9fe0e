package com.yixia.weibo.sdk.model;

import com.yixia.weibo.sdk.download.DownloaderProvider;

import org.json.JSONObject;

/**
 * One theme of the server's theme lists, or one download row of it.
 */
public class POThemeSingle {

	public long _id;
	public String themeName;
	public String themeDisplayName;
	public String themeIcon;
	/** The local file of the theme (its downloaded zip). */
	public String themeUrl;
	public String themeDownloadUrl;
	public String themeFolder;
	public int themeType;
	public String fileExt;
	public String category;
	public String categoryBackup;
	/** One of DownloaderProvider's STATUS_* codes, -1 before any download. */
	public int status = -1;
	public int percent;
	private boolean empty;
	private boolean filter;

	public POThemeSingle() {
	}

	/** Reads one theme of the server's list; the list's type is given. */
	public POThemeSingle(JSONObject obj, int themeType) {
		this._id = obj.optLong("id");
		this.themeName = obj.optString("themeName").replace(" ", "_");
		this.themeDisplayName = obj.optString("themeDisplayName");
		this.themeIcon = obj.optString("themeIcon");
		this.themeDownloadUrl = obj.optString("themeDownloadUrl");
		this.fileExt = obj.optString("ext");
		this.category = obj.optString("musicCategory");
		this.empty = obj.optBoolean("isEmpty", false);
		this.filter = obj.optBoolean("isFilter", false);
		this.themeType = themeType;
	}

	public boolean isEmpty() {
		return empty;
	}

	public boolean isFilter() {
		return filter;
	}

	/** Whether a download of this theme has been started and has not ended. */
	public boolean isDownloadingMusic() {
		return status == DownloaderProvider.STATUS_INIT || status == DownloaderProvider.STATUS_ING;
	}
}
