/*
 * Lets the user write a knowledge article with a title, body and up to four images, either as a
 * new post or, when an "id" extra is given, as an edit of one loaded from the server. photoPaths
 * is the shared state: local file paths and http URLs, plus a "default" placeholder kept last
 * while there is room, which PhotoGridAdapter draws as the add tile. A register tap runs
 * validateInput and then publish, which walks photoPaths with uploadNextImage, reusing http URLs
 * and uploading local files through the Qiniu UploadManager into uploadedUrls. submitArticle joins
 * those URLs, creates or edits the article, opens its page in WebActivity and closes.
 */
package com.lanvevia.activity.publish;

import android.app.AlertDialog;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.lanvevia.R;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.ImageUtils;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.StringUtils;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 发布知识
 */

public class PublishIntellActivity extends BaseActivity{

    /**
     * Request code sent with the photo picker and matched in onActivityResult.
     */
    private static final int REQUEST_PICK_PHOTOS = 999;//photo select
    public static final int MAX_PHOTOS = 3;
    @ViewInject(R.id.et_intell_title)EditText titleEdit;
    @ViewInject(R.id.et_intell_content)EditText contentEdit;

    Intent intent;
    /**
     * Holds the bitmap last decoded by the adapter; each bind of a local image overwrites it.
     */
    private Bitmap pendingBitmap;
    private PhotoGridAdapter adapter;

    private Dialog uploadDialog;
    /**
     * Taken from the "id" extra; empty means a new article, otherwise submit goes to the edit
     * endpoint with this id.
     */
    private String articleId;
    /**
     * subject, content and images hold the values loaded by loadArticle; the register click and
     * isImagesUnchanged compare against them to spot an edit with no changes. images is the
     * server's comma-separated URL list.
     */
    private String subject;
    private String content;
    private String images;
    @ViewInject(R.id.tv_register) TextView registerView;
    @ViewInject(R.id.tv_title) TextView titleView;
    @ViewInject(R.id.iv_back) ImageView backView;
    @ViewInject(R.id.gv_photos) GridView photoGrid;

