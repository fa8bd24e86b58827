/*
 * Message entity stored in t_message and filled from JSON by initWithJson, which copies only the
 * keys that are present. Identity rests on messageId alone: equals and hashCode ignore every other
 * field. So sets, maps and list lookups treat two objects with the same id as one message, even if
 * their content or readFlag differ.
 */
package com.talvifen.doorapp.domain;

import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;
import com.talvifen.library.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 推送消息，messageId为主键；messageType："1" H5模块，"3" 系统消息；readFlag："0" 未读
 */
@Table(name = "t_message")
public class EMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String messageId;
	private String typeId;
	private String fromId;
	private String fromName;
	private String fromLogo;
	private String content;
	private String time;
	private String messageType;
	private String invokeUrl;
	private String readFlag;

	/** 未读条数，不存库 */
	private int count;

	/**
	 * 从JSON中读取字段，没有的键保持原值
	 */
	public void initWithJson(String jsonData) {
		// Null or empty input changes nothing.
		if (!StringUtil.isStringNullOrEmpty(jsonData)) {
			try {
				// Only this parse can throw, so malformed JSON leaves every field as it was.
				JSONObject jsonObject = new JSONObject(jsonData);
				if (jsonObject.has("messageId")) {
					setMessageId(jsonObject.optString("messageId"));
				}
				if (jsonObject.has("typeId")) {
					setTypeId(jsonObject.optString("typeId"));
				}
				if (jsonObject.has("fromId")) {
					setFromId(jsonObject.optString("fromId"));
				}
				if (jsonObject.has("fromName")) {
					setFromName(jsonObject.optString("fromName"));
				}
				if (jsonObject.has("fromLogo")) {
					setFromLogo(jsonObject.optString("fromLogo"));
				}
				if (jsonObject.has("content")) {
					setContent(jsonObject.optString("content"));
				}
				if (jsonObject.has("time")) {
					setTime(jsonObject.optString("time"));
				}
				if (jsonObject.has("messageType")) {
					setMessageType(jsonObject.optString("messageType"));
				}
				if (jsonObject.has("invokeUrl")) {
					// optString is used throughout, so non-string JSON values arrive as text.
					setInvokeUrl(jsonObject.optString("invokeUrl"));
				}
				if (jsonObject.has("readFlag")) {
					setReadFlag(jsonObject.optString("readFlag"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按messageId判断是否同一条消息
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EMessage)) {
			return false;
		}
		String otherId = ((EMessage) o).messageId;
		// Two messages with null ids count as equal, for example two parsed from JSON without a
		// messageId key.
		return messageId == null ? otherId == null : messageId.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal ids give equal hashes, and every null-id message hashes to
		// 0.
		return messageId == null ? 0 : messageId.hashCode();
	}

	/**
	 * messageId is the TEXT PRIMARY KEY column, the same id that equals compares.
	 */
	@Column(name = "messageId")
	@PrimaryKey
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	@Column(name = "typeId")
	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	@Column(name = "fromId")
	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	@Column(name = "fromName")
	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	@Column(name = "fromLogo")
	public String getFromLogo() {
		return fromLogo;
	}

	public void setFromLogo(String fromLogo) {
		this.fromLogo = fromLogo;
	}

	@Column(name = "content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "time")
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Column(name = "messageType")
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	@Column(name = "invokeUrl")
	public String getInvokeUrl() {
		return invokeUrl;
	}

	public void setInvokeUrl(String invokeUrl) {
		this.invokeUrl = invokeUrl;
	}

	@Column(name = "readFlag")
	public String getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
