/*
 * Holds one visitor record as strings, filled either through setters or from JSON text by
 * initWithJson. It is Serializable so VisitorRecordActivity can put a tapped record into its
 * result Intent.
 */
package com.talvifen.doorapp.view.opendoor;

import com.talvifen.library.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitiorRecord implements Serializable {
	/**
	 * The fields are package-private, so classes in this package can read them directly as well as
	 * through the getters.
	 */
	String visitorName;
	String visitorReason;
	String visitorPhone;
	/**
	 * initWithJson fills this from the JSON key availDate.
	 */
	String expiryDate;
	/**
	 * initWithJson fills this from the JSON key visitId.
	 */
	String nid;
	String availableNum;
	String createDate;

	public String getVisitorName() {
		return visitorName;
	}

	public void setVisitorName(String visitorName) {
		this.visitorName = visitorName;
	}

	public String getVisitorReason() {
		return visitorReason;
	}

	public void setVisitorReason(String visitorReason) {
		this.visitorReason = visitorReason;
	}

	public String getVisitorPhone() {
		return visitorPhone;
	}

	public void setVisitorPhone(String visitorPhone) {
		this.visitorPhone = visitorPhone;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	public String getAvailableNum() {
		return availableNum;
	}

	public void setAvailableNum(String availableNum) {
		this.availableNum = availableNum;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void initWithJson(String jsonData) {
		if (!StringUtil.isStringNullOrEmpty(jsonData))
			try {
				// Null or empty input skips parsing. Malformed input throws here before any setter
				// runs, so the caught exception leaves the record untouched.
				JSONObject recordObject = new JSONObject(jsonData);
				// Only keys present in the object are copied. A missing key leaves its field as it
				// was, which is null for a new record.
				if (recordObject.has("visitor")) {
					setVisitorName(recordObject.optString("visitor"));
				}
				if (recordObject.has("visitReason")) {
					setVisitorReason(recordObject.optString("visitReason"));
				}
				if (recordObject.has("telephone")) {
					setVisitorPhone(recordObject.optString("telephone"));
				}
				if (recordObject.has("availDate")) {
					setExpiryDate(recordObject.optString("availDate"));
				}
				if (recordObject.has("visitId")) {
					setNid(recordObject.optString("visitId"));
				}
				if (recordObject.has("availNumber")) {
					setAvailableNum(recordObject.optString("availNumber"));
				}
				if (recordObject.has("createDate")) {
					setCreateDate(recordObject.optString("createDate"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
}
