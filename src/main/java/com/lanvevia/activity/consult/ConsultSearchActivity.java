/*
 * Search screen that loads category types and hot words, shows the types in a grid and the hot
 * words as chips, and sends a chosen type or typed keyword to a result screen. Two intent flags
 * steer it: "removeHotWord" turns it into a category picker that returns the choice through
 * setResult, and "isPerson" switches to the type "2" keyword request, the "daren" cache key and
 * DarenServerResultActivity instead of type "1", "xuqiu" and ConsultSearchResultActivity.
 * loadKeywords delivers JSON, cached or fresh, through messageHandler to showSearchData. The
 * cancel button's text also acts as a mode: "确定" runs a search, "取消" closes.
 */
package com.lanvevia.activity.consult;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.my.server.DarenServerResultActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.ConsultType;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.ImageUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.DrawableCenterTextView;
import com.lanvevia.widght.LinearLineWrapLayout;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述: 咨询信息搜索页面
 */

public class ConsultSearchActivity extends BaseActivity {

    @ViewInject(R.id.et_search_content)
    EditText searchEdit;
    @ViewInject(R.id.gv_search)
    GridView searchGrid;
    @ViewInject(R.id.tv_cancel)
    TextView cancelView;
    @ViewInject(R.id.rl_hot_word)
    RelativeLayout hotWordContainer;
    @ViewInject(R.id.llwl_hot_word)
    LinearLineWrapLayout hotWordLayout;

    /**
     * Filled by showSearchData and shared with the grid adapter; cleared at the start of every
     * parse.
     */
    List<ConsultType> consultTypes = new ArrayList<>();

    private int selectedIndex = 0;

