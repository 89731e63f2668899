package com.fenvovik.bean;

import java.io.Serializable;

/**
 * A news article in the home list: id, title and date (yyyy-MM-dd).
 */
public class ArticleBean implements Serializable {
	/**
	 * A fixed id keeps serialized forms readable across compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	private String aId;
	private String aTitle;
	private String aDate;
	public String getaId() {
		return aId;
	}
	public void setaId(String aId) {
		this.aId = aId;
	}
	public String getaTitle() {
		return aTitle;
	}
	public void setaTitle(String aTitle) {
		this.aTitle = aTitle;
	}
	public String getaDate() {
		return aDate;
	}
	public void setaDate(String aDate) {
		this.aDate = aDate;
	}
}
