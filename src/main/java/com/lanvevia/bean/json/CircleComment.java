/*
 * Serializable holder of a replier's uid, username and reply_content.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class CircleComment implements Serializable{
	public String uid;
	public String username;
	public String reply_content;
}
