/*
 * Shows the account's money details as a list of signed, coloured amounts. addListener starts the
 * loading animation and increments page, then posts the token and page to the detaillist endpoint.
 * On success it clears the list if the page is 1, appends each parsed MoneyDetails, and attaches a
 * new adapter over that list. It then hides rl_content and shows the empty-state image when the
 * first page has no entries.
 */
package com.lanvevia.activity.my.money;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.MoneyDetails;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DetailsActivity extends BaseActivity
{

	@ViewInject(R.id.lv_money_details) ListView lv_money_details;
	@ViewInject(R.id.iv_info_null) ImageView iv_info_null;
	//加载动画
	@ViewInject(R.id.iv_load_image) ImageView iv_load_image;
	@ViewInject(R.id.rl_content) RelativeLayout rl_content;
	
	/**
	 * Incremented before the request is built, so the first request sends page=1.
	 */
	private int page = 0;
	
	private List<MoneyDetails> moneyDetails = new ArrayList<MoneyDetails>();
	
	@Override
	protected void initView(Bundle savedInstanceState)
	{
		setContentView(R.layout.my_money_details);
	}

	@Override
	protected void addListener()
	{
		
		super.addListener();
		startAnimation(iv_load_image);
			//获取账户明细列表
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting().getString("token", ""));
			params.addBodyParameter("page", ++page+"");
			newNetData("api/account/detaillist", params,new MyRequestCallBack(mActivity,false,true){

				@Override
				public void success(String info_data) {
					if (page == 1) {
						moneyDetails.clear();
					}
					
					try {
						JSONArray jsonArray = new JSONArray(info_data);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							moneyDetails.add((MoneyDetails) JsonUtils.fromJson(jsonArray.get(i).toString(), MoneyDetails.class));
						}
						// Each successful response attaches a fresh adapter over the shared
						// moneyDetails list instead of notifying an existing one.
						MoneyDetailsAdpater moneyDetailsAdpater = new MoneyDetailsAdpater(mActivity, moneyDetails);
						lv_money_details.setAdapter(moneyDetailsAdpater);
						// rl_content is hidden once the response has been parsed into rows.
						rl_content.setVisibility(View.GONE);
						
						// The empty-state image shows only when page 1 comes back with no entries.
						if (page == 1 && jsonArray.length() == 0)
						{
							iv_info_null.setVisibility(View.VISIBLE);
						}
						else
						{
							iv_info_null.setVisibility(View.GONE);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		});
	}

	@Override
	@OnClick({ R.id.iv_back })
	public void onClick(View v)
	{
		switch (R.id.iv_back) {
		//返回
		case R.id.iv_back:
			outFinsh();
			break;
		default:
			break;
		}
	}
	
	private class MoneyDetailsAdpater extends LVBaseAdapter<MoneyDetails>
	{

		public MoneyDetailsAdpater(Context context, List<MoneyDetails> list)
		{
			super(context, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			
			// Recycled rows are reused, but without a holder the three child views are looked up
			// again on every call.
			if ( v== null) {
				v = View.inflate(mActivity, R.layout.item_money_details, null);
			}
			
			TextView tv_money_title = (TextView) v.findViewById(R.id.tv_money_details_title);
			TextView tv_money_time = (TextView) v.findViewById(R.id.tv_money_details_time);
			TextView tv_money = (TextView) v.findViewById(R.id.tv_money);
			
			MoneyDetails moneyDetailsBean = list.get(position);
			// Type "2" shows the amount in red with a minus sign and any other type shows it in
			// green with a plus sign; a diffprice of "10.00" with type "2" displays "-10.00".
			if (moneyDetailsBean.type.equals("2"))
			{
				tv_money.setTextColor(Color.RED);
				tv_money.setText("-"+moneyDetailsBean.diffprice);
			}
			else
			{
				tv_money.setTextColor(0xff4DAE4F);
				tv_money.setText("+"+moneyDetailsBean.diffprice);
			}
			
			// A reason longer than 20 characters is cut to its first 20 characters and followed by
			// "..."; for example, a 25-character reason shows as "<first20...>", while shorter
			// ones show whole inside angle brackets.
			if (moneyDetailsBean.reason.length()>20)
			{
				tv_money_title.setText("<"+moneyDetailsBean.reason.substring(0,20) + "...>");
			}
			else
			{
				tv_money_title.setText("<"+moneyDetailsBean.reason + ">");
			}
			
			tv_money_time.setText(moneyDetailsBean.operatedate);
			return v;
		}
	}

	@Override
	protected void initDate() {
		
	}

}
