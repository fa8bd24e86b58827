package com.talvifen.doorapp.view.opendoor;

import com.talvifen.library.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable because VisitorRecordActivity passes an instance back to its caller as an Intent
 * extra.
 */
public class VisitiorRecord implements Serializable {
	String visitorName;
	String visitorReason;
	String visitorPhone;
	String expiryDate;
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

	/**
	 * Same rules as VisitPassInfor.initWithJson. Null or empty input is ignored, absent keys keep
	 * their current values, and malformed JSON is printed and swallowed with no field changed.
	 */
	public void initWithJson(String jsonData) {
		if (!StringUtil.isStringNullOrEmpty(jsonData))
			try {
				JSONObject cityObject = new JSONObject(jsonData);
				if (cityObject.has("visitor")) {
					setVisitorName(cityObject.optString("visitor"));
				}
				if (cityObject.has("visitReason")) {
					setVisitorReason(cityObject.optString("visitReason"));
				}
				if (cityObject.has("telephone")) {
					setVisitorPhone(cityObject.optString("telephone"));
				}
				if (cityObject.has("availDate")) {
					setExpiryDate(cityObject.optString("availDate"));
				}
				// The server's "visitId" becomes nid and "availDate" becomes expiryDate.
				if (cityObject.has("visitId")) {
					setNid(cityObject.optString("visitId"));
				}
				if (cityObject.has("availNumber")) {
					setAvailableNum(cityObject.optString("availNumber"));
				}
				if (cityObject.has("createDate")) {
					setCreateDate(cityObject.optString("createDate"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
}
