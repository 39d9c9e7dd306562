/*
 * Serializable holder for one named message setting; checked defaults to false.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

/**
 * 消息更新
 */
public class MsgBean implements Serializable {
	private static final long serialVersionUID = 6221807378271851369L;
	public String name;
	public String sign;
	public boolean checked;

}
