/*
 * Plain Serializable holder of five strings, each with a getter and setter; AnswerAdapter reads it
 * to fill a Q&A row.
 */
package com.fenvovik.bean;

import java.io.Serializable;

/**
 * A question in the Q&A list: id, title, asker, date (yyyy-MM-dd) and the asker's head image URL.
 */
public class AnswerBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String aId;
	private String aTitle;
	/**
	 * AnswerAdapter shows this value in the asker view.
	 */
	private String aReplyer;
	private String aDate;
	/**
	 * When StringUtils.isEmpty reports this as empty, AnswerAdapter loads the default avatar
	 * instead.
	 */
	private String aReplyerHead;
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
	public String getaReplyer() {
		return aReplyer;
	}
	public void setaReplyer(String aReplyer) {
		this.aReplyer = aReplyer;
	}
	public String getaDate() {
		return aDate;
	}
	public void setaDate(String aDate) {
		this.aDate = aDate;
	}
	public String getaReplyerHead() {
		return aReplyerHead;
	}
	public void setaReplyerHead(String aReplyerHead) {
		this.aReplyerHead = aReplyerHead;
	}
}
