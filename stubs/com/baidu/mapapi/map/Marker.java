// Plain stand-in for the Baidu map SDK in this project: a marker kept by its BaiduMap until removed.
package com.baidu.mapapi.map;

public class Marker {
	private final BaiduMap map;
	final MarkerOptions options;

	Marker(BaiduMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.overlays.remove(this);
	}
}
