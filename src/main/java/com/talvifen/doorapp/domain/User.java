/*
 * Holds a logged-in user's profile, session token and signature as a bean whose annotated getters
 * map each field to a column of table t_user, with the account as primary key. initWithJson fills
 * the fields from a server JSON object whose keys differ from some field names (phoneNumber,
 * memberId, nickname, avatar). The owner list has no column annotation, so it is kept only in
 * memory.
 */
package com.talvifen.doorapp.domain;

import com.talvifen.doorapp.bean.Owner;
import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;
import com.talvifen.library.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * 登录用户，账号为主键
 */
@Table(name = "t_user")
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Primary-key value, filled from the JSON key "phoneNumber" rather than a key of its own name.
	 */
	private String userAccount;
	private String userId;
	private String userName;
	private String userSig;
	private String token;
	private String loginStatus;
	private String fullName;
	private String isAssociation;
	private String projectName;
	private String userAvatar;

	/** 业主信息，不存库 */
	private List<Owner> ownerInfos;

	/**
	 * 从JSON中读取字段，没有的键保持原值
	 */
	public void initWithJson(String jsonData) {
		// A null or empty string leaves every field as it was, and so does malformed JSON, because
		// the JSONObject constructor throws before any setter runs.
		if (!StringUtil.isStringNullOrEmpty(jsonData)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				// Each key is checked with has() first, so an absent key keeps the current value
				// instead of being overwritten by optString's empty-string default.
				if (jsonObject.has("phoneNumber")) {
					setUserAccount(jsonObject.optString("phoneNumber"));
				}
				if (jsonObject.has("memberId")) {
					setUserId(jsonObject.optString("memberId"));
				}
				if (jsonObject.has("nickname")) {
					setUserName(jsonObject.optString("nickname"));
				}
				if (jsonObject.has("userSig")) {
					setUserSig(jsonObject.optString("userSig"));
				}
				if (jsonObject.has("token")) {
					setToken(jsonObject.optString("token"));
				}
				if (jsonObject.has("loginStatus")) {
					setLoginStatus(jsonObject.optString("loginStatus"));
				}
				if (jsonObject.has("fullName")) {
					setFullName(jsonObject.optString("fullName"));
				}
				if (jsonObject.has("isAssociation")) {
					setIsAssociation(jsonObject.optString("isAssociation"));
				}
				if (jsonObject.has("projectName")) {
					setProjectName(jsonObject.optString("projectName"));
				}
				if (jsonObject.has("avatar")) {
					setUserAvatar(jsonObject.optString("avatar"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The column and key annotations sit on the getters, not the fields. Because the account is
	 * the primary key, UserDao.getUserByAccount finds a row by this value.
	 */
	@Column(name = "userAccount")
	@PrimaryKey
	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	@Column(name = "userId")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Column(name = "userName")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "userSig")
	public String getUserSig() {
		return userSig;
	}

	public void setUserSig(String userSig) {
		this.userSig = userSig;
	}

	@Column(name = "token")
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Column(name = "loginStatus")
	public String getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(String loginStatus) {
		this.loginStatus = loginStatus;
	}

	@Column(name = "fullName")
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * Kept as the raw string the server sends, not converted to a boolean.
	 */
	@Column(name = "isAssociation")
	public String getIsAssociation() {
		return isAssociation;
	}

	public void setIsAssociation(String isAssociation) {
		this.isAssociation = isAssociation;
	}

	@Column(name = "projectName")
	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	@Column(name = "userAvatar")
	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public List<Owner> getOwnerInfos() {
		return ownerInfos;
	}

	public void setOwnerInfos(List<Owner> ownerInfos) {
		this.ownerInfos = ownerInfos;
	}
}
