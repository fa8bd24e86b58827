/*
 * Crash record for t_crash_info. id is the autoincrement key, and time and content are TEXT
 * columns that CrashHandler fills.
 */
package com.talvifen.doorapp.domain;

import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.Id;
import com.talvifen.doorapp.db.annotation.Table;

/**
 * 崩溃记录
 */
@Table(name = "t_crash_info")
public class CrashInfo {
	private int id;
	private String time;
	private String content;

	@Id
	@Column(name = "id")
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Column(name = "time")
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Column(name = "content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
