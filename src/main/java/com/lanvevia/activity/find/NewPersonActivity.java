/*
 * Shows a paged list of people from "Api/Member/discovery" and lets the user follow or unfollow
 * each one. getNetData builds each request from the token, ctype 3, either a filter map or a name,
 * and the next page number. Its callback clears the shared list on page 1, appends the parsed
 * people, and either creates the adapter or refreshes it. The scroll listener asks for the next
 * page. A name search or a returned filter sets pager back to 0 first, so the following request is
 * page 1 and replaces the list.
 */
package com.lanvevia.activity.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;

public class NewPersonActivity extends BaseActivity {
	@ViewInject(R.id.lv_new_person)
	ListView lv_new_person;
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;// 加载界面内容
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;// 加载图片
	@ViewInject(R.id.et_scan)
	EditText et_scan;
	/**
	 * The list handed to the adapter when the adapter is first created; later pages are appended
	 * here and then shown through notifyDataSetChanged.
	 */
	private List<LinkManBean> linkManBeans = new ArrayList<LinkManBean>();
	private NewPersonAdapter mNewPersonAdapter;
	/**
	 * Null until the filter screen returns a result; after that it is reused for scroll paging
	 * whenever the search box is empty.
	 */
	private Map<String, String> resultMap;// 搜索条件
	/**
	 * The last page number requested, not the last one received; 0 means the next request asks for
	 * page 1.
	 */
	private int pager = 0;
	@ViewInject(R.id.iv_info_null)
	ImageView iv_info_null;// 当没有数据时显示

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.four_new_person);
	}

	@Override
	protected void addListener() {
		super.addListener();
		// The loading view stays up until the first successful response hides rl_content.
		startAnimation(iv_load_image);// 加载动画
		lv_new_person.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Only the idle state is handled, so a page is requested once scrolling stops, not
				// on every scroll frame.
				case OnScrollListener.SCROLL_STATE_IDLE:// 当不滚动时
					// 判断滚动到底部
					// 当前页显示的最后一个item的位置
					int lastVisibleIndex = lv_new_person
							.getLastVisiblePosition();
					// With 20 rows loaded, the next page is requested when position 19 is the last
					// visible one. Text in the search box is used even if the search button was
					// never pressed, and it takes priority over resultMap.
					if (lastVisibleIndex == linkManBeans.size() - 1) {
						if (!TextUtils.isEmpty(et_scan.getText().toString())) {
							getNetData(et_scan.getText().toString(), null);
						} else {
							getNetData(null, resultMap);//加载网络数据
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// The first load sends only token, ctype, and page 1.
		getNetData(null, null);//获取网络数据
	}

	@Override
	protected void initDate() {
	}

	/** 获取网络数据 1搜名字 2搜搜索 */
	private void getNetData(String name, Map<String, String> map) {
		// The map takes priority over the name, so when both are given the name is dropped; an
		// empty name adds no searchField.
		RequestParams requestParams2 = new RequestParams();
		requestParams2.addBodyParameter("token",
				app.getSetting().getString("token", ""));// 用户token
		requestParams2.addBodyParameter("ctype", "3");// ctype 3
		if (map != null) {
			Iterator<Entry<String, String>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, String> entry = iter.next();
				requestParams2.addBodyParameter(entry.getKey(), entry.getValue());
			}
		} else if (!TextUtils.isEmpty(name)) {
			requestParams2.addBodyParameter("searchField", name);// 根据名字搜索
		}
		// Pre-increment: with pager at 0 this sends "1" and leaves pager at 1. The callback reads
		// the field when the response arrives.
		requestParams2.addBodyParameter("page", ++pager + "");
		newNetData("Api/Member/discovery", requestParams2,
				new MyRequestCallBack(mActivity,false,true) {
					@Override
					public void success(String info_data) {
						// The first page replaces the list, so rows from an earlier search or
						// filter are not mixed with the new results.
						if (pager == 1) {
							linkManBeans.clear();
						}
						try {
							// The body is expected to be a JSON array; each element is turned back
							// into a string and parsed into a LinkManBean.
							JSONArray jsonObject = new JSONArray(info_data);
							for (int i = 0; i < jsonObject.length(); i++) {
								linkManBeans.add(JsonUtils.fromJson(
										jsonObject.get(i).toString(),
										LinkManBean.class));
							}
							// The adapter is created only on the first successful response; every
							// later page reuses it.
							if (null == mNewPersonAdapter) {
								mNewPersonAdapter = new NewPersonAdapter(
										mActivity, linkManBeans);
								lv_new_person.setAdapter(mNewPersonAdapter);
							} else {
								mNewPersonAdapter.notifyDataSetChanged();
							}
							rl_content.setVisibility(View.GONE);//加载隐藏
							// The empty-state image appears only when page 1 comes back empty; an
							// empty later page keeps the loaded rows and hides the image.
							if (pager == 1 && jsonObject.length() == 0) {//没有数据时显示
								iv_info_null.setVisibility(View.VISIBLE);
							} else {
								iv_info_null.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	@Override
	@OnClick({ R.id.iv_back, R.id.iv_scan, R.id.tv_seek })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back://后退
			outFinsh();
			break;
		case R.id.iv_scan://按名字搜索
			// Resetting to 0 makes this search request page 1 and clear the list. resultMap is
			// left as it was, so it is still used for paging if the box is later emptied.
			pager = 0;
			getNetData(et_scan.getText().toString(), null);
			break;
		case R.id.tv_seek:// 条件搜索
			Intent requestSerachIntent = new Intent(mActivity,
					RequestSerachActivity.class);
			// Request code 2 is the value onActivityResult checks before reading the filter.
			inStartActivity(requestSerachIntent, 2);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == RESULT_OK) {
			// The extra has the form "key=value;key=value". For example, "age=20;city=" gives
			// {age=20, city=""}, because split drops the trailing empty string and leaves the
			// one-element array ["city"]. For "a=b=c", only "b" is kept.
			String[] datas = data.getStringExtra("data").split(";");
			// A new map replaces any earlier filter instead of merging with it.
			resultMap = new HashMap<String, String>();
			for (int i = 0; i < datas.length; i++) {
				String[] keyValue = datas[i].split("=");
				if (keyValue.length == 1) {
					resultMap.put(keyValue[0], "");
				} else {
					resultMap.put(keyValue[0], keyValue[1]);
				}
			}
			// The filter result always starts again from page 1.
			pager = 0;
			getNetData(null, resultMap);
		}
	}

	// 列表项视图
	private class NewPersonHolder {
		ImageView iv_is_v;// 是否是v
		CircleImageView civ_header;// 头像
		ImageView iv_nan_nv;// 性别
		TextView tv_nikename, tv_location, tv_profession,
				tv_last_message;
		ImageView iv_is_yue_fu;// 约/服 标识
		TextView tv_is_attention;
	}

	// 适配器
	private class NewPersonAdapter extends LVBaseAdapter<LinkManBean> {
		public NewPersonAdapter(Context context, List<LinkManBean> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NewPersonHolder newPersonHolder;
			// A recycled row already carries its holder from setTag at creation, so the
			// findViewById lookups run once per inflated row.
			if (convertView != null) {
				newPersonHolder = (NewPersonHolder) convertView.getTag();
			} else {
				newPersonHolder = new NewPersonHolder();
				convertView = View.inflate(mActivity,
						R.layout.item_new_person, null);
				newPersonHolder.civ_header = (CircleImageView) convertView
						.findViewById(R.id.civ_header);
				newPersonHolder.iv_is_v = (ImageView) convertView
						.findViewById(R.id.iv_is_v);
				newPersonHolder.tv_nikename = (TextView) convertView
						.findViewById(R.id.tv_nikename);
				newPersonHolder.iv_nan_nv = (ImageView) convertView
						.findViewById(R.id.iv_nan_nv);
				newPersonHolder.tv_profession = (TextView) convertView
						.findViewById(R.id.tv_profession);
				newPersonHolder.tv_last_message = (TextView) convertView
						.findViewById(R.id.tv_last_message);
				newPersonHolder.tv_location = (TextView) convertView
						.findViewById(R.id.tv_location);
				newPersonHolder.iv_is_yue_fu = (ImageView) convertView
						.findViewById(R.id.iv_is_yue_fu);
				newPersonHolder.tv_is_attention = (TextView) convertView
						.findViewById(R.id.tv_is_attention);
				convertView.setTag(newPersonHolder);
			}
			// final so the click listeners below can capture it. Each bind attaches new listeners,
			// replacing the ones set for the person who used this row before.
			final LinkManBean linkManBean = list.get(position);
			// When there is no avatar URL the default image is set, so a recycled row does not
			// show the previous person's avatar.
			if (!TextUtils.isEmpty(linkManBean.avatar_img)) {
				app.getImageLoader().displayImage(
						linkManBean.avatar_img + "-avatar",
						newPersonHolder.civ_header);
			} else {
				newPersonHolder.civ_header.setImageResource(R.drawable.default_avatar);
			}
			// The avatar, name, gender, profession, last message, location and badge views all
			// open SpaceActivity with this person's uid.
			newPersonHolder.civ_header
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {// 头像点击
							Intent intent = new Intent(mActivity,
									SpaceActivity.class);
							intent.putExtra("uid", linkManBean.uid);
							inActivity(intent, false);
						}
					});
			newPersonHolder.tv_nikename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {// 昵称点击
					Intent intent = new Intent(mActivity,
							SpaceActivity.class);
					intent.putExtra("uid", linkManBean.uid);
					inActivity(intent, false);
				}
			});
			newPersonHolder.iv_nan_nv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {// 性别点击
					Intent intent = new Intent(mActivity,
							SpaceActivity.class);
					intent.putExtra("uid", linkManBean.uid);
					inActivity(intent, false);
				}
			});
			newPersonHolder.tv_profession.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {// 职业点击
					Intent intent = new Intent(mActivity,
							SpaceActivity.class);
					intent.putExtra("uid", linkManBean.uid);
					inActivity(intent, false);
				}
			});
			newPersonHolder.tv_last_message.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {// 最新消息点击
					Intent intent = new Intent(mActivity,
							SpaceActivity.class);
					intent.putExtra("uid", linkManBean.uid);
					inActivity(intent, false);
				}
			});
			newPersonHolder.tv_location.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {// 地区点击
					Intent intent = new Intent(mActivity,
							SpaceActivity.class);
					intent.putExtra("uid", linkManBean.uid);
					inActivity(intent, false);
				}
			});
			newPersonHolder.iv_is_yue_fu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {// 约/服 标识点击
					Intent intent = new Intent(mActivity,
							SpaceActivity.class);
					intent.putExtra("uid", linkManBean.uid);
					inActivity(intent, false);
				}
			});
			// Each branch below sets both states of its view, so a recycled row never keeps the
			// previous person's badge, icon or visibility.
			if (linkManBean.m_level.equals("1")) {
				newPersonHolder.iv_is_v.setVisibility(View.VISIBLE);
			} else {
				newPersonHolder.iv_is_v.setVisibility(View.GONE);
			}

			newPersonHolder.tv_nikename.setText(linkManBean.username);
			// Only "0" selects icon_nv; any other value selects icon_nan.
			if (linkManBean.gender.equals("0")) {// 性别
				newPersonHolder.iv_nan_nv.setImageResource(R.drawable.icon_nv);
			} else {
				newPersonHolder.iv_nan_nv.setImageResource(R.drawable.icon_nan);
			}

			newPersonHolder.tv_profession.setText(linkManBean.profession);
			if (!TextUtils.isEmpty(linkManBean.inprovince)) {
				newPersonHolder.tv_location.setVisibility(View.VISIBLE);
				newPersonHolder.tv_location.setText(linkManBean.inprovince);
			} else {
				newPersonHolder.tv_location.setVisibility(View.GONE);
			}
			// A final copy of the holder, because the anonymous callbacks below cannot capture the
			// non-final local.
			final NewPersonHolder attentionHolder = newPersonHolder;
			// The label and color follow isAttention. The followed state uses the same fixed color
			// value that the follow success callback sets.
			if (!linkManBean.isAttention) {// 没关注
				newPersonHolder.tv_is_attention.setTextColor(getResources()
						.getColor(R.color.zhuti));
				newPersonHolder.tv_is_attention.setText("+ 关注");
			} else {// 以关注
				newPersonHolder.tv_is_attention.setTextColor(-6315872);
				newPersonHolder.tv_is_attention.setText("已关注");
			}
			newPersonHolder.tv_is_attention
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {// 关注取消关注点击
							// The request sent depends on the current flag. The flag, label and
							// color change only in the success callback, so a request that does
							// not succeed leaves the row unchanged.
							if (linkManBean.isAttention) {// 以关注 点击取消关注
								RequestParams requestParams = new RequestParams();
								requestParams.addBodyParameter(
										"token",
										app.getSetting().getString("token", ""));
								requestParams.addBodyParameter("fid",
										linkManBean.uid);
								newNetData("Api/group/exitFollower",
										requestParams, new MyRequestCallBack(
												mActivity) {
											@Override
											public void success(String info_data) {// 成功时调用
												attentionHolder.tv_is_attention
														.setTextColor(getResources()
																.getColor(
																		R.color.zhuti));
												attentionHolder.tv_is_attention
														.setText("+ 关注");
												linkManBean.isAttention = false;
												app.toast("取消关注");
											}
										});
							} else {// 没关注点击关注
								RequestParams requestParams = new RequestParams();
								requestParams.addBodyParameter(
										"token",
										app.getSetting().getString("token", ""));
								requestParams.addBodyParameter("fid",
										linkManBean.uid);
								newNetData("Api/group/addFollower",
										requestParams, new MyRequestCallBack(
												mActivity) {
											@Override
											public void success(String info_data) {// 成功时调用
												linkManBean.isAttention = true;
												attentionHolder.tv_is_attention
														.setText("已关注");
												attentionHolder.tv_is_attention
														.setTextColor(-6315872);
												app.toast("关注成功");
											}
										});
							}
						}
					});
			// With no remark, the row shows last_text and a badge chosen by last_type: "3" shows
			// icon_yue, "4" shows icon_fu, and any other value hides the badge. A non-empty remark
			// hides the badge and replaces last_text.
			if (TextUtils.isEmpty(list.get(position).remak)) {// 如果说明为空显示 一下
				newPersonHolder.iv_is_yue_fu.setVisibility(View.VISIBLE);
				if (list.get(position).last_type.equals("3")) {// 约
					newPersonHolder.iv_is_yue_fu
							.setImageResource(R.drawable.icon_yue);
				} else if (list.get(position).last_type.equals("4")) {// 服
					newPersonHolder.iv_is_yue_fu
							.setImageResource(R.drawable.icon_fu);
				} else {// 其他类型不显示
					newPersonHolder.iv_is_yue_fu.setVisibility(View.GONE);
				}
				newPersonHolder.tv_last_message
						.setText(list.get(position).last_text);
			} else {// 显示说明
				newPersonHolder.iv_is_yue_fu.setVisibility(View.GONE);
				newPersonHolder.tv_last_message
						.setText(list.get(position).remak);
			}

			return convertView;
		}
	}
}
