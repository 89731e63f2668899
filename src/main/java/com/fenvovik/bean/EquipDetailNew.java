/*
 * Plain serializable holder of six strings with bare accessors. Unlike EquipDetail and EquipList,
 * its getters do no null substitution, so any field never set reads back as null and callers must
 * check for it.
 */
package com.fenvovik.bean;

import java.io.Serializable;

public class EquipDetailNew  implements Serializable {
	private static final long serialVersionUID = 1L;
	private String pname;
	private String pvalue;
	private String pwarn;
	private String pmax;
	private String pmin;
	private String punit;
	public String getPname() {
		return pname;
	}
	public void setPname(String pname) {
		this.pname = pname;
	}
	public String getPvalue() {
		return pvalue;
	}
	public void setPvalue(String pvalue) {
		this.pvalue = pvalue;
	}
	public String getPwarn() {
		return pwarn;
	}
	public void setPwarn(String pwarn) {
		this.pwarn = pwarn;
	}
	public String getPmax() {
		return pmax;
	}
	public void setPmax(String pmax) {
		this.pmax = pmax;
	}
	public String getPmin() {
		return pmin;
	}
	public void setPmin(String pmin) {
		this.pmin = pmin;
	}
	public String getPunit() {
		return punit;
	}
	public void setPunit(String punit) {
		this.punit = punit;
	}
	

	
}
