/*
 * Collects three search criteria (profession, location and nickname) and hands them to
 * SelectConsultPersonActivity. If that activity returns a non-empty list of people, this one
 * passes the result on to its own caller and closes. Profession is picked in a bottom popup. Its
 * grid is filled by the "Api/Member/getProfessionTag" request, and it also offers a free-text box.
 * A grid tap selects one tag and empties the box, while typing clears every grid selection, so
 * submit reads whichever source was used last. Location comes back from SelectLocationActivity
 * under request code 3. While the popup is open the activity window is dimmed to alpha 0.4, and
 * dismissing it restores 1.0.
 */
package com.lanvevia.activity.publish;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SelectLocationActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.SelectPersonS;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchConsultPersonActivity extends BaseActivity {

	@ViewInject(R.id.et_consult_select_profession)
	EditText et_consult_select_profession;
	@ViewInject(R.id.et_consult_location)
	EditText et_consult_location;
	@ViewInject(R.id.et_consult_nikename)
	EditText et_consult_nikename;

	/**
	 * Rebuilt on each selectLabel call. The popup's listeners reach it through this field to
	 * dismiss it.
	 */
	private PopupWindow mSelectProfession;
	private GridView gv_profession;
	private EditText et_profession;
	/**
	 * Shared by the request callback, the adapter, the key and text listeners and the submit
	 * button. Within one popup, each grid tap leaves at most one entry with isSelect true.
	 */
	private List<ProfessionObject> mProfession = new ArrayList<>();

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.search_consult_person);
	}

	@Override
	protected void initDate() {

	}

	@Override
	@OnClick({ R.id.tv_back, R.id.rl_search_consult_profession, R.id.rl_search_consult_location,
			R.id.tv_consult_search })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			outFinsh();
			break;
		case R.id.rl_search_consult_profession:
			selectLabel();
			break;
		case R.id.tv_consult_search:
			// All three fields are sent as typed, including empty strings. The result comes back
			// under request code 2.
			Intent selectConsultPerson = new Intent(mActivity, SelectConsultPersonActivity.class);
			selectConsultPerson.putExtra("profession", et_consult_select_profession.getText().toString());
			selectConsultPerson.putExtra("inprovince", et_consult_location.getText().toString());
			selectConsultPerson.putExtra("searchField", et_consult_nikename.getText().toString());
			inStartActivity(selectConsultPerson, 2);
			break;
		case R.id.rl_search_consult_location:
			Intent selectLocation = new Intent(mActivity, SelectLocationActivity.class);
			inStartActivity(selectLocation, 3);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		} else {
			// -1 is Activity.RESULT_OK.
			if (requestCode == 2 && resultCode == -1) {
				@SuppressWarnings("unchecked")
				List<SelectPersonS> tempResult = (List<SelectPersonS>) data.getSerializableExtra("persons");
				// An empty list keeps this screen open so the user can search again. A non-empty
				// one is returned unchanged to the caller as RESULT_OK.
				if (tempResult.size() == 0) {
					app.toast("未选择人,建议重新查询");
					return;
				} else {
					setResult(-1, data);
					outFinsh();
				}
			}
			if (requestCode == 3 && resultCode == -1) {
				et_consult_location.setText(data.getStringExtra("location"));
			}
		}

	}

	private ProfessionAdapter mProfessionAdapter;

	private void selectLabel() {
		View view = View.inflate(mActivity, R.layout.ppp_select_profession, null);
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the popup spans the screen
		// width and fits its content's height.
		mSelectProfession = new PopupWindow(view, -1, -2);
		mSelectProfession.setAnimationStyle(R.style.AnimBottom);
		TextView tv_profession_color = (TextView) view.findViewById(R.id.tv_profession_color);
		TextView tv_submit = (TextView) view.findViewById(R.id.tv_profession_submit);
		gv_profession = (GridView) view.findViewById(R.id.gv_profession);
		et_profession = (EditText) view.findViewById(R.id.et_profession);

		tv_profession_color.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectProfession.dismiss();
			}
		});

		RequestParams params = new RequestParams();

		// The grid is filled asynchronously, so mProfessionAdapter stays null until the first
		// success; listeners that run before then must allow for a null adapter.
		newNetData("Api/Member/getProfessionTag", params, new MyRequestCallBack(mActivity, false, true) {

			@Override
			public void success(String info_data) {
				// Clearing first means reopening the popup rebuilds the tags from the latest
				// response instead of appending duplicates.
				mProfession.clear();
				try {
					JSONArray jsonArray = new JSONArray(info_data);
					for (int i = 0; i < jsonArray.length(); i++) {
						ProfessionObject po = new ProfessionObject();
						// Each array element is cast to String, so the response must be a JSON
						// array of strings. For example, ["a","b"] yields two unselected tags.
						po.profession = (String) jsonArray.get(i);
						po.isSelect = false;
						mProfession.add(po);
					}
					mProfessionAdapter = new ProfessionAdapter(mActivity, mProfession);
					gv_profession.setAdapter(mProfessionAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		et_profession.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only non-empty text clears the grid selection. Returning false lets the key
				// event still reach the EditText.
				if (TextUtils.isEmpty(et_profession.getText().toString())) {
				} else {
					for (int i = 0; i < mProfession.size(); i++) {
						ProfessionObject po = mProfession.get(i);
						po.isSelect = false;
					}
					if (mProfessionAdapter != null) {
						mProfessionAdapter.notifyDataSetChanged();
					}
				}
				return false;
			}
		});

		et_profession.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Soft keyboards often send no key events, so text changes also clear the grid
				// selection.
				if (s.length() > 0) {
					// Empty text is skipped here, so emptying the box, as a grid tap does, leaves
					// the selection alone.
					for (int i = 0; i < mProfession.size(); i++) {
						mProfession.get(i).isSelect = false;
					}
					if (mProfessionAdapter != null) {
						mProfessionAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		// Focusable lets the keyboard reach et_profession. The transparent background together
		// with outside touchability lets a tap outside the popup dismiss it.
		mSelectProfession.setFocusable(true);
		ColorDrawable cd = new ColorDrawable(0x00000000);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);

		mSelectProfession.setBackgroundDrawable(cd);
		mSelectProfession.setOutsideTouchable(true);

		// The anchor view only supplies the window token. Placement comes from the gravity, which
		// pins the popup to the bottom of the window.
		mSelectProfession.showAtLocation(et_consult_select_profession, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);

		mSelectProfession.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Undoes the 0.4 dimming applied before the popup was shown, however the popup is
				// dismissed.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});

		tv_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String result = null;
				// The last selected entry wins, though grid taps leave at most one selected.
				for (int i = 0; i < mProfession.size(); i++) {
					if (mProfession.get(i).isSelect) {
						result = mProfession.get(i).profession;
					}
				}
				if (TextUtils.isEmpty(result)) {
					// Custom text is checked only when no tag is selected. Length 11 or more is
					// rejected, so 10 characters pass and 11 show the limit toast.
					if (et_profession.getText().toString().length() >= 11) {
						app.toast("自定义职业最多10个字");
						return;
					}
					result = et_profession.getText().toString();
				}
				if (TextUtils.isEmpty(result)) {
					app.toast("请选择职业或输入职业");
				} else {
					et_consult_select_profession.setText(result);
					mSelectProfession.dismiss();
				}
			}
		});
	}

	/**
	 * One profession tag and whether it is currently chosen in the grid.
	 */
	private class ProfessionObject {
		public String profession;
		public boolean isSelect = false;
	}

	/**
	 * Renders each tag as a TextView. It is highlighted with iiaa_huang and zhuti when isSelect is
	 * true, and shown with iiaa_hui and huihei otherwise.
	 */
	public class ProfessionAdapter extends LVBaseAdapter<ProfessionObject> {
		public ProfessionAdapter(Context context, List<ProfessionObject> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.item_profession, null);
			}
			// Rows are recycled, so the style, text and click listener are all reset on every call
			// for the current position.
			final TextView cb_check = (TextView) convertView.findViewById(R.id.cb_check);
			if (list.get(position).isSelect) {
				cb_check.setBackgroundResource(R.drawable.iiaa_huang);
				cb_check.setTextColor(getResources().getColor(R.color.zhuti));
			} else {
				cb_check.setBackgroundResource(R.drawable.iiaa_hui);
				cb_check.setTextColor(getResources().getColor(R.color.huihei));
			}
			cb_check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears every other entry's flag. The tapped one is set true afterwards, so
					// exactly one stays selected.
					for (int i = 0; i < list.size(); i++) {
						if (i == position) {
							continue;
						} else {
							ProfessionObject po = mProfessionAdapter.getItem(i);
							po.isSelect = false;
						}
					}
					// Emptying the box means submit uses this tag, since it reads the text only
					// when no tag is selected.
					et_profession.setText("");
					list.get(position).isSelect = true;
					// Restyles the tapped view right away. notifyDataSetChanged then redraws the
					// rows whose flag was cleared.
					cb_check.setTextColor(getResources().getColor(R.color.zhuti));
					cb_check.setBackgroundResource(R.drawable.iiaa_huang);
					mProfessionAdapter.notifyDataSetChanged();
				}
			});
			cb_check.setText(list.get(position).profession);
			return convertView;
		}
	}

}
