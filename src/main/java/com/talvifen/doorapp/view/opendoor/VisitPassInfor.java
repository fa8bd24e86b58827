/*
 * Holds one visit pass as plain strings and fills itself from JSON object text through
 * initWithJson. Each field has a getter and a setter. initWithJson sets only availDate,
 * availNumber, createDate, picPath, houseInfoName, visitReason, telephone and visitor, so passId,
 * projected, ownerId and houseInfoId change only through their setters. The class is Serializable,
 * so its whole state can be written into an Intent or Bundle.
 */
package com.talvifen.doorapp.view.opendoor;

import com.talvifen.library.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitPassInfor implements Serializable {
	/**
	 * Fixed serialization version: if it changes, data serialized under the old value no longer
	 * deserializes.
	 */
	private static final long serialVersionUID = 1L;
	private String availDate;
	private String availNumber;
	private String createDate;
	/**
	 * initWithJson fills this from the JSON key location.
	 */
	private String houseInfoName;
	/**
	 * initWithJson fills this from the JSON key codePath, not picPath.
	 */
	private String picPath;
	private String passId;
	private String projected;
	private String ownerId;
	private String houseInfoId;
	private String telephone;
	private String visitor;
	private String visitReason;


	public String getHouseInfoName() {
		return houseInfoName;
	}

	public void setHouseInfoName(String houseInfoName) {
		this.houseInfoName = houseInfoName;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getPassId() {
		return passId;
	}

	public void setPassId(String passId) {
		this.passId = passId;
	}

	public String getProjected() {
		return projected;
	}

	public void setProjected(String projected) {
		this.projected = projected;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getHouseInfoId() {
		return houseInfoId;
	}

	public void setHouseInfoId(String houseInfoId) {
		this.houseInfoId = houseInfoId;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getVisitor() {
		return visitor;
	}

	public void setVisitor(String visitor) {
		this.visitor = visitor;
	}

	public String getAvailNumber() {
		return availNumber;
	}

	public void setAvailNumber(String availNumber) {
		this.availNumber = availNumber;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getAvailDate() {
		return availDate;
	}

	public void setAvailDate(String availDate) {
		this.availDate = availDate;
	}

	public String getVisitReason() {
		return visitReason;
	}

	public void setVisitReason(String visitReason) {
		this.visitReason = visitReason;
	}

	public void initWithJson(String jsonData) {
		// Null or empty input skips parsing and leaves every field as it was.
		if (!StringUtil.isStringNullOrEmpty(jsonData))
			try {
				// A malformed string throws here, before any setter runs, so after the catch the
				// object is unchanged.
				JSONObject passObject = new JSONObject(jsonData);
				// A key is copied only when it is present. A missing key keeps the field's current
				// value, so a second call merges its values over the first.
				if (passObject.has("availDate")) {
					setAvailDate(passObject.optString("availDate"));
				}
				if (passObject.has("availNumber")) {
					setAvailNumber(passObject.optString("availNumber"));
				}
				if (passObject.has("codePath")) {
					setPicPath(passObject.optString("codePath"));
				}
				if (passObject.has("createDate")) {
					setCreateDate(passObject.optString("createDate"));
				}
				if (passObject.has("location")) {
					setHouseInfoName(passObject.optString("location"));
				}
				if (passObject.has("visitReason")) {
					setVisitReason(passObject.optString("visitReason"));
				}
				if (passObject.has("telephone")) {
					setTelephone(passObject.optString("telephone"));
				}
				if (passObject.has("visitor")) {
					setVisitor(passObject.optString("visitor"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	
}
