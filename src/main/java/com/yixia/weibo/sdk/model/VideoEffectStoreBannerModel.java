/*
 * Holds the effect store's banner as three plain properties, a picture url, the link it opens and
 * a title, each set and read through its own accessor pair with no checks.
 */
package com.yixia.weibo.sdk.model;

/**
 * The store's banner: its picture and the link it opens.
 */
public class VideoEffectStoreBannerModel {

	private String imageUrl;

	private String schemaUrl;

	private String title;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSchemaUrl() {
		return schemaUrl;
	}

	public void setSchemaUrl(String schemaUrl) {
		this.schemaUrl = schemaUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
