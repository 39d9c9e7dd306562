/*
 * Loads tag categories from the server and shows them as a list. The selected category's tags
 * appear as labels in a wrapping layout, where the user can toggle up to three tags across all
 * categories or add custom ones. specialtyData is the only model: label rendering, the list
 * adapter's per-category counts and the submission all read it. Each change rebuilds the labels
 * with showNodes and refreshes the adapter. On save, the selected tags are joined into
 * comma-separated names, ids and parent ids, posted, cached in settings, and returned to the
 * caller with RESULT_OK.
 */
package com.lanvevia.activity.my.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.SpecialtyBean;
import com.lanvevia.bean.json.SpecialtyBean.InfoDataBean;
import com.lanvevia.bean.json.SpecialtyBean.InfoDataBean.NodeBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.ImageUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.DrawableCenterTextView;
import com.lanvevia.widght.LinearLineWrapLayout;
import com.lanvevia.widght.LinearLineWrapLayout.LayoutParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SelectSpecialty extends BaseActivity {
    SpecialtyAdapter adapter;
    //标題
    @ViewInject(R.id.tv_title)
    TextView titleText;
    //提交
    @ViewInject(R.id.tv_register)
    TextView registerText;
    @ViewInject(R.id.lv)
    ListView listView;
    @ViewInject(R.id.llwl)
    LinearLineWrapLayout labelLayout;
    //获取行业数据
    SpecialtyBean specialtyData;
    /**
     * Selected tags across every category, counted once at load and then adjusted on each toggle
     * or addition. The checks compare it with > 2, so at most three tags can be selected.
     */
    private int selectedCount = 0;
    /**
     * Kept as a field so the dialog's post button can dismiss it.
     */
    AlertDialog addTagDialog;

    @Override
    protected void initLayout(Bundle savedInstance) {
        setContentView(R.layout.selectspecialty);
    }

    @Override
    protected void initData() {
        super.initData();
        registerText.setText("保存");
        titleText.setText("选择行业类别");

        //请求行业数据
        sendRequest(new RequestParams(ApiUrls.getUrl("Member/getAdeptTag")), new HttpCallback(context, true) {

            @Override
            public void success(String result) {
                // countSelected adds to the current selectedCount rather than resetting it.
                specialtyData = JsonUtils.fromJson(result, SpecialtyBean.class);
                countSelected();
                //设置第一项
                specialtyData.getInfo_data().get(0).isChangeBg = true;
                if (adapter == null) {
                    adapter = new SpecialtyAdapter(context, specialtyData.getInfo_data());
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                showNodes(specialtyData.getInfo_data().get(0), 0);
            }
        });
//监听
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every category's highlight is cleared so that only the tapped row stays
                // highlighted.
                int dataCount = specialtyData.getInfo_data().size();
                for (int i = 0; i < dataCount; i++) {
                    specialtyData.getInfo_data().get(i).isChangeBg = false;
                }
                specialtyData.getInfo_data().get(position).isChangeBg = true;
                showNodes(specialtyData.getInfo_data().get(position), position);
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Adds one to selectedCount for each node flagged selected, across every category.
     */
    private void countSelected() {
        int count = specialtyData.getInfo_data().size();
        for (int i = 0; i < count; i++) {
            int child = specialtyData.getInfo_data().get(i).getNode().size();
            for (int j = 0; j < child; j++) {
                if (specialtyData.getInfo_data().get(i).getNode().get(j).isIs_selected()) {
                    selectedCount++;
                }
            }
        }
    }

    /**
     * Rebuilds all labels for one category. panentPosion is captured so that each label's click
     * handler changes the same category in specialtyData. A node flagged as input is drawn as a
     * red "自定义" button that opens the custom-tag dialog instead of toggling.
     */
    private void showNodes(InfoDataBean infoDataBean, final int panentPosion) {
        //清除所以标签
        labelLayout.removeAllViews();
        int counts = infoDataBean.getNode().size();
        for (int i = 0; i < counts; i++) {
            final int nodePositon = i;
            final NodeBean node = infoDataBean.getNode().get(i);
            // This initial TextView is replaced in both branches below.
            TextView childLabel = new TextView(context);
            if (!node.isIs_input()) {
                childLabel = new TextView(context);
                childLabel.setPadding(42, 24, 42, 24);
                childLabel.setText(node.getName());
                if (!node.isIs_selected()) {
                    childLabel.setBackgroundResource(R.drawable.rectangle_border_gray);
                    childLabel.setTextColor(0xff787e97);
                } else {
                    childLabel.setTextColor(Color.WHITE);
                    childLabel.setBackgroundResource(R.drawable.rectangle_gray);

                }
            } else {
                childLabel = new TextView(context);
                childLabel.setPadding(42, 24, 42, 24);
                childLabel.setText("自定义");
                childLabel.setBackgroundResource(R.drawable.rectangle_border_gray);
                childLabel.setTextColor(Color.RED);
            }
            childLabel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!node.isIs_input()) {
                        if (node.isIs_selected()) {
                            // Deselecting a "system" tag only clears its flag, so it stays listed.
                            // A tag of any other type, such as one added through the dialog as
                            // "user", is removed from the category.
                            if (node.getType().equals("system")){
                                specialtyData.getInfo_data().get(panentPosion).getNode().get(nodePositon).setIs_selected(false);
                            }else{
                                specialtyData.getInfo_data().get(panentPosion).getNode().remove(nodePositon);
                            }
                            selectedCount--;
                        } else {
                            // With three tags already selected, selectedCount is 3 and greater
                            // than 2, so a fourth selection is refused.
                            if (selectedCount > 2) {
                                app.toast("您最多只能选择3个标签");
                                return;
                            }
                            specialtyData.getInfo_data().get(panentPosion).getNode().get(nodePositon).setIs_selected(true);
                            selectedCount++;
                        }
                    } else {//如果是自定义标签
                        // The same limit is applied before the dialog opens, because a new custom
                        // tag is added already selected.
                        if (selectedCount > 2) {
                            app.toast("您最多只能选择3个标签");
                            return;
                        }
                        showAddTagDialog(panentPosion);
                    }
                    // Labels are rebuilt after every change so their styles match the model, and
                    // the adapter refresh updates each row's count badge. In the custom branch
                    // this runs as soon as the dialog opens; the dialog's post button runs both
                    // again after adding.
                    showNodes(specialtyData.getInfo_data().get(panentPosion), panentPosion);
                    adapter.notifyDataSetChanged();
                }
            });


            // The text size is in dip, while the padding above and these margins are raw pixels.
            childLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setMargins(16, 30, 0, 0);
            labelLayout.addView(childLabel, layout);


        }

    }

    private void showAddTagDialog(final int parentPostion) {
        AlertDialog.Builder createDialog = new AlertDialog.Builder(context);
        View forumInfoView = View.inflate(context, R.layout.ppp_add_spercialty, null);
        TextView postBtn = (TextView) forumInfoView.findViewById(R.id.tv_post);
        final EditText contentEt = (EditText) forumInfoView.findViewById(R.id.et_content);
        contentEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both ASCII and full-width commas are stripped, because submitSpecialty joins
                // names with commas; for example "a,b" becomes "ab". The setText call fires this
                // listener again, but the text no longer contains a comma, so it stops there.
                if (s.toString().contains(",")||s.toString().contains("，")){
                    StringBuffer newtext=new StringBuffer();
                    for (char ch:s.toString().toCharArray()) {
                        if (ch!=','&&ch!='，'){
                            newtext.append(ch);
                        }
                    }
                    contentEt.setText(newtext.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        postBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed name must be non-empty and at most 8 characters.
                if (TextUtils.isEmpty(contentEt.getText().toString().trim())) {
                    app.toast("自定义标签不能为空");
                } else if (contentEt.getText().toString().trim().length() > 8) {
                    app.toast("不能超过8个字符");
                } else {
                    // A new tag starts selected with id "0". Its type "user" means deselecting it
                    // later removes it.
                    NodeBean newNode=new NodeBean();
                    newNode.setIs_selected(true);
                    newNode.setId("0");
                    newNode.setType("user");
                    newNode.setName(contentEt.getText().toString().trim());
                    // The tag is inserted just before the current last node. For example, with 5
                    // nodes it goes to index 4 and the former last node moves to index 5.
                    specialtyData.getInfo_data().get(parentPostion).getNode().add(specialtyData.getInfo_data().get(parentPostion).getNode().size()-1,newNode);
                    app.toast("添加成功");
                    selectedCount++;
                    addTagDialog.dismiss();
                    showNodes(specialtyData.getInfo_data().get(parentPostion),parentPostion);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        addTagDialog = createDialog.create();
        addTagDialog.setView(forumInfoView, 0, 0, 0, 0);
        addTagDialog.show();
    }

    /**
     * One row per category: a white background when highlighted and light gray otherwise, an icon
     * loaded asynchronously, and a badge with the number of selected tags in that category.
     */
    private class SpecialtyAdapter extends BaseListAdapter<InfoDataBean> {

        public SpecialtyAdapter(Context context, List<InfoDataBean> data) {
            super(context, data);

        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            final InfoDataBean this_order = list.get(position);
            ItemHolder holder;
            // Recycled rows reuse the holder stored in their tag; new rows are inflated and have
            // their fields injected once.
            if (view == null) {
                view = View.inflate(SelectSpecialty.this.context, R.layout.item_selectspecialty, null);
                holder = new ItemHolder();
                x.view().inject(holder, view);

                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }
            if (this_order.isChangeBg) {
                holder.headerLayout.setBackgroundColor(Color.WHITE);
            } else {
                holder.headerLayout.setBackgroundColor(0xfff0f0f0);
            }
            holder.typeText.setText(this_order.getPname());
            // The category set here is what the load callback compares against before applying the
            // icon.
            holder.typeText.setTag(this_order);
            final ItemHolder finalHolder = holder;
            // The icon load ends after the row may already be recycled for another position, so it
            // is set only while the row still shows the same category.
            app.getImageLoader().loadImage(this_order.getImg(), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (finalHolder.typeText.getTag() != this_order) {
                        return;
                    }
                    Drawable newBit = ImageUtils.bitmapToDrawable(loadedImage);
                    // setCompoundDrawables uses the drawable's bounds as given, so without this
                    // 60×60 pixel bound the icon would not be sized.
                    newBit.setBounds(0, 0, 60, 60);
                    finalHolder.typeText.setCompoundDrawables(newBit, null, null, null);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            // If no tag in this category is selected, the badge is hidden; otherwise it shows the
            // count, for example "2".
            int count = 0;
            List<NodeBean> nodes = this_order.getNode();
            int nodeCount = nodes.size();
            for (int i = 0; i < nodeCount; i++) {
                if (nodes.get(i).isIs_selected()) {
                    count++;
                }
            }
            if (count == 0) {
                holder.pointText.setVisibility(View.GONE);
            } else {
                holder.pointText.setVisibility(View.VISIBLE);
                holder.pointText.setText(count + "");
            }
            return view;
        }
    }

    /**
     * Fields are filled by x.view().inject in getView.
     */
    private class ItemHolder {

        @ViewInject(R.id.tv_type)
        public DrawableCenterTextView typeText;
        @ViewInject(R.id.tv_point)
        public TextView pointText;
        //标题背景颜色
        @ViewInject(R.id.rl_header)
        RelativeLayout headerLayout;
    }

    @Override
    protected void initViews() {
    }

    @Event(value = {R.id.iv_back, R.id.tv_register, R.id.iv_close})
    private void Onclick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_register:
                submitSpecialty();
                break;
            case R.id.iv_close:
                findViewById(R.id.rl_header).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Sends every selected tag with t set to "2".
     */
    private void submitSpecialty() {
        final RequestParams params = new RequestParams(ApiUrls.getUrl("Member/updateUinfo"));
        params.addBodyParameter("t", "2");

        final StringBuffer names = new StringBuffer();
        final StringBuffer ids = new StringBuffer();
        final StringBuffer pids =new StringBuffer();
        int counts = specialtyData.getInfo_data().size();
        // Each selected tag appends its id, name and category pid, each followed by a comma. For
        // example, two tags give ids "3,7," before trimming.
        for (int i = 0; i < counts; i++) {
            int sectionCount = specialtyData.getInfo_data().get(i).getNode().size();
            for (int j = 0; j < sectionCount; j++) {
                NodeBean this_section = specialtyData.getInfo_data().get(i).getNode().get(j);
                if (this_section.isIs_selected()) {
                    ids.append(this_section.getId() + ",");
                    names.append(this_section.getName() + ",");
                    pids.append(specialtyData.getInfo_data().get(i).getPid() + ",");
                }
            }
        }
        // If nothing is selected, the user is told and no request is sent.
        if (TextUtils.isEmpty(names.toString())){
            app.toast("必须要选择一个才行");
        }else {
            // Drops the trailing comma from each list, so "3,7," becomes "3,7".
            pids.delete(pids.toString().length() - 1, pids.toString().length());
            ids.delete(ids.toString().length() - 1, ids.toString().length());
            names.delete(names.toString().length() - 1, names.toString().length());
            params.addBodyParameter("adept", names.toString());
            params.addBodyParameter("apid", pids.toString());
            params.addBodyParameter("aid", ids.toString());
            sendRequest(params, new HttpCallback(context) {
                @Override
                public void success(String result) {
                    // The names are cached under "adept", and all three lists are returned to the
                    // caller in the result intent.
                    app.getSetting().edit().putString("adept", names.toString()).commit();
                    Intent it = new Intent();
                    it.putExtra("adept", names.toString());
                    it.putExtra("aid", ids.toString());
                    it.putExtra("apid", pids.toString());
                    setResult(RESULT_OK, it);
                    finish();
                }
            });
        }
    }
}
