/*
 * Shows a two-level province and city wheel, builds it from a bundled JSON asset, and returns the
 * chosen pair to the caller. onCreate loads the asset once into mData and fills the province
 * picker with the first string of each entry. It then calls onValueChange directly for index 0, so
 * the city picker is filled before any scroll. Each later province change refills the cities from
 * the same entry. The confirm button joins the two displayed labels with a comma.
 */
package com.bellara.cascade.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.bellara.cascade.R;

import org.json.JSONArray;

import java.util.Scanner;

/**
 * 省市两级滚轮, 以 "location" = "省,市" 返回。
 */
public class SelectLocationTwoActivity extends Activity implements NumberPicker.OnValueChangeListener, View.OnClickListener {

	private NumberPicker mProvince;
	private NumberPicker mCity;
	/**
	 * Indexed the same way as the province picker, so a province picker value is also an index
	 * into this array.
	 */
	private JSONArray mData;

	/** assets/province_city.json: 每项第一个是省, 其后是它的市 */
	public static JSONArray loadProvinces(Context context) {
		try (Scanner scanner = new Scanner(context.getAssets().open("province_city.json"), "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole stream as one token; any read or
			// parse failure falls through to an empty array.
			return new JSONArray(scanner.useDelimiter("\\A").next());
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mProvince = (NumberPicker) findViewById(R.id.id_province);
		mCity = (NumberPicker) findViewById(R.id.id_city);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		mData = loadProvinces(this);
		String[] names = new String[mData.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mData.optJSONArray(i).optString(0);
		}
		show(mProvince, names);
		mProvince.setOnValueChangedListener(this);
		onValueChange(mProvince, 0, 0);
	}

	private void show(NumberPicker picker, String[] values) {
		// Displayed values are cleared before the range changes and set again afterwards, because
		// NumberPicker requires the displayed array to cover the whole range. Without this,
		// switching to a longer city list would fail.
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		picker.setValue(0);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		JSONArray province = mData.optJSONArray(newVal);
		// The first element is the province name, so an entry ["P","c1","c2"] yields the two
		// cities c1 and c2.
		String[] cities = new String[province.length() - 1];
		for (int i = 0; i < cities.length; i++) {
			cities[i] = province.optString(i + 1);
		}
		show(mCity, cities);
	}

	@Override
	public void onClick(View v) {
		String location = mProvince.getDisplayedValues()[mProvince.getValue()] + "," + mCity.getDisplayedValues()[mCity.getValue()];
		setResult(RESULT_OK, new Intent().putExtra("location", location));
		finish();
	}
}
