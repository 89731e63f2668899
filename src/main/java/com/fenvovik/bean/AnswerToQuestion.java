/*
 * Plain Serializable holder of four strings with a getter and setter for each;
 * AnswerToQuestionAdapter shows all of them except tId.
 */
package com.fenvovik.bean;

import java.io.Serializable;

/**
 * A reply to a question: id, content, replier and date (yyyy-MM-dd).
 */
public class AnswerToQuestion implements Serializable {
	/**
	 * Declared explicitly, so the serialization check does not depend on a computed value.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Carried with the reply but not displayed by AnswerToQuestionAdapter.
	 */
	private String tId;
	private String tContent;
	private String tReplyer;
	private String tDate;
	public String gettId() {
		return tId;
	}
	public void settId(String tId) {
		this.tId = tId;
	}
	public String gettContent() {
		return tContent;
	}
	public void settContent(String tContent) {
		this.tContent = tContent;
	}
	public String gettReplyer() {
		return tReplyer;
	}
	public void settReplyer(String tReplyer) {
		this.tReplyer = tReplyer;
	}
	public String gettDate() {
		return tDate;
	}
	public void settDate(String tDate) {
		this.tDate = tDate;
	}
}
