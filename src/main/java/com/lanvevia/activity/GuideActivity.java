/*
 * Shows a full-screen, title-less pager of three guide images, and ends the guide when the third
 * image or the btn_in button is tapped. Both exits write false under "isOne" in the app's URL
 * shared preferences and then call outFinsh. initView builds the image list and initDate wraps it
 * in the adapter, so initDate relies on initView having run first. Back presses are handed to
 * app.onKeyBack instead of closing directly.
 */
package com.lanvevia.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.VPBaseAdapter;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类说明：引导页
 */
public class GuideActivity extends BaseActivity{
	@ViewInject(R.id.vp_guide) ViewPager vp_Guide;
	@ViewInject(R.id.btn_in) Button btn_in;
	private GuideAdapter mGuideAdapter;
	private List<ImageView> images;
	
	@Override
	protected void initView(Bundle savedInstanceState) {		
		// Window features must be requested before setContentView, or Android throws an exception,
		// so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.guide);
		images = new ArrayList<ImageView>();
		ImageView inmage1 = new ImageView(mActivity);
		inmage1.setImageResource(R.drawable.guide_1);
		ImageView inmage2 = new ImageView(mActivity);
		inmage2.setImageResource(R.drawable.guide_2);
		ImageView inmage3 = new ImageView(mActivity);
		inmage3.setImageResource(R.drawable.guide_3);
		// The third image is the last page, so tapping it ends the guide the same way the enter
		// button does.
		inmage3.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before outFinsh leaves the
				// screen.
				app.getUrlSharedPreferences().edit().putBoolean("isOne", false).commit();
				outFinsh();
			}
		});
		images.add(inmage1);images.add(inmage2);images.add(inmage3);
	}
	@Override
	protected void initDate() {
		// The adapter is created only once; later calls just refresh it over the same images list.
		if(mGuideAdapter==null){
			mGuideAdapter = new GuideAdapter(mActivity,images);
			vp_Guide.setAdapter(mGuideAdapter);
		}else{
			mGuideAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void addListener() {
		super.addListener();		
		vp_Guide.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int arg0) {
			}			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so app.onKeyBack decides from the current timestamp
		// whether anything happens.
		app.onKeyBack(System.currentTimeMillis(), this);
	}
	
	@Override
	@OnClick({R.id.btn_in}) 
	public void onClick(View v) {	
		switch (v.getId()) {
		case R.id.btn_in:
			app.getUrlSharedPreferences().edit().putBoolean("isOne", false).commit();
			outFinsh();
			break;

		default:
			break;
		}
	}
	private class GuideAdapter extends VPBaseAdapter<ImageView>{
		public GuideAdapter(Context context, List<ImageView> data) {
			super(context, data);
		}
		@Override
		public View getVPView(ViewGroup container,final int position) {
			// The ImageView built in initView is reused rather than inflated, and FIT_XY stretches
			// it to the page bounds, ignoring the aspect ratio.
			final ImageView i = mData.get(position);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			container.addView(i);
			return i;
		}		
	}
	
}
