// Plain stand-in for the Baidu location SDK in this project: there is no location service, so start/stop do
// nothing and no fix ever arrives.
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
	}

	public void stop() {
	}
}
