/*
 * Serializable holder of just an id and a username.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class SpaceBean implements Serializable{
	public String id;
	public String username;
}
