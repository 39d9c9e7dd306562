/*
 * Lets the user pick a province, either the one from the stored location or one from the bundled
 * list. The list is filled from the same asset as the two-level picker, using only each entry's
 * first element. Either choice is returned as "location" with RESULT_OK.
 */
package com.lanvevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellara.cascade.activity.SelectLocationTwoActivity;
import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONArray;

/**
 * 选择归属地(省): 当前定位(显示城市)的省或列表中的省, 以 "location" 返回。
 */
public class SelectLocationActivity extends BaseActivity {

	@ViewInject(R.id.tv_current_location)
	TextView tv_current_location;
	@ViewInject(R.id.lv_select_location)
	ListView lv_select_location;

	/**
	 * Read from the preferences that App's location listener fills; it is empty if no location was
	 * received.
	 */
	private String province;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.select_location);
	}

	@Override
	protected void addListener() {
		super.addListener();
		province = app.getSetting().getString("province", "");
		String city = app.getSetting().getString("city", "");// 显示定位的城市, 选中的是它的省
		// With no province it shows "未知". With a province but no city it shows the province. With
		// both it shows the city, while the returned value is still the province.
		tv_current_location.setText(TextUtils.isEmpty(province) ? "未知" : TextUtils.isEmpty(city) ? province : city);
		JSONArray data = SelectLocationTwoActivity.loadProvinces(this);
		final String[] provinces = new String[data.length()];
		for (int i = 0; i < provinces.length; i++) {
			provinces[i] = data.optJSONArray(i).optString(0);
		}
		// The array index equals the list position, which the click listener relies on.
		lv_select_location.setAdapter(new ArrayAdapter<String>(this, R.layout.item_select_location, R.id.tv_select_location, provinces));
		lv_select_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				back(provinces[position]);
			}
		});
	}

	@Override
	protected void initDate() {
	}

	@Override
	@OnClick({ R.id.tv_current_location })
	public void onClick(View v) {
		// Tapping the current-location line with no stored province does nothing.
		if (!TextUtils.isEmpty(province)) {
			back(province);
		}
	}

	private void back(String location) {
		// The result is set before leaving, so the caller receives it.
		setResult(RESULT_OK, new Intent().putExtra("location", location));
		outFinsh();
	}
}
