/*
 * Serializable holder for one record of string values whose getters never return null. A null
 * field is replaced in place on first read: "--" for dtem, dmaxtem and drange, a dashed date-time
 * pattern for dtime, and an empty string for the others. Because the replacement is stored, a
 * later get returns the same object until a setter changes it.
 */
package com.fenvovik.bean;

import java.io.Serializable;

public class EquipDetail  implements Serializable {
	/**
	 * A fixed version id keeps serialized forms readable across recompiles as long as field
	 * changes stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String did;
	private String dtime;
	private String dresistance;
	private String dvoltage;
	private String iswarn;
	private String drange;
	private String dtem;
	private String dmaxtem;
	
	public String getDtem() {
		// Setting null again through the setter brings the placeholder back on the next read.
		if(dtem==null){
			dtem="--";
		}
		return dtem;
	}
	public void setDtem(String dtem) {
		this.dtem = dtem;
	}

	public String getDmaxtem() {
		if(dmaxtem==null){
			dmaxtem="--";
		}
		return dmaxtem;
	}
	public void setDmaxtem(String dmaxtem) {
		this.dmaxtem = dmaxtem;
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
	public String getDtime() {
		if(dtime==null){
			// The fallback follows a date, T, time layout made only of dashes.
			dtime="----:--:--T--:--:--";
		}
		return dtime;
	}
	public void setDtime(String dtime) {
		this.dtime = dtime;
	}
	public String getDresistance() {
		if(dresistance==null){
			dresistance="";
		}
		return dresistance;
	}
	public void setDresistance(String dresistance) {
		this.dresistance = dresistance;
	}
	public String getDvoltage() {
		if(dvoltage==null){
			dvoltage="";
		}
		return dvoltage;
	}
	public void setDvoltage(String dvoltage) {
		this.dvoltage = dvoltage;
	}
	public String getDrange() {
		if(drange==null){
			drange="--";
		}
		return drange;
	}
	public void setDrange(String drange) {
		this.drange = drange;
	}
	public String getIswarn() {
		if(iswarn==null){
			iswarn="";
		}
		return iswarn;
	}
	public void setIswarn(String iswarn) {
		this.iswarn = iswarn;
	}
	
}
