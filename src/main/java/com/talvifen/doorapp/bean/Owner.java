/*
 * Serializable holder of three strings: ownerId, houseId and address.
 */
package com.talvifen.doorapp.bean;

import java.io.Serializable;

/**
 * 注册时返回的业主信息，由Gson解析
 */
public class Owner implements Serializable {
	private static final long serialVersionUID = 1L;
	private String ownerId;
	private String houseId;
	private String address;
}
