// Plain stand-in for the Baidu location SDK in this project: it stands for the device's location, the system
// property "app.location" ("province,city,latitude,longitude"). start() hands that place to the registered
// listeners as a fix, on the main thread as the SDK does; with the property unset no fix arrives. stop does nothing.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		final String place = System.getProperty("app.location", "");
		if (place.isEmpty()) {
			return;
		}
		// One fix per start(), unlike the SDK, which repeats at the scan span.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(new BDLocation(place.split(",")));
				}
			}
		});
	}

	public void stop() {
	}
}
