// Plain stand-in for the WeChat SDK in this project: the sign-in request (data only).
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {

	public static class Req {
		public String scope;
		public String state;
	}
}
