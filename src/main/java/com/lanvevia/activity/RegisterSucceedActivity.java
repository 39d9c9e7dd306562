/*
 * Runs the screen shown after registration, where the new member sees up to three recommended
 * members, chooses which of them to follow, and adds their own profession, interests and resources
 * before submitting. initDate requests the recommendations, and processNetData fills three fixed
 * slots and wires their taps to changePager, which rebuilds the tag rows and photos for one
 * member. The add buttons open a bottom popup, selectLabel for profession and addLabelLove for
 * interests and resources. Submitting a popup stores the chosen string and reloads recommendations
 * by that tag through processNetData. registerNext sends everything and opens HomeActivity in a
 * cleared task.
 */
package com.lanvevia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.SplashActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.RegisterRecommend;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.DialogUtils.ButtomCallBack;
import com.lanvevia.utils.FunctionUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.RoundAngleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSucceedActivity extends BaseActivity{
	/**
	 * Each annotated field is bound by xUtils to the view with that id in register_succeed.
	 * tv_next is bound to tv_register, which is the submit button.
	 */
	@ViewInject(R.id.iv_back) ImageView iv_back;
	@ViewInject(R.id.tv_register) TextView tv_next;
	@ViewInject(R.id.tv_add_profession) TextView tv_add_profession;
	@ViewInject(R.id.tv_add_love) TextView tv_add_love;
	@ViewInject(R.id.tv_add_resource) TextView tv_add_resource;
	@ViewInject(R.id.tv_title) TextView tv_title;
	@ViewInject(R.id.ll_iiaa) LinearLayout ll_iiaa;
	@ViewInject(R.id.ll_resource) LinearLayout ll_resource;
	@ViewInject(R.id.ll_love) LinearLayout ll_love;
	@ViewInject(R.id.ll_profession) LinearLayout ll_profession;
	/**
	 * Slot views come in sets numbered 1 to 3, and processNetData maps them to mTemp indexes 0 to
	 * 2.
	 */
	@ViewInject(R.id.circleImageView1) CircleImageView circleImageView1;
	@ViewInject(R.id.circleImageView3) CircleImageView circleImageView3;
	@ViewInject(R.id.circleImageView2) CircleImageView circleImageView2;
	@ViewInject(R.id.tv_nikename1) TextView tv_nikename1;
	@ViewInject(R.id.tv_nikename2) TextView tv_nikename2;
	@ViewInject(R.id.tv_nikename3) TextView tv_nikename3;
	@ViewInject(R.id.tv_attention_number1) TextView tv_attention_number1;
	@ViewInject(R.id.tv_attention_number2) TextView tv_attention_number2;
	@ViewInject(R.id.tv_attention_number3) TextView tv_attention_number3;
	
	/**
	 * The iv_check views toggle whether a slot's member is followed, and their parents are hidden
	 * for empty slots. The riv_image views show up to three photos from actImg. The v_indicator
	 * views mark which slot changePager is showing.
	 */
	@ViewInject(R.id.iv_check1) ImageView iv_check1;
	@ViewInject(R.id.iv_check2) ImageView iv_check2;
	@ViewInject(R.id.iv_check3) ImageView iv_check3;
	@ViewInject(R.id.riv_image1) RoundAngleImageView riv_image1;
	@ViewInject(R.id.riv_image2) RoundAngleImageView riv_image2;
	@ViewInject(R.id.riv_image3) RoundAngleImageView riv_image3;
	@ViewInject(R.id.iv_isV1) ImageView iv_isV1;
	@ViewInject(R.id.iv_isV2) ImageView iv_isV2;
	@ViewInject(R.id.iv_isV3) ImageView iv_isV3;
	@ViewInject(R.id.v_indicator1) View v_indicator1;
	@ViewInject(R.id.v_indicator2) View v_indicator2;
	@ViewInject(R.id.v_indicator3) View v_indicator3;
	
	/**
	 * Shared by both pickers and replaced each time one opens, so these always point at the most
	 * recently shown popup and its grid and text field.
	 */
	private PopupWindow mSelectProfession;
	private GridView gv_profession;
	private EditText et_profession;
	
	private ProfessionAdapter mProfessionAdapter;
	/**
	 * Options for the profession grid. It is cleared and refilled by each selectLabel response.
	 */
	private List<ProfessionObject> mProfession = new ArrayList<ProfessionObject>();
	/**
	 * The three slot members, padded with blank members when fewer than three arrive. It stays one
	 * list object that is cleared and refilled, and the click listeners look it up by index when
	 * tapped.
	 */
	private List<RegisterRecommend> mTemp;
	/**
	 * These stay null until a picker submits. registerNext sends "" for null or empty values, and
	 * the submit button checks them in this order to decide which prompt to show.
	 */
	private String selectProfession;
	private String selectLove;
	private String selectResource;
	/**
	 * Options for the interest or resource grid. Both pickers share this list, and each response
	 * clears and refills it.
	 */
	private List<LoveResouceBean> mSystem = new ArrayList<LoveResouceBean>();
	/**
	 * These hold the tag views that changePager added to each row, so the next call removes
	 * exactly those views and leaves any children the layout itself placed there.
	 */
	private List<View> iiaas = new ArrayList<View>();
	private List<View> resources = new ArrayList<View>();
	private List<View> loves = new ArrayList<View>();
	private List<View> professions = new ArrayList<View>();
	private List<RegisterRecommend> mRecommends = new ArrayList<RegisterRecommend>();
	private LoveResouceAdapter mLoveResouceAdapter;
	
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.register_succeed);
	}

	@Override
	protected void initDate() {
		// Sets the header for this screen. The back arrow is made INVISIBLE, so it keeps its space
		// in the header without being shown.
		tv_title.setText("认识新朋友");
		tv_next.setText("提交");
		iv_back.setVisibility(View.INVISIBLE);
		// Html.fromHtml colours only the leading plus sign and leaves the label text in the view's
		// normal colour.
		tv_add_profession.setText(Html.fromHtml("<font color='#ff8009'>+  </font>我的职业"));
		tv_add_love.setText(Html.fromHtml("<font color='#ff8009'>+  </font>我的兴趣"));
		tv_add_resource.setText(Html.fromHtml("<font color='#ff8009'>+  </font>我的资源"));
		// Loads the first set of recommendations with no tag filter.
		getNetData();
	}
	
	private void getNetData() {
		RequestParams params = new RequestParams();
		// The request carries no parameters. The success body is passed straight to
		// processNetData, the same handler the pickers' submit requests use.
		newNetData("Api/Member/getMemberByTag", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				processNetData(info_data);
			}
		});
	}
	
	private void processNetData(String info_data) {
		// Reuses the same list object instead of replacing it, so every listener installed below
		// reads whatever the latest load put at its index.
		if(mTemp == null) {
			mTemp = new ArrayList<RegisterRecommend>();
		} else {
			mTemp.clear();
		}
		mRecommends.clear();
		// The slots read indexes 0, 1 and 2 directly; with fewer than three entries the empty slots
		// get a blank member and are hidden. Entries past the third are parsed and pre-selected but
		// get no slot.
		try {
			// The body must be a JSON array of member objects. If an element lacks any of the keys
			// read below, getString throws, and the catch only logs it. mTemp and mRecommends then
			// hold the members parsed before the failure, while the slots keep their previous
			// content.
			JSONArray json = new JSONArray(info_data);
			for(int i=0;i<json.length();i++) {
				JSONObject j = (JSONObject) json.get(i);
				RegisterRecommend rg = new RegisterRecommend();
				rg.uid = j.getString("uid");
				rg.username = j.getString("username");
				rg.gender = j.getString("gender");
				rg.inprovince = j.getString("inprovince");
				rg.interest = j.getString("interest");
				rg.profession = j.getString("profession");
				rg.resource = j.getString("resource");
				rg.verify = j.getString("verify");
				rg.fansCount = j.getString("fansCount");
				rg.actImg = j.getString("actImg");
				rg.avatar_img = j.getString("avatar_img");
				rg.m_level = j.getString("m_level");
				// Every recommended member starts out checked, so a member submits as following
				// all of them unless boxes are unticked.
				rg.isSelect = true;
				mTemp.add(rg);
				// mRecommends is the list of uids sent as fid in registerNext. It is cleared and
				// refilled here with each load, and changed by the check toggles.
				mRecommends.add(rg);
			}
			// Pads the list to three entries, so with 1 member two blanks are added at indexes 1
			// and 2. The blanks' tag and image fields are set to "", so changePager's split calls
			// work on them. username, fansCount and avatar_img are left unset.
			for(int i=mTemp.size();i<3;i++) {
				RegisterRecommend none = new RegisterRecommend();
				none.verify = none.resource = none.interest = none.profession = none.actImg = "";
				mTemp.add(none);
			}
			((View) iv_check1.getParent()).setVisibility(json.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			((View) iv_check2.getParent()).setVisibility(json.length() > 1 ? View.VISIBLE : View.INVISIBLE);
			((View) iv_check3.getParent()).setVisibility(json.length() > 2 ? View.VISIBLE : View.INVISIBLE);
			// The image URL is the member's avatar_img with "-avatar" appended.
			app.getImageLoader().displayImage(mTemp.get(0).avatar_img+"-avatar", circleImageView1);
			app.getImageLoader().displayImage(mTemp.get(1).avatar_img+"-avatar", circleImageView2);
			app.getImageLoader().displayImage(mTemp.get(2).avatar_img+"-avatar", circleImageView3);
			tv_nikename1.setText(mTemp.get(0).username);
			tv_nikename2.setText(mTemp.get(1).username);
			tv_nikename3.setText(mTemp.get(2).username);
			tv_attention_number1.setText(mTemp.get(0).fansCount+"人关注他");
			tv_attention_number2.setText(mTemp.get(1).fansCount+"人关注他");
			tv_attention_number3.setText(mTemp.get(2).fansCount+"人关注他");
			// The badge shows only when m_level is exactly the string "1". Calling equals on the
			// literal means a null m_level just hides the badge.
			if("1".equals(mTemp.get(0).m_level)) {
				iv_isV1.setVisibility(View.VISIBLE);
			} else {
				iv_isV1.setVisibility(View.GONE);
			}
			if("1".equals(mTemp.get(1).m_level)) {
				iv_isV2.setVisibility(View.VISIBLE);
			} else {
				iv_isV2.setVisibility(View.GONE);
			}
			if("1".equals(mTemp.get(2).m_level)) {
				iv_isV3.setVisibility(View.VISIBLE);
			} else {
				iv_isV3.setVisibility(View.GONE);
			}
			// Shows the current selection state. On a fresh load every parsed member is selected.
			if(mTemp.get(0).isSelect) {
				iv_check1.setImageResource(R.drawable.gou_yes_bai);
			} else {
				iv_check1.setImageResource(R.drawable.gou_no_hui);
			}
			if(mTemp.get(1).isSelect) {
				iv_check2.setImageResource(R.drawable.gou_yes_bai);
			} else {
				iv_check2.setImageResource(R.drawable.gou_no_hui);
			}
			if(mTemp.get(2).isSelect) {
				iv_check3.setImageResource(R.drawable.gou_yes_bai);
			} else {
				iv_check3.setImageResource(R.drawable.gou_no_hui);
			}
			// Keeps isSelect, the check image and mRecommends in step. Re-checking appends the
			// member to the end of mRecommends, so the fid order follows the toggling: unchecking
			// the first member and checking it again turns u1,u2,u3 into u2,u3,u1.
			iv_check1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mTemp.get(0).isSelect) {
						mTemp.get(0).isSelect = false;
						iv_check1.setImageResource(R.drawable.gou_no_hui);
						mRecommends.remove(mTemp.get(0));
					} else {
						mTemp.get(0).isSelect = true;
						iv_check1.setImageResource(R.drawable.gou_yes_bai);
						mRecommends.add(mTemp.get(0));
					}
				}
			});
			iv_check2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mTemp.get(1).isSelect) {
						mTemp.get(1).isSelect = false;
						iv_check2.setImageResource(R.drawable.gou_no_hui);
						mRecommends.remove(mTemp.get(1));
					} else {
						mTemp.get(1).isSelect = true;
						iv_check2.setImageResource(R.drawable.gou_yes_bai);
						mRecommends.add(mTemp.get(1));
					}
				}
			});
			iv_check3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mTemp.get(2).isSelect) {
						mTemp.get(2).isSelect = false;
						iv_check3.setImageResource(R.drawable.gou_no_hui);
						mRecommends.remove(mTemp.get(2));
					} else {
						mTemp.get(2).isSelect = true;
						iv_check3.setImageResource(R.drawable.gou_yes_bai);
						mRecommends.add(mTemp.get(2));
					}
				}
			});
			// The avatar, name and follower count of a slot all do the same thing: they show that
			// member's details and move the indicator under that slot. The nine listeners below
			// differ only in the index and indicator they use.
			circleImageView1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(0));
					v_indicator1.setVisibility(View.VISIBLE);
					v_indicator2.setVisibility(View.GONE);
					v_indicator3.setVisibility(View.GONE);
				}
			});
			tv_nikename1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(0));
					v_indicator1.setVisibility(View.VISIBLE);
					v_indicator2.setVisibility(View.GONE);
					v_indicator3.setVisibility(View.GONE);
				}
			});
			tv_attention_number1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(0));
					v_indicator1.setVisibility(View.VISIBLE);
					v_indicator2.setVisibility(View.GONE);
					v_indicator3.setVisibility(View.GONE);
				}
			});
			circleImageView2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(1));
					v_indicator2.setVisibility(View.VISIBLE);
					v_indicator1.setVisibility(View.GONE);
					v_indicator3.setVisibility(View.GONE);
				}
			});
			tv_nikename2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(1));
					v_indicator2.setVisibility(View.VISIBLE);
					v_indicator1.setVisibility(View.GONE);
					v_indicator3.setVisibility(View.GONE);
				}
			});
			tv_attention_number2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(1));
					v_indicator2.setVisibility(View.VISIBLE);
					v_indicator1.setVisibility(View.GONE);
					v_indicator3.setVisibility(View.GONE);
				}
			});
			circleImageView3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(2));
					v_indicator3.setVisibility(View.VISIBLE);
					v_indicator1.setVisibility(View.GONE);
					v_indicator2.setVisibility(View.GONE);
				}
			});
			tv_nikename3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(2));
					v_indicator3.setVisibility(View.VISIBLE);
					v_indicator1.setVisibility(View.GONE);
					v_indicator2.setVisibility(View.GONE);
				}
			});
			tv_attention_number3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					changePager(mTemp.get(2));
					v_indicator3.setVisibility(View.VISIBLE);
					v_indicator1.setVisibility(View.GONE);
					v_indicator2.setVisibility(View.GONE);
				}
			});
			// Shows the first member's details after every load. The indicator views keep whatever
			// visibility they already had.
			changePager(mTemp.get(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the four tag rows and the three photo slots for one member from its comma-separated
	 * fields: verify, resource, interest and profession each fill their own row, and actImg fills
	 * the photos.
	 */
	private void changePager(RegisterRecommend registerRecommend) {
		for(View v :iiaas) {
			ll_iiaa.removeView(v);
		}
		for(View v :resources) {
			ll_resource.removeView(v);
		}
		for(View v :loves) {
			ll_love.removeView(v);
		}
		for(View v :professions) {
			ll_profession.removeView(v);
		}
		// Clears the tracking lists after removal so that they describe only the views added in
		// this call.
		iiaas.clear();
		resources.clear();
		loves.clear();
		professions.clear();
		// split drops trailing empty parts but keeps inner ones, so "A,,B" gives ["A","","B"] and
		// the empty middle part is skipped by the isEmpty check. A null field would throw here,
		// which is why blank members get "".
		String[] verify = registerRecommend.verify.split(",");
		for(String a : verify) {
			if(!TextUtils.isEmpty(a)) {
				TextView t = new TextView(mActivity);
				// Text size is given in dip, while setPadding takes raw pixels. The left margin is
				// converted through DensityUtil.pid2px.
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				t.setPadding(20, 6, 20, 6);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = DensityUtil.pid2px(mActivity, 8);
				t.setLayoutParams(params);
				t.setBackgroundResource(R.drawable.iiaa_huang);
				t.setTextColor(getResources().getColor(R.color.huang));
				t.setText(a);
				// Only verify tags are forced onto a single line. Profession tags further down get
				// no background drawable, unlike the other three rows.
				t.setSingleLine(true);
				ll_iiaa.addView(t);
				iiaas.add(t);
			}
		}
		String[] resource = registerRecommend.resource.split(",");
		for(String a : resource) {
			if(!TextUtils.isEmpty(a)) {
				TextView t = new TextView(mActivity);
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				t.setPadding(20, 6, 20, 6);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = DensityUtil.pid2px(mActivity, 8);
				t.setLayoutParams(params);
				t.setBackgroundResource(R.drawable.resource_lv);
				t.setTextColor(getResources().getColor(R.color.lv));
				t.setText(a);
				ll_resource.addView(t);
				resources.add(t);
			}
		}
		String[] love = registerRecommend.interest.split(",");
		for(String a : love) {
			if(!TextUtils.isEmpty(a)) {
				TextView t = new TextView(mActivity);
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				t.setPadding(20, 6, 20, 6);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = DensityUtil.pid2px(mActivity, 8);
				t.setLayoutParams(params);
				t.setBackgroundResource(R.drawable.love_lan);
				t.setTextColor(getResources().getColor(R.color.lan));
				t.setText(a);
				ll_love.addView(t);
				loves.add(t);
			}
		}
		String[] profession = registerRecommend.profession.split(",");
		for(String a : profession) {
			if(!TextUtils.isEmpty(a)) {
				TextView t = new TextView(mActivity);
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				t.setPadding(20, 6, 20, 6);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = DensityUtil.pid2px(mActivity, 8);
				t.setLayoutParams(params);
				t.setTextColor(getResources().getColor(R.color.huihei));
				t.setText(a);
				ll_profession.addView(t);
				professions.add(t);
			}
		}
		// "" splits to [""], which takes the first branch and hides all photos. ",," splits to an
		// empty array and reaches the length-0 case. "a,b" shows two photos and hides the third.
		// Any images past the third are ignored by the loop.
		String[] images = registerRecommend.actImg.split(",");
		if(images.length==1 && TextUtils.isEmpty(images[0])) {
			riv_image1.setVisibility(View.INVISIBLE);
			riv_image2.setVisibility(View.INVISIBLE);
			riv_image3.setVisibility(View.INVISIBLE);
		} else {
			// All slots are made visible first, then the ones past the image count are hidden.
			riv_image1.setVisibility(View.VISIBLE);
			riv_image2.setVisibility(View.VISIBLE);
			riv_image3.setVisibility(View.VISIBLE);
			if(images.length==0) {
				riv_image1.setVisibility(View.INVISIBLE);
				riv_image2.setVisibility(View.INVISIBLE);
				riv_image3.setVisibility(View.INVISIBLE);
			} else if(images.length==1 ) {
				riv_image2.setVisibility(View.INVISIBLE);
				riv_image3.setVisibility(View.INVISIBLE);
			} else if(images.length==2) {
				riv_image3.setVisibility(View.INVISIBLE);
			}
			for(int i=0;i<images.length;i++) {
				if(i == 0) {
					app.getImageLoader().displayImage(images[0]+"-avatar", riv_image1);
				} else if(i == 1) {
					app.getImageLoader().displayImage(images[1]+"-avatar", riv_image2);
				} else if(i == 2) {
					app.getImageLoader().displayImage(images[2]+"-avatar", riv_image3);
				}
			}
		}
	}
	
	@Override
	@OnClick({R.id.iv_back,R.id.tv_register,R.id.tv_add_profession,R.id.tv_add_love,R.id.tv_add_resource})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Opens SplashActivity with isOne set to false.
			outActivity(new Intent(mActivity,SplashActivity.class).putExtra("isOne", false), true);
			break;
		case R.id.tv_register:
			final DialogUtils dialogUtils = new DialogUtils(mActivity);
			// Only the first empty field, checked in the order profession, interest, resource,
			// gets a prompt. Choosing 完成 on the left registers at once. Choosing 添加 on the right
			// opens that picker, and submitting the picker only saves the selection, so the member
			// must tap submit again to register.
			if(TextUtils.isEmpty(selectProfession)) {
				dialogUtils.twoDialog(null, "添加职业让更多人认识您", "完成", "添加", new ButtomCallBack() {
					@Override
					public void right() {
						selectLabel("Api/Member/getProfessionTag","profession");
					}
					@Override
					public void min() {
					}
					@Override
					public void left() {
						registerNext();
					}
				});
			} else if(TextUtils.isEmpty(selectLove)) {
				dialogUtils.twoDialog(null, "添加兴趣让更多人认识您", "完成", "添加", new ButtomCallBack() {
					@Override
					public void right() {
						// The hints opened from these prompts mention comma separation, which the
						// hints opened from the add buttons do not.
						addLabelLove("Api/Member/getInterestTag","interest","添加您的兴趣","输入其它兴趣·多个兴趣用,隔开");
					}
					@Override
					public void min() {
					}
					@Override
					public void left() {
						registerNext();
					}
				});
			} else if(TextUtils.isEmpty(selectResource)) {
				dialogUtils.twoDialog(null, "添加资源让更多人认识您", "完成", "添加", new ButtomCallBack() {
					@Override
					public void right() {
						addLabelLove("Api/Member/getResourceTag","resource","添加您的资源","输入其它资源·多个资源用,隔开");
					}
					@Override
					public void min() {
					}
					@Override
					public void left() {
						registerNext();
					}
				});
			} else {
				registerNext();
			}
			break;
		case R.id.tv_add_profession:
			selectLabel("Api/Member/getProfessionTag","profession");
			break;
		case R.id.tv_add_love:
			addLabelLove("Api/Member/getInterestTag","interest","添加您的兴趣","输入其它兴趣");
			break;
		case R.id.tv_add_resource:
			addLabelLove("Api/Member/getResourceTag","resource","添加您的资源","输入其它资源");
			break;
		default:
			break;
		}
	}

	private void registerNext() {
		RequestParams params = new RequestParams();
		// The token and location come from the app settings and fall back to "" when they are
		// absent.
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("profession", TextUtils.isEmpty(selectProfession)?"":selectProfession);
		params.addBodyParameter("interest", TextUtils.isEmpty(selectLove)?"":selectLove);
		params.addBodyParameter("resource", TextUtils.isEmpty(selectResource)?"":selectResource);
		params.addBodyParameter("inprovince", app.getSetting().getString("inprovince", ""));
		params.addBodyParameter("lng", app.getSetting().getString("lng", ""));
		params.addBodyParameter("lat", app.getSetting().getString("lat", ""));
		StringBuffer sb = new StringBuffer();
		// Joins the selected uids with commas and no trailing comma: members 5 and 9 give "5,9",
		// and an empty list sends "".
		for(int i=0;i<mRecommends.size();i++) {
			if(i==(mRecommends.size()-1)) {
				sb.append(mRecommends.get(i).uid);
			} else {
				sb.append(mRecommends.get(i).uid+",");
			}
		}
		params.addBodyParameter("fid", sb.toString());
		// On success, FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK starts HomeActivity as the root of a
		// fresh task, so this screen and everything before it leave the back stack.
		newNetData("api/member/register/t/profile", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				inActivity(new Intent(mActivity,HomeActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), true);
			}
		});
	}
	
	/**
	 * Opens the multi-select picker for interests or resources. type chooses which field and
	 * setting receive the joined result. The title argument becomes the text field's hint, and the
	 * hint argument becomes the text of tv_profession_color, which closes the popup when tapped.
	 */
	private void addLabelLove(String url,final String type, String title,String hint) {
		View view = View.inflate(mActivity, R.layout.ppp_select_profession, null);
		mSelectProfession = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		mSelectProfession.setAnimationStyle(R.style.AnimBottom);
		final TextView tv_profession_color = (TextView) view.findViewById(R.id.tv_profession_color);
		final TextView tv_profession_submit = (TextView) view.findViewById(R.id.tv_profession_submit);
		gv_profession = (GridView) view.findViewById(R.id.gv_profession);
	    et_profession = (EditText) view.findViewById(R.id.et_profession);
	    et_profession.setHint(title);
	    tv_profession_color.setText(hint);
	    tv_profession_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectProfession.dismiss();
				FunctionUtils.HideKeyboard(et_profession);
			}
		});
	    RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("update", "1");
	    // The grid stays empty until this response arrives. Each response clears mSystem and
	    // attaches a new adapter, so checks from a previous opening are discarded.
	    newNetData(url, params, new MyRequestCallBack(mActivity,false,true) {
			@Override
			public void success(String info_data) {
				mSystem.clear();
				try {
					JSONArray jsonArray = new JSONArray(info_data);
					for(int i=0;i<jsonArray.length();i++) {
						LoveResouceBean lr = JsonUtils.fromJson(jsonArray.get(i).toString(), LoveResouceBean.class);
						mSystem.add(lr);
					}
					mLoveResouceAdapter = new LoveResouceAdapter(mActivity, mSystem);
					gv_profession.setAdapter(mLoveResouceAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		mSelectProfession.setFocusable(true);
	    // A transparent background drawable is set so the outside-touchable popup closes on taps
	    // outside it. Dimming the activity window to 0.4 lasts until onDismiss restores it to 1.0.
	    ColorDrawable cd = new ColorDrawable(0x0000000);
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.alpha = 0.4f;
	    getWindow().setAttributes(lp);
	    mSelectProfession.setBackgroundDrawable(cd);
	    mSelectProfession.setOutsideTouchable(true);
	    // Shown at the bottom right of the ll_add view's window, using the AnimBottom style.
	    mSelectProfession.showAtLocation((View) findViewById(R.id.ll_add), Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
	    mSelectProfession.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
				FunctionUtils.HideKeyboard(et_profession);
			}
		});
	    tv_profession_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the value from checked options in grid order, then the typed text.
				// Checking A and C and typing "x,y" gives "A,C,x,y".
				List<String> tempList = new ArrayList<String>();
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<mSystem.size();i++) {
					if(mSystem.get(i).isChecked) {
						tempList.add(mSystem.get(i).value);
					}
				}
				if(!TextUtils.isEmpty(et_profession.getText().toString())) {
					tempList.add(et_profession.getText().toString());
				}
				for(int i=0;i<tempList.size();i++) {
					if(i==(tempList.size()-1)) {
						sb.append(tempList.get(i));
					} else {
						sb.append(tempList.get(i)+",");
					}
				}
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", app.getSetting().getString("token", ""));
				params.addBodyParameter("type", type);
				// The value is stored even when empty. In that case "" is saved and sent, and the
				// submit button will still prompt for this field.
				if(type.equals("interest")) {
					selectLove = sb.toString();
					app.getSetting().edit().putString("interest", sb.toString()).commit();
					params.addBodyParameter("value", sb.toString());
				} else if(type.equals("resource")) {
					selectResource = sb.toString();
					app.getSetting().edit().putString("resource", sb.toString()).commit();
					params.addBodyParameter("value", sb.toString());
				}
				// Reloads the recommendations by the new tag value. The popup is dismissed only
				// when the request succeeds.
				newNetData("Api/Member/getMemberByTag", params, new MyRequestCallBack(mActivity) {
					@Override
					public void success(String info_data) {
						mSelectProfession.dismiss();
						processNetData(info_data);
					}
				});
			}
		});
	}

	/**
	 * Opens the single-choice profession picker. A grid choice and typed text exclude each other:
	 * typing clears the grid selection, and tapping a grid item clears the text.
	 */
	private void selectLabel(String getUrl,final String type) {
		View view = View.inflate(mActivity, R.layout.ppp_select_profession, null);
		mSelectProfession = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		mSelectProfession.setAnimationStyle(R.style.AnimBottom);
		final TextView tv_profession_color = (TextView) view.findViewById(R.id.tv_profession_color);
		final TextView tv_profession_submit = (TextView) view.findViewById(R.id.tv_profession_submit);
		gv_profession = (GridView) view.findViewById(R.id.gv_profession);
	    et_profession = (EditText) view.findViewById(R.id.et_profession);
	    et_profession.setHint("输入其它职业·多个职业用,隔开");
	    tv_profession_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectProfession.dismiss();
				FunctionUtils.HideKeyboard(et_profession);
			}
		});
		RequestParams params = new RequestParams();
		// Unlike the interest and resource picker, this option request carries no token.
		newNetData(getUrl, params, new MyRequestCallBack(mActivity,false,true) {
			@Override
			public void success(String info_data) {
				mProfession.clear();
				try {
					JSONArray jsonArray = new JSONArray(info_data);
					for(int i=0;i<jsonArray.length();i++) {
						ProfessionObject po = new ProfessionObject();
						// Each element is expected to be a plain JSON string, because it is cast
						// directly to String.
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
		// typing a custom profession clears the selected one
		et_profession.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// mProfessionAdapter is assigned only when the list response arrives, so a key
				// pressed before then changes nothing.
				if(mProfessionAdapter != null && !TextUtils.isEmpty(et_profession.getText().toString())) {
					// Iterates mProfession's size while fetching items from the adapter, which
					// works because the adapter was built over that same list.
					for(int i=0;i<mProfession.size();i++) {
						ProfessionObject po = mProfessionAdapter.getItem(i);
						po.isSelect = false;
					}
					mProfessionAdapter.notifyDataSetChanged();
				}
				// Returning false lets the key still reach the EditText.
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
	    ColorDrawable cd = new ColorDrawable(0x0000000);
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.alpha = 0.4f;
	    getWindow().setAttributes(lp);
	    mSelectProfession.setBackgroundDrawable(cd);
	    mSelectProfession.setOutsideTouchable(true);
	    mSelectProfession.showAtLocation((View) findViewById(R.id.ll_add), Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
	    mSelectProfession.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
				FunctionUtils.HideKeyboard(et_profession);
			}
		});
	    tv_profession_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending the token and type lets the tag request both look up members and,
				// judging by the stored setting, record the choice.
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", app.getSetting().getString("token", ""));
				params.addBodyParameter("type", type);
				String result = null;
				// The last selected option wins if more than one is set, but ProfessionAdapter
				// keeps at most one selected.
				for(int i=0;i<mProfession.size();i++) {
					if(mProfession.get(i).isSelect) {
						result = mProfession.get(i).profession;
					}
				}
				// Typed text is used only when no grid option is selected, and it is sent as
				// typed, commas included.
				if(TextUtils.isEmpty(result)) {
					result = et_profession.getText().toString();
				}
				// When both are empty, only a toast appears and the popup stays open.
				if(TextUtils.isEmpty(result)) {
					app.toast("请选择职业或输入职业");
				} else {
					params.addBodyParameter("value", result);
					selectProfession = result;
					app.getSetting().edit().putString("profession", result).commit();
					// On success the keyboard is hidden, the popup closes and the slots reload
					// with members matching the profession.
					newNetData("Api/Member/getMemberByTag", params, new MyRequestCallBack(mActivity) {
						@Override
						public void success(String info_data) {
							FunctionUtils.HideKeyboard(et_profession);
							mSelectProfession.dismiss();
							processNetData(info_data);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Single-choice adapter for the profession grid. list is the list passed to the constructor,
	 * which is mProfession.
	 */
	private class ProfessionAdapter extends LVBaseAdapter<ProfessionObject> {
		public ProfessionAdapter(Context context, List<ProfessionObject> list) {
			super(context, list);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row views are reused, so the state styling and the click listener are set again on
			// every call to match the current position.
			if(convertView==null) {
				convertView = View.inflate(mActivity, R.layout.item_profession, null);
			}
			final TextView cb_check = (TextView) convertView.findViewById(R.id.cb_check);
			if(list.get(position).isSelect) {
				cb_check.setBackgroundResource(R.drawable.iiaa_huang);
				cb_check.setTextColor(getResources().getColor(R.color.zhuti));
			} else {
				cb_check.setBackgroundResource(R.drawable.iiaa_hui);
				cb_check.setTextColor(getResources().getColor(R.color.huihei));
			}
			cb_check.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unselects every other option and clears the typed text before selecting this
					// one. The text watcher skips empty text, so clearing the field does not undo
					// the new selection.
					for(int i=0;i<list.size();i++) {
						if(i != position) {
							ProfessionObject po = mProfessionAdapter.getItem(i);
							po.isSelect = false;
						}
					}
					et_profession.setText("");
					list.get(position).isSelect = true;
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
	 * One profession option in the grid, together with whether it is the chosen one.
	 */
	private class ProfessionObject {
		public boolean isSelect = false;
		public String profession;
	}
	
	/**
	 * Multi-select adapter for interests and resources. A tap flips isChecked and restyles only
	 * the tapped view, without notifying the grid.
	 */
	private class LoveResouceAdapter extends LVBaseAdapter<LoveResouceBean> {
		public LoveResouceAdapter(Context context, List<LoveResouceBean> list) {
			super(context, list);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView = View.inflate(mActivity, R.layout.item_profession, null);
			}
			final TextView cb_check = (TextView) convertView.findViewById(R.id.cb_check);
			if(list.get(position).isChecked) {
				cb_check.setBackgroundResource(R.drawable.iiaa_huang);
				cb_check.setTextColor(getResources().getColor(R.color.zhuti));
			} else {
				cb_check.setBackgroundResource(R.drawable.iiaa_hui);
				cb_check.setTextColor(getResources().getColor(R.color.huihei));
			}
			cb_check.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(list.get(position).isChecked) {
						list.get(position).isChecked = false;
						cb_check.setBackgroundResource(R.drawable.iiaa_hui);
						cb_check.setTextColor(getResources().getColor(R.color.huihei));
					} else {
						list.get(position).isChecked = true;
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
	 * Filled by JsonUtils.fromJson from each array element. isChecked is local state, false
	 * unless the JSON sets it.
	 */
	private class LoveResouceBean {
		public String value;
		public String type;
		public boolean isChecked;
	}
	
	@Override
	public void onBackPressed() {
		
	}
}