    private List<String> photoPaths = new ArrayList<>();
    /**
     * URLs gathered by the upload walk in photoPaths order; cleared only when a submit request
     * fails.
     */
    private List<String> uploadedUrls = new ArrayList<>();
    private int editMode = 0;// 0为发布模式，1为编辑模式
    /**
     * Position in photoPaths that uploadNextImage handles next.
     */
    private int uploadIndex = 0;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.publish_intell);
    }

    @Override
    protected void initData() {

        // On the first run the list is empty and only the placeholder is added; the
        // remove-then-add keeps a single placeholder at the end.
        if (!(photoPaths.size() == 0)) {
            photoPaths.remove("default");
        }
        if (photoPaths.size() < 4) {
            photoPaths.add("default");
        }

        intent = getIntent();
        articleId = intent.getStringExtra("id");

        if (TextUtils.isEmpty(articleId)) {
            registerView.setText("发布");
            titleView.setText("分享知识");
        }else{
            // editMode makes sure the article is loaded only once even if initData runs again.
            if (editMode == 0) {
                registerView.setText("修改");
                titleView.setText("修改知识");
                editMode = 1;
                loadArticle();
            }
        }

        adapter = new PhotoGridAdapter(context, photoPaths);
        photoGrid.setAdapter(adapter);
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    private void loadArticle() {
        RequestParams params = new RequestParams(ApiUrls.getUrl("boutique/view"));
        List<String> nameValuePairs = new ArrayList<String>();
        // Asks for the article as JSON; loadArticle is only reached with a non-empty articleId, so
        // the id is sent.
        params.addBodyParameter("type", "json");
        nameValuePairs.add("type=json");
        if (!TextUtils.isEmpty(articleId)) {
            params.addBodyParameter("id", articleId);
            nameValuePairs.add("id=" + articleId);
        }
        sendRequest(params, nameValuePairs,new HttpCallback(context) {
            @Override
            public void success(String content) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        subject = obj.getString("subject");
                        PublishIntellActivity.this.content = obj.getString("content");
                        images = obj.getString("images");
                        // Runs after the fields are set, because it copies subject and content
                        // into the inputs.
                        showExistingImages();// 显示知识图片
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
     });
    }

    //provide image upload dialog
    public void publish() {
        // With only the placeholder the size is 1, and the article is sent with no images and no
        // upload dialog.
        if (photoPaths.size() > 1) {
            uploadDialog = DialogUtils.progressDialogNoProgressBar(context, null, "正在上传图片", true);
            uploadNextImage();
            // The listener is attached after the walk starts. A walk that reaches its end without
            // any upload dismisses synchronously, before this listener exists, which is why that
            // branch calls submitArticle itself. A walk that uploads dismisses from the async
            // callback, where this listener submits.
            uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    submitArticle();
                }
            });
        } else {
            submitArticle();
        }
    }

    private void showExistingImages() {
        titleEdit.setText(subject);
        contentEdit.setText(content);
        if (!TextUtils.isEmpty(images)) {
            MLog.e("imageurl-----" + images);

            // For "a,b" the list goes from [default] to [default, a, b]; the steps below turn it
            // into [a, b, default].
            String[] splitStr = images.split(",");
            int len = splitStr.length;
            if (len == 1) {
                photoPaths.add(splitStr[0]);
            } else {
                for (int i = 0; i < splitStr.length; i++) {
                    photoPaths.add(splitStr[i]);
                }
            }
            // The loaded URLs were appended after the placeholder, so it is taken out of the front
            // and put back last when fewer than four were loaded.
            if (photoPaths.contains("default")) {
                photoPaths.remove("default");
            }
            if (splitStr.length < 4) {
                photoPaths.add("default");
            }
            // A new adapter is bound so the grid shows the loaded images.
            adapter = new PhotoGridAdapter(context, photoPaths);
            photoGrid.setAdapter(adapter);
        }
    }

    private void uploadNextImage(){
        // Recursive walk: each branch either ends by dismissing the dialog or advances uploadIndex
        // and calls itself again; past the end it returns without dismissing.
        if (uploadIndex < photoPaths.size()){
            if (TextUtils.isEmpty(photoPaths.get(uploadIndex)) || photoPaths.get(uploadIndex).equals("default")){
                uploadIndex++;
                uploadNextImage();
            }else{
            // Images that already have an http URL are reused as they are; only local files are
            // uploaded.
            if (photoPaths.get(uploadIndex).startsWith("http://")) {
                uploadedUrls.add(photoPaths.get(uploadIndex));
                if (photoPaths.contains("default")) {
                    if (uploadedUrls.size() == (photoPaths.size()-1)) {
                        // When the walk gets here without any upload before it, this runs inside
                        // publish before its dismiss listener is attached, so this call is what
                        // submits.
                        uploadDialog.dismiss();
                        submitArticle();
                    }else{
                        uploadIndex++;
                        uploadNextImage();
                    }
                }else{
                    if (uploadedUrls.size() == photoPaths.size()) {
                        uploadDialog.dismiss();
                        submitArticle();
                    }else{
                        uploadIndex++;
                        uploadNextImage();
                    }
                }
            }else{
                //调用图片上传接口
                UploadManager uploadManager = new UploadManager();
                // Each local image is compressed by MsBitmapUtils.getimage, turned into bytes and
                // uploaded with a null key and the "uptoken" setting (default "0"). The next image
                // starts only from this callback, so uploads run one at a time.
                uploadManager.put(MsBitmapUtils.Bitmap2Bytes(MsBitmapUtils.getimage(this, photoPaths.get(uploadIndex))), null, app.getSetting().getString("uptoken","0"), new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        try {
                            // No response or an empty "hash" shows a failure toast and closes the
                            // dialog without submitting.
                            if (response == null || TextUtils.isEmpty(response.getString("hash"))) {
                                app.toast("上传失败");
                                uploadDialog.setOnDismissListener(null);
                                uploadDialog.dismiss();
                            }else{
                                // The stored URL is ApiUrls.IMAGE_URL followed by the returned
                                // hash.
                                uploadedUrls.add(ApiUrls.IMAGE_URL+response.getString("hash"));
                                if(photoPaths.contains("default")){
                                    if (uploadedUrls.size() == (photoPaths.size()-1)) {
                                        // Dismissing here fires the listener set in publish, which
                                        // submits.
                                        uploadDialog.dismiss();
                                    }else{
                                        uploadIndex++;
                                        uploadNextImage();
                                    }
                                }else{
                                    if (uploadedUrls.size() == photoPaths.size()) {
                                        uploadDialog.dismiss();
                                    }else{
                                        uploadIndex++;
                                        uploadNextImage();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A response without a "hash" key lands here and is handled like an
                            // empty hash: the listener is cleared first so dismissing does not
                            // submit.
                            app.toast("上传失败");
                            uploadDialog.setOnDismissListener(null);
                            uploadDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, null);
            }
            }
        }
    }

    public Boolean validateInput() {
        boolean checkSubmit = true;
        // The title must be non-empty after trimming and StringUtils.filter. The body may be empty
        // only when photoPaths holds more than the lone placeholder, i.e. at least one image.
        if (TextUtils.isEmpty(StringUtils.filter(titleEdit.getText().toString().trim()))) {

            checkSubmit = false;
            app.toast("请输入标题");
            // These calls move focus and the cursor to the field that failed.
            titleEdit.setFocusable(true);
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.requestFocus();
            titleEdit.requestFocusFromTouch();

        } else if (photoPaths.size() <= 1) {
            if (TextUtils.isEmpty(StringUtils.filter(contentEdit.getText().toString().trim()))) {
                checkSubmit = false;
                app.toast("请输入您想要发布的知识");
                contentEdit.setFocusable(true);
                contentEdit.setFocusableInTouchMode(true);
                contentEdit.requestFocus();
                contentEdit.requestFocusFromTouch();
            }
        }
        return checkSubmit;
    }

    public void submitArticle() {
        // Joins uploadedUrls with commas, e.g. [u1, u2] gives "u1,u2"; empty when there are no
        // images.
        final StringBuilder s=new StringBuilder();
        if (uploadedUrls.size() != 0) {
            for (int i = 0; i < uploadedUrls.size(); i++) {
                if (i == uploadedUrls.size() - 1) {
                    s.append(uploadedUrls.get(i));
                } else {
                    s.append(uploadedUrls.get(i) + ",");
                }
            }
        }

        // No article id: create through boutique/post, sending images only when there are some.
        if (TextUtils.isEmpty(articleId)) {
            RequestParams params=new RequestParams(ApiUrls.getUrl("boutique/post"));
            List<String> nameValuePairs = new ArrayList<String>();
            params.addBodyParameter("subject", StringUtils.filter(titleEdit.getText().toString().trim()));
            // The body gets the filtered text, while the name-value list gets the trimmed text
            // without StringUtils.filter; the edit branch does the same.
            nameValuePairs.add("subject=" + titleEdit.getText().toString().trim());
            params.addBodyParameter("content", StringUtils.filter(contentEdit.getText().toString().trim()));
            nameValuePairs.add("content=" + contentEdit.getText().toString().trim());
            if (!TextUtils.isEmpty(s.toString())) {
                params.addBodyParameter("images", s.toString());
                nameValuePairs.add("images=" + s.toString());
            }
            sendRequest(params, nameValuePairs,new HttpCallback(context) {
                @Override
                public void success(String content) {
                        try {
                            JSONObject obj = new JSONObject(content);
                            Intent intent = new Intent(context, WebActivity.class);
                            // Opens the new article's page in path form, built from the stored
                            // token and the id in the response.
                            intent.putExtra("webUrl", ApiUrls.BASE_URL + "/boutique/view/token/" + app.getSetting().getString("token", "") + "/id/"+obj.getString("id"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }finally {
                            // finish runs in finally, so the screen closes even when the response
                            // has no id.
                            finish();
                        }
                }
                @Override
                public void error(String e) {
                    super.error(e);
                    // Resetting the walk state lets a retry start from the first image without
                    // adding the same URLs to uploadedUrls again.
                    uploadedUrls.clear();
                    uploadIndex = 0;
                }
            });
        } else {
            // Edit path: boutique/editor with the article id; images is always sent, as an empty
            // string when none remain.
            RequestParams params = new RequestParams(ApiUrls.getUrl("boutique/editor"));
            List<String> nameValuePairs = new ArrayList<String>();
                params.addBodyParameter("subject", StringUtils.filter(titleEdit.getText().toString().trim()));
                nameValuePairs.add("subject=" + titleEdit.getText().toString().trim());

                params.addBodyParameter("content", StringUtils.filter(contentEdit.getText().toString().trim()));
                nameValuePairs.add("content=" + contentEdit.getText().toString().trim());

            if (!TextUtils.isEmpty(articleId)) {
                params.addBodyParameter("id", articleId);
                nameValuePairs.add("id=" + articleId);
            }
            if (!TextUtils.isEmpty(s.toString())) {
                params.addBodyParameter("images",s.toString());
                nameValuePairs.add("images=" + s.toString());
            }else{
                params.addBodyParameter("images","");
                nameValuePairs.add("images=");
            }
            MLog.e("修改后的数据--" + titleEdit.getText().toString().trim() + contentEdit.getText().toString() + s.toString());
            sendRequest(params, nameValuePairs, new HttpCallback(context) {
                @Override
                public void success(String content) {
                    app.toast("修改成功");
                    try {
                        JSONObject obj = new JSONObject(content);
                        Intent intent = new Intent(context, WebActivity.class);
                        // Unlike the create path, this page URL passes token and id as query
                        // parameters.
                        intent.putExtra("webUrl", ApiUrls.BASE_URL + "/boutique/view?token=" + app.getSetting().getString("token","") + "&id=" + obj.getString("id"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {
                        finish();
                    }
                }

                @Override
                public void error(String e) {
                    super.error(e);
                    uploadedUrls.clear();
                    uploadIndex = 0;
                }
            });

        }
    }

    @Event({R.id.iv_back, R.id.tv_register, R.id.rl_content})
    private void Onclick(View v){
        switch (v.getId()){
            case R.id.iv_back:
                // Leaving asks for confirmation; only the positive button finishes the activity.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage("发布或修改尚未完成，真的放弃吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).create();
                dialog.show();
                break;
            case R.id.tv_register:
                // 发布知识
                if (TextUtils.isEmpty(articleId)) {
                    if (validateInput()) {
                        publish();
                    }
                }else{
                    // 设置知识
                    if (validateInput()) {
                        // An edit counts as unchanged only when the joined image list equals the
                        // loaded images string and both texts equal the loaded subject and content
                        // exactly, untrimmed.
                        if (isImagesUnchanged() && titleEdit.getText().toString().equals(subject) && contentEdit.getText().toString().equals(content)) {
                            app.toast("您没有任何修改");
                        }else{
                            publish();
                        }
                    }
                }
                break;
            case R.id.rl_content:
                // Tapping the content area focuses the body input.
                contentEdit.setFocusable(true);
                contentEdit.setFocusableInTouchMode(true);
                contentEdit.requestFocus();
                contentEdit.requestFocusFromTouch();
                break;
        }
    }

    private boolean isImagesUnchanged() {
        boolean same = false;
        String s = "";

        if (photoPaths.contains("default")) {
            photoPaths.remove("default");
        }
        for (int i = 0; i < photoPaths.size(); i++) {
            if (i != photoPaths.size() - 1) {
                s += photoPaths.get(i) + ",";
            } else {
                s += photoPaths.get(i);
            }
        }
        if (!photoPaths.contains("default")) {
            photoPaths.add("default");
        }
        if (s.equals(images)) {
            same = true;
        }
        return same;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the picker started with REQUEST_PICK_PHOTOS is handled.
        if (requestCode == REQUEST_PICK_PHOTOS && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getExtras() != null) {
                    List<PhotoModel> photos = (List<PhotoModel>) data
                            .getExtras().getSerializable("photos");
                    int len = photos.size();
                    if (photos != null && !photos.isEmpty()) {
                        // The placeholder is dropped so chose_count counts the free slots out of
                        // 4.
                        photoPaths.remove("default");
                        int chose_count = 4 - photoPaths.size();
                        // Extra picks are cut by removing index chose_count repeatedly: with 2
                        // images kept and 3 picked, chose_count is 2 and one removal leaves 2. The
                        // toast also shows when the picks exactly fill the free slots.
                        if (len >= chose_count) {
                            app.toast("只能展示4张图片,可长按图片删除");
                            for (int i = 0; i < len; i++) {
                                if (i >= chose_count) {
                                    photos.remove(chose_count);
                                }
                            }
                        }

                        // Both branches append, so every remaining pick is added; after the trim
                        // the list holds at most four entries.
                        for (int i = 0; i < photos.size(); i++) {
                            if (photoPaths.size() <= 3) {
                                photoPaths.add(photos.get(i).getPath());
                            } else if (photoPaths.size() == 4) {
                                photoPaths.add(photos.get(i).getPath());
                            }
                        }
                        MLog.e("--几张图片--" + photoPaths.size());
                        // The placeholder comes back only while there is room, e.g. 2 kept plus 2
                        // picked gives 4 entries and no placeholder.
                        if (photoPaths.size() < 4) {
                            photoPaths.add("default");
                        }
                        MLog.e("--几张图片T--" + photoPaths.size());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Removes the first entry equal to path, puts the placeholder back at the end if the grid was
     * full, then binds a new adapter so the grid redraws.
     */
    public void confirmRemovePhoto(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("取消图片");
        builder.setMessage("您真的要取消该图片吗？");
        builder.setNegativeButton("否", null);
        builder.setPositiveButton("是", new AlertDialog.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                photoPaths.remove(path);
                if (!photoPaths.contains("default")) {
                    photoPaths.add("default");
                }

                adapter = new PhotoGridAdapter(context, photoPaths);
                photoGrid.setAdapter(adapter);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

   /**
    * Draws each photoPaths entry: http URLs through the image loader, local paths decoded and
    * scaled on every bind, and the placeholder as the add tile that opens the picker.
    */
   private class PhotoGridAdapter extends BaseListAdapter<String> {

        public PhotoGridAdapter(Context context, List<String> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The ViewHolder stored in the tag saves the findViewById lookup when a cell is
            // recycled.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_publish_intell, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView)convertView.findViewById(R.id.iv_intell_photos);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            final String path = list.get(position);
            if (!TextUtils.isEmpty(path)){
                if (!path.equals("default")){
                    if (path.startsWith("http://")) {
                        app.getImageLoader().displayImage(path, holder.photoView);
                    }else{
                        // Local files pass through MsBitmapUtils.getimage, then
                        // ImageUtils.scaleBitmap and adjustBitmap, each step taking the previous
                        // result.
                        pendingBitmap = MsBitmapUtils.getimage(context, path);
                        pendingBitmap = ImageUtils.scaleBitmap(context, pendingBitmap);
                        pendingBitmap = ImageUtils.adjustBitmap(context, pendingBitmap);
                        holder.photoView.setImageBitmap(pendingBitmap);
                    }
                }
            }

            if (path.equals("default")) {
                holder.photoView.setImageResource(R.drawable.add_photos);
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context,
                                PhotoSelectorActivity.class);
                        // The picker is asked for up to 4; onActivityResult then trims the result
                        // to the free slots.
                        intent.putExtra("IMAGE_MAX", 4);
                        startActivityForResult(intent, REQUEST_PICK_PHOTOS);

                    }
                });
            }else{
                // Real images get a long press that asks before removing them.
                holder.photoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmRemovePhoto(path);
                        return true;
                    }
                });

            }
            return convertView;
        }
        private class ViewHolder{
            ImageView photoView;
        }
    }
}
