/*
 * Edits the signed-in user's profile. initViews and initData fill the form from the app's stored
 * settings. The avatar goes through the album or camera, then the crop screen, then an upload to
 * Qiniu whose result becomes avatarUrl; area picks arrive in onActivityResult and reach the form
 * through messageHandler. saveProfile posts the form as a signed request and, once the server
 * accepts, writes the same values back to the settings and finishes through messageHandler. The
 * area text is kept either as one name or as "province,city", and initViews, the area handler and
 * saveProfile all rely on that shape.
 */
package com.lanvevia.activity.my;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevia.R;
import com.lanvevia.activity.find.GaoCircleDetailsActivity;
import com.lanvevia.activity.my.personal.BindOtherAccountActivity;
import com.lanvevia.activity.my.personal.BindPhoneActivity;
import com.lanvevia.activity.my.personal.SelectSpecialty;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.CropImageUI;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.widght.CircleImageView;
import com.bellara.cascade.activity.SelectLocationTwoActivity;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 编辑个人资料
 */
public class MyEditPersonalActivity extends BaseActivity {
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.civ_personal_header)
    CircleImageView avatarView;
    @ViewInject(R.id.et_nikename)
    EditText nicknameEdit;
    @ViewInject(R.id.et_speciality)
    EditText specialityEdit;
    @ViewInject(R.id.tv_bind_phone)
    TextView bindPhoneView;
    @ViewInject(R.id.tv_select_gender)
    TextView genderView;
    @ViewInject(R.id.tv_resource)
    TextView resourceView;
    @ViewInject(R.id.et_profession)
    EditText professionEdit;
    @ViewInject(R.id.tv_five_area)
    TextView areaView;
    @ViewInject(R.id.et_message)
    EditText remarkEdit;
    @ViewInject(R.id.iv_qq)
    ImageView qqIcon;
    @ViewInject(R.id.iv_weibo)
    ImageView weiboIcon;
    @ViewInject(R.id.iv_weixin)
    ImageView weixinIcon;
    /**
     * Injected from the same id as specialityEdit, so both fields refer to one EditText; initViews
     * and saveProfile use this name.
     */
    @ViewInject(R.id.et_speciality)
    EditText adeptRemarkEdit;
    /**
     * The file the camera writes its photo to. It is kept across recreation because the
     * REQUEST_CAMERA branch reads it when the result comes back.
     */
    private Uri cameraUri;
    /**
     * 头像地址
     */
    private String avatarUrl;
    /**
     * 第三方账号存储
     */
    private JSONObject thirdPartyJson;
    /**
     * Held in a field so the single-choice listener can close the dialog after a pick.
     */
    private AlertDialog genderDialog;
    /**
     * Shown while the avatar upload runs; its dismiss listener is where the upload's outcome
     * reaches the screen.
     */
    private Dialog uploadDialog;
    @ViewInject(R.id.sv)
    ScrollView scrollView;
    @ViewInject(R.id.iv_bg)
    ImageView backgroundImage;


    /**
     * 唤起相机请求码
     */

    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_RESERVED = 2;
    /**
     * 唤起相册请求码
     */
    public static final int REQUEST_ALBUM = 3;

    /**
     * 裁剪图片请求码
     */
    private static final int REQUEST_CROP = 100;
    /**
     * Request code for the specialty picker, whose result carries the chosen text under "adept".
     */
    private static final int REQUEST_SPECIALTY = 55;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.my_edit_personal);
        // Restores the camera output Uri if the activity was recreated while the camera app was in
        // front; without it cameraUri would be null when the photo result arrives.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected void initData() {
        // The phone number is shown only when is_bind_phone is true; otherwise the field is
        // blanked even if bind_phone holds a value.
        if (app.getSetting().getBoolean("is_bind_phone", false)) {
            bindPhoneView.setText(app.getSetting().getString("bind_phone", ""));
        } else {
            bindPhoneView.setText("");
        }
        if (!TextUtils.isEmpty(app.getSetting().getString("third_party", ""))) {
            try {
                // Expected keys are qq, wx and wb; getBoolean throws JSONException when one is
                // missing or not a boolean, and the catch leaves the remaining icons unchanged.
                thirdPartyJson = new JSONObject(app.getSetting().getString("third_party", ""));
                if (thirdPartyJson.getBoolean("qq")) {
                    qqIcon.setImageResource(R.drawable.qq);
                } else {
                    qqIcon.setImageResource(R.drawable.qq_n);
                }
                if (thirdPartyJson.getBoolean("wx")) {
                    weixinIcon.setImageResource(R.drawable.weixin);
                } else {
                    weixinIcon.setImageResource(R.drawable.weixin_n);
                }
                if (thirdPartyJson.getBoolean("wb")) {
                    weiboIcon.setImageResource(R.drawable.weibo);
                } else {
                    weiboIcon.setImageResource(R.drawable.weibo_n);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        app.getImageLoader().displayImage(app.getSetting().getString("bgimg", ""), backgroundImage);

    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("编辑个人资料");
        registerView.setText("保存");
        // avatarUrl starts as the stored avatar, so the back button can spot a fresh upload by
        // comparing the two.
        if (!TextUtils.isEmpty(avatarUrl = app.getSetting().getString("avatar_img", ""))) {
            app.getImageLoader().displayImage(avatarUrl, avatarView);
        }

        nicknameEdit.setText(app.getSetting().getString("username", ""));
        adeptRemarkEdit.setText(app.getSetting().getString("adept_remark", ""));
        resourceView.setText(app.getSetting().getString("adept", ""));
        professionEdit.setText(app.getSetting().getString("profession", ""));
        // Builds the one-name-or-pair area text: with inprovince P and incity Q it shows "P,Q";
        // when the city name contains the province name, or inprovince is empty, only the city is
        // shown.
        if (app.getSetting().getString("incity", "").contains(app.getSetting().getString("inprovince", ""))) {
            areaView.setText(app.getSetting().getString("incity", ""));
        } else {
            areaView.setText(app.getSetting().getString("inprovince", "") + "," + app.getSetting().getString("incity", ""));
        }
        // Only "1" reads as male; any other stored value, including none, shows female.
        if (app.getSetting().getString("gender", "").equals("1")) {
            genderView.setText("男");
        } else {
            genderView.setText("女");
        }
        remarkEdit.setText(app.getSetting().getString("remark", ""));

    }

    @Event({R.id.iv_back, R.id.civ_personal_header, R.id.tv_edit_photo, R.id.rl_gender,
            R.id.tv_register, R.id.tv_click_change, R.id.rl_resource, R.id.rl_bind_other, R.id.rl_area, R.id.rl_bind_phone})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // avatarUrl differs from the stored avatar only after an upload in this session
                // set a new one. The user is then asked to save: cancel leaves without saving, and
                // confirm saves with message 200 so the screen closes once the server accepts.
                if (!avatarUrl.equals(app.getSetting().getString("avatar_img", ""))){
                    DialogUtils.showDialog(context, "提示", "您已经更新头像建议您保存一下您的信息", "取消", "保存", new DialogUtils.DialogListener() {
                        @Override
                        public void onCancel() {
                            finish();
                        }

                        @Override
                        public void onDismiss() {
                        }

                        @Override
                        public void onConfirm() {
                            saveProfile(200);
                        }
                    });
                }else {
                    finish();
                }
                break;
            case R.id.tv_register:
                saveProfile(200);
                break;
            case R.id.tv_click_change:
            case R.id.civ_personal_header:
                showAvatarPicker();
                break;
            case R.id.tv_edit_photo:
                startActivity(new Intent(context, GaoCircleDetailsActivity.class).putExtra("uid", app.getSetting().getString("uid", "")));
                break;
            case R.id.rl_gender:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("选择你的性别");
                final String[] genders = {"男", "女"};
                // No item is preselected (-1); a pick only changes the label, and saveProfile maps
                // that label to gender 1 or 0.
                builder.setSingleChoiceItems(genders, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), genders[which], Toast.LENGTH_SHORT).show();
                        genderView.setText(genders[which]);
                        genderDialog.dismiss();
                    }
                });
                genderDialog = builder.create();
                genderDialog.show();
                break;
            case R.id.rl_resource:
                startActivityForResult(new Intent(context, SelectSpecialty.class), REQUEST_SPECIALTY);
                break;
            case R.id.rl_area:
                // Request code 8 is the area picker; onActivityResult checks it before the other
                // codes.
                startActivityForResult(new Intent(context, SelectLocationTwoActivity.class), 8);
                break;
            case R.id.rl_bind_phone:
                startActivity(new Intent(context, BindPhoneActivity.class));
                break;
            case R.id.rl_bind_other:
                startActivity(new Intent(context, BindOtherAccountActivity.class));
                break;
        }
    }

    /**
     * 选择头像
     */
    private void showAvatarPicker() {
        try {
            // The app's own icon decorates the dialog; if the package lookup fails, the dialog is
            // never shown.
            new AlertDialog.Builder(this).setTitle("设置头像").setIcon(getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.icon).setPositiveButton("相册", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, PhotoSelectorActivity.class);
                    // Limits the album selector to one photo, which the REQUEST_ALBUM branch reads
                    // as photos.get(0).
                    intent.putExtra("IMAGE_MAX", 1);
                    startActivityForResult(intent, REQUEST_ALBUM);
                }
            }).setNegativeButton("相机", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Each shot gets a new file in the external storage root, named from the
                    // current time in milliseconds. The Uri is stored before launching so the
                    // result handler can find the file.
                    cameraUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                    MLog.e(cameraUri.toString());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The area result is forwarded as message 100 rather than applied here; handleMessage
        // splits it into province and city.
        if (requestCode == 8 && resultCode == RESULT_OK) {//地区
            MLog.e(data.getStringExtra("location"));
            Message message = Message.obtain();
            message.what = 100;
            message.obj = data.getStringExtra("location");
            messageHandler.sendMessage(message);

        } else {
            // Every other code is handled only on RESULT_OK, so a cancelled camera, album, crop or
            // specialty pick changes nothing.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_CAMERA:
                        MLog.e("照相:" + cameraUri.toString());
                        Intent intent = new Intent(context, CropImageUI.class);
                        intent.putExtra("urlFile", cameraUri.toString());
                        intent.putExtra("index", 1);
                        // Photos from the camera and from the album are both cropped to a 200 by
                        // 200 target before upload.
                        intent.putExtra("width", 200);
                        intent.putExtra("height", 200);
                        startActivityForResult(intent, REQUEST_CROP);
                        break;
                    case REQUEST_ALBUM:
                        if (data != null && data.getExtras() != null) {
                            List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                            Intent cutIntent = new Intent(context, CropImageUI.class);
                            cutIntent.putExtra("urlFile", photos.get(0).getPath());
                            cutIntent.putExtra("width", 200);
                            cutIntent.putExtra("height", 200);
                            startActivityForResult(cutIntent, REQUEST_CROP);
                        }
                        break;
                    case REQUEST_CROP:
                        // The crop screen returns the cropped file's path under cropImagePath,
                        // which starts the upload.
                        String path = data.getStringExtra("cropImagePath");
                        MLog.e("裁剪过后的path:" + path);
                        uploadAvatar(path);
                        break;
                    case REQUEST_SPECIALTY:
                        resourceView.setText(data.getStringExtra("adept"));
                        break;
                }
            }
        }
    }

    /**
     * Turns a cropped image path into an upload. The path is normalised, a progress dialog is
     * shown, and the image bytes from MsBitmapUtils go to uploadToQiniu.
     */
    private void uploadAvatar(String avaterSrc) {
        if (avaterSrc.startsWith("file://")) {
            avaterSrc = avaterSrc.substring(7, avaterSrc.length());
            MLog.e("处理后" + avaterSrc);
        }
        uploadDialog = DialogUtils.progressDialogNoProgressBar(this, null, "正在上传", true);
        uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // avatarUrl is non-empty after a successful upload, but also when an avatar was
                // already stored; in that case the earlier avatar is shown again instead of the
                // toast.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    app.getImageLoader().displayImage(avatarUrl, avatarView);
                } else {
                    app.toast("上传失败");
                }
            }
        });
        uploadToQiniu(MsBitmapUtils.Bitmap2Bytes(MsBitmapUtils.getimage(this, avaterSrc)));
    }

    private void uploadToQiniu(byte[] bytea) {
        UploadManager uploadManager = new UploadManager();
        // The upload token comes from the uptoken setting, or "0" when none is stored; the key and
        // options arguments are null.
        uploadManager.put(bytea, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                MLog.e(String.valueOf(response));
                // A null response closes the dialog without touching avatarUrl, so the dismiss
                // listener shows the existing avatar or the failure toast.
                if (response == null) {
                    if (uploadDialog != null && uploadDialog.isShowing()) {
                        uploadDialog.dismiss();
                    }
                    return;
                }
                try {
                    // The avatar URL is IMAGE_URL followed by the returned hash. The dialog is
                    // closed on both the success and the JSON-error path, so its dismiss listener
                    // always runs.
                    avatarUrl = ApiUrls.IMAGE_URL + response.getString("hash");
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
     * Sends the edited profile as a signed request. Each body parameter is paired with a
     * "name=value" string in beforeSign, added in the same order, and sendRequest uses that
     * list. After the server accepts, the same values are written to preferences and what is
     * posted to messageHandler (200 finishes the activity).
     */
    private void saveProfile(final int what) {
        // The check uses the untrimmed text, so a nickname of only spaces passes and is sent
        // trimmed to an empty string.
        if (TextUtils.isEmpty(nicknameEdit.getText().toString())) {
            app.toast("昵称不能为空");
            return;
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("member/updateUinfo"));
        List<String> beforeSign = new ArrayList<>();
        params.addBodyParameter("t", "2");
        params.addBodyParameter("username", nicknameEdit.getText().toString().trim());
        params.addBodyParameter("profession", professionEdit.getText().toString().trim());
        params.addBodyParameter("adept_remark", adeptRemarkEdit.getText().toString().trim());
        beforeSign.add("t=2");
        beforeSign.add("username=" + nicknameEdit.getText().toString().trim());
        beforeSign.add("profession=" + professionEdit.getText().toString().trim());
        beforeSign.add("adept_remark=" + adeptRemarkEdit.getText().toString().trim());
        if (genderView.getText().toString().equals("男")) {
            params.addBodyParameter("gender", "1");
            beforeSign.add("gender=1");

        } else {
            params.addBodyParameter("gender", "0");
            beforeSign.add("gender=0");
        }
        if (!TextUtils.isEmpty(areaView.getText().toString())) {
            // Without a comma the single name is sent as both province and city, matching how
            // initViews collapses a city that contains its province.
            if (!areaView.getText().toString().contains(",")) {
                params.addBodyParameter("inprovince", areaView.getText().toString());
                params.addBodyParameter("incity", areaView.getText().toString());
                beforeSign.add("inprovince=" + areaView.getText().toString());
                beforeSign.add("incity=" + areaView.getText().toString());
            } else {
                // A limit of -1 keeps trailing empty parts, so "P," still yields split[1] as "";
                // "P,Q" sends inprovince P and incity Q.
                String[] split = areaView.getText().toString().split(",", -1);
                params.addBodyParameter("inprovince", split[0]);
                params.addBodyParameter("incity", split[1]);
                beforeSign.add("inprovince=" + split[0]);
                beforeSign.add("incity=" + split[1]);
            }
        } else {
            // An empty area is sent as 未知 for both province and city.
            params.addBodyParameter("inprovince", "未知");
            params.addBodyParameter("incity", "未知");
            beforeSign.add("inprovince=未知");
            beforeSign.add("incity=未知");
        }
        params.addBodyParameter("remark", remarkEdit.getText().toString().trim());
        params.addBodyParameter("avatar_img", avatarUrl);
        beforeSign.add("remark=" + remarkEdit.getText().toString().trim());
        beforeSign.add("avatar_img=" + avatarUrl);
        sendRequest(params, beforeSign, new HttpCallback(context) {
            @Override
            public void success(String json) {
                // Settings are written from the form's current text, so the stored values match
                // what was signed and sent, apart from the area case below.
                app.getSetting().edit().putString("username", nicknameEdit.getText().toString().trim())
                        .putString("profession", professionEdit.getText().toString().trim())
                        .putString("adept_remark", adeptRemarkEdit.getText().toString().trim())
                        .putString("remark", remarkEdit.getText().toString().trim())
                        .putString("avatar_img", avatarUrl).commit();
                if (genderView.getText().toString().equals("男")) {
                    app.getSetting().edit().putString("gender", "1").commit();
                } else {
                    app.getSetting().edit().putString("gender", "0").commit();
                }

                // An empty area has no comma, so here it is stored as empty strings rather than
                // the 未知 sent to the server.
                if (!areaView.getText().toString().contains(",")) {
                    app.getSetting().edit().putString("inprovince", areaView.getText().toString())
                            .putString("incity", areaView.getText().toString()).commit();
                } else {
                    String[] split = areaView.getText().toString().split(",", -1);
                    app.getSetting().edit().putString("inprovince", split[0])
                            .putString("incity", split[1]).commit();
                }

                // Tells the launching screen that the profile changed, before message 200 closes
                // this one.
                setResult(RESULT_OK);
                messageHandler.sendEmptyMessage(what);
            }
        });
    }

    /**
     * Created as a field, so it is bound to the main thread's looper. Message 100 applies an area
     * pick and 200 closes the screen after a save.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // Splitting without a limit, "P,Q" gives P and Q; if Q contains P only Q is
                    // kept. This is the same one-name-or-pair form that initViews shows and
                    // saveProfile splits again.
                    String[] strings = msg.obj.toString().split(",");
                    String area;
                    if (strings[1].contains(strings[0])) {
                        area = strings[1];
                    } else {
                        area = strings[0] + "," + strings[1];
                    }
                    areaView.setText(area);
                    break;
                case 200:
                    finish();
                    break;
            }
        }
    };
}
