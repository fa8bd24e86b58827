/*
 * Holds one door device's name, MAC, key, device id and address, filled from a JSON object string
 * by initWithJson and read back through getters.
 */
package com.talvifen.doorapp.view.opendoor;

import com.talvifen.library.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One door device of data.devices from getPassDetailForBluetooth, as cached in SP doorDevicesInfo.
 */
public class DeviceInfo {
	String name;
	String mac;
	String key;
	String deviceId;
	String address;

	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	public String getKey() {
		return key;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Null or empty input leaves every field as it was, and so does invalid JSON, which only
	 * prints the stack trace. A key missing from valid JSON sets its field to an empty string.
	 */
	public void initWithJson(String jsonData) {
		if (!StringUtil.isStringNullOrEmpty(jsonData))
			try {
				JSONObject object = new JSONObject(jsonData);
				name = object.optString("name");
				mac = object.optString("mac");
				key = object.optString("key");
				deviceId = object.optString("deviceId");
				address = object.optString("address");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
}
