/*
 * Shows the people who signed up for the activity given by the aid intent extra. requestJoinList
 * posts the token, aid and a page number, puts the total count in a header and appends each
 * returned person to activityJoinLists, which JoinAdapter renders. In each row the avatar opens
 * SpaceActivity and the phone text opens the dialer.
 */
package com.lanvevia.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.ActivityJoinBean;
import com.lanvevia.utils.MLog;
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

public class ActivityJoinDetails extends BaseActivity{

	@ViewInject(R.id.tv_conut)
	TextView tv_conut;
	@ViewInject(R.id.lv_activity_join_list)
	ListView lv_activity_join_list;
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	private String aid;
	/**
	 * Last page requested; requestJoinList pre-increments it, so the pages sent start at 1.
	 */
	private int page = 0;
	private String joinCount;
	private List<ActivityJoinBean> activityJoinLists=new ArrayList<ActivityJoinBean>();
	private JoinAdapter mJoinAdapter;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_join_list);
	}

	
	@Override
	protected void addListener() {
		super.addListener();
	}
	@Override
	protected void initDate() {
		// Only a missing extra is rejected here; an empty id is still sent.
		if(getIntent().getStringExtra("aid")==null){
			app.toast("请传递aid");
			finish();
		}else{
			aid = getIntent().getStringExtra("aid");
			requestJoinList(true);
		}
		
	}
	/**
	 * isOne restarts from page 1 and replaces the list, while false asks for the next page and
	 * appends to it. The loading overlay is shown first and hidden only after a response parses
	 * fully.
	 */
	private void requestJoinList(final boolean isOne) {
		rl_content.setVisibility(View.VISIBLE);
		startAnimation(iv_load_image);
		RequestParams params=new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("aid", aid);
		if(isOne){
			page=0;
		}
		// Pre-increment: after a reset, page goes from 0 to 1, so the first request sends "1" and
		// the next non-reset call sends "2".
		params.addBodyParameter("page", ++page+"");
		newNetData("Api/Activity/getApplyPerson", params, new MyRequestCallBack(mActivity, false, true) {
			@Override
			public void success(String info_data) {
				MLog.e(info_data);
				if(isOne){
					activityJoinLists.clear();
				}
				try {
					JSONObject j=new JSONObject(info_data);
					// The count is wrapped in a font tag and rendered through Html.fromHtml so
					// that only the number is colored.
					joinCount = j.getString("count");
					String string="共计  <font color='#ff8009'>"+joinCount+"</font> 人";
					tv_conut.setText(Html.fromHtml(string));
					// Each entry must hold every field read below. A missing key throws
					// JSONException, which stops parsing, leaves the overlay visible and keeps the
					// entries already added.
					JSONArray jsonArray = new JSONArray(j.getString("data"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject j1 = (JSONObject) jsonArray.get(i);
						ActivityJoinBean ajl = new ActivityJoinBean();
						ajl.uid = j1.getString("uid");
						ajl.avatar_img = j1.getString("avatar_img");
						ajl.gender = j1.getString("gender");
						ajl.inprovince  = j1.getString("inprovince");
						ajl.m_level = j1.getString("m_level");
						ajl.mobile = j1.getString("mobile");
						ajl.profession = j1.getString("profession");
						ajl.username = j1.getString("username");
						activityJoinLists.add(ajl);
					}
					// The adapter holds this same list object, so later pages only need a notify.
					if(mJoinAdapter==null){
						mJoinAdapter = new JoinAdapter(mActivity, activityJoinLists);
						lv_activity_join_list.setAdapter(mJoinAdapter);
					}else{
						mJoinAdapter.notifyDataSetChanged();
					}
					rl_content.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	@OnClick({R.id.iv_back})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		default:
			break;
		}
	}

	/**
	 * Row adapter that reuses inflated rows through a JoinHolder stored as the view tag.
	 */
	private class JoinAdapter extends LVBaseAdapter<ActivityJoinBean>{

		public JoinAdapter(Context context, List<ActivityJoinBean> list) {
			super(context, list);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JoinHolder holder = null;
			if(convertView==null){
				holder=new JoinHolder();
				convertView = View.inflate(mActivity, R.layout.item_linkman, null);
				holder.civ_header=(CircleImageView)convertView.findViewById(R.id.civ_consult_header);
				holder.tv_join_nikename=(TextView)convertView.findViewById(R.id.tv_join_nikename);
				holder.iv_join_nan_nv=(ImageView)convertView.findViewById(R.id.iv_join_nan_nv);
				holder.tv_join_profession=(TextView)convertView.findViewById(R.id.tv_join_profession);
				holder.tv_join_location=(TextView)convertView.findViewById(R.id.tv_join_location);
				holder.tv_join_phone=(TextView) convertView.findViewById(R.id.tv_join_phone);
				convertView.setTag(holder);
			}else{
				holder=(JoinHolder)convertView.getTag();
			}
			final ActivityJoinBean joinBean = list.get(position);
			if(!TextUtils.isEmpty(joinBean.avatar_img)){
				// The "-avatar" suffix is appended to the stored image URL before loading; an
				// empty URL shows the default avatar instead.
				app.getImageLoader().displayImage(joinBean.avatar_img+"-avatar", holder.civ_header);
			}else{
				holder.civ_header.setImageResource(R.drawable.default_avatar);
			}
			holder.civ_header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", joinBean.uid);
					inActivity(intent, false);
				}
			});
			holder.tv_join_nikename.setText(joinBean.username);
			// Gender "0" selects the icon_nv image, and any other value selects icon_nan.
			if(joinBean.gender.equals("0")){
				holder.iv_join_nan_nv.setImageResource(R.drawable.icon_nv);
			}else{
				holder.iv_join_nan_nv.setImageResource(R.drawable.icon_nan);
			}
			holder.tv_join_profession.setText(joinBean.profession);
			holder.tv_join_location.setText(joinBean.inprovince);
			String string ="联系电话： <font color='#ff8009'>"+joinBean.mobile+"</font>";
			holder.tv_join_phone.setText(Html.fromHtml(string));
			holder.tv_join_phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Parsing to long checks that the number is numeric; for example, an empty
						// mobile throws, and the error toast is shown instead of dialing.
						// ACTION_DIAL only opens the dialer with the number filled in.
						long m= Long.parseLong(joinBean.mobile);
						Uri uri = Uri.parse("tel:"+joinBean.mobile);
						Intent it = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(it);
					} catch (Exception e) {
						app.toast("参数错误");
					}
				}
			});
			return convertView;
		}
	}
	/**
	 * Caches a row's views so findViewById runs once per inflated row.
	 */
	private class JoinHolder{
		CircleImageView civ_header;
		TextView tv_join_nikename;
		ImageView iv_join_nan_nv;
		TextView tv_join_profession;
		TextView tv_join_location;
		TextView tv_join_phone;
	}

}
