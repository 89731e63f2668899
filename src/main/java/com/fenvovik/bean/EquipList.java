/*
 * Serializable holder for one listed entry that shares did and iswarn with EquipDetail. Each
 * getter swaps a null field for an empty string and stores that replacement, so reads never yield
 * null.
 */
package com.fenvovik.bean;

import java.io.Serializable;

public class EquipList implements Serializable {
	private static final long serialVersionUID = 1L;
	private String did;
	private String dname;
	private String dmaterials;
	private String daddress;
	private String iswarn;
	public String getIswarn() {
		// Unlike EquipDetail, every fallback here is empty, including fields that are shown.
		if(iswarn==null){
			iswarn="";
		}
		return iswarn;
	}
	public void setIswarn(String iswarn) {
		this.iswarn = iswarn;
	}
	public String getDid() {
		if(did==null){
			did="";
		}
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	public String getDname() {
		if(dname==null){
			dname="";
		}
		return dname;
	}
	public void setDname(String dname) {
		this.dname = dname;
	}
	public String getDmaterials() {
		if(dmaterials==null){
			dmaterials="";
		}
		return dmaterials;
	}
	public void setDmaterials(String dmaterials) {
		this.dmaterials = dmaterials;
	}
	public String getDaddress() {
		if(daddress==null){
			daddress="";
		}
		return daddress;
	}
	public void setDaddress(String daddress) {
		this.daddress = daddress;
	}

	
	
}
