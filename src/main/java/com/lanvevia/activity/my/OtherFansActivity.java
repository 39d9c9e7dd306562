/*
 * Shows a paged list of fans for the user whose uid and screen title arrive as intent extras.
 * addListener checks both extras, then loads the first page and wires two listeners: scrolling to
 * the bottom loads the next page, and tapping a row opens SpaceActivity for that row's uid.
 * getFens posts the token, uid and page number to the discovery endpoint. On success it stores
 * each parsed LinkManBean in the shared mLinkManBeans list, which the adapter reads by position.
 * The adapter is created on the first response and only notified after that.
 */
package com.lanvevia.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.LinkManBean;
import com.lanvevia.utils.JsonUtils;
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

/**
 * 他人的粉丝
 * 
 * */
public class OtherFansActivity extends BaseActivity
{

	@ViewInject(R.id.lv_fans)
	ListView lv_fans;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.tv_register)
	TextView tv_register;
	@ViewInject(R.id.iv_info_null)
	ImageView iv_info_null;

	/**
	 * Shared with the adapter, which is built over this same list object; appending here and then
	 * calling notifyDataSetChanged refreshes the rows, and the click handler and getView both
	 * index into it by position.
	 */
	private List<LinkManBean> mLinkManBeans = new ArrayList<LinkManBean>();
	private LinkManAdapter mLinkManAdapter;
	/**
	 * Number of the last page loaded, with 0 meaning none yet, so the next request asks for page
	 * 1.
	 */
	private int page = 0;

	@Override
	protected void initView(Bundle savedInstanceState)
	{
		setContentView(R.layout.other_fans);
	}

	@Override
	protected void addListener()
	{
		// Both extras must be non-empty; if either is missing the screen shows a toast and closes
		// without making any request.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("title")) && !TextUtils.isEmpty(getIntent().getStringExtra("uid")))
		{
			tv_title.setText(getIntent().getStringExtra("title"));
			tv_register.setVisibility(View.INVISIBLE);
			// The first page is requested as soon as the extras pass the check.
			getFens();

			lv_fans.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					MLog.d(TAG, scrollState + "");
					switch (scrollState)
					{
					// 滑到底部时加载下一页
					case SCROLL_STATE_IDLE:
						// More rows load only once scrolling has stopped with the last loaded row
						// visible; with 20 rows loaded, position 19 must be the last visible one.
						if (lv_fans.getLastVisiblePosition() == mLinkManBeans.size() - 1)
						{
							getFens();
						}
						break;

					default:
						break;
					}

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{

				}
			});

			lv_fans.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The list has no header rows, so the clicked position indexes straight into
					// mLinkManBeans.
					LinkManBean linkManBean = mLinkManBeans.get(position);
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", linkManBean.uid);
					inActivity(intent, false);
				}
			});
		}
		else
		{
			app.toast("title 不能为空");
			finish();
		}

	}

	/**
	 * Requests the next page of the user's fans; the first call sends page=1 and each later call
	 * sends the page after the last one loaded.
	 */
	private void getFens()
	{
		RequestParams params = new RequestParams();
		// The token comes from stored settings, or is an empty string if none was saved.
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("ctype", "1");
		params.addBodyParameter("uid", getIntent().getStringExtra("uid"));

		// The page counter advances only when the response arrives, so a failed request asks for
		// the same page again, while an empty one still moves on to the next page number.
		final int requestPage = page + 1;
		params.addBodyParameter("page", requestPage + "");
		newNetData("Api/Member/discovery", params, new MyRequestCallBack(mActivity)
		{

			@Override
			public void success(String info_data)
			{
				// The page counts as loaded before parsing, so a body that fails to parse still
				// moves the next request on to the following page.
				page = requestPage;
				if (page == 1)
				{
					// A first-page response replaces earlier rows; later pages are appended.
					mLinkManBeans.clear();
				}
				try
				{
					JSONArray jsonArray = new JSONArray(info_data);
					for (int i = 0; i < jsonArray.length(); i++)
					{
						mLinkManBeans.add((LinkManBean) JsonUtils.fromJson(jsonArray.get(i).toString(), LinkManBean.class));
					}
					if (mLinkManAdapter == null)
					{
						mLinkManAdapter = new LinkManAdapter(mActivity, mLinkManBeans);
						lv_fans.setAdapter(mLinkManAdapter);
					}
					else
					{
						mLinkManAdapter.notifyDataSetChanged();
					}

					// The empty-state image shows only when the first page has no rows; an empty
					// later page hides it, because earlier rows are still on screen.
					if (page == 1 && jsonArray.length() == 0)
					{
						iv_info_null.setVisibility(View.VISIBLE);
					}
					else
					{
						iv_info_null.setVisibility(View.GONE);
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Binds each LinkManBean to an item_linkman row, reading fields from mLinkManBeans at the
	 * row's position.
	 */
	private class LinkManAdapter extends LVBaseAdapter<LinkManBean>
	{

		public LinkManAdapter(Context context, List<LinkManBean> list)
		{
			super(context, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			LinkManHolder holder;
			// A recycled row carries its LinkManHolder in its tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (v != null)
			{
				holder = (LinkManHolder) v.getTag();
			}
			else
			{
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

			// 头像
			if (!TextUtils.isEmpty(mLinkManBeans.get(position).avatar_img))
				app.getImageLoader().displayImage(mLinkManBeans.get(position).avatar_img + "-avatar", holder.civ_header);
			else
				app.getImageLoader().displayImage(null, holder.civ_header);

			// 昵称
			holder.tv_nikename.setText(mLinkManBeans.get(position).username);

			// 是否v
			if (mLinkManBeans.get(position).m_level.equals("1"))
			{
				// The badge shows only when m_level is "1".
				holder.iv_is_v.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.iv_is_v.setVisibility(View.GONE);
			}

			// 性别
			if (mLinkManBeans.get(position).gender.equals("0"))
			{
				// Gender "0" and "1" each pick an icon; any other value sets no image, so the view
				// keeps the one it already holds.
				holder.iv_nan_nv.setImageResource(R.drawable.icon_nv);
			}
			else if (mLinkManBeans.get(position).gender.equals("1"))
			{
				holder.iv_nan_nv.setImageResource(R.drawable.icon_nan);
			}

			// 职位
			holder.tv_profession.setText(mLinkManBeans.get(position).profession);

			// 位置
			if (!TextUtils.isEmpty(mLinkManBeans.get(position).inprovince))
			{
				holder.tv_location.setVisibility(View.VISIBLE);
				holder.tv_location.setText(mLinkManBeans.get(position).inprovince);
			}
			else
			{
				holder.tv_location.setVisibility(View.GONE);
			}

			// 消息
			if (TextUtils.isEmpty(mLinkManBeans.get(position).remak))
			{
				// With no remak, the row shows last_text, with an icon for last_type: "3" gives
				// icon_yue, "4" gives icon_fu, and anything else hides it. A non-empty remak
				// replaces the message and hides the icon.
				holder.iv_is_yue_fu.setVisibility(View.VISIBLE);
				if (mLinkManBeans.get(position).last_type.equals("3"))
				{
					holder.iv_is_yue_fu.setImageResource(R.drawable.icon_yue);
				}
				else if (mLinkManBeans.get(position).last_type.equals("4"))
				{
					holder.iv_is_yue_fu.setImageResource(R.drawable.icon_fu);
				}
				else
				{
					holder.iv_is_yue_fu.setVisibility(View.GONE);
				}

				holder.tv_message.setText(mLinkManBeans.get(position).last_text);
			}
			else
			{
				holder.iv_is_yue_fu.setVisibility(View.GONE);
				holder.tv_message.setText(mLinkManBeans.get(position).remak);
			}
			// This icon is hidden on every row of this screen.
			holder.iv_huxiang.setVisibility(View.GONE);

			return v;
		}
	}

	@Override
	@OnClick({ R.id.iv_back })
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_back:
			outFinsh();
			break;
		default:
			break;
		}
	}

	@Override
	protected void initDate()
	{

	}

	/**
	 * Caches the nine child views of one item_linkman row so that getView does not look them up
	 * again.
	 */
	private class LinkManHolder
	{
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
