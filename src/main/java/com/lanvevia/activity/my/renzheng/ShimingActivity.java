/*
 * Runs real-name certification: the user enters a real name and uploads an identity-card photo
 * taken with the camera or picked as a document. onActivityResult turns the picture into a path,
 * and uploadImage opens a progress dialog whose dismiss listener decides what the user sees: the
 * hosted image loaded into the preview, or a failure toast. The Qiniu upload callback sets
 * upHeaderUrl and closes that dialog in every branch. Submitting posts the name and address to
 * api/verify/add with verifytype 1 and moves to MyRenZhengActivity on success, and back with
 * unsaved input asks for confirmation first.
 */
package com.lanvevia.activity.my.renzheng;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.activity.my.MyRenZhengActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.RoundAngleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 类说明: 个人中心实名认证入口activity
 *
 */
public class ShimingActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView tv_title;
    @ViewInject(R.id.tv_register)
    TextView tv_register;

    /**
     * Preview that is filled from the hosted copy after a successful upload, not from the local
     * bitmap.
     */
    @ViewInject(R.id.riv_renzheng_shiming)
    RoundAngleImageView riv_renzheng_shiming;
    @ViewInject(R.id.et_my_renzheng_shiming_nikename)
    EditText et_nikename;

    /**打开相机*/
    public static final int PICK_FROM_CAMERA = 1;
    /**裁剪图片*/
    public static final int CROP_FROM_CAMERA = 2;
    /**图片选择*/
    public static final int PICK_FROM_FILE = 3;
    /**
     * Opened in uploadImage, closed by the upload callback; closing it runs the listener that
     * reports the outcome.
     */
    private Dialog progressDialog;

    /**拍摄照片保存uri*/
    private Uri mImageCaptureUri;

    /**上传图片后返回的图片地址*/
    private String upHeaderUrl;

    /**
     * The capture Uri saved in onSaveInstanceState is read back here, since the activity can be
     * recreated while the camera app is in front.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.my_renzheng_shiming);
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
        }
    }

    /**
     * Stores the pending capture Uri, even null, so initView finds it on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
    }

    /**
     * This screen has its own layout, so only the title and button text are set.
     */
    @Override
    protected void initDate() {
        tv_title.setText("实名认证");
        tv_register.setText("确定");
    }

    @Override
    @OnClick({R.id.iv_back,R.id.tv_register,R.id.tv_shiming_shoot,R.id.tv_shiming_image})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_shiming_shoot://拍照
                Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Each capture targets a new file in the external storage root named with the
                // current milliseconds, for example tmp_avatar_12345.jpg.
                mImageCaptureUri = Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                intent1.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                // If no activity handles the camera intent, the exception is logged and the click
                // does nothing more.
                try {
                    intent1.putExtra("return-data", true);
                    startActivityForResult(intent1, PICK_FROM_CAMERA);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_shiming_image://本地图片
                // Before API 19 a chooser over ACTION_GET_CONTENT is shown; from API 19
                // ACTION_OPEN_DOCUMENT limited to openable images is used; both reply under
                // PICK_FROM_FILE.
                if (Build.VERSION.SDK_INT < 19) {
                    Intent intent_register = new Intent();
                    /* 开启Pictures画面Type设定为image */
                    intent_register.setType("image/*");
                    /* 使用Intent.ACTION_GET_CONTENT这个Action */
                    intent_register.setAction(Intent.ACTION_GET_CONTENT);
                    /* 取得相片后返回本画面 */
                    startActivityForResult(Intent.createChooser(intent_register, "Complete action using"), PICK_FROM_FILE);
                } else {
                    Intent intent_register = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent_register.addCategory(Intent.CATEGORY_OPENABLE);
                    intent_register.setType("image/*");
                    startActivityForResult(intent_register, PICK_FROM_FILE);
                }


                break;
            case R.id.iv_back:
                // The on-screen back leaves directly, skipping the confirmation that the system
                // back key shows.
                outFinsh();
                break;
            case R.id.tv_register://确定
                // The name is checked before the uploaded photo; a failure in either shows a toast
                // and sends nothing.
                if (TextUtils.isEmpty(et_nikename.getText().toString())) {
                    app.toast("真实姓名不能为空");
                    return;
                }
                if (TextUtils.isEmpty(upHeaderUrl)) {
                    app.toast("请先上传身份证照片");
                    return;
                }
                // Sends the stored token (empty if absent), the real name, verifytype 1 and the
                // hosted photo address as content.
                RequestParams params=new RequestParams();
                params.addBodyParameter("token",app.getSetting().getString("token",""));
                params.addBodyParameter("verifyname",et_nikename.getText().toString());
                params.addBodyParameter("verifytype","1");
                params.addBodyParameter("content",upHeaderUrl);
                // Only success is handled here: a toast, then MyRenZhengActivity.
                newNetData("api/verify/add", params,new MyRequestCallBack(mActivity){
                    @Override
                    public void success(String info_data) {
                        app.toast("操作成功");
                        outActivity(new Intent(mActivity, MyRenZhengActivity.class),true);
                    }
                });
                break;
            default:
                break;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than RESULT_OK is ignored, including a cancelled confirmation.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_CAMERA:
                    MLog.e("照相:"+mImageCaptureUri.toString());
                    uploadImage(1,mImageCaptureUri.toString());
                    break;
                case PICK_FROM_FILE:
                    MLog.e("图片选择" + MsBitmapUtils.getRealPathFromURI(this, data.getData()));
                    // MsBitmapUtils.getRealPathFromURI resolves the content Uri to a path, once
                    // for the log and once for the upload.
                    uploadImage(2,MsBitmapUtils.getRealPathFromURI(this, data.getData()));
                    break;
                // 888 is the confirmation started in onBackPressed; accepting it finishes the
                // screen.
                case 888:
                    finish();
                    break;
            }
        }
    }

    private void uploadImage(int type,String imagePath) {
        if(imagePath.startsWith("file://")){
            imagePath=imagePath.substring(7,imagePath.length());
            MLog.e("处理后"+imagePath);
        }
        // Here the path is cleaned before the dialog opens, and the listener is attached before
        // the upload starts, so any dismissal runs it.
        progressDialog = DialogUtils.progressDialogNoProgressBar(this, null, "正在上传", true);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The outcome is judged only by whether upHeaderUrl is set, so after an earlier
                // success a failed upload still shows the earlier image.
                if(!TextUtils.isEmpty(upHeaderUrl)){
                    // Loads the hosted image, with "-activity" appended to its address, into the
                    // preview.
                    app.getImageLoader().displayImage(upHeaderUrl+ "-activity", riv_renzheng_shiming);
                }else{
                    app.toast("上传失败");
                }
            }
        });
        // Uploads the decoded bitmap's bytes; this screen does not show the local bitmap.
        Bitmap bmp = MsBitmapUtils.getimage(this,imagePath);
        singleUpData(MsBitmapUtils.Bitmap2Bytes(bmp));
    }

    private void singleUpData(byte[] data) {
        UploadManager uploadManager = new UploadManager();
        // The upload uses the uptoken from settings, with "0" as the fallback, and a null key and
        // options.
        uploadManager.put(data, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                MLog.e(String.valueOf(res));
                // On a null response the dialog is closed without a toast here; the dismiss
                // listener reports failure unless an earlier upload set upHeaderUrl.
                if (res == null) {
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    return;
                }
                try {
                    // The address is a fixed image-host prefix joined to the response's hash
                    // field.
                    upHeaderUrl = "http://images.example/" + res.getString("hash");
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    // A missing hash still closes the dialog, so the dismiss listener always gets
                    // to report the result.
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            }
        }, null);
    }

    @Override
    public void onBackPressed() {
        // A typed name or an uploaded photo triggers the confirmation; only when both are empty
        // does the default back run.
        if(!TextUtils.isEmpty(upHeaderUrl) || !TextUtils.isEmpty(et_nikename.getText().toString())){
            startActivityForResult(new Intent(this,AlertDialog.class).putExtra("msg","还没上传成功？真的放弃吗？").putExtra("cancel",true),888);
            return;
        }
       super.onBackPressed();
    }
}
