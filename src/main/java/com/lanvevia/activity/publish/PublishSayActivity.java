/*
 * Lets the user compose and publish a short post with optional pictures. On start it opens the
 * photo picker. If the place text is empty, it also starts the location client and a polling
 * thread that fills tv_location once a province appears in settings. mImageUrlList begins with a
 * "default" placeholder, which the grid shows as the add button, so its size minus one is the
 * picked-photo count. On submit, a post with no photos goes straight to goPublish. Otherwise each
 * path is compressed and uploaded, the resulting URLs collect in qiniuList, and handler message
 * 200 calls goPublish once the counts match.
 */
package com.lanvevia.activity.publish;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lanvevia.R;
import com.lanvevia.activity.find.GaoCircleDetailsActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.ConsultType;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.NoScollerGridView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.CommonUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishSayActivity extends BaseActivity {
    @ViewInject(R.id.tv_location)
    TextView tv_location;
    @ViewInject(R.id.tv_is_who_say)
    TextView tv_is_who_say;
    @ViewInject(R.id.sgv_comment)
    NoScollerGridView sgv_comment;
    @ViewInject(R.id.et_comment_content)
    EditText et_content;
    /**
     * Used both by the picker launched at startup and by the grid's add tile; onActivityResult
     * accepts results only with this code.
     */
    private final static int REQUEST_IMAGE = 999;
    private Bitmap bitmap;
    private byte[] bitmap2Bytes;
    private Dialog dialog2;
    private CommentAdapter mCommentAdapter;
    private LocationClient mLocationClient;
    /**
     * Holds the "default" placeholder at index 0 followed by local file paths, with at most 10
     * entries, that is nine photos.
     */
    private List<String> mImageUrlList = new ArrayList<>();
    private List<ConsultType> consultTypes = new ArrayList<>();
    /**
     * Filled by upload callbacks with one URL per successful upload and read by goPublish as the
     * images parameter.
     */
    List<String> qiniuList = new ArrayList<String>();
    /**
     * Sent to the server as is_open; "1" equals the id of the second visibility option and is
     * changed only by a popup row tap.
     */
    private String is_open="1";
    private PopupWindow selectTyplePPP;
    /**
     * Volatile because onDestroy sets it on the main thread while the polling thread reads it.
     */
    private volatile boolean destroyed;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.publish_say);
            mLocationClient = app.mLocationClient;
        ConsultType consultType1 = new ConsultType();
        consultType1.id="0";
        consultType1.name="仅相互关注可见";
        consultTypes.add(consultType1);
        ConsultType consultType2 = new ConsultType();
        consultType2.id="1";
        consultType2.name="所有人可见";
        consultTypes.add(consultType2);
        // Leaves the placeholder as the only entry, so the grid starts with just the add tile.
        mImageUrlList.clear();
        qiniuList.clear();
        mImageUrlList.add("default");
    }
    @Override
    protected void addListener() {
        super.addListener();
        // Opens the photo picker as soon as listeners are set up; the chosen photos arrive through
        // onActivityResult under REQUEST_IMAGE.
        CommonUtils.launchActivityForResult(mActivity, PhotoSelectorActivity.class, REQUEST_IMAGE);
    }

    @Override
    protected void initDate() {
        // Locating starts only while no place text is shown yet.
        if(TextUtils.isEmpty(tv_location.getText().toString())){
            app.getSetting().edit().putString("province","").commit();
            mLocationClient = app.mLocationClient;
            //定位服务的客户端。宿主程序在客户端声明此类
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
            option.setIsNeedAddress(true);//返回的定位结果包含地址信息
            option.setCoorType("gcj02");//返回的定位结果使用gcj02坐标系
            option.setScanSpan(20*1000);//设置发起定位请求的间隔时间为20000ms
            mLocationClient.setLocOption(option);
            mLocationClient.start();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Polls every second until the location callback stores a non-empty province;
                    // the flag was reset to "" just above so a stale value cannot end the wait
                    // early. If no province ever arrives this thread exits when the screen is destroyed.
                    while (!destroyed && app.getSetting().getString("province", "").equals("")) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent both when a province arrives and when the loop ends because the screen
                    // was destroyed; either way the handler copies the stored province, possibly
                    // "", into tv_location.
                    handler.sendEmptyMessage(1000);
                }
            }).start();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Location updates stop on every stop; within this class they are restarted only from
        // initDate, and only while the place text is empty.
        if(mLocationClient!=null){
            mLocationClient.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before the superclass teardown so the polling loop can end and stop sleeping.
        destroyed = true;
        super.onDestroy();
    }

    @OnClick({R.id.tv_back,R.id.tv_ok,R.id.tv_is_who_say})
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_back:
                // The back button and system back build the same intent as mHandler: the circle
                // details for the stored uid, with isPublish true.
                Intent gcda = new Intent(mActivity,GaoCircleDetailsActivity.class);
                gcda.putExtra("uid",app.getSetting().getString("uid",""));
                gcda.putExtra("isPublish",true);
                outActivity(gcda,true);
                break;
            case R.id.tv_ok:
                // Size 1 means only the placeholder, i.e. no photos. Empty text with list
                // ["default"] shows a toast and returns; text alone or photos alone may be posted.
                if(TextUtils.isEmpty(et_content.getText().toString())&&mImageUrlList.size()==1){
                    app.toast("说点什么吧");
                    return;
                }
                // Cleared so URLs from an earlier attempt are not counted by the completion check
                // in the upload callback.
                qiniuList.clear();
                if(mImageUrlList.size()==1){

                    goPublish();
                }else{
                    // Kept in a field so the handler can dismiss it on message 200, 300 or 400.
                    dialog2 = DialogUtils.progressDialogNoProgressBar(mActivity, null, "正在上传图片", true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each non-placeholder path is passed to singleUpData in list order
                            // from this background thread.
                            for(int i = 0; i <mImageUrlList.size();i++){
                                if(!mImageUrlList.get(i).equals("default")){
                                    singleUpData(mImageUrlList.get(i));
                                }
                            }
                        }
                    }).start();
                }
                break;
            case R.id.tv_is_who_say:
                getType();
                break;
        }
    }
    private void getType() {
        showPupopWindow(consultTypes);
    }
    /**
     * Builds one row per visibility choice, with a one-pixel gray divider above each row and a
     * closing divider after the last. Tapping a row shows its name in tv_is_who_say, stores its id
     * in is_open and closes the popup.
     */
    private void showPupopWindow(final List<ConsultType> consultType) {
        View view = View.inflate(this, R.layout.ppp_consult_tyle, null);
        LinearLayout ll_consult_type = (LinearLayout) view.findViewById(R.id.ll_consult_type);

        selectTyplePPP = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for(int i = 0;i<consultTypes.size();i++){
            TextView t =new TextView(mActivity);
            final ConsultType ct=consultTypes.get(i);
            t.setText(ct.name);
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            t.setTextColor(Color.BLACK);
            t.setBackgroundColor(Color.WHITE);
            // Left padding is 34 and top and bottom 14, converted by DensityUtil.pid2px; right
            // padding is zero.
            t.setPadding(DensityUtil.pid2px(mActivity, 34),DensityUtil.pid2px(mActivity, 14), 0, DensityUtil.pid2px
                    (mActivity, 14));
            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_is_who_say.setTextColor(Color.BLACK);
                    tv_is_who_say.setText(ct.name);
                    is_open=ct.id;
                    selectTyplePPP.dismiss();
                }
            });
            View line = new View(mActivity);
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
            line.setBackgroundColor(Color.LTGRAY);
            ll_consult_type.addView(line);
            ll_consult_type.addView(t);
            // Adds the closing divider only after the last row.
            if(i==consultType.size()-1){
                View lastLine = new View(mActivity);
                lastLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1));
                lastLine.setBackgroundColor(Color.LTGRAY);
                ll_consult_type.addView(lastLine);
            }
        }
        // Resets the window alpha to fully opaque whenever the popup closes.
        selectTyplePPP.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        selectTyplePPP.setFocusable(true);
        selectTyplePPP.setAnimationStyle(R.style.AnimBottom);
        // A fully transparent background is set so that, together with focusable and
        // outside-touchable, a touch outside the popup closes it.
        ColorDrawable cd = new ColorDrawable(0x00000000);
        selectTyplePPP.setBackgroundDrawable(cd);
        selectTyplePPP.setOutsideTouchable(true);
        // Drops the popup down below the view with id v.
        selectTyplePPP.showAsDropDown(findViewById(R.id.v));
    }


    /**
     * Posts to api/article/issue with the stored token, a fixed cate_id of "1", the text, the
     * place and is_open. The images parameter is added only when qiniuList has entries.
     */
    protected void goPublish() {
        MLog.e("七牛上传数据:" + qiniuList.toString());
        RequestParams  params = new RequestParams();
        params.addBodyParameter("token", app.getSetting().getString("token",""));
        params.addBodyParameter("cate_id", "1");
        params.addBodyParameter("content", et_content.getText().toString());
        params.addBodyParameter("place", tv_location.getText().toString());
        params.addBodyParameter("is_open", is_open);

        List<String> tempList = new ArrayList<>();
        for(int i = 0 ;i < qiniuList.size();i++){
            if(!tempList.contains(qiniuList.get(i))){
                tempList.add(qiniuList.get(i));
            }
        }
        if (qiniuList.size() != 0) {
            StringBuffer sb = new StringBuffer();
            // Joins the URLs with commas and no trailing comma, so [a, b, c] becomes "a,b,c".
            for(int i = 0 ;i < qiniuList.size() ; i++){
                if(i==qiniuList.size()-1){
                    sb.append(qiniuList.get(i));
                }else{
                    sb.append(qiniuList.get(i)+",");
                }
            }
            params.addBodyParameter("images", sb.toString());
        }
        newNetData("api/article/issue", params, new MyRequestCallBack(mActivity) {
            @Override
            public void success(String info_data) {
                app.toast("发布成功");
                // Waits 2500 ms so the toast can be read, then mHandler leaves for the circle
                // details screen.
                mHandler.sendEmptyMessageDelayed(100,2500);
            }
        });
    }
    /**
     * Decodes the file through MsBitmapUtils.getimage, turns it into bytes and uploads them with
     * the uptoken from settings ("0" if absent). A non-empty "hash" in the response adds a URL to
     * qiniuList and drops the bitmap fields; an empty hash only shows a toast.
     */
    private synchronized void singleUpData(String f) {
        if (!f.equals("default")) {
            MLog.d(TAG, "选择文件" + f);
            bitmap = MsBitmapUtils.getimage(this, f);
            bitmap2Bytes = MsBitmapUtils.Bitmap2Bytes(bitmap);
            UploadManager uploadManager = new UploadManager();
            uploadManager.put(bitmap2Bytes, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {

                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    MLog.e(key + "::::" + info.toString() + "::::" + response);
                    try {
                        if (TextUtils.isEmpty(response.getString("hash"))) {
                            app.toast("上传失败");
                        } else {
                            qiniuList.add("http://images.example/" + response.getString("hash"));
                            bitmap = null;
                            bitmap2Bytes = null;
                        }
                        // Compares the picked-photo count with the URLs gathered so far. With
                        // three photos the list has size 4, so the third stored URL makes 4 - 1 ==
                        // 3 and sends 200.
                        if(mImageUrlList.size()-1==qiniuList.size()){
                            handler.sendEmptyMessage(200);
                        }
                    } catch (JSONException e) {
                        // A response without a "hash" key raises JSONException and is reported as
                        // 300; any other exception becomes 400.
                        handler.sendEmptyMessage(300);
                        e.printStackTrace();
                    }  catch (Exception e) {
                        handler.sendEmptyMessage(400);
                        e.printStackTrace();
                    }
                }
            }, null);
        }
    }
    /**
     * Created while the activity is constructed, so messages from the polling and upload threads
     * are handled on that thread. Codes: 1000 sets the location, 200 publishes, and 300 and 400
     * report upload failure.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Checked apart from the switch; 1000 matches no case below.
            if (msg.what == 1000) {
                tv_location.setText(app.getSetting().getString("province", ""));
            }

            switch (msg.what) {
                case 200:
                    // The dialog was created in onClick before uploads started, so it exists
                    // whenever 200, 300 or 400 arrives.
                    dialog2.dismiss();
                    goPublish();
                    break;

                case 300:
                    dialog2.dismiss();
                    app.toast("图片上传失败");
                    break;
                case 400:
                    dialog2.dismiss();
                    app.toast("图片上传失败,请重试");
                    break;
            }
        };

    };
    /**
     * Handles only message 100, sent 2500 ms after a successful publish.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==100){
                Intent gcda = new Intent(mActivity,GaoCircleDetailsActivity.class);
                gcda.putExtra("uid",app.getSetting().getString("uid",""));
                gcda.putExtra("isPublish",true);
                outActivity(gcda,true);
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent data) {
        // Results with another request code or without RESULT_OK are ignored.
        if (requestCode == REQUEST_IMAGE && responseCode == RESULT_OK) {
            // 获取用户选中的图片
            if (data != null) {
                List<PhotoModel> photos = (List<PhotoModel>) data.getExtras()
                        .getSerializable("photos");
                // A null or empty selection leaves the list and grid unchanged.
                if (photos == null || photos.isEmpty() || photos.size() == 0) {
                    return;
                }
                for (PhotoModel photo : photos) {
                    // Checked per photo. With eight photos (size 9), picking three adds the first
                    // (size 10), and each of the other two shows the limit toast.
                    if (mImageUrlList.size() < 10) {
                        MLog.e("选择图片路径" + photo.getOriginalPath());
                        mImageUrlList.add(photo.getOriginalPath());
                    } else {
                        app.toast("最多9张！长按删除");
                    }
                }
                // The adapter is created on the first result; later results only refresh it.
                if (mCommentAdapter == null) {
                    mCommentAdapter = new CommentAdapter(mActivity, mImageUrlList);
                    sgv_comment.setAdapter(mCommentAdapter);
                } else {
                    mCommentAdapter.notifyDataSetChanged();
                }
            } else {
                // RESULT_OK without data empties the whole list, placeholder included.
                mImageUrlList.clear();
            }
        }
    }
    @Override
    public void onBackPressed() {
        Intent gcda = new Intent(mActivity,GaoCircleDetailsActivity.class);
        gcda.putExtra("uid",app.getSetting().getString("uid",""));
        gcda.putExtra("isPublish",true);
        outActivity(gcda,true);
    }
    /**
     * Draws the placeholder as an add tile that opens the picker and every other entry as a local
     * image that can be viewed or long-pressed away.
     */
    private class CommentAdapter extends LVBaseAdapter<String> {
        public CommentAdapter(Context context, List<String> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(mActivity, R.layout.item_publish_picture, null);
            ImageView iv_picture = (ImageView) convertView.findViewById(R.id.iv_publish_picture);
            if (list.get(position).equals("default")) {
                iv_picture.setImageResource(R.drawable.icon_add_image);
                iv_picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mImageUrlList.size() < 10) {
                            Intent intent = new Intent(mActivity, PhotoSelectorActivity.class);
                            // Allows 10 minus the current size, so with three photos (size 4) six
                            // more may be picked, bringing the total to nine.
                            intent.putExtra("IMAGE_MAX", 9 - mImageUrlList.size() + 1);
                            startActivityForResult(intent, REQUEST_IMAGE);
                        } else {
                            app.toast("最多上传9张,长按删除");
                        }
                    }
                });
            } else {
                String url = list.get(position);
                if(!url.startsWith("file://")){
                    url = "file://" + url;
                }
                app.getImageLoader().displayImage(url, iv_picture);
                iv_picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> tempUrlList = new ArrayList<String>();
                        tempUrlList.addAll(mImageUrlList);
                        if(tempUrlList.contains("default")){
                            tempUrlList.remove("default");
                        }
                        // The copy drops the placeholder, so the grid position shifts down by one:
                        // position 2 opens index 1. This holds while the placeholder stays at
                        // index 0.
                        imageBrower(position-1, tempUrlList, true);
                    }
                });
                //长按图片删除
                iv_picture.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Removes the pressed entry and redraws the grid; the placeholder has no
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
}
