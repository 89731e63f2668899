package com.fenvovik.bean;

import java.io.Serializable;

/**
 * An entry of a pop-up choice list: numeric id and shown name.
 */
public class Classify implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The numeric id sits beside the name that is shown.
	 */
	private int id;
	private String name;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
