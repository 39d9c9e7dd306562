/*
 * Lets the user change a shop's background image and remark. initData loads the current values
 * from Serving/ShopInfo. A new background goes through the photo selector and then the crop
 * screen, whose output is kept in localImagePath and previewed. Saving with no local image posts
 * the remark straight to serving/postOther. With one, uploadImage turns the image into bytes and
 * uploads them through the Qiniu UploadManager, and the progress dialog's dismiss listener calls
 * saveShopInfo once remoteImageUrl holds the uploaded image's address. A successful save shows a
 * dialog whose confirm or dismissal closes the screen.
 */
package com.lanvevia.activity.my.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.UInfoBean;
import com.lanvevia.utils.CropImageUI;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.FunctionUtils;
import com.lanvevia.utils.MLog;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.util.List;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class UpdateServer extends BaseActivity {

    private static final int REQUEST_PHOTO = 20;  //图片选择

    private static final int REQUEST_CROP = 100;  //裁剪背景

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.tv_register)
    TextView saveView;

    @ViewInject(R.id.iv_server_bg)
    ImageView bgImageView;

    @ViewInject(R.id.et_remark)
    EditText remarkEditText;

    /**
     * 正式地址
     */
    private String remoteImageUrl;

    /**
     * 本地地址
     */
    private String localImagePath;

    /**
     * Shown during an upload; its dismissal is where the upload result is acted on.
     */
    private Dialog progressDialog;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.update_server);
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initData() {
        // A save without a new image sends no bgimg, so the server keeps the current background.
        titleView.setText("装修店铺");
        saveView.setText("保存");
        RequestParams requestParams = new RequestParams(ApiUrls.getUrl("Serving/ShopInfo"));
        sendRequest(requestParams, new HttpCallback(context) {
            @Override
            public void success(String results) {
                UInfoBean uInfoBean = JsonUtils.fromJson(results, UInfoBean.class);
                app.getImageLoader().displayImage(uInfoBean.getBgimg(), bgImageView);
                // Starts out as the current background, before any new upload replaces it.
                remoteImageUrl = uInfoBean.getBgimg();
                remarkEditText.setText(uInfoBean.getRemark());
            }
        });
    }

    @Event({R.id.iv_back, R.id.tv_register, R.id.tv_select_bg})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_register:
                FunctionUtils.HideKeyboard(v);
                // With no cropped image picked, the remark is saved at once. Otherwise the image
                // is uploaded first, and saving follows from the upload's dismiss listener.
                if (TextUtils.isEmpty(localImagePath)) {
                    saveShopInfo();
                } else {
                    uploadImage(localImagePath);
                }
                break;

            case R.id.tv_select_bg:
                Intent intent = new Intent(context, PhotoSelectorActivity.class);
                // IMAGE_MAX of 1 asks the selector for a single photo.
                intent.putExtra("IMAGE_MAX", 1);
                startActivityForResult(intent, REQUEST_PHOTO);
                app.toast("选择背景");
                break;

            default:
                break;
        }
    }

    private void saveShopInfo() {
        RequestParams requestParams = new RequestParams(ApiUrls.getUrl("serving/postOther"));
        // Sent only when a local image was picked, since remoteImageUrl then holds that image's
        // upload result.
        if (!TextUtils.isEmpty(localImagePath)) {
            requestParams.addBodyParameter("bgimg", remoteImageUrl); //背景图
        }
        requestParams.addBodyParameter("remark", remarkEditText.getText().toString().trim());
        sendRequest(requestParams, new HttpCallback(context) {
            @Override
            public void success(String results) {
                // Both confirming and dismissing the dialog call finish, so either way the screen
                // closes after a save.
                DialogUtils.showDialog(UpdateServer.this.context, "提示", "店铺信息修改成功", "确定", new DialogUtils.DialogListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo result is read only when it carries data, and each selected photo starts one
        // crop request.
        if (requestCode == REQUEST_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
            int size = photos.size();
            for (int i = 0; i < size; i++) {
                String urlFile = "file://" + photos.get(i).getOriginalPath();

                Intent intent = new Intent(context, CropImageUI.class);
                intent.putExtra("urlFile", urlFile);
                intent.putExtra("width", 720);
                intent.putExtra("height", 392);
                startActivityForResult(intent, REQUEST_CROP);
            }
        }
        if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // The crop screen returns a bare path; the prefix makes it loadable by the image
            // loader for the preview.
            localImagePath = "file://" + data.getStringExtra("cropImagePath");
            app.getImageLoader().displayImage(localImagePath, bgImageView);
        }
    }

    /**
     * 上传图片
     */
    private void uploadImage(String imagePath) {
        if (imagePath.startsWith("file://")) {
            imagePath = imagePath.substring(7, imagePath.length());
            MLog.d(TAG, "处理后" + imagePath);
        }
        // Cleared so the dismiss listener finds a value only if this upload set one.
        remoteImageUrl = null;
        progressDialog = DialogUtils.progressDialogNoProgressBar(this, null, "正在上传", true);
        // Runs on every dismissal: with an uploaded URL it previews that image and saves,
        // otherwise it reports failure.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!TextUtils.isEmpty(remoteImageUrl)) {
                    //图片上传成功,加载图片等其他处理
                    app.getImageLoader().displayImage(remoteImageUrl, bgImageView);
                    saveShopInfo();
                } else {
                    app.toast("上传失败,请重新上传");
                }
            }
        });
        byte[] bytes = MsBitmapUtils.Bitmap2Bytes(MsBitmapUtils.getimage(this, imagePath));
        uploadBytes(bytes);
    }

    private void uploadBytes(byte[] imagesBytes) {
        UploadManager uploadManager = new UploadManager();
        // No key is passed; the upload token is read from settings under "uptoken", with "0" if it
        // is absent.
        uploadManager.put(imagesBytes, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                MLog.d(TAG, String.valueOf(response));
                try {
                    // The image URL is IMAGE_URL plus the returned hash. A response without
                    // "hash" throws, which lands in the failure branch.
                    remoteImageUrl = ApiUrls.IMAGE_URL + response.getString("hash");
                    // Dismissing here triggers the listener set in uploadImage, which carries on
                    // to saveShopInfo.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    app.toast("上传失败,请重新上传,如果再次上传还不行,请到 个人中心-设置-里面 退出,重新登录");
                    e.printStackTrace();
                    // The failure path also dismisses the dialog, so the listener runs and,
                    // finding remoteImageUrl still null, shows its own failure toast too.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }, null);
    }
}
