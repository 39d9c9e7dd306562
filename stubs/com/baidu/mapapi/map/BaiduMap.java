// Plain stand-in for the Baidu map SDK in this project: keeps the markers added, the map status and the click
// listener; its MapView shows the centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	final List<Marker> overlays = new ArrayList<Marker>();
	private MapStatus status;
	private OnMapClickListener clickListener;
	private final MapView view;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public Marker addOverlay(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		overlays.add(marker);
		return marker;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.status;
		view.setContentDescription(status.target.latitude + "," + status.target.longitude);
		view.invalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	/** A tap on the MapView: a click at the current centre. */
	void tap() {
		if (clickListener != null) {
			// Reports the centre, or null before any status; the SDK gives the tapped point.
			clickListener.onMapClick(status == null ? null : status.target);
		}
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}
}
