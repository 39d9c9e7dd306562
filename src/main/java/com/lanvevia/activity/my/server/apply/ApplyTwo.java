/*
 * Runs the second step of the service-opening flow on the bean passed from ApplyOne. It shows the
 * profile header, tag chips, an editable introduction and the list of services, and lets the user
 * add a service and replace the background image. A background goes from album or camera through a
 * 720×392 crop into a byte upload, and the returned hash becomes the bean's bgimg. submit() posts
 * the introduction, background and service ids, then opens the ApplyThree preview. A RESULT_OK
 * from the preview makes this screen return RESULT_OK to ApplyOne.
 */
package com.lanvevia.activity.my.server.apply;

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
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.lanvevia.R;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.activity.my.server.EditServer;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.DarenApplyBean;
import com.lanvevia.utils.CropImageUI;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.FocusUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.widght.CircleImageView;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ApplyTwo extends BaseActivity {

    @ViewInject(R.id.iv_gender)
    ImageView genderIcon;
    @ViewInject(R.id.tv_profession)
    TextView professionView;
    @ViewInject(R.id.tv_content_number)
    TextView contentNumberView;
    @ViewInject(R.id.ll_label)
    LinearLayout labelLayout;
    @ViewInject(R.id.ll_label_server)
    LinearLayout serverLayout;
    @ViewInject(R.id.tv_next)
    TextView nextButton;
    @ViewInject(R.id.et_remark)
    EditText remarkEdit;
    /**
     * Every step mutates this bean: new services, the uploaded background and the submitted
     * remark. It is then passed on to the preview.
     */
    DarenApplyBean applyBean;
    /**
     * Request codes for the image pipeline: camera → crop, and album → crop. Codes 10 (preview)
     * and 12 (new service) are used as literals in onClick and submit.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 3;
    private static final int REQUEST_CROP = 100;
    /**
     * The file the camera writes to, chosen before the camera starts. The REQUEST_CAMERA branch
     * passes it to the cropper.
     */
    private Uri photoUri;
    /**
     * The progress dialog for a background upload. Its dismiss listener decides whether to show
     * the new image or a failure message.
     */
    private Dialog uploadDialog;

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.tv_register)
    TextView registerView;

    @ViewInject(R.id.iv_server_bg)
    ImageView bgImage;

    @ViewInject(R.id.civ_header)
    CircleImageView avatarView;

    @ViewInject(R.id.tv_username)
    TextView usernameView;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.apply_daren_two);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the activity is recreated while the camera app is in front, the file path survives.
        // The camera result can then still be passed to the cropper.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoUri = savedInstanceState.getParcelable("photoUri");
    }

    @Override
    protected void initData() {
        titleView.setText("开启服务");
        registerView.setVisibility(View.INVISIBLE);

        // The key must match the one ApplyOne uses. A missing bean closes the screen before any
        // view is filled.
        applyBean = (DarenApplyBean) getIntent().getSerializableExtra("darenBean");
        if (applyBean == null) {
            app.toast("请传递参数。");
            finish();
        } else {
            remarkEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Recounts the whole text on each change. For example, 12 characters shows
                    // "12/400". The watcher is added before remarkEdit.setText below, so the
                    // prefilled remark also updates the counter.
                    contentNumberView.setText(remarkEdit.getText().toString().length() + "/400");
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            FocusUtils.enableScroll(remarkEdit, R.id.et_remark);

            //封面
            app.getImageLoader().displayImage(applyBean.getUInfo().getBgimg(), bgImage);
            app.getImageLoader().displayImage(app.getSetting().getString("avatar_img", ""), avatarView);
            usernameView.setText(app.getSetting().getString("username", ""));
            if (applyBean.getUInfo().getGender().equals("1")) {
                genderIcon.setImageResource(R.drawable.icon_nan);
            } else {
                genderIcon.setImageResource(R.drawable.icon_nv);
            }

            // The profession shown here is the value ApplyOne copied into the bean after posting
            // it.
            professionView.setText(applyBean.getUInfo().getProfession());
            labelLayout.removeAllViews();

            // Tags are stored comma-separated. For example, "设计,,摄影" splits into "设计", "" and
            // "摄影", and the empty piece is skipped, so two chips appear. Trailing empty pieces are
            // already dropped by split.
            for (String label : applyBean.getUInfo().getAdept().split(",")) {

                if (TextUtils.isEmpty(label)) continue;

                TextView textView = new TextView(activity);
                textView.setBackground(getResources().getDrawable(R.drawable.rectangle_border_gray));
                textView.setTextColor(0xff787e97);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                textView.setText(label);
                // setPadding and setMargins take raw pixels, while the text size is given in dip.
                textView.setPadding(24, 8, 24, 8);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 14, 0);
                labelLayout.addView(textView, layoutParams);
            }

            remarkEdit.setText(applyBean.getUInfo().getRemark());
            //服务列表
            showServers();
        }
    }

    /**
     * Rebuilds the whole list from applyBean's service list each time, so it is called again after
     * a service is added.
     */
    private void showServers() {
        serverLayout.removeAllViews();

        for (int i = 0, size = applyBean.getSInfo().size(); i < size; i++) {
            final DarenApplyBean.SInfoBean info = applyBean.getSInfo().get(i);
            TextView textView = new TextView(activity);
            textView.setBackground(getResources().getDrawable(R.drawable.rectangle_border_gray));
            textView.setTextColor(0xff30cbbd);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // Each row shows the title and price in two colours. For example, title "咨询" and price
            // "99" renders as "咨询(￥99)".
            textView.setText(Html.fromHtml("<font color='#30cbbd'>" + info.getTitle() + "</font><font color='#f6aa32'>(￥" + info.getPrice() + ")</font>"));
            textView.setSingleLine();
            textView.setPadding(24, 24, 24, 24);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(30, 0, 30, 30);
            serverLayout.addView(textView, layoutParams);

            // info is captured per iteration, so each row opens its own service.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MLog.e(info.toString());
                    // This changes the service object inside applyBean's list itself, so the
                    // changed is_me and content values travel on with the bean.
                    info.setIs_me("true");
                    info.setContent(info.getPreview());
                    startActivity(new Intent(activity, WebActivity.class)
                            .putExtra("post", info)
                            .putExtra("webUrl", ApiUrls.WEB_URL + "find/sdeal"));
                }
            });
        }
    }

    @Override
    protected void initEvent() {

    }

    @Event({R.id.iv_back, R.id.tv_next, R.id.rl_add_server, R.id.tv_select_bg})
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_next:
                submit();
                break;

            case R.id.tv_select_bg:
                showPhotoDialog();
                break;

            case R.id.rl_add_server:
                // Request code 12 returns the new service under the "serverBean" extra.
                startActivityForResult(new Intent(activity, EditServer.class), 12);
                break;

            default:
                break;
        }
    }

    /**
     * Checks run in order: introduction, then at least one service, then an uploaded background.
     * The first failing check shows its message and stops without a request.
     */
    private void submit() {
        if (TextUtils.isEmpty(remarkEdit.getText().toString().trim())) {
            app.toast("请输入个人介绍");
            return;
        }

        if (applyBean.getSInfo() == null || applyBean.getSInfo().size() == 0) {
            app.toast("请先添加您的服务");
            return;
        }

        // 默认背景图不算已上传
        if (TextUtils.isEmpty(applyBean.getUInfo().getBgimg()) || applyBean.getUInfo().getBgimg().equals("http://images.example/2016-03-23_56f24d0935386.png")) {
            app.toast("请上传图片");
            return;
        }

        // The remark is trimmed before posting, and the same trimmed text is saved into the bean
        // on success.
        RequestParams params = new RequestParams(ApiUrls.getUrl("serving/postOther"));
        params.addBodyParameter("remark", remarkEdit.getText().toString().trim());
        params.addBodyParameter("bgimg", applyBean.getUInfo().getBgimg());
        // Each id is followed by a comma. For example, services with ids 5 and 9 send "5,9,".
        StringBuffer sids = new StringBuffer();
        for (DarenApplyBean.SInfoBean info : applyBean.getSInfo()) {
            sids.append(info.getId() + ",");
        }
        params.addBodyParameter("sids", sids.toString());

        sendRequest(params, new HttpCallback(activity) {
            @Override
            public void success(String string) {
                applyBean.getUInfo().setRemark(remarkEdit.getText().toString().trim());
                Intent intent = new Intent(activity, ApplyThree.class);
                intent.putExtra("daren", applyBean);
                // Request code 10 ties the preview's RESULT_OK to the finish branch in
                // onActivityResult.
                startActivityForResult(intent, 10);
            }
        });

    }


    /**
     * The positive button opens the album picker and the negative button opens the camera. If the
     * package info lookup fails, no dialog is shown.
     */
    private void showPhotoDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("选择图片")
                    .setIcon(getPackageManager()
                            .getPackageInfo(getPackageName(), 0).applicationInfo.icon)
                    .setPositiveButton("相册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(activity, PhotoSelectorActivity.class);
                            // The album picker is limited to one photo, and the result handler
                            // reads only the first entry.
                            intent.putExtra("IMAGE_MAX", 1);
                            startActivityForResult(intent, REQUEST_ALBUM);
                        }
                    })
                    .setNegativeButton("相机", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The file name carries the current millisecond time, so each capture
                            // gets a new file in external storage.
                            photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                            MLog.e(photoUri.toString());
                            // "output" is the key behind MediaStore.EXTRA_OUTPUT, which tells the
                            // camera where to write the full image.
                            imageCapture.putExtra("output", photoUri);
                            try {

                                imageCapture.putExtra("return-data", true);
                                startActivityForResult(imageCapture, REQUEST_CAMERA);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .create().show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    MLog.e("照相:" + photoUri.toString());
                    // Both camera and album images go through the same crop step with a fixed
                    // 720×392 output size.
                    Intent intent = new Intent(activity, CropImageUI.class);
                    intent.putExtra("urlFile", photoUri.toString());
                    intent.putExtra("width", 720);
                    intent.putExtra("height", 392);
                    startActivityForResult(intent, REQUEST_CROP);
                    break;
                case REQUEST_ALBUM:
                    if (data != null) {
                        if (data.getExtras() != null) {
                            // The picker returns a list under "photos". Only its first photo's
                            // path is cropped.
                            List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                            Intent intent1 = new Intent(activity, CropImageUI.class);
                            intent1.putExtra("urlFile", photos.get(0).getPath());
                            intent1.putExtra("width", 720);
                            intent1.putExtra("height", 392);
                            startActivityForResult(intent1, REQUEST_CROP);
                        }
                    }
                    break;
                case REQUEST_CROP:
                    String path = data.getStringExtra("cropImagePath");
                    MLog.e("裁剪过后的path:" + path);
                    uploadImage(path);
                    break;
                case 10:
                    // The preview closed with RESULT_OK, so this step reports success to ApplyOne
                    // and closes.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 12:
                    DarenApplyBean.SInfoBean bean = (DarenApplyBean.SInfoBean) data.getSerializableExtra("serverBean");
                    // Inserting at index 0 puts the new service at the top of the list and makes
                    // it the one ApplyThree previews.
                    applyBean.getSInfo().add(0, bean);
                    showServers();

                    break;
                default:
                    break;
            }
        }
    }

    private void uploadImage(String filePath) {
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring(7, filePath.length());
            MLog.e("处理后" + filePath);
        }

        // The upload callback only updates the bean and dismisses this dialog. The dismiss
        // listener then shows the image, or a failure message if bgimg is still empty. If the bean
        // already held a background, that one is shown again and no message appears.
        uploadDialog = DialogUtils.progressDialogNoProgressBar(this, null, "正在上传", true);
        uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!TextUtils.isEmpty(applyBean.getUInfo().getBgimg())) {
                    app.getImageLoader().displayImage(applyBean.getUInfo().getBgimg(), bgImage);
                } else {
                    app.toast("上传失败");
                }
            }
        });

        // The cropped file is loaded into a bitmap and converted to bytes so it can be uploaded
        // from memory.
        Bitmap bitmap = MsBitmapUtils.getimage(ApplyTwo.this, filePath);
        byte[] imagebyte = MsBitmapUtils.Bitmap2Bytes(bitmap);
        uploadBytes(imagebyte);

    }

    private void uploadBytes(byte[] imagebyte) {
        UploadManager uploadManager = new UploadManager();
        // The key is passed as null, and the upload token is read from the "uptoken" setting.
        uploadManager.put(imagebyte, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // A null response leaves bgimg unchanged and only closes the dialog. The dismiss
                // listener then reports the outcome.
                if (response == null) {
                    if (uploadDialog != null && uploadDialog.isShowing()) {
                        uploadDialog.dismiss();
                    }
                    return;
                }
                MLog.e(response.toString());
                try {
                    //设置上传后的背景图地址
                    applyBean.getUInfo().setBgimg(ApiUrls.IMAGE_URL + response.getString("hash"));
                    if (uploadDialog != null) {
                        if (uploadDialog.isShowing()) {
                            uploadDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    // On a reply without "hash", the dialog is still dismissed so the screen is
                    // not left blocked.
                    e.printStackTrace();

                    if (uploadDialog != null) {
                        if (uploadDialog.isShowing()) {
                            uploadDialog.dismiss();
                        }
                    }
                }
            }
        }, null);
    }

}
