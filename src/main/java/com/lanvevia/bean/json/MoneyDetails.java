/*
 * Serializable record of type, diffprice, reason and operatedate strings.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class MoneyDetails implements Serializable{
	public String type;
	public String diffprice;
	public String reason;
	public String operatedate;
}
