/*
 * Entity for table t_app_info. Each getter carries @Column, so DBOperateSQLiteHelper makes one
 * TEXT column per field, with appId as the TEXT primary key. initWithJson fills the same fields
 * from a JSON object string. Each JSON key has the same name as its column.
 */
package com.talvifen.doorapp.domain;

import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;
import com.talvifen.library.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5应用信息，appId为主键；updateTime格式为yyyy-MM-dd HH:mm:ss
 */
@Table(name = "t_app_info")
public class AppInfo {
	/**
	 * Each field below has a JSON key and a column of the same name.
	 */
	private String appId;
	private String appName;
	private String appLogo;
	private String appType;
	private String appUrl;
	private String appDesc;
	private String companyName;
	private String groupId;
	private String groupName;
	private String version;
	private String updateTime;

	/**
	 * 从JSON中读取字段，没有的键保持原值
	 */
	public void initWithJson(String jsonData) {
		// Null or empty input leaves every field as it was.
		if (!StringUtil.isStringNullOrEmpty(jsonData)) {
			try {
				// Only this parse can throw, so malformed JSON is logged and every field stays
				// unchanged.
				JSONObject jsonObject = new JSONObject(jsonData);
				if (jsonObject.has("appId")) {
					// optString turns non-string values into text, so a numeric appId of 12 is
					// stored as "12".
					setAppId(jsonObject.optString("appId"));
				}
				if (jsonObject.has("appName")) {
					setAppName(jsonObject.optString("appName"));
				}
				if (jsonObject.has("appLogo")) {
					setAppLogo(jsonObject.optString("appLogo"));
				}
				if (jsonObject.has("appType")) {
					setAppType(jsonObject.optString("appType"));
				}
				if (jsonObject.has("appUrl")) {
					setAppUrl(jsonObject.optString("appUrl"));
				}
				if (jsonObject.has("appDesc")) {
					setAppDesc(jsonObject.optString("appDesc"));
				}
				if (jsonObject.has("companyName")) {
					setCompanyName(jsonObject.optString("companyName"));
				}
				if (jsonObject.has("groupId")) {
					setGroupId(jsonObject.optString("groupId"));
				}
				if (jsonObject.has("groupName")) {
					setGroupName(jsonObject.optString("groupName"));
				}
				if (jsonObject.has("version")) {
					setVersion(jsonObject.optString("version"));
				}
				if (jsonObject.has("updateTime")) {
					setUpdateTime(jsonObject.optString("updateTime"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Column(name = "appId")
	@PrimaryKey
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "appName")
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Column(name = "appLogo")
	public String getAppLogo() {
		return appLogo;
	}

	public void setAppLogo(String appLogo) {
		this.appLogo = appLogo;
	}

	@Column(name = "appType")
	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	@Column(name = "appUrl")
	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	@Column(name = "appDesc")
	public String getAppDesc() {
		return appDesc;
	}

	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}

	@Column(name = "companyName")
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Column(name = "groupId")
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Column(name = "groupName")
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Column(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Column(name = "updateTime")
	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
