/*
 * Lets the user write a text comment on an activity, attach up to nine pictures and post it. A
 * grid shows the picked file paths from mImageUrlList, which starts with a "default" placeholder
 * entry that opens the photo picker. On publish, each picked picture is compressed and uploaded to
 * Qiniu, and each returned hash becomes a link in qiniuList. Once every link has arrived, the
 * progress dialog is dismissed, and its dismiss listener calls goPublish to send the text and
 * links to the server.
 */
package com.lanvevia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.FunctionUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.NoScollerGridView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**最多评论9张图片，长按图片删除*/
public class ActivityCommentActivity extends BaseActivity{
	@ViewInject(R.id.et_comment_content)
	EditText et_comment_content;
	@ViewInject(R.id.sgv_comment) //发图图片
	NoScollerGridView sgv_comment;
	private CommentAdapter mCommentAdapter;
	/**
	 * Request code matched in onActivityResult so that only results from the photo picker add
	 * pictures.
	 */
	private static final int REQUEST_IMAGE = 999; //图片加载的requestcode
	/**
	 * Holds local file paths of picked pictures after the "default" placeholder, so its size is
	 * the picture count plus one; the limits below compare against 10 to allow nine pictures.
	 */
	private List<String> mImageUrlList = new ArrayList<String>(); //图片的url集合
	private String aid;
	private Dialog dialog2;
	/**
	 * Public links collected from finished uploads in completion order; goPublish joins them into
	 * the image parameter.
	 */
	List<String> qiniuList = new ArrayList<String>(); //七牛上传完毕的图片集合
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_comment_activity);
		// Without an activity id the screen closes; otherwise the list is reset to just the
		// placeholder so the grid shows the add button first.
		if(TextUtils.isEmpty(getIntent().getStringExtra("aid"))){
			app.toast("请传递活动id");
			finish();
		}else{
			aid = getIntent().getStringExtra("aid");
			mImageUrlList.clear();
			mImageUrlList.add("default");
		}
	}

	@Override
	protected void initDate() {
		if (mCommentAdapter == null) {
			mCommentAdapter = new CommentAdapter(mActivity, mImageUrlList);
			sgv_comment.setAdapter(mCommentAdapter);
		} else {
			mCommentAdapter.notifyDataSetChanged();
		}
	}
	/** 选择图片后的回调 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		if (requestCode == REQUEST_IMAGE && responseCode == RESULT_OK) { 
			if (data != null && data.getExtras() != null) {
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras()
						.getSerializable("photos");
				if (photos != null && !photos.isEmpty()) {
					for (PhotoModel photo : photos) {
						// A size below 10 means fewer than nine pictures besides the placeholder.
						// For example, with 8 pictures (size 9) one more is added, and each
						// further photo in the same result only shows the limit toast.
						if (mImageUrlList.size() < 10) {
							mImageUrlList.add(photo.getOriginalPath());
						} else {
							app.toast("最多9张！长按删除");
						}
						
					}
				}
			}
		}
	}

	@Override
	@OnClick({ R.id.tv_back, R.id.tv_verify })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			outFinsh();
			break;
		case R.id.tv_verify:
			// Publishing needs either text or at least one picture; a size of 1 means only the
			// placeholder is present.
			if(TextUtils.isEmpty(et_comment_content.getText().toString())&&mImageUrlList.size()==1){
				app.toast("要么说点什么,要么发点什么吧");
			}else{
				// Emptied so that links from an earlier attempt are not sent again.
				qiniuList.clear();
				FunctionUtils.HideKeyboard(et_comment_content);
				dialog2 = DialogUtils.progressDialogNoProgressBar(mActivity, null, "正在发布中...", true);
				// With no pictures the comment goes out at once; otherwise publishing waits for
				// the uploads to finish.
				if(mImageUrlList.size()==1){
					goPublish();
				}else{
					for(int i = 0 ; i< mImageUrlList.size();i++){
						if(!mImageUrlList.get(i).equals("default")){
							singleUpData(mImageUrlList.get(i));
						}
					}
					// Dismissing the dialog signals that all uploads are done. The upload callback
					// clears this listener before dismissing on failure, so nothing is posted in
					// that case.
					dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							MLog.e("七牛上传数据:" + qiniuList.toString());
							goPublish();
						}
					});
				}
				
				
			}
			break;
		default:
			break;
		}

	}
	/**
	 * Sends the token, activity id, text and comma-joined links; links a and b give "a,b", and no
	 * links give an empty string. Only on success is the dialog dismissed, RESULT_OK set and the
	 * screen closed.
	 */
	protected void goPublish() {
		RequestParams params=new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("aid", aid);
		params.addBodyParameter("re_content", et_comment_content.getText().toString());
		StringBuffer sb = new StringBuffer();
		if(qiniuList.size()!=0){
			for (int i = 0; i < qiniuList.size(); i++) {
				if(i == qiniuList.size()-1){
					sb.append(qiniuList.get(i));
				}else{
					sb.append(qiniuList.get(i)+",");
				}
			}
		}
		params.addBodyParameter("image", sb.toString());
		newNetData("Api/Activity/postReply", params, new MyRequestCallBack(mActivity,false,true) {
			@Override
			public void success(String info_data) {
				dialog2.dismiss();
				app.toast("评论成功");
				setResult(RESULT_OK);
				outFinsh();
			}
		});
	}
	/**
	 * Grid adapter over mImageUrlList. The placeholder shows an add icon that opens the picker,
	 * and every other entry shows its local picture, with a tap to preview and a long press to
	 * delete.
	 */
	private class CommentAdapter extends LVBaseAdapter<String> {
		public CommentAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mActivity,R.layout.item_publish_picture, null);
			}
			ImageView iv_picture = (ImageView) convertView.findViewById(R.id.iv_publish_picture);
			String url = list.get(position);
			if (url.equals("default")) {
				iv_picture.setImageResource(R.drawable.icon_add_image);
				iv_picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mImageUrlList.size() < 10) {
							Intent intent = new Intent(mActivity, PhotoSelectorActivity.class);
							// Asks the picker for only the remaining slots; for example, 3
							// pictures (size 4) allow 6 more.
							intent.putExtra("IMAGE_MAX", 10-mImageUrlList.size());
							startActivityForResult(intent,REQUEST_IMAGE);
						} else {
							app.toast("最多评论9张,长按删除");
						}

					}
				});
			} else {
				if(!url.startsWith("file://")){
					url="file://"+url;
				}
				app.getImageLoader().displayImage(url, iv_picture);
				iv_picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<String> tempUrlList = new ArrayList<String>();
						tempUrlList.addAll(mImageUrlList);
						if (tempUrlList.contains("default")) {
							tempUrlList.remove("default");
						}
						// The placeholder sits at index 0, so the grid position minus one is the
						// picture's index in the list without it.
						imageBrower(position-1, tempUrlList,true);
					}

				});
				iv_picture.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Removes the tapped picture by its grid position; the placeholder has no
						// long-press listener, so it cannot be removed this way.
						mImageUrlList.remove(position);
						mCommentAdapter.notifyDataSetChanged();
						return true;
					}
				});
			}
			return convertView;
		}

	}
	/** 上传七牛云，得到图片的链接 */
	private void singleUpData(String f) {
		// Compresses the picture into bytes and uploads them with the stored upload token and a
		// null key. The callback turns the returned hash into a link.
		if (!f.equals("default")) {
			Bitmap bitmap = MsBitmapUtils.getimage(ActivityCommentActivity.this, f);
			byte[] bitmap2Bytes = MsBitmapUtils.Bitmap2Bytes(bitmap);  
			final UploadManager uploadManager = new UploadManager();
			uploadManager.put(bitmap2Bytes, null,app.getSetting().getString("uptoken","0"),
					new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							MLog.e(key+"::::"+info.toString()+"::::"+response);
							// A null response means the upload failed; clearing the listener first
							// keeps the dismiss from triggering goPublish.
							if (response == null) {
								dialog2.setOnDismissListener(null);
								dialog2.dismiss();
								app.toast("图片上传失败");
								return;
							}
							try {
								if(TextUtils.isEmpty(response.getString("hash"))){
									app.toast("上传失败");
								}else{
									qiniuList.add("http://images.example/"+response.getString("hash"));
								}
								// Uploads count as done when the number of links equals the
								// picture count (list size minus the placeholder); this dismiss
								// fires the listener that publishes.
								if(mImageUrlList.size()-1==qiniuList.size()){
									dialog2.dismiss();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								dialog2.setOnDismissListener(null);
								dialog2.dismiss();
								app.toast("图片上传失败");
							}
						}
					}, null);
		}
	}
}
