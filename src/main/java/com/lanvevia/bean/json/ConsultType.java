package com.lanvevia.bean.json;

import java.io.Serializable;

/**
 * Serializable, so it can travel in an Intent or Bundle extra.
 */
public class ConsultType implements Serializable{
	public String id;
	public String name;
	public String img;
	public String typecount;
	public boolean isSelect;
}
