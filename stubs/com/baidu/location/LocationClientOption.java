// Plain stand-in for the Baidu location SDK in this project: the request options (ignored by the stand-in).
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		/**
		 * Only one mode here; the SDK also has Battery_Saving and Device_Sensors.
		 */
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}
}
