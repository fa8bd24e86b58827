/*
 * Holds one owner address record parsed from a JSON object string, exposing its ids, address and
 * contact as strings and its two flags as booleans.
 */
package com.talvifen.doorapp.view.opendoor;

import com.talvifen.library.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the owner's addresses from findBuildLocation (data.authBuildings). authType and
 * isDefault are flags sent as true or "1".
 */
public class RoadAccess {
	private String ownerId;
	private String houseId;
	private String address;
	private String contactName;
	private String authType;
	private String isDefault;

	public String getOwnerId() {
		return ownerId;
	}

	public String getHouseId() {
		return houseId;
	}

	public String getAddress() {
		return address;
	}

	public String getContactName() {
		return contactName;
	}

	/**
	 * True only for the exact strings "1" or "true", so "0", "TRUE", "yes" or an unset null all
	 * give false.
	 */
	public boolean isAuthType() {
		return "1".equals(authType) || "true".equals(authType);
	}

	public boolean isDefault() {
		return "1".equals(isDefault) || "true".equals(isDefault);
	}

	public void initWithJson(String jsonData) {
		if (!StringUtil.isStringNullOrEmpty(jsonData))
			try {
				JSONObject roadObject = new JSONObject(jsonData);
				// Each key uses the field's current value as its fallback. A key absent from the
				// JSON therefore keeps what an earlier call set, or null on a fresh object.
				ownerId = roadObject.optString("ownerId", ownerId);
				houseId = roadObject.optString("houseId", houseId);
				address = roadObject.optString("address", address);
				contactName = roadObject.optString("contactName", contactName);
				authType = roadObject.optString("authType", authType);
				isDefault = roadObject.optString("isDefault", isDefault);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
}
