/*
 * Shows the people passed in the "persons" extra as a list, with a count header. The extra is a
 * map whose values become the rows. addListener copies the map values into mSelectPerson, and
 * initDate builds the header and adapter from that list, so it relies on addListener running
 * first. The tv_register button restarts a search from a static activity reference and then
 * finishes this screen. With the "consult" flag set, PublishConsult2Activity.CONSULT2ACTIVITY
 * starts SearchConsultPersonActivity with code 2. Otherwise PublishActivity.PUBLISHACTIVITY starts
 * SelectJoinPersonActivity with code 100. Either way, the result goes to that activity, not to
 * this one.
 */
package com.lanvevia.activity.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.SelectPersonS;
import com.lanvevia.widght.CircleImageView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectActivityPublishActivity extends BaseActivity {
	@ViewInject(R.id.tv_count)
	TextView tv_count;
	@ViewInject(R.id.lv_select)
	ListView lv_select;
	@ViewInject(R.id.tv_register)
	TextView tv_register;
	@ViewInject(R.id.tv_title)
	TextView tv_title;

	private List<SelectPersonS> mSelectPerson = new ArrayList<>();
	/**
	 * Only its values are used. The keys are ignored once the list is built.
	 */
	private Map<String, SelectPersonS> mSelectPersonMap;
	private boolean isConsult;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.select_activity_publish_activity);
	}

	@Override
	protected void addListener() {
		super.addListener();
		mSelectPersonMap = (Map<String, SelectPersonS>) getIntent().getSerializableExtra("persons");
		isConsult = getIntent().getBooleanExtra("consult", false);
		// An empty map shows a toast and finishes the screen without filling the list.
		if (mSelectPersonMap.size() == 0) {
			app.toast("请传递persons");
			finish();
		} else {
			for (SelectPersonS element : mSelectPersonMap.values()) {
				mSelectPerson.add(element);
			}
		}
	}

	@Override
	protected void initDate() {
		// For three people, only the number 3 is drawn in #ff8009, between the fixed text on
		// either side.
		String source = "共计  <font color='#ff8009'>" + mSelectPerson.size() + "</font> 人";
		tv_count.setText(Html.fromHtml(source));
		tv_title.setText("已选择");
		tv_register.setText("添加");
		lv_select.setAdapter(new LinkManAdapter(mActivity, mSelectPerson));
	}

	@Override
	@OnClick({ R.id.iv_back, R.id.tv_register })
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.tv_register:
			if (isConsult) {
				Intent intent = new Intent(mActivity, SearchConsultPersonActivity.class);
				// Launched from the stored activity so that it, not this finishing screen,
				// receives the request-code-2 result.
				PublishConsult2Activity.CONSULT2ACTIVITY.startActivityForResult(intent, 2);
			} else {
				Intent intent = new Intent(mActivity, SelectJoinPersonActivity.class);
				PublishActivity.PUBLISHACTIVITY.startActivityForResult(intent, 100);
			}
			finish();
			break;
		default:
			break;
		}
	}

	private class LinkManAdapter extends LVBaseAdapter<SelectPersonS> {
		public LinkManAdapter(Context context, List<SelectPersonS> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// Recycled rows carry their LinkManHolder as a tag, so views are looked up only when a
			// row is first inflated.
			final LinkManHolder holder;
			if (v != null) {
				holder = (LinkManHolder) v.getTag();
			} else {
				holder = new LinkManHolder();
				v = View.inflate(mActivity, R.layout.item_linkman, null);
				holder.civ_header = (CircleImageView) v.findViewById(R.id.civ_consult_header);
				holder.iv_is_v = (ImageView) v.findViewById(R.id.iv_is_v);
				holder.tv_nikename = (TextView) v.findViewById(R.id.tv_join_nikename);
				holder.iv_nan_nv = (ImageView) v.findViewById(R.id.iv_join_nan_nv);
				holder.tv_profession = (TextView) v.findViewById(R.id.tv_join_profession);
				holder.tv_location = (TextView) v.findViewById(R.id.tv_join_location);
				holder.iv_is_yue_fu = (ImageView) v.findViewById(R.id.iv_is_yue_fu);
				holder.tv_message = (TextView) v.findViewById(R.id.tv_join_phone);
				v.setTag(holder);
			}
			// An empty avatar shows the default picture. Otherwise the "-avatar" suffix is added
			// to the URL before loading.
			if (TextUtils.isEmpty(list.get(position).avatar_img)) {
				holder.civ_header.setImageResource(R.drawable.default_avatar);
			} else {
				// The "-avatar" suffix is appended to the stored URL, so "a/b.jpg" is loaded as
				// "a/b.jpg-avatar".
				app.getImageLoader().displayImage(list.get(position).avatar_img + "-avatar",
						holder.civ_header);
			}
			holder.tv_nikename.setText(list.get(position).username);
			// The name and avatar both open SpaceActivity for this row's uid. Listeners are
			// rebound on each call so a recycled row targets its current person.
			holder.tv_nikename.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", list.get(position).uid);
					inActivity(intent, false);
				}
			});
			holder.civ_header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", list.get(position).uid);
					inActivity(intent, false);
				}
			});
			// A level of "1" shows the badge. Any other value hides it, which also resets a badge
			// left by a recycled row.
			if (list.get(position).m_level.equals("1")) {
				holder.iv_is_v.setVisibility(View.VISIBLE);
			} else {
				holder.iv_is_v.setVisibility(View.GONE);
			}
			// "0" and "1" pick the two gender icons. Other values leave the icon as it was.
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
			// With no remark, the row shows last_text and a type badge: icon_yue for "3", icon_fu
			// for "4", and hidden otherwise. A remark replaces the text and always hides the
			// badge.
			if (TextUtils.isEmpty(list.get(position).remark)) {
				// Set visible first because a recycled row may still have it hidden from an
				// earlier row.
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
				holder.tv_message.setText(list.get(position).remark);
			}
			return v;
		}
	}

	/**
	 * Caches one row's child views so getView can skip findViewById for recycled rows.
	 */
	private class LinkManHolder {
		public ImageView iv_is_v;
		public CircleImageView civ_header;
		public TextView tv_profession;
		public ImageView iv_nan_nv;
		public TextView tv_nikename;
		public TextView tv_location;
		public ImageView iv_is_yue_fu;
		public TextView tv_message;
	}

}
