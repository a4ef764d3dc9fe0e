package com.yixia.weibo.sdk.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An effect of the store or of the theme folder: its names, icon, download url and type, and the
 * music and text it carries.
 */
public class VideoEffectModel implements Serializable {

	public int effectID;
	public String effectIconPath;
	public String effectName;
	public String effectNameChinese;
	public String effectDownloadUrl;
	public int effectType;
	public String musicPath;
	public String musicName;
	public String musicTitle;
	public int textX;
	public int textY;
	public String message;
	public boolean isWeather;
	public int downloadProgress;
	private boolean local;

	public VideoEffectModel() {
	}

	public VideoEffectModel(POThemeSingle theme) {
		this.effectID = (int) theme._id;
		this.effectIconPath = theme.themeIcon;
		this.effectName = theme.themeName;
		this.effectNameChinese = theme.themeDisplayName;
		this.effectDownloadUrl = theme.themeDownloadUrl;
		this.effectType = theme.themeType;
	}

	public VideoEffectModel(JSONObject obj) {
		this.effectIconPath = obj.optString("themeIcon");
		this.effectDownloadUrl = obj.optString("themeDownloadUrl");
	}

	/** Marks the effect as one on this device. */
	public void setLocal(boolean local) {
		this.local = local;
	}

	/** One track of a theme's music list. */
	public static class Music {
		public String musicName;
		public String musicTitle;
		public String musicPath;
		public String musicCategory;
	}
}
