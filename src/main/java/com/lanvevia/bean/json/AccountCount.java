/*
 * Serializable holder of balance, realname and telephone strings.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class AccountCount implements Serializable{
	public String balance;
	public String realname;
	public String telephone;
}
