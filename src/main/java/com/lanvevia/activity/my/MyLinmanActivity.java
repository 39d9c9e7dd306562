/*
 * Shows a paged, searchable list of members fetched from Api/Member/discovery, with two radio tabs
 * that choose the ctype sent. Checking a tab posts message 100 or 200 to mHandler. The handler
 * restyles the tabs, resets pager and searchText, and calls getNetData. The search header and the
 * scroll listener call getNetData again with the stored type and searchText. getNetData increments
 * pager before each request; its success callback clears mLinkManBeans when the page is 1, appends
 * the parsed rows and refreshes LinkManAdapter. Tapping a row opens SpaceActivity for that uid,
 * and tv_register opens a popup leading to two more screens.
 */
package com.lanvevia.activity.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.find.AddressBookActivity;
import com.lanvevia.activity.find.NewPersonActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.LinkManBean;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLinmanActivity extends BaseActivity {
	@ViewInject(R.id.iv_info_null)
	ImageView iv_info_null;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.tv_register)
	TextView tv_register;
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@ViewInject(R.id.lv_linman)
	ListView lv_linman;
	@ViewInject(R.id.rg_my_linman)
	RadioGroup rg_my_linman;
	@ViewInject(R.id.rb_my_att)
	RadioButton rb_my_att;
	@ViewInject(R.id.rb_my_fans)
	RadioButton rb_my_fans;

	/**
	 * Views of the search header built in addListener; they are not in the activity layout, so
	 * they are looked up in the inflated header instead of being injected.
	 */
	EditText et_scan;
	ImageView iv_scan;
	/**
	 * Created on the first successful response and only notified after that; the first request
	 * comes from the tab check at the end of addListener, after the header has been added.
	 */
	private LinkManAdapter mLinkManAdapter;
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.my_linman_activity);
	}

	@Override
	protected void addListener() {
		super.addListener();
		// The header takes list position 0, so every data row sits one position after its index in
		// mLinkManBeans.
		View v = View.inflate(mActivity, R.layout.one_fragment_scan, null);
		et_scan = (EditText) v.findViewById(R.id.et_scan);
		iv_scan = (ImageView) v.findViewById(R.id.iv_scan);
		et_scan.setHint("搜索联系人");
		iv_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting to 0 makes the next request page 1, so the old rows are cleared before
				// the filtered ones are added.
				pager = 0;
				// The search text is kept so later scroll-triggered pages use the same filter.
				getNetData(type, searchText = et_scan.getText().toString());
			}
		});
		lv_linman.addHeaderView(v);
		tv_title.setText("联系人");
		tv_register.setText("添加");
		rg_my_linman.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab only posts a message; mHandler does the restyling and the reload.
				switch (checkedId) {
				case R.id.rb_my_att:
					mHandler.sendEmptyMessage(100);
					break;
				case R.id.rb_my_fans:
					mHandler.sendEmptyMessage(200);
					break;
				default:
					break;
				}
			}

		});
		lv_linman.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page once the last item (after the header) is visible
					int lastVisiblePosition = lv_linman.getLastVisiblePosition();
					if (lastVisiblePosition == mLinkManBeans.size()) {
						getNetData(type, searchText);
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		lv_linman.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the search header
				if (position < 1) {
					return;
				}
				// Shift past the header: list position 1 is mLinkManBeans index 0.
				LinkManBean linkManBean = mLinkManBeans.get(position - 1);
				Intent intent = new Intent(mActivity, SpaceActivity.class);
				intent.putExtra("uid", linkManBean.uid);
				MyLinmanActivity.this.inActivity(intent, false);
			}
		});
		// Checking the default tab goes through the listener set above, which triggers the first
		// load with type "2", so this call has to come after setOnCheckedChangeListener.
		rg_my_linman.check(R.id.rb_my_att);
	}

	@Override
	protected void initDate() {
		tv_title.setText("联系人");
		tv_register.setText("添加");
	}

	/**
	 * Rows shown by the adapter; getNetData's success clears it on page 1 and appends otherwise,
	 * and the scroll and click handlers index into it.
	 */
	private List<LinkManBean> mLinkManBeans = new ArrayList<LinkManBean>();

	/**
	 * Last page requested; getNetData pre-increments it, so 0 means the next request asks for page
	 * 1.
	 */
	private int pager = 0;
	/**
	 * ctype of the current query, set to "2" or "1" by the tab handler and reused for paging.
	 */
	private String type = "1";
	/**
	 * Filter of the current query; null after a tab switch, so paging then sends no searchField.
	 */
	private String searchText = null;
	/**
	 * Message 100 comes from the rb_my_att tab and 200 from rb_my_fans. Each swaps the two tabs'
	 * text and background colours, shows the rl_content loading overlay and starts page 1 of its
	 * ctype with no search text.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				rb_my_fans.setTextColor(0xFFFFFFFF);
				rb_my_fans.setBackgroundColor(0xFFFF8009);
				rb_my_att.setTextColor(0xFFFF8009);
				rb_my_att.setBackgroundColor(0xFFFFFFFF);
				rl_content.setVisibility(View.VISIBLE);
				startAnimation(iv_load_image);
				pager = 0;
				// The assignments store the query so that scroll paging repeats it.
				getNetData(type = "2", searchText = null);
				break;
			case 200:
				rb_my_att.setTextColor(0xFFFFFFFF);
				rb_my_att.setBackgroundColor(0xFFFF8009);
				rb_my_fans.setTextColor(0xFFFF8009);
				rb_my_fans.setBackgroundColor(0xFFFFFFFF);
				rl_content.setVisibility(View.VISIBLE);
				startAnimation(iv_load_image);
				pager = 0;
				getNetData(type = "1", searchText = null);
				break;
			}
		};
	};

	/**
	 * Bound to both views through the xUtils OnClick annotation.
	 */
	@OnClick({ R.id.iv_back, R.id.tv_register })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.tv_register:
			showAdd();
			break;
		}
	}

	/**
	 * A new popup is built on every tap of tv_register.
	 */
	private PopupWindow pppAdd;

	/**
	 * Inflates a two-entry menu and shows it below tv_register; the address-book entry dismisses
	 * the popup after starting AddressBookActivity.
	 */
	private void showAdd() {

		View view = View.inflate(mActivity, R.layout.ppp_my_linman, null);
		TextView tv_add = (TextView) view.findViewById(R.id.tv_add);
		TextView tv_address_book = (TextView) view.findViewById(R.id.tv_address_book);
		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inActivity(new Intent(mActivity, NewPersonActivity.class), false);
			}
		});
		tv_address_book.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inActivity(new Intent(mActivity, AddressBookActivity.class), false);
				pppAdd.dismiss();
			}
		});
		pppAdd = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, together with a background drawable and outside touch, lets a tap outside
		// close the popup; the ColorDrawable of 0 is fully transparent.
		pppAdd.setFocusable(true);
		pppAdd.setBackgroundDrawable(new ColorDrawable(0));
		pppAdd.setOutsideTouchable(true);
		pppAdd.showAsDropDown(tv_register);
	}

	/**
	 * Posts one page of the query with the token and uid from app settings, which fall back to
	 * empty strings. searchField is sent only when non-empty, so null and "" both mean no filter.
	 */
	protected void getNetData(String ctype,String searchField) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("ctype", ctype);
		params.addBodyParameter("uid", app.getSetting().getString("uid", ""));
		if (!TextUtils.isEmpty(searchField)) {
			params.addBodyParameter("searchField", searchField);
		}
		// Pre-increment: after a reset, pager goes from 0 to 1 and "page" is "1"; each later call
		// asks for the next page.
		params.addBodyParameter("page", "" + ++pager);
		newNetData("Api/Member/discovery", params, new MyRequestCallBack(mActivity, true, true) {

			@Override
			public void success(String all) {
				// pager is read when the response arrives, so page 1 replaces the list and later
				// pages append to it.
				if (pager == 1) {
					mLinkManBeans.clear();
				}
				try {
					JSONObject allData = new JSONObject(all);
					// message carries both counts separated by a comma; for "12,30" the tabs read
					// 关注(12) and 粉丝(30).
					String[] guanzhuAndFans = allData.get("message").toString().split(",");
					rb_my_att.setText("关注(" + guanzhuAndFans[0] + ")");
					rb_my_fans.setText("粉丝(" + guanzhuAndFans[1] + ")");
					// Each info_data element is converted by JsonUtils into a LinkManBean and
					// appended in server order.
					JSONArray jsonArray = new JSONArray(allData.get("info_data").toString());
					for (int i = 0; i < jsonArray.length(); i++) {
						mLinkManBeans.add(JsonUtils.fromJson(jsonArray.get(i).toString(), LinkManBean.class));
					}
					if (mLinkManAdapter == null) {
						mLinkManAdapter = new LinkManAdapter(mActivity, mLinkManBeans);
						lv_linman.setAdapter(mLinkManAdapter);
					} else {
						mLinkManAdapter.notifyDataSetChanged();
					}
					// The empty image shows only when page 1 has no rows; an empty later page
					// keeps the rows already shown.
					if (pager == 1 && jsonArray.length() == 0) {
						iv_info_null.setVisibility(View.VISIBLE);
					} else {
						iv_info_null.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This sits outside the try, so the loading overlay hides even when parsing throws
				// JSONException.
				rl_content.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Binds LinkManBean rows from the base adapter's list into item_linkman views, reusing
	 * recycled rows through LinkManHolder.
	 */
	private class LinkManAdapter extends LVBaseAdapter<LinkManBean> {

		public LinkManAdapter(Context context, List<LinkManBean> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			LinkManHolder holder;
			// A recycled row carries the holder set in the else branch, so the child lookups run
			// once per row view.
			if (v != null) {
				holder = (LinkManHolder) v.getTag();
			} else {
				holder = new LinkManHolder();
				v = View.inflate(mActivity, R.layout.item_linkman, null);
				holder.civ_header = (CircleImageView) v.findViewById(R.id.civ_consult_header);
				holder.iv_is_v = (ImageView) v.findViewById(R.id.iv_is_v);
				holder.iv_huxiang = (ImageView) v.findViewById(R.id.iv_huxiang);
				holder.tv_nikename = (TextView) v.findViewById(R.id.tv_join_nikename);
				holder.iv_nan_nv = (ImageView) v.findViewById(R.id.iv_join_nan_nv);
				holder.tv_profession = (TextView) v.findViewById(R.id.tv_join_profession);
				holder.tv_location = (TextView) v.findViewById(R.id.tv_join_location);
				holder.iv_is_yue_fu = (ImageView) v.findViewById(R.id.iv_is_yue_fu);
				holder.tv_message = (TextView) v.findViewById(R.id.tv_join_phone);
				v.setTag(holder);
			}
			// With no avatar URL the default picture is set.
			if(!TextUtils.isEmpty(list.get(position).avatar_img)){
				// The suffix "-avatar" is appended to the URL before the image loader fetches it.
				app.getImageLoader().displayImage(list.get(position).avatar_img+"-avatar", holder.civ_header);
			}else{
				holder.civ_header.setImageResource(R.drawable.default_avatar);
			}
			holder.tv_nikename.setText(list.get(position).username);
			// m_level "1" shows iv_is_v; visibility is set in both branches because a recycled row
			// keeps the state the last item left.
			if (list.get(position).m_level.equals("1")) {
				holder.iv_is_v.setVisibility(View.VISIBLE);
			} else {
				holder.iv_is_v.setVisibility(View.GONE);
			}
			if (list.get(position).gender.equals("0")) {
				holder.iv_nan_nv.setImageResource(R.drawable.icon_nv);
			} else if (list.get(position).gender.equals("1")) {
				holder.iv_nan_nv.setImageResource(R.drawable.icon_nan);
			}
			holder.tv_profession.setText(list.get(position).profession);
			if (!TextUtils.isEmpty(list.get(position).inprovince)) {
				holder.tv_location.setVisibility(View.VISIBLE);
				holder.tv_location.setText(list.get(position).inprovince);
			} else {
				holder.tv_location.setVisibility(View.GONE);
			}
			// With no remak, the row shows last_text with icon_yue for last_type "3", icon_fu for
			// "4" and no icon otherwise; with a remak, it shows that text and no icon.
			if (TextUtils.isEmpty(list.get(position).remak)) {
				holder.iv_is_yue_fu.setVisibility(View.VISIBLE);
				if (list.get(position).last_type.equals("3")) {
					holder.iv_is_yue_fu.setImageResource(R.drawable.icon_yue);
				} else if (list.get(position).last_type.equals("4")) {
					holder.iv_is_yue_fu.setImageResource(R.drawable.icon_fu);
				} else {
					holder.iv_is_yue_fu.setVisibility(View.GONE);
				}
				holder.tv_message.setText(list.get(position).last_text);
			} else {
				holder.iv_is_yue_fu.setVisibility(View.GONE);
				holder.tv_message.setText(list.get(position).remak);
			}
			// mutual "1" shows the iv_huxiang badge.
			if(list.get(position).mutual.equals("1")){
				holder.iv_huxiang.setVisibility(View.VISIBLE);
			}else{
				holder.iv_huxiang.setVisibility(View.GONE);
			}
			return v;
		}
	}

	/**
	 * Child views of one item_linkman row, stored in the row's tag; tv_message is the view with id
	 * tv_join_phone.
	 */
	private class LinkManHolder {
		public CircleImageView civ_header;
		public ImageView iv_is_v;
		public ImageView iv_huxiang;
		public TextView tv_nikename;
		public ImageView iv_nan_nv;
		public TextView tv_profession;
		public TextView tv_location;
		public ImageView iv_is_yue_fu;
		public TextView tv_message;
	}
}
