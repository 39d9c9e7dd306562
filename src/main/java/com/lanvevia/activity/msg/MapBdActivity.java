/*
 * Shows a map centred on one coordinate with a single marker and either just displays it or lets
 * the user pick a new spot. The boolean extra "getOk" picks the mode, and "lat"/"lng" extras give
 * the start point, falling back to the coordinates saved in app settings. In picking mode each map
 * tap swaps the marker and writes the tapped latitude and longitude to those settings. Confirming
 * then sends a "location" broadcast and closes. The map view's lifecycle is tied to the activity's
 * resume, pause and destroy.
 */
package com.lanvevia.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/*
 * 百度地图
 */
public class MapBdActivity extends BaseActivity {

    @ViewInject(R.id.iv_back)
    ImageView backButton;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.bmapView)
    MapView mapView;

    private BaiduMap baiduMap;


    private Marker marker;


    @Override
    protected void initLayout(Bundle savedInstanceState) {
        // The SDK is set up before setContentView, because the layout inflates the MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.map_baidu);

    }

    @Override
    protected void initViews() {
        super.initViews();
        // The same flag is read again below to decide whether map taps are handled at all.
        if (getIntent().getBooleanExtra("getOk", false)) {
            titleView.setText("选择您的位置");
            registerView.setText("确定");
        } else {
            titleView.setText("当前位置");
            registerView.setVisibility(View.INVISIBLE);
        }

        baiduMap = mapView.getMap();

        LatLng latLng;

        // A latitude extra of exactly 0 counts as absent, so the saved "lat"/"lng" strings are
        // used, with built-in defaults when nothing is saved. A non-numeric saved string makes
        // parseDouble throw.
        if (getIntent().getDoubleExtra("lat", 0) == 0) {
            latLng = new LatLng(Double.parseDouble(app.getSetting().getString("lat", "39.963175")),
                    Double.parseDouble(app.getSetting().getString("lng", "116.400244")));

        } else {
            latLng = new LatLng(getIntent().getDoubleExtra("lat", 0),
                    getIntent().getDoubleExtra("lng", 0));
        }

        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
        MarkerOptions option = new MarkerOptions().position(latLng).icon(bitmap).zIndex(18);
        // Kept in the field so the tap handler can remove it before a new marker is drawn.
        marker = (Marker) baiduMap.addOverlay(option);

        // Centres the camera on the same point at zoom level 18.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latLng).zoom(18).build());
        baiduMap.setMapStatus(mapStatusUpdate);

        if (getIntent().getBooleanExtra("getOk", false)) {
            baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                 /**
                  * 地图单击事件回调函数
                  *
                  * @param point 点击的地理坐标
                  */
                 @Override
                 public void onMapClick(LatLng point) {
                     // Removing the old marker first keeps one marker on the map after each tap.
                     marker.remove();
                     setPickedLocation(point);
                 }

                 /**
                  * 地图内 Poi 单击事件回调函数
                  *
                  * @param poi 点击的 poi 信息
                  */
                 @Override
                 public boolean onMapPoiClick(MapPoi poi) {
                     // Returning false leaves POI taps unconsumed, and nothing is stored for them.
                     return false;
                 }
            });
        }

    }

    @Override
    protected void initEvent() {

    }


    /**
     * 根据坐标添加Marker并保存所选位置
     *
     * @param location 所选的地理坐标
     */
    private synchronized void setPickedLocation(LatLng location) {
        // 获取经纬度
        if (location == null) { // 经纬度为空
            // A null coordinate only shows a hint; the saved settings stay unchanged.
            app.toast("点击、长按、双击地图以获取经纬度和地图状态");
        } else {

            app.toast("您选择的位置在" + location.latitude + ":::" + location.longitude);
            // Stored as strings because initViews reads them back with getString and parseDouble;
            // commit writes synchronously.
            app.getSetting().edit().putString("lat", "" + location.latitude).putString("lng", "" + location.longitude).commit();
            // Both branches add the same draggable marker and keep it in the field.
            if (marker != null) {
                // 修改位置
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
                MarkerOptions option = new MarkerOptions().position(location).icon(bitmap).zIndex(18).draggable(true);
                marker = (Marker) baiduMap.addOverlay(option);

            } else {
                // 新增位置
                // 构建MarkerOption，用于在地图上添加Marker
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
                MarkerOptions option = new MarkerOptions().position(location).icon(bitmap).zIndex(18).draggable(true);
                marker = (Marker) baiduMap.addOverlay(option);

            }
        }
    }

    @Event(value = {R.id.iv_back, R.id.tv_register})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_register:
                // The broadcast carries no extras; the picked point exists only in the settings
                // written by setPickedLocation.
                Intent intent = new Intent("location");
                sendBroadcast(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view is destroyed after the activity's own teardown, matching its resume and
        // pause forwarding.
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

}
