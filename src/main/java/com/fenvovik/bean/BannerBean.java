package com.fenvovik.bean;

import java.io.Serializable;

/**
 * One page of the home banner: its title, the image to show and the page opened on a tap.
 */
public class BannerBean implements Serializable {
	/**
	 * A fixed id keeps serialized forms readable across compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	private String title;
	private String imageUrl;
	private String linkUrl;

	/**
	 * This is the only constructor, so every banner is built with all three values.
	 */
	public BannerBean(String title, String imageUrl, String linkUrl) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
}
