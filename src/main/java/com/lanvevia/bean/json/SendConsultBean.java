/*
 * Serializable holder of status, content, cid and uid strings.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class SendConsultBean implements Serializable{
	public String status;
	public String content;
	public String cid;
	public String uid;
}
