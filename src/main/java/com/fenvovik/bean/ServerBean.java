package com.fenvovik.bean;

/**
 * A repair seen from the staff's service list; the same fields as RepairsBean, so it can be handed on as one.
 */
public class ServerBean extends RepairsBean {
	/**
	 * Kept apart from RepairsBean's id so the subclass has its own serialized form.
	 */
	private static final long serialVersionUID = 1L;
}