    private SearchTypeAdapter typeAdapter;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so showSearchData always touches views there whichever thread posts the message.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 400:
                    showSearchData((String) msg.obj);
                    break;
            }
        }

    };

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.consult_search);
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initData() {
        super.initData();

        // Keywords load in both modes; in picker mode showSearchData still fills the type grid but
        // hides the hot word box.
        loadKeywords();
        if (getIntent().getBooleanExtra("removeHotWord", false)) {
            searchEdit.setHint("选择分类");
            // A non-focusable box takes no typed text and gets no watcher, so the only action left
            // is picking a type.
            searchEdit.setFocusable(false);//不需要手动输入了
            cancelView.setVisibility(View.INVISIBLE);
        } else {
            searchEdit.setHint("输入关键词");
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text shows "取消", any text shows "确定"; onClick compares the label
                    // against these exact strings, so a change here must be matched there.
                    if (TextUtils.isEmpty(searchEdit.getText().toString())) {
                        cancelView.setText("取消");
                    } else {
                        cancelView.setText("确定");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(searchEdit.getText().toString())) {
                        cancelView.setText("取消");
                    } else {
                        cancelView.setText("确定");
                    }
                }
            });
        }
    }


    public void showSearchData(String json){
        consultTypes.clear();
        try{
            JSONObject jsonObject = new JSONObject(json);
            // "ctype" is read as a string and parsed again as an array; each element's JSON text
            // goes through JsonUtils into a ConsultType.
            JSONArray array = new JSONArray(jsonObject.getString("ctype"));
            for (int i = 0, len = array.length(); i < len; i++) {
                ConsultType type = JsonUtils.fromJson(array.getString(i), ConsultType.class);
                consultTypes.add(type);
            }
            // A new adapter is set on every call, so the grid reflects the list just parsed.
            typeAdapter = new SearchTypeAdapter(context, consultTypes);
            searchGrid.setAdapter(typeAdapter);

            // hotword is comma separated; e.g. "a,b,,c" splits into four parts and the empty one
            // is skipped below. An empty hotword string splits into one empty element, which the
            // check counts as no hot words and hides the box.
            String hotwordStr = jsonObject.getString("hotword");
            final String[] hotWords = hotwordStr.split(",");
            if (!getIntent().getBooleanExtra("removeHotWord", false) && !(hotWords.length == 0 || (hotWords.length == 1 && TextUtils.isEmpty(hotWords[0])))) {
                hotWordContainer.setVisibility(View.VISIBLE);
                // Cleared so repeated calls do not stack a second row of chips.
                hotWordLayout.removeAllViews();
                for (final String hotWord : hotWords) {
                    if (!TextUtils.isEmpty(hotWord)) {
                        TextView hotWordTextView = new TextView(context);
                        hotWordTextView.setBackground(getResources().getDrawable(R.drawable.search_item_shape));
                        hotWordTextView.setGravity(Gravity.CENTER);
                        hotWordTextView.setPadding(32, 14, 32, 14);
                        hotWordTextView.setTextColor(0xff666666);
                        hotWordTextView.setText(hotWord);
                        LinearLineWrapLayout.LayoutParams layoutParams = new LinearLineWrapLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Margins are raw pixels: 16 on the right and 22 below each chip.
                        layoutParams.setMargins(0, 0, 16, 22);
                        hotWordLayout.addView(hotWordTextView, layoutParams);
                        hotWordTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getIntent().getBooleanExtra("removeHotWord", false)) {
                                    getIntent().putExtra("search", searchEdit.getText().toString());
                                    getIntent().putExtra("type", "");
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                } else if(getIntent().getBooleanExtra("isPerson", false)){
                                    Intent intent = new Intent(context, DarenServerResultActivity.class);
                                    // The chip's own word becomes the search text, with an empty
                                    // type.
                                    intent.putExtra("search", hotWord);
                                    intent.putExtra("type", "");
                                    startActivity(intent);
                                }else {
                                    Intent intent = new Intent(context, ConsultSearchResultActivity.class);
                                    intent.putExtra("search", hotWord);
                                    intent.putExtra("type", "");
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
            } else {
                hotWordContainer.setVisibility(View.GONE);
            }

        }catch(JSONException e){
            // A malformed response is only logged; nothing is shown for it.
            e.printStackTrace();
        }
    }

    @Event({R.id.tv_cancel})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                // Typed text is sent with an empty type; starting a search leaves this screen
                // open, and only the "取消" label finishes it.
                if(getIntent().getBooleanExtra("isPerson",false)){
                    if(cancelView.getText().toString().equals("确定")){
                        Intent intent = new Intent(context,DarenServerResultActivity.class);
                        intent.putExtra("search",searchEdit.getText().toString());
                        intent.putExtra("type","");
                        startActivity(intent);
                    }else{
                        finish();
                    }
                } else{
                    if (cancelView.getText().toString().equals("确定")) {
                        Intent intent = new Intent(context, ConsultSearchResultActivity.class);
                        intent.putExtra("search", searchEdit.getText().toString());
                        intent.putExtra("type", "");
                        startActivity(intent);
                    } else if (cancelView.getText().toString().equals("取消")) {
                        finish();
                    }
                }
                break;
        }
    }


    /**
     * Grid adapter over consultTypes; each cell is a DrawableCenterTextView with the type name and
     * an icon from type.img.
     */
    private class SearchTypeAdapter extends BaseListAdapter<ConsultType> {

        public SearchTypeAdapter(Context context, List<ConsultType> c) {
            super(context, c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a cell with no view to reuse inflates item_gv_search; recycled cells are filled
            // again below.
            if (null == convertView) {
                convertView = View.inflate(ConsultSearchActivity.this.context, R.layout.item_gv_search, null);
            }
            final DrawableCenterTextView label = (DrawableCenterTextView) convertView.findViewById(R.id.tv_type);

            final ConsultType type = list.get(position);
            // The tag records which type the cell shows now, so the image callback can tell
            // whether the cell was reused for another position meanwhile.
            label.setTag(type);

            // loadImage returns a bitmap instead of binding to a view, which lets the icon get
            // explicit bounds before it is attached.
            app.getImageLoader().loadImage(type.img, new ImageLoadingListener() {//为了塞进宽高 需要 监听器
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // A late bitmap for an earlier position is dropped, so a recycled cell never
                    // shows another type's icon.
                    if (label.getTag() != type) {
                        return;
                    }
                    Drawable drawable = ImageUtils.bitmapToDrawable(bitmap);
                    // setCompoundDrawables draws with the drawable's own bounds, so the icon is
                    // fixed at 60 by 60 pixels here.
                    drawable.setBounds(0, 0, 60, 60);
                    label.setCompoundDrawables(drawable, null, null, null);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
            label.setText(type.name);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In picker mode the type id and name are written onto the launching intent
                    // and returned with RESULT_OK.
                    if (getIntent().getBooleanExtra("removeHotWord", false)) {
                        getIntent().putExtra("type", type.id);
                        getIntent().putExtra("typeName", type.name);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else if(getIntent().getBooleanExtra("isPerson",false)){
                        // Persons mode sends the type id and name to DarenServerResultActivity;
                        // this screen stays open.
                        Intent intent = new Intent(ConsultSearchActivity.this.context,DarenServerResultActivity.class);
                        intent.putExtra("typeName",type.name);
                        intent.putExtra("type",type.id);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(ConsultSearchActivity.this.context, ConsultSearchResultActivity.class);
                        intent.putExtra("type", type.id);
                        intent.putExtra("typeName", type.name);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }
    }


    /**
     * Uses the JSON cached under "daren" (isPerson) or "xuqiu" when it is not empty, otherwise
     * requests "utils/searchKeyword" with type "2" or "1" and caches the response. Once a value is
     * cached, no further request is made from here. Every path ends in a what-400 message.
     */
    public void loadKeywords(){
        if(getIntent().getBooleanExtra("isPerson",false)){
            String daren = getCache("daren");
            if(TextUtils.isEmpty(daren)){
                RequestParams params = new RequestParams(ApiUrls.getUrl("utils/searchKeyword"));
                params.addBodyParameter("type","2");
                sendRequest(params, new HttpCallback(context) {
                    @Override
                    public void success(String json) {
                        putCache("daren",json);
                        Message msg = new Message();
                        msg.what = 400;
                        msg.obj = json;
                        // Posting instead of calling showSearchData directly keeps the parsing and
                        // view work on the handler's thread.
                        messageHandler.sendMessage(msg);
                    }
                });
            }else{
                // Even cached data goes through the queue, so it is parsed after initData returns,
                // not inside it.
                Message msg = Message.obtain();
                msg.what = 400;
                msg.obj = daren;
                messageHandler.sendMessage(msg);
            }
        }else{
            String xuqiu = getCache("xuqiu");
            if(TextUtils.isEmpty(xuqiu)){
                RequestParams params = new RequestParams(ApiUrls.getUrl("utils/searchKeyword"));
                params.addBodyParameter("type","1");
                sendRequest(params, new HttpCallback(context) {
                    @Override
                    public void success(String json) {
                        putCache("xuqiu",json);
                        Message msg = new Message();
                        msg.what = 400;
                        msg.obj = json;
                        messageHandler.sendMessage(msg);
                    }
                });
            }else{
                Message msg = Message.obtain();
                msg.what = 400;
                msg.obj = xuqiu;
                messageHandler.sendMessage(msg);
            }
        }

    }

}
