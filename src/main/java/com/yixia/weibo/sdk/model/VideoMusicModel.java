/*
 * Builds one music or effect entry for the video editor from either a theme object or a JSON
 * description. Each path copies names, icon, download and file details into the inherited effect
 * fields and the music fields. A display title is derived when none is given, and effectID is set
 * from the hash of a name. Filter entries get a default extension and effectType 11. The JSON path
 * can also read a list of music items and a text style block.
 */
package com.yixia.weibo.sdk.model;

import com.yixia.weibo.sdk.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoMusicModel extends VideoEffectModel {

	public String textBackground;
	public String textColor;
	public boolean isCity;
	public boolean isCityPinyin;
	public boolean textBold;
	public String fileExt;
	public int index;
	/**
	 * Marked transient, so it is skipped by Java serialization; only the JSON constructor fills
	 * it, with Music items.
	 */
	public transient ArrayList musicList;
	public boolean isFormNet;
	public int textSize;
	public String textGravity;
	public boolean isEmpty;
	public String categoryBackup;
	public String category;
	public String watermarkBlendmode;

	public VideoMusicModel(POThemeSingle theme) {
		super(theme);
		if (null != theme.themeName && theme.themeName.length() > 0) {
			// effectID is the hash of the theme name, so two names with the same hash collide;
			// with a null or empty name the superclass value stays.
			this.effectID = theme.themeName.hashCode();
		}
		this.effectIconPath = theme.themeIcon;
		this.effectName = theme.themeName;
		this.effectNameChinese = theme.themeDisplayName;
		this.isEmpty = theme.isEmpty();
		this.fileExt = theme.fileExt;
		this.effectDownloadUrl = theme.themeDownloadUrl;
		this.effectType = theme.themeType;

		boolean isFilter = theme.isFilter();
		// A filter with no extension defaults to ".bmp", and the filter check below overrides the
		// themeType copied just above.
		if (isFilter && StringUtils.isEmpty(fileExt)) {
			fileExt = ".bmp";
		}
		if (isFilter) {
			effectType = 11;
		}

		this.musicPath = theme.themeUrl;
		this.musicName = theme.themeName;
		this.musicTitle = theme.themeDisplayName;
		if (StringUtils.isEmpty(this.musicTitle)) {
			// Fallback title comes from the name: "Sweet_Love" gives "Sweet Love".
			this.musicTitle = StringUtils.trim(this.musicName).replace("_", " ");
		}
		this.category = theme.category;
	}

	/**
	 * Does the same as the constructor above, but also calls setLocal(local) before copying the
	 * theme fields.
	 */
	public VideoMusicModel(POThemeSingle theme, boolean local) {
		super(theme);
		if (null != theme.themeName && theme.themeName.length() > 0) {
			this.effectID = theme.themeName.hashCode();
		}
		this.setLocal(local);
		this.effectIconPath = theme.themeIcon;
		this.effectName = theme.themeName;
		this.effectNameChinese = theme.themeDisplayName;
		this.isEmpty = theme.isEmpty();
		this.fileExt = theme.fileExt;
		this.effectDownloadUrl = theme.themeDownloadUrl;
		this.effectType = theme.themeType;

		boolean isFilter = theme.isFilter();
		if (isFilter && StringUtils.isEmpty(fileExt)) {
			fileExt = ".bmp";
		}
		if (isFilter) {
			effectType = 11;
		}

		this.musicPath = theme.themeUrl;
		this.musicName = theme.themeName;
		this.musicTitle = theme.themeDisplayName;
		if (StringUtils.isEmpty(this.musicTitle)) {
			this.musicTitle = StringUtils.trim(this.musicName).replace("_", " ");
		}
		this.category = theme.category;
	}

	public VideoMusicModel() {
		super();
	}

	public VideoMusicModel(JSONObject obj) {
		super(obj);
		// Spaces in the name become underscores, so "Sweet Love" is stored as "Sweet_Love"; the
		// title fallback below turns them back into spaces.
		this.effectName = obj.optString("themeName").replace(" ", "_");
		this.effectNameChinese = StringUtils.trim(obj.optString("themeDisplayName"));
		this.musicName = this.effectName;
		this.musicTitle = this.effectNameChinese;
		this.isEmpty = obj.optBoolean("isEmpty", false);
		this.fileExt = obj.optString("ext");

		boolean isMv = obj.optBoolean("isMV", false);
		// When the numeric "MV" key is present it overrides the boolean "isMV", and only the value
		// 1 counts.
		if (obj.has("MV")) {
			isMv = obj.optInt("MV", 0) == 1;
		}
		if (isMv) {
			effectType = 5;
		}

		boolean isFilter = obj.optBoolean("isFilter", false);
		if (isFilter && StringUtils.isEmpty(fileExt)) {
			fileExt = ".bmp";
		}
		// This runs after the MV check, so an entry flagged as both MV and filter ends with
		// effectType 11.
		if (isFilter) {
			effectType = 11;
		}
		if (StringUtils.isEmpty(this.musicTitle)) {
			this.musicTitle = StringUtils.trim(this.musicName).replace("_", " ");
		}
		this.category = obj.optString("musicCategory");
		if (obj.has("music")) {
			JSONArray musicItems = obj.optJSONArray("music");
			if (null != musicItems) {
				musicList = new ArrayList(musicItems.length());
				int len = musicItems.length();
				for (int i = 0; i < len; i++) {
					JSONObject temp = musicItems.optJSONObject(i);
					if (null != temp) {
						Music m = new Music();
						m.musicName = temp.optString("musicName");
						m.musicTitle = temp.optString("musicTitle");
						if (StringUtils.isEmpty(m.musicTitle)) {
							m.musicTitle = StringUtils.trim(m.musicName).replace("_", " ");
						}
						m.musicCategory = temp.optString("musicCategory");
						musicList.add(m);
					}
				}
				// The first parsed item replaces the top-level name, path, title and category; the
				// remaining items stay only in musicList.
				if (musicList.size() > 0) {
					Music m = (Music) musicList.get(0);
					if (null != m) {
						this.musicName = m.musicName;
						this.musicPath = m.musicPath;
						this.musicTitle = m.musicTitle;
						this.category = m.musicCategory;
					}
				}
			}
		}
		// This runs after the music list is read, so effectID hashes the first item's name when
		// one exists, not the theme name.
		if (this.musicName != null && this.musicName.length() > 0) {
			this.effectID = this.musicName.hashCode();
		}
		JSONObject text = obj.optJSONObject("text");
		// Without a "text" object the text fields keep their defaults: 0, false or null.
		if (null != text) {
			this.textSize = text.optInt("textSize");
			this.textBold = text.optBoolean("textBold");
			this.textGravity = text.optString("gravity");
			this.textX = text.optInt("x");
			this.textY = text.optInt("y");
			this.textBackground = text.optString("background");
			this.textColor = text.optString("textColor");
		}

		this.message = obj.optString("message");
		this.isCity = obj.optBoolean("isCity");
		this.isCityPinyin = obj.optBoolean("isCityPinyin");
		this.isWeather = obj.optBoolean("isWeather");
	}
}
