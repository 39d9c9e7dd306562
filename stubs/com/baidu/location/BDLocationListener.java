// Plain stand-in for the Baidu location SDK in this project: the listener a location fix is handed to.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
