/*
 * Shows one consultation record, fetched by the id in the "gid" intent extra. initData posts that
 * id to the gaoboshi/detail endpoint. The success callback parses the JSON into a GaoBoShiBean and
 * passes it to showDetail, which fills the avatar, the text fields and a grid of pictures. The
 * parsed bean is kept so the message and call buttons can use it, and until the response arrives
 * those buttons do nothing.
 */
package com.lanvevia.activity.my.gaoboshi;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.GaoBoShiBean;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.NoScollerGridView;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class GaoBoShiDetailsActivity extends BaseActivity {
	@ViewInject(R.id.tv_title)
	TextView titleView;
	@ViewInject(R.id.tv_register)
	TextView registerView;
	@ViewInject(R.id.nsgv)
	NoScollerGridView picGrid;
	@ViewInject(R.id.civ_header)
	CircleImageView headerView;
	@ViewInject(R.id.tv_name)
	TextView nameView;
	@ViewInject(R.id.tv_profession)
	TextView professionView;
	@ViewInject(R.id.tv_time)
	TextView timeView;
	@ViewInject(R.id.tv_content)
	TextView contentView;
	/**
	 * Null until the detail request succeeds; onClick checks it before starting a chat or a call.
	 */
	private GaoBoShiBean bean;

	@Override
	protected void initViews() {

	}

	@Override
	protected void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.gaoboshi_details);
	}

	@Override
	protected void initData() {
		titleView.setText("高博士咨询详情");
		registerView.setVisibility(View.INVISIBLE);

		RequestParams params = new RequestParams(ApiUrls.getUrl("gaoboshi/detail"));
		// getStringExtra yields null when the "gid" extra is absent, so the caller must supply it
		// for a meaningful request.
		params.addBodyParameter("id", getIntent().getStringExtra("gid"));

		sendRequest(params, new HttpCallback(context) {
			@Override
			public void success(String t) {
				GaoBoShiBean detail = JsonUtils.fromJson(t, GaoBoShiBean.class);
				showDetail(detail);
			}
		});
	}

	private void showDetail(GaoBoShiBean detail) {
		this.bean = detail;

		// pic holds comma-separated image URLs, and empty pieces are dropped, so "a.jpg,,b.jpg"
		// gives the list [a.jpg, b.jpg].
		String[] picArr = detail.pic.split(",");
		if (picArr.length > 0) {
			ArrayList<String> list = new ArrayList<>();
			for (String s : picArr) {
				if (!TextUtils.isEmpty(s)) {
					list.add(s);
				}
			}
			picGrid.setAdapter(new PicAdapter(context, list));
		}
		app.getImageLoader().displayImage(detail.avatar_img,headerView);

		nameView.setText(detail.username);
		professionView.setText(detail.profession);
		timeView.setText(detail.add_time);
		contentView.setText(detail.content);
	}

	@Event({R.id.iv_back, R.id.tv_message, R.id.tv_cell})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_message:
				if (bean != null) {
					RongIM.getInstance().startPrivateChat(context, bean.uid, bean.username);
				}
				break;
			case R.id.tv_cell:
				if (bean != null) {
					// gbstel must parse as a long; Long.valueOf throws NumberFormatException for
					// any other text, such as one containing spaces or dashes.
					callPhone(Long.valueOf(bean.gbstel));
				}
				break;
		}
	}

	private class PicAdapter extends BaseListAdapter<String> {

		public PicAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each cell is a new ImageView, full width (-1 is MATCH_PARENT) and 150 units high
			// after conversion by DensityUtil.pid2px, cropped to fill that box.
			ImageView pic = new ImageView(GaoBoShiDetailsActivity.this.context);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1,
					DensityUtil.pid2px(GaoBoShiDetailsActivity.this.context, 150));
			pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pic.setLayoutParams(layoutParams);
			GaoBoShiDetailsActivity.this.app.getImageLoader().displayImage(list.get(position), pic);
			// A tap opens the image browser at this cell's index over the whole URL list, with
			// false as the third argument.
			pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast holds because showDetail builds the adapter's list as an ArrayList.
					ArrayList cc = (ArrayList) PicAdapter.this.list;
					imageBrower(position, cc, false);
				}
			});
			return pic;
		}
	}
}
