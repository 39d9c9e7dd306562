/*
 * Lets the user certify a skill by typing its name and supplying a certificate picture from the
 * camera or from a document picker. Each picker returns through onActivityResult, which turns the
 * result into a path for uploadImage; that method previews the image and passes its bytes to the
 * Qiniu UploadManager, whose callback stores the hosted address in upHeaderUrl. Submitting needs
 * both the name and that address and posts them to api/verify/add with verifytype 3. Going back
 * with either one filled opens a confirmation activity, and its OK result (request code 888)
 * finishes the screen.
 */
package com.lanvevia.activity.my.renzheng;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
 * 类说明: 技能认证
 *
 */
public class AddSkillActivity extends BaseActivity {


    /**打开相机*/
    public static final int PICK_FROM_CAMERA = 1;
    /**图片选择*/
    public static final int PICK_FROM_FILE = 3;

    @ViewInject(R.id.tv_title)  TextView tv_title;
    @ViewInject(R.id.tv_register) TextView tv_register;
    @ViewInject(R.id.tv_shiming_shoot)  TextView tv_shiming_shoot;
    /**
     * Shows the decoded bitmap as a preview as soon as a picture is chosen, before its upload
     * completes.
     */
    @ViewInject(R.id.riv_renzheng_shiming)  RoundAngleImageView riv_renzheng_shiming;
    @ViewInject(R.id.et_my_renzheng_shiming_nikename)
    EditText et_nikename;
    @ViewInject(R.id.tv_message) TextView tv_message;//提示描述
    @ViewInject(R.id.textView1) TextView textView1;//描述姓名

    /**
     * Created in uploadImage and dismissed from the upload callback, which checks it for null and
     * for being shown before dismissing.
     */
    private Dialog progressDialog;

    /**拍摄照片保存uri*/
    private Uri mImageCaptureUri;

    /**
     * Stays empty until an upload response carries a hash. It gates submission and the back-press
     * confirmation, and a later failed upload leaves an earlier address in place.
     */
    private String upHeaderUrl;

    /**
     * The activity can be recreated while the camera app is in front, so the capture Uri saved in
     * onSaveInstanceState is read back here; the camera result is located only through that Uri.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.my_renzheng_profession);
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
        }
    }

    /**
     * Stores the pending capture Uri even when it is null, so initView always finds the key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
    }

    /**
     * The layout is shared with the other certification screens, so the labels, hint and button
     * text are set here for the skill case.
     */
    @Override
    protected void initDate() {
        tv_title.setText("技能认证");
        tv_register.setText("确定");
        textView1.setText("技能名称");
        et_nikename.setHint("例如:计算机软件工程师");
        tv_message.setText("请上传您的技能证书照片,请务必确保画面清晰");
        tv_shiming_shoot.setText("拍摄技能证书");
    }

    @Override
    @OnClick({R.id.iv_back,R.id.tv_register,R.id.tv_shiming_shoot,R.id.tv_shiming_image})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_shiming_shoot://拍照
                Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Each capture gets a new file in the external storage root, named with the
                // current milliseconds, for example tmp_avatar_12345.jpg.
                mImageCaptureUri = Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                intent1.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                // With no camera app to take the intent, the ActivityNotFoundException is only
                // logged and nothing else happens.
                try {
                    intent1.putExtra("return-data", true);
                    startActivityForResult(intent1, PICK_FROM_CAMERA);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_shiming_image://本地图片
                // Below API 19 a chooser over ACTION_GET_CONTENT is shown; from API 19
                // ACTION_OPEN_DOCUMENT limited to openable items is used. Both answer under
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
                // The on-screen back button leaves directly; only the system back key goes through
                // the confirmation in onBackPressed.
                outFinsh();
                break;
            case R.id.tv_register://确定
                // The name is checked before the uploaded address; either failure shows a toast
                // and sends no request.
                if (TextUtils.isEmpty(et_nikename.getText().toString())) {
                    app.toast("真实姓名不能为空");
                    return;
                }
                if (TextUtils.isEmpty(upHeaderUrl)) {
                    app.toast("请先上传证件");
                    return;
                }
                // The token comes from settings, falling back to an empty string; content carries
                // the hosted image address.
                RequestParams params=new RequestParams();
                params.addBodyParameter("token",app.getSetting().getString("token",""));
                params.addBodyParameter("verifyname",et_nikename.getText().toString());
                params.addBodyParameter("verifytype","3");
                params.addBodyParameter("content",upHeaderUrl);
                // Only success is overridden here; it toasts and leaves the screen.
                newNetData("api/verify/add", params,new MyRequestCallBack(mActivity){
                    @Override
                    public void success(String info_data) {
                        app.toast("操作成功");
                        outFinsh();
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
        // Cancelled results are ignored for every request code, including the 888 confirmation.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_CAMERA:
                    MLog.e("照相:"+mImageCaptureUri.toString());
                    uploadImage(mImageCaptureUri.toString());
                    break;
                case PICK_FROM_FILE:
                    MLog.e("图片选择" + MsBitmapUtils.getRealPathFromURI(this, data.getData()));
                    // The chosen content Uri is turned into a file path by
                    // MsBitmapUtils.getRealPathFromURI, which is called once for the log and again
                    // for the upload.
                    uploadImage(MsBitmapUtils.getRealPathFromURI(this, data.getData()));
                    break;
                case 888:
                    finish();
                    break;
            }
        }
    }

    /**
     * The progress dialog opens first, so it covers both decoding and uploading.
     */
    private void uploadImage(String imagePath) {
        progressDialog = DialogUtils.progressDialogNoProgressBar(this, null, "正在上传", true);
        if(imagePath.startsWith("file://")){
            imagePath=imagePath.substring(7,imagePath.length());
            MLog.e("处理后"+imagePath);
        }
        Bitmap bmp = MsBitmapUtils.getimage(this,imagePath);
        riv_renzheng_shiming.setImageBitmap(bmp);
        // Uploads the bytes of the decoded bitmap rather than the original file.
        singleUpData(MsBitmapUtils.Bitmap2Bytes(bmp));
    }

    private void singleUpData(byte[] data) {
        UploadManager uploadManager = new UploadManager();
        // Sends the bytes with a null key and null options, using the uptoken from settings or "0"
        // when none is stored.
        uploadManager.put(data, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                // A null response counts as failure: the dialog closes, a toast shows, and
                // upHeaderUrl keeps its previous value.
                if (res == null) {
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    app.toast("上传失败");
                    return;
                }
                MLog.e(res.toString());
                try {
                    // The address is a fixed image-host prefix plus the response's hash field; a
                    // missing field raises a JSONException that is only logged.
                    upHeaderUrl = "http://images.example/" + res.getString("hash");
                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    public void onBackPressed() {
        // Any typed name or uploaded image triggers the confirmation; the default back runs only
        // when both are empty.
        if(!TextUtils.isEmpty(upHeaderUrl) || !TextUtils.isEmpty(et_nikename.getText().toString())){
            startActivityForResult(new Intent(this,AlertDialog.class).putExtra("msg","还没上传成功？真的放弃吗？").putExtra("cancel",true), 888);
            return;
        }
        super.onBackPressed();
    }
}
