/*
 * Plain Serializable holder of six strings, each with a getter and setter. ServerBean extends it
 * and adds no fields, so both list adapters read the same getters.
 */
package com.fenvovik.bean;

import java.io.Serializable;

/**
 * A repair request: id, title, content, state (e.g. 已派单, 已完成), order/evaluation state (e.g. 未评价) and date (yyyy-MM-dd).
 */
public class RepairsBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String rId;
	private String rTitle;
	/**
	 * Neither list adapter displays this field.
	 */
	private String rContent;
	private String rState;
	/**
	 * RepairsAdapter appends this to rState after a space when StringUtils.isEmpty does not report
	 * it as empty.
	 */
	private String rOrder;
	private String rDate;
	public String getrId() {
		return rId;
	}
	public void setrId(String rId) {
		this.rId = rId;
	}
	public String getrTitle() {
		return rTitle;
	}
	public void setrTitle(String rTitle) {
		this.rTitle = rTitle;
	}
	public String getrContent() {
		return rContent;
	}
	public void setrContent(String rContent) {
		this.rContent = rContent;
	}
	public String getrState() {
		return rState;
	}
	public void setrState(String rState) {
		this.rState = rState;
	}
	public String getrOrder() {
		return rOrder;
	}
	public void setrOrder(String rOrder) {
		this.rOrder = rOrder;
	}
	public String getrDate() {
		return rDate;
	}
	public void setrDate(String rDate) {
		this.rDate = rDate;
	}
}
