package com.lanvevia.activity.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * 图片查看器
 * extras: image_urls 图片地址, image_index 第几张, whatIsUri true 为本地文件路径, 否则为网络地址
 */
public class ImagePagerActivity extends BaseActivity {

	@ViewInject(R.id.vp_circle_show_image)
	private ViewPager vp_circle_show_image;
	@ViewInject(R.id.tv_show_count)
	private TextView tv_show_count;

	private ArrayList<String> urls;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.image_detail_pager);
	}

	@Override
	protected void addListener() {
		// The list is edited in place, and every later call reads the prefixed entries.
		urls = getIntent().getStringArrayListExtra("image_urls");
		// 本地图片加上 file:// 才能用 ImageLoader 显示
		if (getIntent().getBooleanExtra("whatIsUri", false)) {
			for (int i = 0; i < urls.size(); i++) {
				if (!urls.get(i).startsWith("file://")) {
					urls.set(i, "file://" + urls.get(i));
				}
			}
		}
		vp_circle_show_image.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so identity comparison
				// is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages are inflated fresh for each position; destroyItem removes them from the
				// container.
				View v = View.inflate(mActivity, R.layout.image_detail_fragment, null);
				final ProgressBar loading = (ProgressBar) v.findViewById(R.id.loading);
				app.getImageLoader().displayImage(urls.get(position), (ImageView) v.findViewById(R.id.image),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// The spinner is hidden on success and on failure alike.
								loading.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								loading.setVisibility(View.GONE);
							}
						});
				container.addView(v);
				return v;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		vp_circle_show_image.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showCount(position);
			}
		});
		// ViewPager clamps the index, so with three URLs an index of 5 opens the last page.
		vp_circle_show_image.setCurrentItem(getIntent().getIntExtra("image_index", 0));
		// Called directly because no selection callback fires when the start page is already the
		// current one, for example index 0.
		showCount(vp_circle_show_image.getCurrentItem());
	}

	// 页码 n/m
	private void showCount(int position) {
		// Position 0 of three URLs shows "1/3".
		tv_show_count.setText((position + 1) + "/" + urls.size());
	}

	@Override
	protected void initDate() {
	}
}
