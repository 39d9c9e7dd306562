/*
 * Form for creating a new service or editing an existing one, chosen by whether a "serverInfo"
 * extra is present. initViews fills the fields from that bean; onClick routes both submit buttons
 * to submitNew or submitEdit, each gated by validateInput, posting the fields to serving/sdeal and
 * returning the server's bean through setResult. The cover comes from album or camera, passes
 * through CropImageUI, is turned into bytes and uploaded with the Qiniu UploadManager; coverUrl is
 * built from the returned hash and shown when the upload dialog is dismissed. Back navigation asks
 * for confirmation while any field holds content, and the category comes back from
 * ConsultSearchActivity under request code 222.
 */
package com.lanvevia.activity.my.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.lanvevia.R;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.activity.consult.ConsultSearchActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.DarenApplyBean;
import com.lanvevia.utils.CropImageUI;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.FocusUtils;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 编辑服务
 */
public class EditServer extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.tv_register)
    TextView registerView;

    @ViewInject(R.id.iv_server_bg)
    ImageView coverView;

    @ViewInject(R.id.et_title)
    EditText titleEdit;

    @ViewInject(R.id.et_money)
    EditText priceEdit;

    @ViewInject(R.id.et_way)
    EditText wayEdit;

    @ViewInject(R.id.et_content)
    EditText contentEdit;

    @ViewInject(R.id.et_notice)
    EditText noticeEdit;

    @ViewInject(R.id.tv_type)
    TextView typeView;


    /**
     * The cover both shown and submitted; set from the existing bean or from a finished upload,
     * and an empty value blocks submission.
     */
    private String coverUrl;
    /**
     * Sent as "ctype"; comes from the existing bean's ctype or from the request-code-222 result.
     */
    String categoryId;

    /**
     * Null means create mode; every later branch between new and edit checks this field.
     */
    DarenApplyBean.SInfoBean serverInfo;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.edit_server);
        // The camera target uri is restored because the activity can be recreated while the camera
        // app is in front; the REQUEST_CAMERA result reads imageUri.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in initLayout.
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void initViews() {
        serverInfo = (DarenApplyBean.SInfoBean) getIntent().getSerializableExtra("serverInfo");

        if (serverInfo == null) {
            titleView.setText("新增服务");
            registerView.setText("发布");

        } else {
            titleView.setText("编辑服务");
            coverUrl = serverInfo.getCover();

            titleEdit.setText(serverInfo.getTitle());
            priceEdit.setText(serverInfo.getPrice());
            wayEdit.setText(serverInfo.getType());
            // Stored content is HTML; Html.fromHtml renders it for editing, while submissions send
            // the edit's plain text.
            contentEdit.setText(Html.fromHtml(serverInfo.getContent()));
            noticeEdit.setText(serverInfo.getDesc());
            typeView.setText(serverInfo.getCtypename());

            categoryId = serverInfo.getCtype();
            coverUrl = serverInfo.getCover();

            app.getImageLoader().displayImage(coverUrl, coverView);

        }

        registerView.setText("确定");

        FocusUtils.enableScroll(contentEdit, R.id.et_content);
    }

    @Override
    protected void initEvent() {

    }

    @Event(value = {R.id.iv_back, R.id.tv_select_bg, R.id.tv_register, R.id.tv_look, R.id.ll_select_type, R.id.tv_next})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_register:
            case R.id.tv_next:
                // Both buttons save; the mode is decided by serverInfo, not by which button was
                // tapped.
                if (serverInfo == null) {
                    submitNew();
                } else {
                    submitEdit();
                }
                break;
            case R.id.tv_look:
                previewService();
                break;
            case R.id.iv_back:
                // The back icon applies the same unsaved-content guard as the system back key.
                if (hasUnsavedContent()) {
                    confirmDiscard();
                } else {
                    finish();
                }
                break;
            case R.id.tv_select_bg:
                showImagePicker();
                break;
            case R.id.ll_select_type:
                // The picked category returns with "typeName" and "type" extras, handled under
                // request code 222 in onActivityResult.
                Intent intent = new Intent(context, ConsultSearchActivity.class);
                intent.putExtra("removeHotWord", true);
                startActivityForResult(intent, 222);
                break;
        }
    }

    private void submitEdit() {
        // validateInput returns true on failure, so the request is built only when every check
        // passes.
        if (!validateInput()) {

            RequestParams params = new RequestParams(ApiUrls.getUrl("serving/sdeal"));

            // Edit mode adds the service id; the remaining fields match submitNew.
            params.addBodyParameter("id", serverInfo.getId());
            params.addBodyParameter("title", titleEdit.getText().toString());
            params.addBodyParameter("price", priceEdit.getText().toString());
            params.addBodyParameter("type", wayEdit.getText().toString());
            params.addBodyParameter("ctype", categoryId);
            params.addBodyParameter("content", contentEdit.getText().toString());
            params.addBodyParameter("desc", noticeEdit.getText().toString());
            params.addBodyParameter("cover", coverUrl);

            sendRequest(params, new HttpCallback(context) {
                @Override
                public void success(String resultStr) {
                    DarenApplyBean.SInfoBean serverBean = JsonUtils.fromJson(resultStr, DarenApplyBean.SInfoBean.class);
                    // The returned bean's content is replaced with the trimmed text typed here,
                    // and "position" (default -1) is passed back so the caller can locate the
                    // edited row.
                    serverBean.setContent(contentEdit.getText().toString().trim());
                    Intent intent = new Intent();
                    intent.putExtra("position", getIntent().getIntExtra("position", -1));
                    intent.putExtra("serverBean", serverBean);
                    setResult(Activity.RESULT_OK, intent);
                    app.toast("操作成功");
                    finish();
                }
            });
        }
    }

    private void previewService() {
        if (!validateInput()) {
            // Preview builds a bean from the unsaved fields and hands it to WebActivity as "post"
            // with the find/sdeal page URL; nothing is sent to the server. view and is_me are set
            // as the strings "false" and "true".
            DarenApplyBean.SInfoBean sInfo = new DarenApplyBean.SInfoBean();
            sInfo.setTitle(titleEdit.getText().toString());
            sInfo.setCover(coverUrl);
            sInfo.setPrice(priceEdit.getText().toString());

            sInfo.setType(wayEdit.getText().toString());
            sInfo.setPreview(contentEdit.getText().toString());
            sInfo.setContent(contentEdit.getText().toString());
            sInfo.setDesc(noticeEdit.getText().toString());
            sInfo.setView("false");

            sInfo.setIs_me("true");

            startActivity(new Intent(context, WebActivity.class).putExtra("post", sInfo).putExtra("webUrl", ApiUrls.WEB_URL + "find/sdeal"));
        }
    }

    /**
     * @return true if some input is missing or invalid
     */
    private boolean validateInput() {
        // Checks run in order and stop at the first failure, which toasts and, for text fields,
        // moves focus. Example: title filled but price empty gives the price toast and returns
        // true without checking the rest.
        boolean result = true;
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            app.toast("请输入您服务的标题");
            FocusUtils.requestFocus(titleEdit);
        } else if (TextUtils.isEmpty(priceEdit.getText().toString())) {
            app.toast("请输入您服务的金额");
            FocusUtils.requestFocus(priceEdit);
        } else if (TextUtils.isEmpty(wayEdit.getText().toString())) {
            app.toast("请输入您服务的方式");
            FocusUtils.requestFocus(wayEdit);
        } else if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            app.toast("请输入您服务的说明");
            FocusUtils.requestFocus(contentEdit);
        } else if (TextUtils.isEmpty(noticeEdit.getText().toString())) {
            app.toast("请输入您服务的注意事项");
            FocusUtils.requestFocus(noticeEdit);
        } else if (TextUtils.isEmpty(categoryId)) {
            app.toast("请选择服务的类型");
            result = true;
        } else if (TextUtils.isEmpty(coverUrl)) {
            app.toast("请选择一张您的封面");
            result = true;
        } else if (contentEdit.getText().toString().length() > 400) {
            app.toast("内容不可超过400个字符");
            FocusUtils.requestFocus(contentEdit);
        } else {
            result = false;
        }

        return result;
    }


    @Override
    public void onBackPressed() {
        // Same guard as the back icon: any content asks for confirmation first.
        if (hasUnsavedContent()) {
            confirmDiscard();
        } else {
            super.onBackPressed();
        }
    }

    private void confirmDiscard() {
        // Only the confirm button finishes; cancel and dismiss leave the form as it is.
        DialogUtils.showDialog(context, "提示", "您确定要放弃吗?", "取消", "确定", new DialogUtils.DialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }


    private boolean hasUnsavedContent() {
        boolean result;
        // Any non-empty text field, category or cover counts. Values prefilled in edit mode count
        // too, so leaving an unchanged edit also asks for confirmation when any of them is
        // non-empty.
        result = (!TextUtils.isEmpty(titleEdit.getText().toString())) || (!TextUtils.isEmpty(priceEdit.getText().toString())) ||
                (!TextUtils.isEmpty(wayEdit.getText().toString())) || (!TextUtils.isEmpty(contentEdit.getText().toString())) ||
                (!TextUtils.isEmpty(noticeEdit.getText().toString()))
                || (!TextUtils.isEmpty(categoryId)) || (!TextUtils.isEmpty(coverUrl));
        return result;

    }

    private void submitNew() {
        if (!validateInput()) {
            RequestParams params = new RequestParams(ApiUrls.getUrl("serving/sdeal"));
            params.addBodyParameter("title", titleEdit.getText().toString());
            params.addBodyParameter("price", priceEdit.getText().toString());
            params.addBodyParameter("type", wayEdit.getText().toString());
            params.addBodyParameter("ctype", categoryId);
            params.addBodyParameter("content", contentEdit.getText().toString());
            params.addBodyParameter("desc", noticeEdit.getText().toString());
            params.addBodyParameter("cover", coverUrl);

            sendRequest(params, new HttpCallback(context) {
                @Override
                public void success(String resultStr) {
                    // The create result carries only serverBean, with no position extra.
                    DarenApplyBean.SInfoBean serverBean = JsonUtils.fromJson(resultStr, DarenApplyBean.SInfoBean.class);
                    Intent intent = new Intent();
                    intent.putExtra("serverBean", serverBean);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });

        }
    }

    private void showImagePicker() {
        try {
            // The dialog icon is the app's own icon read from PackageManager, which is why
            // NameNotFoundException is caught around the whole builder.
            new AlertDialog.Builder(this)
                    .setTitle("设置图片")
                    .setIcon(getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.icon)
                    .setPositiveButton("相册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // IMAGE_MAX 1 limits the album picker to one photo; the result handler
                            // uses the first PhotoModel.
                            Intent intent = new Intent(context, PhotoSelectorActivity.class);
                            intent.putExtra("IMAGE_MAX", 1);
                            EditServer.this.startActivityForResult(intent, REQUEST_ALBUM);
                        }
                    }).setNegativeButton("相机", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to a timestamped jpg in the external storage root; the uri
                    // is kept in imageUri because the result intent is not used to find the file.
                    imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                    MLog.e(imageUri.toString());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    try {
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, REQUEST_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }).create().show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    private Uri imageUri;
    /**
     * REQUEST_ALBUM and REQUEST_CAMERA both lead to REQUEST_CROP, whose result starts the upload.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SECONDARY = 2;
    private static final int REQUEST_ALBUM = 3;
    private static final int REQUEST_CROP = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Intent intent;
        switch (requestCode) {
            case REQUEST_ALBUM:
                if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null) {
                    // The picker returns a serializable "photos" list; only the first photo's
                    // original path is cropped.
                    List<PhotoModel> selectedPhotos = (List<PhotoModel>) imageReturnedIntent.getExtras().getSerializable("photos");
                    intent = new Intent(context, CropImageUI.class);
                    intent.putExtra("urlFile", selectedPhotos.get(0).getOriginalPath());
                    // Album and camera images are cropped with the same width 720 and height 392
                    // passed to CropImageUI.
                    intent.putExtra("width", 720);
                    intent.putExtra("height", 392);
                    startActivityForResult(intent, REQUEST_CROP);
                }
                break;
            case REQUEST_CAMERA:
                // Relies on imageUri set when the camera was launched or restored from saved
                // state.
                MLog.e("照相:" + imageUri.toString());
                intent = new Intent(context, CropImageUI.class);
                intent.putExtra("urlFile", imageUri.toString());
                intent.putExtra("width", 720);
                intent.putExtra("height", 392);
                startActivityForResult(intent, REQUEST_CROP);
                break;

            case REQUEST_CROP:
                // CropImageUI returns the cropped file path in "cropImagePath", which
                // handleImagePath uploads.
                String imagePath = imageReturnedIntent.getStringExtra("cropImagePath");
                MLog.e("裁剪过后的path:" + imagePath);
                handleImagePath(imagePath);
                break;
            case 222:
                if (imageReturnedIntent != null) {
                    if (resultCode == RESULT_OK) {
                        // The category name is only displayed; its id goes into categoryId for
                        // validation and submission.
                        typeView.setText(imageReturnedIntent.getStringExtra("typeName"));
                        categoryId = imageReturnedIntent.getStringExtra("type");
                    }
                }

                break;
        }
    }

    private void handleImagePath(String imagePath) {
        String uiImagePath;
        if (imagePath.startsWith("file://")) {
            uiImagePath = imagePath.substring(7, imagePath.length());
            MLog.e("处理后" + uiImagePath);
        } else {
            uiImagePath = imagePath;
        }

        // The dialog is shown before uploading, and its dismiss listener decides the outcome: a
        // non-empty coverUrl is displayed, otherwise a failure toast. In edit mode the old cover
        // is still set, so a failed upload redisplays it instead of toasting.
        uploadDialog = DialogUtils.progressDialogNoProgressBar(this, null, "正在上传", true);
        uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!TextUtils.isEmpty(coverUrl)) {
                    app.getImageLoader().displayImage(coverUrl, coverView);
                } else {
                    app.toast("上传失败");
                }
            }
        });
        // 上传
        Bitmap bitmap = MsBitmapUtils.getimage(EditServer.this, uiImagePath);
        // MsBitmapUtils.getimage loads a Bitmap from the path and Bitmap2Bytes turns it into the
        // byte array uploaded next.
        byte[] datas = MsBitmapUtils.Bitmap2Bytes(bitmap);

        uploadToQiniu(datas);
    }

    private void uploadToQiniu(byte[] datas) {
        UploadManager uploadManager = new UploadManager();
        // A null key leaves naming to the server; the token is read from settings "uptoken" with
        // default "0". A null response JSON only dismisses the dialog and leaves coverUrl
        // unchanged.
        uploadManager.put(datas, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {
            @Override
            public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                if (jsonObject == null) {
                    if (uploadDialog != null && uploadDialog.isShowing()) {
                        uploadDialog.dismiss();
                    }
                    return;
                }
                MLog.e(jsonObject.toString());
                try {
                    // coverUrl is set before dismiss because the dismiss listener reads it to
                    // choose between showing the cover and the failure toast.
                    EditServer.this.coverUrl = ApiUrls.IMAGE_URL + jsonObject.getString("hash");
                    if (uploadDialog != null && uploadDialog.isShowing()) {
                        uploadDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (uploadDialog != null && uploadDialog.isShowing()) {
                        uploadDialog.dismiss();
                    }
                }
            }
        }, null);
    }

    /**
     * Created in handleImagePath; each completion path of uploadToQiniu dismisses it if showing,
     * which triggers the display-or-toast listener.
     */
    private Dialog uploadDialog;
}
