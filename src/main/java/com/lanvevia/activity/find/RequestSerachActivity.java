/*
 * Collects member search filters (nickname, resource and interest tags, profession, area and
 * gender) and returns them to the caller as one semicolon-separated string. Clicks routed through
 * onClick open bottom popups: a fixed gender list, tag grids loaded from server endpoints, or a
 * location activity for the area. Every popup is stored in the shared mSelectProfession field, so
 * listeners that dismiss through it act on the most recently created one. Profession and area
 * choices reach their TextViews through mHandler messages 500 and 400. Gender is kept separately
 * in sex_type because its shown label differs from the value sent.
 */
package com.lanvevia.activity.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SelectLocationActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.SpaceBean;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 根据条件
 */
public class RequestSerachActivity extends BaseActivity{
	/**
	 * Free text sent as the username value of the result string.
	 */
	@ViewInject(R.id.et_nikaname)
	EditText et_nikaname;
	@ViewInject(R.id.tv_resource)
	TextView tv_resource;
	@ViewInject(R.id.tv_love)
	TextView tv_love;
	@ViewInject(R.id.tv_sex)
	TextView tv_sex;
	@ViewInject(R.id.tv_profession)
	TextView tv_profession;
	@ViewInject(R.id.tv_area)
	TextView tv_area;
	/**
	 * Shared by all three popup builders; each opener replaces it, and the click and dismiss
	 * listeners read the field when they fire, not when they were created.
	 */
	private PopupWindow mSelectProfession;
	/**
	 * Rebound each time a grid popup is inflated; the tag-loading callbacks fill whichever grid
	 * was bound last when their response arrives.
	 */
	private GridView gv_profession;
	private EditText et_profession;
	/**
	 * Value sent as gender: empty for no limit, "0" for female, "1" for male, as set by the gender
	 * popup; starts empty so an untouched filter sends an empty gender.
	 */
	private String sex_type="";
	/**
	 * Reused by both the resource and the interest popups; each load clears it, so checked flags
	 * never carry over between opens.
	 */
	private List<LoveResouceBean> mSystem=new ArrayList<LoveResouceBean>();//系统内资源
	/**
	 * Profession choices; the adapter keeps at most one item with isSelect true.
	 */
	private List<ProfessionObject> mProfession=new ArrayList<ProfessionObject>();//系统内职业
	private LoveResouceAdapter mLoveResouceAdapter;
	private ProfessionAdapter mProfessionAdapter;
	@Override
	protected void initView(Bundle saveInstanceState) {
		this.setContentView(R.layout.four_request_search);
	}
	@Override
	protected void initDate() {
		
	}
	@Override
	@OnClick({R.id.iv_back,R.id.rl_resource,R.id.rl_love,R.id.rl_sex,R.id.tv_ok,R.id.rl_profession,R.id.rl_area})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.outFinsh();
			break;
		case R.id.tv_ok:
			Intent resultIntent = new Intent();
			// Joins key=value pairs with ';' from the current views, e.g. nickname "Li", resource
			// "a,b", other fields empty and sex_type "1" gives
			// username=Li;resource=a,b;profession=;interest=;inprovince=;gender=1.
			resultIntent.putExtra("data", "username="+et_nikaname.getText().toString()+";resource="+tv_resource.getText().toString()+";profession="+tv_profession.getText().toString()+";interest="+tv_love.getText().toString()+";inprovince="+tv_area.getText().toString()+";gender="+sex_type);
			MLog.e("搜索结果集---"+"username="+et_nikaname.getText().toString()+";resource="+tv_resource.getText().toString()+";profession="+tv_profession.getText().toString()+";interest="+tv_love.getText().toString()+";inprovince="+tv_area.getText().toString()+";gender="+sex_type);
			// -1 is Activity.RESULT_OK, signalling the caller that filters were chosen.
			setResult(-1, resultIntent);
			this.outFinsh();
			break;
		case R.id.rl_resource:
			// The same popup serves resources and interests; the type argument decides which
			// TextView receives the joined tags.
			this.addLabelLove("Api/Member/getResourceTag","resource","添加您的资源","输入其它资源");
			break;
		case R.id.rl_profession:
			this.selectLabelProfession();
			break;
		case R.id.rl_love:
			this.addLabelLove("Api/Member/getInterestTag","love","添加您的兴趣","输入其它兴趣");
			break;
		case R.id.rl_area:
			//选择归属地
			Intent selectLocation = new Intent(mActivity, SelectLocationActivity.class);
			// Request code 8 is matched in onActivityResult to route the returned location into
			// tv_area.
			this.inStartActivity(selectLocation, 8);
			break;
		case R.id.rl_sex:
			this.selectSexType();
			break;
		}
	}
	/**
	 * 
	 * 选择性别
	 */
	private void selectSexType() {
		// Options are added in display order; each id becomes sex_type when picked, while username
		// is the label shown.
		List<SpaceBean> sexsBeans=new ArrayList<SpaceBean>();
		SpaceBean spaceBean = new SpaceBean();
		spaceBean.username="不限";
		spaceBean.id="";
		sexsBeans.add(spaceBean);
		
		spaceBean = new SpaceBean();
		spaceBean.username="女";
		spaceBean.id="0";
		sexsBeans.add(spaceBean);
		
		spaceBean = new SpaceBean();
		spaceBean.username="男";
		spaceBean.id="1";
		sexsBeans.add(spaceBean);
		this.showPupopWindow(sexsBeans);
	}
	/**
	 * 
	 *  显示性别弹出框
	 * @param sexBeans
	 */
	private void showPupopWindow(List<SpaceBean> sexBeans) {
		View view = View.inflate(this,R.layout.ppp_consult_tyle, null);
		LinearLayout ll_consult_type=(LinearLayout) view.findViewById(R.id.ll_consult_type);
		// -2 is LayoutParams.WRAP_CONTENT, so the popup height fits its rows.
		mSelectProfession = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, -2);
		for (int i = 0; i < sexBeans.size(); i++) {
			TextView t = new TextView(mActivity);
			t.setPadding(0, 0, 0, 20);
			final SpaceBean ct = sexBeans.get(i);
			t.setText(ct.username);
			t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			t.setTextColor(Color.BLACK);
			t.setBackgroundColor(Color.WHITE);
			t.setPadding(DensityUtil.pid2px(mActivity, 34), DensityUtil.pid2px(mActivity, 14), 0, DensityUtil.pid2px(mActivity, 14));
			t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			t.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Picking the no-limit option clears the label so the field looks unset, while
					// other options show their label; sex_type takes the id in both cases.
					if (TextUtils.isEmpty(ct.id)) {
						tv_sex.setText("");
					}else{
						tv_sex.setText(ct.username);
					}
					sex_type=ct.id;
					mSelectProfession.dismiss();
				}
			});
			// A 1px divider goes above every row and one more after the last, so three options
			// produce four dividers.
			View line = new View(mActivity);
			line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
			line.setBackgroundColor(0xffd7d7d7);
			ll_consult_type.addView(line);
			ll_consult_type.addView(t);
			
			if (i==sexBeans.size()-1) {
				View lastLine = new View(mActivity);
				lastLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
				lastLine.setBackgroundColor(0xffd7d7d7);
				ll_consult_type.addView(lastLine);			
			}
		}
		mSelectProfession.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Resets the window to full opacity when the popup closes.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
		mSelectProfession.setFocusable(true);
		mSelectProfession.setAnimationStyle(R.style.AnimBottom);
				
		// A background drawable lets PopupWindow handle outside touches and the back key for
		// dismissal.
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		mSelectProfession.setBackgroundDrawable(cd);
		mSelectProfession.setOutsideTouchable(true);
		// Drops the list below the v_request_serach_buttom view.
		mSelectProfession.showAsDropDown(this.findViewById(R.id.v_request_serach_buttom));
	}
	/**
	 * 添加兴趣或资源
	 * 
	 * @param newUrl 标签接口
	 * @param type 兴趣传 love，资源传 resource
	 * @param title 弹出框标题
	 * @param hint 输入框提示
	 */
	private void addLabelLove(String newUrl,final String type,String title,String hint) {
		View view = View.inflate(mActivity,R.layout.ppp_select_profession, null);
		mSelectProfession = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, -2);
		mSelectProfession.setAnimationStyle(R.style.AnimBottom);
		TextView tv_profession_color=(TextView) view.findViewById(R.id.tv_profession_color);
		TextView tv_profession_submit=(TextView) view.findViewById(R.id.tv_profession_submit);
		gv_profession=(GridView) view.findViewById(R.id.gv_profession);
		et_profession=(EditText) view.findViewById(R.id.et_profession);
		tv_profession_color.setText(title);
		et_profession.setHint(hint);
		tv_profession_color.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectProfession.dismiss();
			}
		});
		RequestParams params = new RequestParams();
		// Uses the stored login token, or an empty string when none is saved.
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		// The request is asynchronous; the popup is shown right away and its grid stays empty
		// until success installs an adapter.
		newNetData(newUrl,params,new MyRequestCallBack(mActivity,false,true) {
			
			@Override
			public void success(String info_data) {
				// Clearing first drops the previous tags and their checked states, so each open
				// starts with nothing checked.
				mSystem.clear();
				try {
					JSONArray jsonArray=new JSONArray(info_data);
					for (int i = 0; i < jsonArray.length(); i++) {
						LoveResouceBean lr = JsonUtils.fromJson(jsonArray.get(i).toString(), LoveResouceBean.class);
						mSystem.add(lr);
					}
					mLoveResouceAdapter = new LoveResouceAdapter(mActivity,mSystem);
					gv_profession.setAdapter(mLoveResouceAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		mSelectProfession.setFocusable(true);
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		// Dims the activity to 40% opacity behind the popup; the dismiss listener restores it to
		// 1.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
		mSelectProfession.setBackgroundDrawable(cd);
		mSelectProfession.setOutsideTouchable(true);
		// Shown at the window's bottom-right; rl_sex only supplies the window token for placement.
		mSelectProfession.showAtLocation((View) this.findViewById(R.id.rl_sex), Gravity.BOTTOM| Gravity.RIGHT, 0, 0);
		mSelectProfession.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
		tv_profession_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collects checked tags in list order, then the typed text if any; e.g. checked
				// "A" and "C" plus typed "D" gives "A,C,D", while nothing checked or typed gives
				// an empty string that clears the label.
				List<String> tempList=new ArrayList<String>();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < mSystem.size(); i++) {
					if (mSystem.get(i).isChecked) {
						tempList.add(mSystem.get(i).value);
					}
				}
				
				if (!TextUtils.isEmpty(et_profession.getText().toString())) {
					tempList.add(et_profession.getText().toString());
				}
				// A comma is placed only between items, never after the last.
				for (int i = 0; i < tempList.size(); i++) {
					if (i==tempList.size()-1) {
						sb.append(tempList.get(i));
					}else{
						sb.append(tempList.get(i)+",");
					}
				}
				// Any type other than "love" or "resource" leaves both labels untouched.
				if (type.equals("love")) {
					tv_love.setText(sb.toString());
				}else if(type.equals("resource")){
					tv_resource.setText(sb.toString());
				}
				mSelectProfession.dismiss();
			}
		});
		
		
	}
	/**
	 * 
	 *  选择职业
	 */
	private void selectLabelProfession(){
		View view = View.inflate(mActivity,R.layout.ppp_select_profession, null);
		mSelectProfession = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, -2);
		mSelectProfession.setAnimationStyle(R.style.AnimBottom);
		TextView tv_profession_color=(TextView) view.findViewById(R.id.tv_profession_color);
		TextView tv_profession_submit=(TextView) view.findViewById(R.id.tv_profession_submit);
		gv_profession=(GridView) view.findViewById(R.id.gv_profession);
		et_profession=(EditText) view.findViewById(R.id.et_profession);
		et_profession.setHint("输入其它职业");
		tv_profession_color.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectProfession.dismiss();
			}
		});
		// Unlike the tag endpoints, no token is sent for the profession list.
		RequestParams params = new RequestParams();
		newNetData("Api/Member/getProfessionTag",params,new MyRequestCallBack(mActivity,false,true) {
			
			@Override
			public void success(String info_data) {
				mProfession.clear();
				try {
					JSONArray jsonArray=new JSONArray(info_data);
					for (int i = 0; i < jsonArray.length(); i++) {
						ProfessionObject po = new ProfessionObject();
							// Elements are cast straight to String, so the endpoint is expected to
							// return an array of plain strings.
							po.profession=(String) jsonArray.get(i);
							po.isSelect=false;
							mProfession.add(po);
					}
					mProfessionAdapter = new ProfessionAdapter(mActivity,mProfession);
					gv_profession.setAdapter(mProfessionAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		// A key event while the box holds text deselects every grid item, keeping typed text and
		// grid choice exclusive; returning false lets the key still reach the EditText.
		et_profession.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (mProfessionAdapter!=null && !TextUtils.isEmpty(et_profession.getText().toString())) {
					for (int i = 0; i < mProfession.size(); i++) {
						ProfessionObject po = mProfessionAdapter.getItem(i);
						po.isSelect=false;
					}
					mProfessionAdapter.notifyDataSetChanged();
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
					for (int i = 0; i < mProfession.size(); i++) {
						mProfession.get(i).isSelect = false;
					}
					if (mProfessionAdapter != null) {
						mProfessionAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		mSelectProfession.setFocusable(true);
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
		mSelectProfession.setBackgroundDrawable(cd);
		mSelectProfession.setOutsideTouchable(true);
		mSelectProfession.showAtLocation((View) this.findViewById(R.id.rl_sex), Gravity.BOTTOM| Gravity.RIGHT, 0, 0);
		mSelectProfession.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
		tv_profession_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A grid choice wins over typed text; since picking a cell clears the box and
				// typing clears the grid, normally only one source is set.
				String result=null;
				for (int i = 0; i < mProfession.size(); i++) {
					if (mProfession.get(i).isSelect) {
						result=mProfession.get(i).profession;
					}
				}
				// Typed text is checked only when no grid item is selected: empty or longer than
				// 10 characters is rejected with a toast and the popup stays open, so an
				// 11-character entry never reaches tv_profession.
				if (TextUtils.isEmpty(result)) {
					result=et_profession.getText().toString();
					if (TextUtils.isEmpty(result)) {
						app.toast("自定义职业不能为空");
						return;
					}
					if (result.length()>10) {
						app.toast("自定义职业最多10个字");
						return;
					}
					
				}
				
				
				// Delivered through mHandler as code 500, which writes the value into
				// tv_profession.
				Message obtain = Message.obtain();
				obtain.what=500;
				obtain.obj=result;
				mHandler.sendMessage(obtain);
				mSelectProfession.dismiss();
			}
		});
	}
	/**
	 * Bound to the thread that created the activity; 400 carries the area, 500 the profession, and
	 * other codes are ignored.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 400:
				tv_area.setText(msg.obj.toString());
				break;
			case 500:
				tv_profession.setText(msg.obj.toString());
				break;
			}
		};
	};
	/**
	 * value is the tag label shown and submitted; isChecked is toggled by the grid cells.
	 */
	private class LoveResouceBean{
		public String value;
		public boolean isChecked;
	}
	private class ProfessionObject{
		public String profession;
		public boolean isSelect=false;
	}
	/**
	 * Multi-select grid: each cell toggles its own item independently.
	 */
	private class LoveResouceAdapter extends LVBaseAdapter<LoveResouceBean>{

		public LoveResouceAdapter(Context context, List<LoveResouceBean> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				convertView=View.inflate(mActivity, R.layout.item_profession, null);
			}
			final TextView cb_check=(TextView) convertView.findViewById(R.id.cb_check);
			// State is re-applied on every bind because a recycled view still shows the previous
			// item's colours.
			if (list.get(position).isChecked) {
				cb_check.setBackgroundResource(R.drawable.iiaa_huang);
				cb_check.setTextColor(getResources().getColor(R.color.zhuti));
			}else{
				cb_check.setBackgroundResource(R.drawable.iiaa_hui);
				cb_check.setTextColor(getResources().getColor(R.color.huihei));
			}
			cb_check.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Flips only this item and repaints the cell directly, so any number of tags
					// may be checked without refreshing the grid.
					if (list.get(position).isChecked) {
						list.get(position).isChecked=false;
						cb_check.setBackgroundResource(R.drawable.iiaa_hui);
						cb_check.setTextColor(getResources().getColor(R.color.huihei));
					}else{
						list.get(position).isChecked=true;
						cb_check.setBackgroundResource(R.drawable.iiaa_huang);
						cb_check.setTextColor(getResources().getColor(R.color.zhuti));
					}	
				}
			});
			cb_check.setText(list.get(position).value);
			return convertView;
		}

	}
	/**
	 * Single-select grid for professions.
	 */
	private class ProfessionAdapter extends LVBaseAdapter<ProfessionObject>{

		public ProfessionAdapter(Context context, List<ProfessionObject> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				convertView=View.inflate(mActivity, R.layout.item_profession, null);
			}
			final TextView cb_check=(TextView) convertView.findViewById(R.id.cb_check);
			if (list.get(position).isSelect) {
				cb_check.setBackgroundResource(R.drawable.iiaa_huang);
				cb_check.setTextColor(getResources().getColor(R.color.zhuti));
			}else{
				cb_check.setBackgroundResource(R.drawable.iiaa_hui);
				cb_check.setTextColor(getResources().getColor(R.color.huihei));
			}
			cb_check.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears every other item and empties the typed text; the empty text does not
					// re-clear the grid because afterTextChanged skips zero length. It then marks
					// this item and refreshes so the previously highlighted cell repaints.
					for (int i = 0; i < list.size(); i++) {
						if (i!=position) {
							ProfessionObject po = mProfessionAdapter.getItem(i);
							po.isSelect=false;
						}
					}
					et_profession.setText("");
					list.get(position).isSelect=true;
					cb_check.setTextColor(getResources().getColor(R.color.zhuti));
					cb_check.setBackgroundResource(R.drawable.iiaa_huang);
					mProfessionAdapter.notifyDataSetChanged();
				}
			});
			cb_check.setText(list.get(position).profession);
			return convertView;
		}

	}
	/**
	 * 选择归属地回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 8 with RESULT_OK is handled, so a cancelled location pick leaves tv_area
		// unchanged.
		if (requestCode==8) {
			if (resultCode==-1) {
				MLog.e(data.getStringExtra("location"));
				// Posts the location as code 400 so tv_area is updated through the handler queue.
				android.os.Message msg = android.os.Message.obtain();
				msg.what=400;
				msg.obj=data.getStringExtra("location");
				mHandler.sendMessage(msg);
			}
		}
	}
}
