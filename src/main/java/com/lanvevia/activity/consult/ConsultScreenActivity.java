/*
 * Lets the user choose at most one option in each of three filter groups (price, optype, ctype)
 * and returns the choices to the caller. The ScreenBean comes either from the "screenBean" extra,
 * which keeps earlier selections, or from the "utils/searchCondition" request with type 1.
 * showFilters rebuilds all three groups as chip TextViews from the bean, and every chip click
 * writes the select flag straight into the bean, so the bean is the only selection state. The
 * confirm text returns that bean with RESULT_OK.
 */
package com.lanvevia.activity.consult;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ScreenBean;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.LinearLineWrapLayout;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述: 咨询信息筛选
 */

public class ConsultScreenActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.ll)
    LinearLayout rootLayout;
    /**
     * Chip containers for the price, optype and ctype lists of the bean, in that order.
     */
    @ViewInject(R.id.llwl_money)
    LinearLineWrapLayout priceWrapLayout;
    @ViewInject(R.id.llwl_one_by_one)
    LinearLineWrapLayout oneByOneWrapLayout;
    @ViewInject(R.id.llwl_type)
    LinearLineWrapLayout typeWrapLayout;

    /**
     * Holds the option lists and their select flags; chip listeners read and change it in place,
     * and it is the object put into the result.
     */
    private ScreenBean screenBean;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.consult_screen);
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initData() {
        super.initData();

        titleView.setText("筛选");
        registerView.setText("确定");

        // A bean handed back from an earlier screening keeps its flags, so chips show as selected
        // without a network call.
        screenBean = (ScreenBean) getIntent().getSerializableExtra("screenBean");
        if(screenBean == null){
            //没收刀值 就访问后台
            loadConditions();
        }else{
            showFilters();
        }
    }

    private void loadConditions(){
        // Request with type "1"; on success the JSON is parsed into the bean and the chips are
        // drawn. Until the response arrives the groups stay empty and the bean stays null.
        RequestParams params = new RequestParams(ApiUrls.getUrl("utils/searchCondition"));
        params.addBodyParameter("type","1");
        sendRequest(params, new HttpCallback(context) {
            @Override
            public void success(String json) {
                screenBean = JsonUtils.fromJson(json, ScreenBean.class);
                showFilters();
            }
        });
    }


    private void showFilters(){
        // Clearing all three containers first lets the method run again after every selection
        // change; without it each redraw would append a second set of chips.
        priceWrapLayout.removeAllViews();
        oneByOneWrapLayout.removeAllViews();
        typeWrapLayout.removeAllViews();
        int priceSize = screenBean.getPrice().size();
        for (int i = 0; i < priceSize; i++) {
            // Entries with an empty pname get no chip but still keep their list index, so index
            // below always points into the bean's list, not at the chip's position in the layout.
            if(!TextUtils.isEmpty(screenBean.getPrice().get(i).getPname())){
                final TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                // Padding and topMargin are raw pixels, while rightMargin is converted from 10 dp
                // through DensityUtil.
                textView.setPadding(40,30,40,30);
                LinearLineWrapLayout.LayoutParams params = new LinearLineWrapLayout.LayoutParams(LinearLineWrapLayout.LayoutParams.WRAP_CONTENT,LinearLineWrapLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = DensityUtil.pid2px(context, 10);
                params.topMargin = 20;
                // The background reflects the flag: rectangle_bdc0d1 when selected,
                // rectangle_f2f2f2 otherwise.
                if(!screenBean.getPrice().get(i).isSelect()){
                    textView.setBackground(getResources().getDrawable(R.drawable.rectangle_f2f2f2));
                }else{
                    textView.setBackground(getResources().getDrawable(R.drawable.rectangle_bdc0d1));
                }
                textView.setText(screenBean.getPrice().get(i).getPname());
                // The listener uses this final copy, so it reads and writes the entry the chip was
                // built for.
                final int index = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!screenBean.getPrice().get(index).isSelect()){//原先是没有被选择的
                            int size = screenBean.getPrice().size();//只有一个能被选中重置下整个list
                            for (int j = 0; j < size; j++) {
                                screenBean.getPrice().get(j).setSelect(false);
                            }
                            screenBean.getPrice().get(index).setSelect(true);
                            // A full redraw is needed because another chip in the group may lose
                            // its highlight; e.g. with A selected, tapping B clears A, sets B, and
                            // the rebuild shows only B highlighted.
                            showFilters();
                        }else{
                            // Deselecting changes only this chip, so its background is reset in
                            // place without a rebuild, leaving the group with nothing selected.
                            textView.setBackground(getResources().getDrawable(R.drawable.rectangle_f2f2f2));
                            screenBean.getPrice().get(index).setSelect(false);
                        }
                    }
                });
                priceWrapLayout.addView(textView,params);
            }
        }
        // Same chip logic as the price group, driven by getOptype() and getOname() into
        // oneByOneWrapLayout.
        int opSize = screenBean.getOptype().size();
        for (int i = 0; i < opSize; i++) {
            if(!TextUtils.isEmpty(screenBean.getOptype().get(i).getOname())){
                final TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                textView.setPadding(40,30,40,30);
                LinearLineWrapLayout.LayoutParams params = new LinearLineWrapLayout.LayoutParams(LinearLineWrapLayout.LayoutParams.WRAP_CONTENT,LinearLineWrapLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = DensityUtil.pid2px(context, 10);
                params.topMargin = 20;
                if(!screenBean.getOptype().get(i).isSelect()){
                    textView.setBackground(getResources().getDrawable(R.drawable.rectangle_f2f2f2));
                }else{
                    textView.setBackground(getResources().getDrawable(R.drawable.rectangle_bdc0d1));
                }
                textView.setText(screenBean.getOptype().get(i).getOname());
                final int index = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!screenBean.getOptype().get(index).isSelect()){//原先是没有被选择的
                            int size = screenBean.getOptype().size();//只有一个能被选中重置下整个list
                            for (int j = 0; j < size; j++) {
                                screenBean.getOptype().get(j).setSelect(false);
                            }
                            screenBean.getOptype().get(index).setSelect(true);
                            showFilters();
                        }else{
                            textView.setBackground(getResources().getDrawable(R.drawable.rectangle_f2f2f2));
                            screenBean.getOptype().get(index).setSelect(false);
                        }
                    }
                });
                oneByOneWrapLayout.addView(textView,params);
            }
        }
        // Same again for getCtype() with getName(), into typeWrapLayout.
        int ctSize = screenBean.getCtype().size();
        for (int i = 0; i < ctSize; i++) {
            if(!TextUtils.isEmpty(screenBean.getCtype().get(i).getName())){
                final TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                textView.setPadding(40,30,40,30);
                LinearLineWrapLayout.LayoutParams params = new LinearLineWrapLayout.LayoutParams(LinearLineWrapLayout.LayoutParams.WRAP_CONTENT,LinearLineWrapLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = DensityUtil.pid2px(context, 10);
                params.topMargin = 20;
                if(!screenBean.getCtype().get(i).isSelect()){
                    textView.setBackground(getResources().getDrawable(R.drawable.rectangle_f2f2f2));
                }else{
                    textView.setBackground(getResources().getDrawable(R.drawable.rectangle_bdc0d1));
                }
                textView.setText(screenBean.getCtype().get(i).getName());
                final int index = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!screenBean.getCtype().get(index).isSelect()){//原先是没有被选择的
                            int size = screenBean.getCtype().size();//只有一个能被选中重置下整个list
                            for (int j = 0; j < size; j++) {
                                screenBean.getCtype().get(j).setSelect(false);
                            }
                            screenBean.getCtype().get(index).setSelect(true);
                            showFilters();
                        }else{
                            textView.setBackground(getResources().getDrawable(R.drawable.rectangle_f2f2f2));
                            screenBean.getCtype().get(index).setSelect(false);
                        }
                    }
                });
                typeWrapLayout.addView(textView,params);
            }
        }
    }

    @Event({R.id.iv_back, R.id.tv_register})
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                // Finishing without setting a result means the caller receives none of the changes
                // made to the bean here.
                finish();
                break;
            case R.id.tv_register:
                // When the bean is still null, for example before the request returns, the
                // activity finishes without a result and Android reports RESULT_CANCELED.
                if(screenBean != null){
                    Intent intent = new Intent();
                    intent.putExtra("screenBean",screenBean);
                    setResult(RESULT_OK,intent);
                }
                finish();
                break;
        }
    }

}
