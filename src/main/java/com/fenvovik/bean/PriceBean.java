package com.fenvovik.bean;

import java.io.Serializable;

/**
 * A staff member's quote for a repair: the member, the price and the date.
 */
public class PriceBean implements Serializable {
	/**
	 * A fixed id keeps serialized forms readable across compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	private String pMember;
	/**
	 * The price is kept as text and shown unchanged.
	 */
	private String pPrice;
	private String pDate;
	public String getpMember() {
		return pMember;
	}
	public void setpMember(String pMember) {
		this.pMember = pMember;
	}
	public String getpPrice() {
		return pPrice;
	}
	public void setpPrice(String pPrice) {
		this.pPrice = pPrice;
	}
	public String getpDate() {
		return pDate;
	}
	public void setpDate(String pDate) {
		this.pDate = pDate;
	}
}
